package kd.fi.bcm.spread.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.spread.common.variant.Variant;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.IDimension;
import kd.fi.bcm.spread.model.UserObject;

/**
 * A cell of a spreadsheet model: its place, its value and formula, the objects the code keeps on
 * it (user objects by key, and the dimension members it stands for), the dimensions it stands for
 * (a column header's) and whether its value changed since the sheet was last taken as unchanged.
 * A cell of a multidimensional data area (mdDataDomain) takes its value from the cube.
 */
public class Cell implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The sheet keys its cells by place and rekeys them after relocate; calling relocate on its
	 * own leaves the sheet's key stale.
	 */
	private int row;
	private int col;
	private Object value;
	private String formula;
	/**
	 * Set only by setValue; it stays true until setChangeVal(false).
	 */
	private boolean changeVal;
	private boolean mdDataDomain;
	private final UserObject userObject = new UserObject();
	private final List<IDimension> dimensions = new ArrayList<>();

	public Cell(int row, int col) {
		this.row = row;
		this.col = col;
	}

	public int getRow() {
		return row;
	}

	public int getCol() {
		return col;
	}

	/** Moves the cell (its sheet inserted or removed rows or columns before it). */
	public void relocate(int row, int col) {
		this.row = row;
		this.col = col;
	}

	public Object getValue() {
		return value;
	}

	/** Sets the value; a value other than the one held marks the cell changed. */
	public void setValue(Object value) {
		// Compares with equals, so 1 and 1.00 as BigDecimal, or Integer 1 and Long 1, mark the
		// cell changed. Setting the same value again never clears the flag.
		if (value == null ? this.value != null : !value.equals(this.value)) {
			changeVal = true;
		}
		this.value = value;
	}

	/** The value as a variant (its kind: null, empty, number). */
	public Variant getVariant() {
		// A new variant each call, over the value held at that moment.
		return new Variant(value);
	}

	/** The cell's data: its value as a variant and its formula. */
	public CellData getCellData() {
		return new CellData(getVariant(), formula);
	}

	public String getFormula() {
		return formula;
	}

	public void setFormula(String formula) {
		this.formula = formula;
	}

	public boolean hasFormula() {
		// A blank formula counts as none, though getFormula still returns it.
		return formula != null && !formula.trim().isEmpty();
	}

	/** Whether the value changed since the sheet was last taken as unchanged. */
	public boolean isChangeVal() {
		return changeVal;
	}

	public void setChangeVal(boolean changeVal) {
		this.changeVal = changeVal;
	}

	public boolean isMdDataDomain() {
		return mdDataDomain;
	}

	public void setMdDataDomain(boolean mdDataDomain) {
		this.mdDataDomain = mdDataDomain;
	}

	public void setUserObject(String key, Object value) {
		userObject.put(key, value);
	}

	/** What the cell keeps on it: its values by key and its members. */
	public UserObject getUserObject() {
		return userObject;
	}

	public Object getUserObject(String key) {
		return userObject.get(key);
	}

	/** A value kept on the cell, or the default when none is kept under the key. */
	public Object getUserObject(String key, Object defaultValue) {
		Object v = userObject.get(key);
		// A key kept with a null value also gives the default.
		return v == null ? defaultValue : v;
	}

	public void removeUserObject(String key) {
		userObject.remove(key);
	}

	/** Drops the values kept on the cell (its members stay). */
	public void clearAllUserObject() {
		userObject.clear();
	}

	/** The dimension members the cell stands for. */
	public List<IDimMember> getMemberFromUserObject() {
		return userObject.getMemberFromUserObject();
	}

	public void addDim2UserObject(IDimMember member) {
		userObject.getMemberFromUserObject().add(member);
	}

	/** Drops the members the cell stands for. */
	public void clearMembersOfUserObject() {
		userObject.getMemberFromUserObject().clear();
	}

	/** The dimensions the cell stands for (the list itself). */
	public List<IDimension> getDimensions() {
		return dimensions;
	}

	public IDimension getDimension(int index) {
		// An index past the end gives null; a negative one throws.
		return index < dimensions.size() ? dimensions.get(index) : null;
	}

	public void addDimension(IDimension dimension) {
		dimensions.add(dimension);
	}

	@Override
	public String toString() {
		// For example, "(2,3)=5 =A1+1", followed by the user objects when there are any.
		return "(" + row + "," + col + ")=" + value + (formula == null ? "" : " " + formula)
				+ (userObject.isEmpty() ? "" : " " + userObject);
	}
}
