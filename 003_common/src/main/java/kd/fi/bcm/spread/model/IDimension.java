package kd.fi.bcm.spread.model;

/**
 * A dimension a spreadsheet column or cell stands for: its name, number and the short unique code
 * of the dimension in its model.
 */
public interface IDimension {

	String getName();

	String getNumber();

	/**
	 * A separate code from the number.
	 */
	String getUqCode();
}
