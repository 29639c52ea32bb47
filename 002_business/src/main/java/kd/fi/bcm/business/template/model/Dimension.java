package kd.fi.bcm.business.template.model;

import java.io.Serializable;

/**
 * A dimension as a template or an adjustment names it: id, name, number, short number, the member
 * entity its members are kept in and the field of the data rows it maps to (user-defined dimensions).
 */
public class Dimension implements Serializable {

	/**
	 * This class is Serializable because the serialized layout entries hold it.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * The id stays 0 until it is set.
	 */
	private long id;
	private String name;
	private String number;
	private String shortNumber;
	private String memberEntityNumber;
	private String fieldmapped;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getShortNumber() {
		return shortNumber;
	}

	public void setShortNumber(String shortNumber) {
		this.shortNumber = shortNumber;
	}

	public String getMemberEntityNumber() {
		return memberEntityNumber;
	}

	public void setMemberEntityNumber(String memberEntityNumber) {
		this.memberEntityNumber = memberEntityNumber;
	}

	public String getFieldmapped() {
		return fieldmapped;
	}

	public void setFieldmapped(String fieldmapped) {
		this.fieldmapped = fieldmapped;
	}

	@Override
	public String toString() {
		// Only the number is printed, so it is null while the number is unset. The layout entries'
		// toString relies on this.
		return number;
	}
}
