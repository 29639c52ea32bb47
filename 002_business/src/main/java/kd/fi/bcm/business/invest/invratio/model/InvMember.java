package kd.fi.bcm.business.invest.invratio.model;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field of an imported shareholding row that holds the number of a member of the model's
 * dimension (dimension: its number); the member must exist, and with writePerm the user must be
 * allowed to write it. name is the field's caption (with its resource key) for the messages.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface InvMember {

	/**
	 * The number of the dimension the member is looked up in, such as Entity or InternalCompany on
	 * the shareholding row.
	 */
	String dimension();

	/**
	 * Left false, only the member's existence is checked.
	 */
	boolean writePerm() default false;

	String name();

	String key();
}
