package kd.fi.bcm.spread.model;

/**
 * A member of a dimension held by a spreadsheet cell: its id, name, number and dimension.
 */
public interface IDimMember {

	long getId();

	/**
	 * Members are made without an id and get one once resolved, so the interface is mutable.
	 */
	void setId(long id);

	String getName();

	String getNumber();

	IDimension getDimension();
}
