package kd.fi.bcm.formplugin.adjust.model;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.fi.bcm.business.adjust.model.AdjustModel;
import kd.fi.bcm.common.util.InvestUtils;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;

/**
 * The work of an adjustment's page on its sheet: cell values are set on the sheet model and the
 * same change is kept as a command for the browser's sheet; locks of areas are kept likewise; the
 * commands go to the browser together (invokeCommands, once the page's work of a request is done).
 * Cell values are read typed (text, whole number, amount).
 */
public class AdjustSheetHandler {

	private final IFormView view;
	private final AdjustModel adjustModel;
	private final SpreadManager spread;
	private final String spreadKey;
	/**
	 * Keyed by "row,col": only the last value set in a cell during a request is sent. The map
	 * keeps the order in which cells were first set.
	 */
	private final Map<String, Map<String, Object>> valueCommands = new LinkedHashMap<>();
	private final List<Map<String, Object>> lockCommands = new ArrayList<>();

	public AdjustSheetHandler(IFormView view, AdjustModel adjustModel, SpreadManager spread, String spreadKey) {
		this.view = view;
		this.adjustModel = adjustModel;
		this.spread = spread;
		this.spreadKey = spreadKey;
	}

	public AdjustModel getAdjustModel() {
		return adjustModel;
	}

	/**
	 * The sheet the page works on: the page's current sheet model (a plug-in of the page that
	 * supplies it, which may have made a new one since, e.g. after a new layout), else the one given.
	 */
	private Sheet sheet() {
		// Looked up on every call, so a sheet model the supplier plug-in replaced is used right
		// away.
		kd.bos.form.plugin.FormViewPluginProxy proxy = view == null ? null : view.getService(kd.bos.form.plugin.FormViewPluginProxy.class);
		if (proxy != null) {
			for (kd.bos.form.plugin.IFormPlugin plugin : proxy.getPlugIns()) {
				if (plugin instanceof kd.fi.bcm.formplugin.template.model.ISpreadModelSupplier) {
					// The first supplier plug-in found wins, and only its first sheet is used.
					return ((kd.fi.bcm.formplugin.template.model.ISpreadModelSupplier) plugin).getSpreadModel().getBook().getSheet(0);
				}
			}
		}
		return spread.getBook().getSheet(0);
	}

	/** Sets a cell's value; the browser gets it when it differs from the sheet's. Gives the cell (null without a place). */
	public Cell setCellValue(Object row, Object col, Object value) {
		setCellValue(row, col, value, false);
		// A missing row or column changes nothing and gives null.
		return row == null || col == null ? null : sheet().getCell(toInt(row), toInt(col));
	}

	/** Sets a cell's value; the browser gets it when it differs from the sheet's, or always (force). */
	public void setCellValue(Object row, Object col, Object value, boolean force) {
		if (row == null || col == null) {
			return;
		}
		int r = toInt(row);
		int c = toInt(col);
		Cell cell = sheet().getCell(r, c);
		// Compared before the value is set. Null equals null, so clearing an empty cell sends no
		// command.
		boolean same = value == null ? cell.getValue() == null : value.equals(cell.getValue());
		cell.setValue(value);
		// force sends the value even when the sheet already held it.
		if (!same || force) {
			Map<String, Object> command = new LinkedHashMap<>();
			command.put(SpreadProperties.UpdataValueMethod.R.k(), r);
			command.put(SpreadProperties.UpdataValueMethod.C.k(), c);
			command.put(SpreadProperties.UpdataValueMethod.V.k(), value);
			valueCommands.put(r + "," + c, command);
		}
	}

	/** Sets a cell's value as setCellValue does, and gives the cell. */
	public Cell setCellValueCheckSame(Object row, Object col, Object value) {
		setCellValue(row, col, value, false);
		return sheet().getCell(toInt(row), toInt(col));
	}

	/**
	 * A cell's value as the type: a text (String), a whole number (Integer) or an amount
	 * (BigDecimal); null for an empty cell, a column not given, or a value that is no number.
	 */
	@SuppressWarnings("unchecked")
	public <T> T getCellValue(Object row, Object col, Class<T> type) {
		if (row == null || col == null) {
			return null;
		}
		Object value = sheet().getCell(toInt(row), toInt(col)).getValue();
		// A cell holding blank text counts as empty.
		if (value == null || value.toString().trim().isEmpty()) {
			return null;
		}
		if (type == String.class) {
			// toPlainString avoids exponent notation: an amount of 1E+3 gives "1000".
			return (T) (value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : value.toString());
		}
		try {
			BigDecimal number = InvestUtils.convertToBigDecimal(value);
			if (type == BigDecimal.class) {
				return (T) number;
			}
			if (type == Integer.class) {
				// intValue drops the fraction, so 12.7 gives 12.
				return number == null ? null : (T) Integer.valueOf(number.intValue());
			}
		} catch (RuntimeException notNumber) {
			return null;
		}
		// For any other type the value is cast; a value of another class throws
		// ClassCastException.
		return type.cast(value);
	}

	/** Locks the area against editing. */
	public void setCellLock(int row, int col, int rowCount, int colCount) {
		Map<String, Object> lock = new LinkedHashMap<>();
		lock.put(SpreadProperties.LockCellMethod.R.k(), row);
		lock.put(SpreadProperties.LockCellMethod.C.k(), col);
		lock.put(SpreadProperties.LockCellMethod.RC.k(), rowCount);
		lock.put(SpreadProperties.LockCellMethod.CC.k(), colCount);
		lockCommands.add(lock);
	}

	/** Locks the columns from the column on (the count of them), over the lines of the sheet (from row 1). */
	public void setColumnLock(Integer col, int colCount) {
		if (col == null) {
			return;
		}
		// Row 0 is the header, so locking starts at row 1. For example, 10 rows lock rows 1 to 9
		// (count 9); the count is at least 1.
		setCellLock(1, col, Math.max(1, sheet().getMaxRowCount() - 1), colCount);
	}

	// ---------------------------------------------------------------- the layout of a template's sheet

	/** The other commands for the browser's sheet (method and argument), in order. */
	private final List<Object[]> otherCommands = new ArrayList<>();

	/** The last column of the sheet with a header (a sign in row 0); -1 for none. */
	public int getCurrentMaxCol() {
		int max = -1;
		// Every column is scanned, so a header after a gap of empty columns still counts.
		for (int col = 0; col < sheet().getMaxColumnCount(); col++) {
			if (sheet().getCell(0, col).getUserObject("entitysign") != null) {
				max = col;
			}
		}
		return max;
	}

	/** The number of rows of the sheet. */
	public int getMaxRow() {
		return sheet().getMaxRowCount();
	}

	/** Makes the sheet the number of rows long (at least). */
	public void setMaxRow(int maxRow) {
		if (maxRow > 0) {
			// Reading the last cell grows the sheet to maxRow rows. A value of 0 or less leaves it
			// as it is.
			sheet().getCell(maxRow - 1, 0);
		}
	}

	/**
	 * Adds a column after the last one with a header: its header (row 0) shows the title and keeps
	 * the sign (entitysign) and the dimension of its members; lock locks the header.
	 */
	public void addColumnAutoCalColNum(String sign, String title, boolean lock,
			kd.fi.bcm.business.template.model.Dimension dimension) {
		// With headers in columns 0 to 3 the new column is 4; with no header it is 0.
		addColumn(getCurrentMaxCol() + 1, sign, title, lock, dimension, Boolean.FALSE);
	}

	/**
	 * Puts a column with a header at the column: inserted there (the columns from there on move
	 * right) when insert is true, else in place of what the column held.
	 */
	public void addColumn(int col, String sign, String title, boolean lock,
			kd.fi.bcm.business.template.model.Dimension dimension, Boolean insert) {
		if (Boolean.TRUE.equals(insert)) {
			// The column is inserted on the sheet model and the same insertCol goes to the
			// browser, so both keep the same column numbers.
			sheet().insertCol(col);
			Map<String, Object> args = new LinkedHashMap<>();
			args.put("c", col);
			args.put("count", 1);
			otherCommands.add(new Object[] { "insertCol", args });
		}
		Cell head = sheet().getCell(0, col);
		head.setUserObject("entitysign", sign);
		// Cleared so a replaced column does not keep the dimension of what it held before.
		head.getDimensions().clear();
		if (dimension != null) {
			head.addDimension(new kd.fi.bcm.spread.model.Dimension(dimension.getName(), dimension.getNumber(),
					dimension.getShortNumber()));
		}
		// force sends the title even when the cell already held it.
		setCellValue(0, col, title, true);
		if (lock) {
			setCellLock(0, col, 1, 1);
		}
	}

	/** Paints the area (rowCount rows from the row, colCount columns from the column) with the background color; bold (1) or not. */
	public void setCellColorStyle(int row, int rowCount, int col, int colCount, String color, int bold) {
		Map<String, Object> style = new LinkedHashMap<>();
		style.put(SpreadProperties.SetCellStyleMethod.BACKCOLOR.k(), color);
		if (bold == 1) {
			style.put(SpreadProperties.SetCellStyleMethod.FONTWEIGHT.k(), "bold");
		}
		Map<String, Object> area = new LinkedHashMap<>();
		area.put("r", row);
		area.put(SpreadProperties.SetCellStyleMethod.C.k(), col);
		area.put(SpreadProperties.SetCellStyleMethod.RC.k(), rowCount);
		area.put(SpreadProperties.SetCellStyleMethod.CC.k(), colCount);
		area.put(SpreadProperties.SetCellStyleMethod.STYLE.k(), style);
		List<Map<String, Object>> areas = new ArrayList<>();
		areas.add(area);
		otherCommands.add(new Object[] { "setCellStyle", areas });
	}

	/** Makes the cells of the area member pickers (F7 cells) of the type and parameter. */
	public void setCellF7Style(int row, int col, int rowCount, int colCount, int type, int param) {
		Map<String, Object> args = new LinkedHashMap<>();
		args.put("r", row);
		args.put("c", col);
		args.put("rc", rowCount);
		args.put("cc", colCount);
		args.put("type", type);
		args.put("param", param);
		otherCommands.add(new Object[] { "setF7TypeCell", args });
	}

	/** Makes the cells of the columns below the header member pickers (F7 cells) of the type and parameter. */
	public void setColumnF7Style(int col, int colCount, int type, int param) {
		setCellF7Style(1, col, Math.max(1, sheet().getMaxRowCount() - 1), colCount, type, param);
	}

	/** Shows or hides the columns. */
	public void setColumnVisible(int[] cols, boolean visible) {
		Map<String, Object> args = new LinkedHashMap<>();
		List<Integer> list = new ArrayList<>();
		for (int c : cols) {
			list.add(c);
		}
		args.put("cols", list);
		args.put("visible", visible);
		otherCommands.add(new Object[] { "setColumnVisible", args });
	}

	/** Sets the formula of a cell (null removes it), on the sheet and in the browser. */
	public void setFormula(Object row, Object col, String formula) {
		if (row == null || col == null) {
			return;
		}
		Cell cell = sheet().getCell(toInt(row), toInt(col));
		cell.setFormula(formula);
		Map<String, Object> f = new LinkedHashMap<>();
		f.put("r", cell.getRow());
		f.put("c", cell.getCol());
		f.put("f", formula);
		List<Map<String, Object>> formulas = new ArrayList<>();
		formulas.add(f);
		otherCommands.add(new Object[] { "setFormula", formulas });
	}

	/**
	 * Puts a member of the dimension (its id in the dimension's member entity) into a cell: the
	 * member (membid, membnumber, membname, the sign of its entity), the cell's dimension and member
	 * and, as value, "name|number"; extra user objects are kept too. A member that is not there
	 * empties the cell.
	 */
	public Cell setDimensionCellValue(int row, int col, kd.fi.bcm.business.template.model.Dimension dimension,
			long memberId, Map<String, Object> extra) {
		Cell cell = sheet().getCell(row, col);
		// Cleared before the lookup, so a member that is not found leaves nothing of the old
		// member on the cell.
		cell.clearMembersOfUserObject();
		cell.getDimensions().clear();
		DynamicObject member = kd.bos.servicehelper.QueryServiceHelper.queryOne(dimension.getMemberEntityNumber(),
				"id,number,name", new kd.bos.orm.query.QFilter("id", "=", memberId).toArray());
		if (member == null) {
			cell.removeUserObject("membid");
			setCellValue(row, col, null);
			return cell;
		}
		kd.fi.bcm.spread.model.Dimension dim = new kd.fi.bcm.spread.model.Dimension(dimension.getName(),
				dimension.getNumber(), dimension.getShortNumber());
		kd.fi.bcm.spread.model.DimMember dimMember = new kd.fi.bcm.spread.model.DimMember(member.getString("name"),
				member.getString("number"), member.getString("number"), dim);
		dimMember.setId(memberId);
		cell.addDimension(dim);
		cell.addDim2UserObject(dimMember);
		cell.setUserObject("membid", memberId);
		cell.setUserObject("membnumber", member.getString("number"));
		cell.setUserObject("membname", member.getString("name"));
		cell.setUserObject("entitysign", dimension.getMemberEntityNumber());
		if (extra != null) {
			// extra is applied after the standard entries, so it can override them.
			extra.forEach(cell::setUserObject);
		}
		// For example, a member named Cash with number 1001 shows "Cash|1001".
		setCellValue(row, col, member.getString("name") + "|" + member.getString("number"));
		return cell;
	}

	/** Sends the kept commands to the browser's sheet and forgets them. */
	public void invokeCommands() {
		IClientViewProxy proxy = view.getService(IClientViewProxy.class);
		if (!valueCommands.isEmpty()) {
			// Values are sent first, then locks, then the other commands in the order they were
			// made.
			SpreadClientInvoker.invokeUpdataValueMethod(proxy, spreadKey, new ArrayList<>(valueCommands.values()));
			// Each list is cleared once sent, so the next request starts empty.
			valueCommands.clear();
		}
		if (!lockCommands.isEmpty()) {
			SpreadClientInvoker.invokeLockCellMethod(proxy, spreadKey, new ArrayList<>(lockCommands));
			lockCommands.clear();
		}
		for (Object[] command : otherCommands) {
			proxy.invokeControlMethod(spreadKey, (String) command[0], command[1]);
		}
		otherCommands.clear();
	}

	/**
	 * The currency (number) of an org member at the date: the one of its currency changes in force
	 * then (currencychangerds: from its effective date, before its expiry), else its own.
	 */
	public static String resolveEc(DynamicObject org, Date date) {
		// Without a date, or when the org has no currency changes field, the org's own currency is
		// used.
		if (date != null && org.getDataEntityType().getProperties().containsKey("currencychangerds")) {
			DynamicObjectCollection changes = org.getDynamicObjectCollection("currencychangerds");
			for (DynamicObject change : changes) {
				Date eff = change.getDate("currencyeffdate");
				Date exp = change.getDate("currencyexpdate");
				// A change whose effective date is the date counts; one that expires on the date
				// does not. The first match in the collection's order wins.
				if ((eff == null || !eff.after(date)) && (exp == null || exp.after(date))) {
					DynamicObject currency = change.getDynamicObject("currencyrds");
					// A matching change without a currency is skipped, and later changes are still
					// tried.
					if (currency != null) {
						return currency.getString("number");
					}
				}
			}
		}
		DynamicObject currency = org.getDynamicObject("currency");
		return currency == null ? null : currency.getString("number");
	}

	private static int toInt(Object o) {
		// Numbers are truncated to int. Text is trimmed and parsed, and text that is not a whole
		// number throws NumberFormatException.
		return o instanceof Number ? ((Number) o).intValue() : Integer.parseInt(o.toString().trim());
	}
}
