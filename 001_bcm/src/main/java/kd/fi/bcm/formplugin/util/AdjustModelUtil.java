package kd.fi.bcm.formplugin.util;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Helpers of the adjustment pages around their model ({@code AdjustModel}) and its rows.
 */
public class AdjustModelUtil {

	private AdjustModelUtil() {
	}

	/**
	 * The highest group number among the saved rows of the adjustment (bcm_rptadjustdata.groupnum),
	 * so that the page numbers new groups after it; 0 when the adjustment has no grouped row (or
	 * is not saved).
	 */
	public static int getMaxGroupIndex(long adjustId) {
		// An unsaved adjustment (id 0) has no rows, so no query runs.
		if (adjustId == 0L) {
			return 0;
		}
		int max = 0;
		// The data set is closed when the loop ends or throws.
		try (DataSet rows = QueryServiceHelper.queryDataSet("AdjustModelUtil.getMaxGroupIndex", "bcm_rptadjustdata",
				"groupnum", new QFilter("adjust", "=", adjustId).toArray(), null)) {
			for (Row row : rows) {
				Object group = row.get("groupnum");
				// Group values that are not numbers (null included) are skipped, and negatives
				// never pass the starting 0. Example: groups 2, 5 and 3 give 5.
				if (group instanceof Number && ((Number) group).intValue() > max) {
					max = ((Number) group).intValue();
				}
			}
		}
		return max;
	}

	/** The signs of an adjustment sheet's columns that hold neither a member nor an amount. */
	public static final java.util.Set<String> NOT_DIMENSION = java.util.Collections.unmodifiableSet(new java.util.HashSet<>(
			java.util.Arrays.asList("groupnum", "dseq", "description", "entryrowtype", "entrysource", "ischanged", "linksource",
					"calculatecontent")));

	/** The processes of an org's own report: their rows have no merge node, the org's own currency applies. */
	public static final java.util.Set<String> NOT_MERGE = java.util.Collections.unmodifiableSet(new java.util.HashSet<>(
			kd.fi.bcm.common.enums.AdjustTypeEnum.RPT.getNumbers()));

	/** The user object of a group-number cell that holds the saved row of its line. */
	public static final String ADJUST_DATA = "adjustdata";

	/**
	 * The columns of an adjustment sheet by sign, from its header (row 0, user object entitysign):
	 * a member column by its dimension's number (the merge node by "bcm_mergenode"), any other by
	 * its sign.
	 */
	public static java.util.Map<String, Integer> createOrGetIndexMap(kd.fi.bcm.spread.domain.view.Sheet sheet) {
		java.util.Map<String, Integer> index = new java.util.LinkedHashMap<>();
		// A sign seen in two columns keeps the later column. The key stays at its first place in
		// the order.
		createOrGetSignMap(sheet).forEach((col, sign) -> index.put(sign, col));
		return index;
	}

	/** The signs of an adjustment sheet's columns by column (see createOrGetIndexMap). */
	public static java.util.Map<Integer, String> createOrGetSignMap(kd.fi.bcm.spread.domain.view.Sheet sheet) {
		java.util.Map<Integer, String> signs = new java.util.LinkedHashMap<>();
		// Only row 0 is read; a column without an entitysign has no key.
		for (int col = 0; col < sheet.getMaxColumnCount(); col++) {
			kd.fi.bcm.spread.domain.Cell head = sheet.getCell(0, col);
			Object sign = head.getUserObject("entitysign");
			if (sign == null) {
				continue;
			}
			String s = sign.toString();
			// A bcm_ sign other than the merge node names a member column. It is keyed by its
			// dimension's number when the head cell has a dimension, else by the sign itself.
			signs.put(col, s.startsWith("bcm_") && !"bcm_mergenode".equals(s) && head.getDimension(0) != null
					? head.getDimension(0).getNumber() : s);
		}
		return signs;
	}

	/** The saved row a line's group-number cell holds (its id and the like), or null for a new line. */
	@SuppressWarnings("unchecked")
	public static java.util.Map<String, Object> getAdjustDataFromGroupNumCell(kd.fi.bcm.spread.domain.Cell cell) {
		Object data = cell == null ? null : cell.getUserObject(ADJUST_DATA);
		// Anything other than a map, or no cell, reads as a new line.
		return data instanceof java.util.Map ? (java.util.Map<String, Object>) data : null;
	}

	/** Sets an amount cell's value (null clears it). */
	public static void setBigDecimalValue(kd.fi.bcm.spread.domain.Cell cell, java.math.BigDecimal value) {
		cell.setValue(value);
	}

	/** An area as the control selects it: row "r", column "c", rows "rc", columns "cc". */
	public static java.util.Map<String, Object> packedSelectCellMap(Integer row, int col, int rowCount, int colCount) {
		java.util.Map<String, Object> m = new java.util.LinkedHashMap<>();
		m.put(kd.fi.bcm.spread.domain.view.js.SpreadProperties.FieldInsertMethod.R.k(), row);
		m.put(kd.fi.bcm.spread.domain.view.js.SpreadProperties.FieldInsertMethod.C.k(), col);
		m.put(kd.fi.bcm.spread.domain.view.js.SpreadProperties.FieldInsertMethod.RC.k(), rowCount);
		m.put(kd.fi.bcm.spread.domain.view.js.SpreadProperties.FieldInsertMethod.CC.k(), colCount);
		return m;
	}

	/** A cell value as the spreadsheet control takes it: row "r", column "c", value "v". */
	public static java.util.Map<String, Object> packedUpdateCellMap(int row, int col, Object value) {
		return kd.fi.bcm.formplugin.spread.SpreadEasyInvoker.packedUpdateCellMap(row, col, value);
	}

	/** The dimension of a row of bcm_dimension (number, name, short number, member entity, field). */
	private static kd.fi.bcm.business.template.model.Dimension toDimension(kd.bos.dataentity.entity.DynamicObject dim) {
		kd.fi.bcm.business.template.model.Dimension d = new kd.fi.bcm.business.template.model.Dimension();
		d.setId(dim.getLong("id"));
		d.setName(dim.getString("name"));
		d.setNumber(dim.getString("number"));
		d.setShortNumber(dim.getString("shortnumber"));
		d.setMemberEntityNumber(dim.getString("membermodel"));
		d.setFieldmapped(dim.getString("fieldmapped"));
		return d;
	}

	/**
	 * A dimension of the model that is a column of the adjustment's (or template's) sheet: the
	 * entry of the dimension's row (bcm_dimension), signed by its member entity, at its place.
	 */
	public static kd.fi.bcm.business.adjust.model.SpreadDimensionEntry createSpreadEntry(
			kd.fi.bcm.business.adjust.model.AdjustModel model, String memberEntity, String name, int seq,
			kd.bos.dataentity.entity.DynamicObject dim) {
		kd.fi.bcm.business.template.model.Dimension d = toDimension(dim);
		// A null name keeps the dimension row's own name.
		if (name != null) {
			d.setName(name);
		}
		return new kd.fi.bcm.business.adjust.model.SpreadDimensionEntry(d, memberEntity, seq);
	}

	/**
	 * A dimension of the model set once for all the adjustment's (or template's) rows: the entry of
	 * the dimension's row, signed by its member entity, at its place, with the member of the id (of
	 * the member entity; none for null, 0 or a member not there).
	 */
	public static kd.fi.bcm.business.adjust.model.CommDimensionEntry createCommomEntry(
			kd.fi.bcm.business.adjust.model.AdjustModel model, String memberEntity, String name, int seq,
			kd.bos.dataentity.entity.DynamicObject dim, Long memberId) {
		kd.fi.bcm.business.template.model.Dimension d = toDimension(dim);
		if (name != null) {
			d.setName(name);
		}
		kd.fi.bcm.business.template.model.Member member = null;
		// The check against 0L compares values after unboxing. It runs only once null is ruled
		// out, so it never throws.
		if (memberId != null && memberId != 0L) {
			// The member is read from the member entity given, not from the dimension's
			// membermodel.
			kd.bos.dataentity.entity.DynamicObject row = kd.bos.servicehelper.QueryServiceHelper.queryOne(memberEntity,
					"id,number,name", new kd.bos.orm.query.QFilter("id", "=", memberId).toArray());
			if (row != null) {
				member = new kd.fi.bcm.business.template.model.Member(memberId, row.getString("number"), row.getString("name"));
				member.setDimension(d);
			}
		}
		return new kd.fi.bcm.business.adjust.model.CommDimensionEntry(d, memberEntity, seq, member);
	}

	/**
	 * The lines of a sheet (rows under the header with a member or a value), by row number as text:
	 * each column's value by its key (see createOrGetIndexMap) - a member column the member's id,
	 * an amount column its amount; a cell with a formula, when asked for (withFormula), a map of
	 * its value and formula.
	 */
	public static java.util.LinkedHashMap<String, java.util.Map<String, Object>> transSheetToEntry(
			kd.fi.bcm.spread.domain.view.Sheet sheet, boolean withFormula) {
		java.util.LinkedHashMap<String, java.util.Map<String, Object>> lines = new java.util.LinkedHashMap<>();
		java.util.Map<String, Integer> index = createOrGetIndexMap(sheet);
		// Row 0 is the header and is skipped.
		for (int row = 1; row < sheet.getMaxRowCount(); row++) {
			java.util.Map<String, Object> line = new java.util.LinkedHashMap<>();
			boolean filled = false;
			for (java.util.Map.Entry<String, Integer> col : index.entrySet()) {
				kd.fi.bcm.spread.domain.Cell cell = sheet.getCell(row, col.getValue());
				// A member cell gives its member id (membid), any other cell its value. When that
				// is null, the realscope user object stands in.
				Object value = cell.getMemberFromUserObject().isEmpty() ? cell.getValue() : cell.getUserObject("membid");
				if (value == null && cell.getUserObject("realscope") != null) {
					value = cell.getUserObject("realscope");
				}
				if ("debit".equals(col.getKey()) || "credit".equals(col.getKey())) {
					// Debit and credit become BigDecimal before any formula wrapping, so a formula
					// map holds the converted amount.
					value = value == null ? null : kd.fi.bcm.common.util.InvestUtils.convertToBigDecimal(value);
				}
				if (withFormula && cell.hasFormula()) {
					java.util.Map<String, Object> f = new java.util.LinkedHashMap<>();
					f.put("value", value);
					f.put("formula", cell.getFormula());
					value = f;
				}
				// Blank values are left out of the line. A formula map is never blank, so a
				// formula cell with no value is kept.
				if (value != null && !value.toString().trim().isEmpty()) {
					// A line counts only when a column outside NOT_DIMENSION has a value, so a row
					// with only a group number or description is dropped.
					filled |= !NOT_DIMENSION.contains(col.getKey());
					line.put(col.getKey(), value);
				}
			}
			if (filled) {
				// Keys are sheet row numbers as text, in row order, with gaps for dropped rows.
				// Example: filled rows 1 and 3 give keys "1" and "3".
				lines.put(String.valueOf(row), line);
			}
		}
		return lines;
	}

	/** The layout of an empty sheet of the rows and columns, as the spread control takes it. */
	public static String getEmptyJson(int rowCount, int colCount) {
		java.util.Map<String, Object> sheet = new java.util.LinkedHashMap<>();
		sheet.put("name", "Sheet1");
		sheet.put("rowCount", rowCount);
		sheet.put("columnCount", colCount);
		java.util.Map<String, Object> sheets = new java.util.LinkedHashMap<>();
		sheets.put("Sheet1", sheet);
		java.util.Map<String, Object> book = new java.util.LinkedHashMap<>();
		book.put("sheetCount", 1);
		book.put("sheets", sheets);
		// Example: getEmptyJson(2, 3) gives a book with sheetCount 1 and a single sheet "Sheet1"
		// of 2 rows and 3 columns.
		return com.alibaba.fastjson.JSON.toJSONString(book);
	}
}
