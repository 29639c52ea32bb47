package kd.fi.bcm.business.invest.invratio.model;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field of an imported shareholding row that must be given; name is the field's caption
 * (with its resource key) for the messages.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface InvRequired {

	String name();

	/**
	 * The resource key of the caption; a field marked by both annotations uses the same key in
	 * each.
	 */
	String key();
}
