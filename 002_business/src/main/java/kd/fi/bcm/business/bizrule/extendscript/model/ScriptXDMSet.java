package kd.fi.bcm.business.bizrule.extendscript.model;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.script.ScriptObject;
import kd.bos.script.annotations.KSMethod;
import kd.bos.script.annotations.KSObject;
import kd.fi.bcm.common.exception.BizRuleException;

/**
 * Rows of an extension data model handed to a rule script (getXDMSet, getColSumSet): each row maps
 * the column numbers (fields and dimensions) to their values, in the order the rows were read.
 */
@KSObject
public class ScriptXDMSet implements ScriptObject {

	private final String datamodelNum;
	private final List<String> columns;
	private final List<Map<String, Object>> rows = new ArrayList<>();

	public ScriptXDMSet(String datamodelNum, List<String> columns) {
		this.datamodelNum = datamodelNum;
		// A copy, so changes to the caller's list do not reach the set; unmodifiable so scripts
		// cannot change the columns.
		this.columns = Collections.unmodifiableList(new ArrayList<>(columns));
	}

	/** Adds a row (column number to value; columns not named stay empty). */
	public void addRow(Map<String, Object> row) {
		// Each row holds exactly the set's columns, in column order: extra keys are dropped and
		// missing ones are null.
		Map<String, Object> one = new LinkedHashMap<>();
		for (String column : columns) {
			one.put(column, row.get(column));
		}
		rows.add(one);
	}

	@KSMethod
	public int size() {
		return rows.size();
	}

	@KSMethod
	public String[] getColumns() {
		// A new array each call, so a script changing it leaves the columns as they are.
		return columns.toArray(new String[0]);
	}

	/** The row at the index (from 0): column number to value. */
	@KSMethod
	public Map<String, Object> getRow(int index) {
		if (index < 0 || index >= rows.size()) {
			throw new BizRuleException(String.format(ResManager.loadKDString("%1$s拓展数据集合没有第%2$s行。",
					"ScriptXDMSet_0", "fi-bcm-business", new Object[0]), datamodelNum, index));
		}
		// Returns the stored row map itself, so a script change to it shows in later reads of the
		// set.
		return rows.get(index);
	}

	/** The value of a column in the row at the index. */
	@KSMethod
	public Object getValue(int index, String column) {
		checkColumn(column);
		return getRow(index).get(column);
	}

	/** The values of a column, row by row. */
	@KSMethod
	public Object[] getColValue(String column) {
		checkColumn(column);
		List<Object> values = new ArrayList<>(rows.size());
		for (Map<String, Object> row : rows) {
			values.add(row.get(column));
		}
		return values.toArray();
	}

	/** The sum of the numbers of a column (0 without rows). */
	@KSMethod
	public BigDecimal getColSum(String column) {
		BigDecimal sum = BigDecimal.ZERO;
		for (Object value : getColValue(column)) {
			// Nulls and non-numbers are skipped. Converting through text keeps a double 0.1 as 0.1
			// rather than its binary expansion.
			if (value instanceof Number) {
				sum = sum.add(new BigDecimal(value.toString()));
			}
		}
		return sum;
	}

	private void checkColumn(String column) {
		if (!columns.contains(column)) {
			throw new BizRuleException(String.format(ResManager.loadKDString("%1$s字段不属于%2$s拓展数据模型",
					"ScriptBuiltinExtHelper_0", "fi-bcm-business", new Object[0]), column, datamodelNum));
		}
	}

	@Override
	public String toString() {
		// The text is the model number, the column list and the rows, for example "M1[A, B] {1,2;
		// 3,4}".
		StringJoiner text = new StringJoiner("; ", datamodelNum + columns + " {", "}");
		for (Map<String, Object> row : rows) {
			StringJoiner values = new StringJoiner(",");
			for (Object v : row.values()) {
				// Numbers lose trailing zeros and exponents: 1.500 prints as 1.5, and 1E+3 as
				// 1000.
				values.add(v instanceof BigDecimal ? ((BigDecimal) v).stripTrailingZeros().toPlainString() : String.valueOf(v));
			}
			text.add(values.toString());
		}
		return text.toString();
	}
}
