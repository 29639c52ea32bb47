package kd.bos.shell;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.spread.F7ItemFillBackArgs;
import kd.bos.form.spread.LookUpDataArgs;
import kd.bos.form.spread.SpreadPostDataInfo;
import kd.bos.form.spread.event.ISpreadAction;
import kd.bos.mvc.form.FormView;

/**
 * Stand-in of what the user does on a form's spreadsheet in the browser, for the shell's action
 * {@code spread} (rows and columns count from 0):
 * <pre>
 * spread set R C VALUE            types a value into a cell
 * spread paste R C V1 V2 ...      pastes values into the cells of row R from column C on
 * spread select R C [RC CC]       selects a cell (or an area)
 * spread insertrow|removerow|insertcol|removecol N...   inserts or removes rows or columns
 * spread formula R C FORMULA      types a formula into a cell
 * spread formulapanel R C         clicks the formula button of the control on a cell
 * spread f7 R C                   clicks the picker button of a cell
 * spread lookup R C TEXT          types into a picker cell (the items are asked for)
 * spread pick R C ID NUMBER NAME  picks an item for a picker cell
 * spread show                     prints the cells that hold something
 * </pre>
 * The actions go to the spreadsheet service the form registered (ISpreadAction).
 */
public final class SpreadCommands {

	private SpreadCommands() {
	}

	static void run(PrintStream out, FormView view, String args) {
		List<String> t = Shell.tokens(args);
		if (t.isEmpty()) {
			throw new IllegalArgumentException("usage: spread set|paste|select|insertrow|removerow|insertcol|removecol|formula|formulapanel|f7|lookup|pick|show ...");
		}
		ISpreadAction spread = view.getService(ISpreadAction.class);
		if (spread == null) {
			throw new IllegalStateException("the form has no spreadsheet service");
		}
		String what = t.get(0);
		switch (what) {
		case "set":
		case "paste": {
			int row = Integer.parseInt(t.get(1));
			int col = Integer.parseInt(t.get(2));
			List<LinkedHashMap<String, Object>> values = new ArrayList<>();
			for (int i = 3; i < t.size(); i++) {
				values.add(cell(row, col + i - 3, posted(FormCommands.value(t.get(i)))));
			}
			if ("set".equals(what) && values.size() != 1) {
				throw new IllegalArgumentException("usage: spread set R C VALUE");
			}
			if ("set".equals(what)) {
				spread.updateValue(new SpreadPostDataInfo(values, null));
			} else {
				spread.updateValues(new SpreadPostDataInfo(values, null));
			}
			break;
		}
		case "select": {
			int row = Integer.parseInt(t.get(1));
			int col = Integer.parseInt(t.get(2));
			int rc = t.size() > 3 ? Integer.parseInt(t.get(3)) : 1;
			int cc = t.size() > 4 ? Integer.parseInt(t.get(4)) : 1;
			LinkedHashMap<String, Object> area = cell(row, col, null);
			area.put("rc", rc);
			area.put("cc", cc);
			List<Integer> rows = new ArrayList<>();
			for (int r = row; r < row + rc; r++) {
				rows.add(r);
			}
			List<LinkedHashMap<String, Object>> values = new ArrayList<>();
			values.add(area);
			spread.selectCells(new SpreadPostDataInfo(values, rows));
			break;
		}
		case "insertrow":
		case "removerow":
		case "insertcol":
		case "removecol": {
			List<Integer> indexes = new ArrayList<>();
			for (String n : t.subList(1, t.size())) {
				indexes.add(Integer.parseInt(n));
			}
			String action = (what.startsWith("insert") ? "ADD_" : "REMOVE_") + (what.endsWith("row") ? "ROW" : "COL");
			spread.changeRowCol(action, indexes);
			break;
		}
		case "f7":
			spread.f7Click(Integer.parseInt(t.get(1)), Integer.parseInt(t.get(2)));
			break;
		case "formula": {
			List<LinkedHashMap<String, Object>> values = new ArrayList<>();
			values.add(cell(Integer.parseInt(t.get(1)), Integer.parseInt(t.get(2)), String.join(" ", t.subList(3, t.size()))));
			spread.updateFormula(new SpreadPostDataInfo(values, null));
			break;
		}
		case "formulapanel":
			spread.showFormulaPanel(Integer.parseInt(t.get(1)), Integer.parseInt(t.get(2)));
			break;
		case "lookup":
			spread.lookUpData(new LookUpDataArgs(Integer.parseInt(t.get(1)), Integer.parseInt(t.get(2)),
					String.join(" ", t.subList(3, t.size()))));
			break;
		case "pick":
			spread.setF7Item(new F7ItemFillBackArgs(Integer.parseInt(t.get(1)), Integer.parseInt(t.get(2)),
					FormCommands.value(t.get(3)), t.get(4), t.size() > 5 ? String.join(" ", t.subList(5, t.size())) : null));
			break;
		case "show":
			for (Map<String, Object> c : spread.getCells()) {
				out.println("  " + c);
			}
			break;
		default:
			throw new IllegalArgumentException("unknown spread action " + what);
		}
	}

	/** A value as the browser posts it (JSON): a whole number that fits an int arrives as an Integer. */
	private static Object posted(Object value) {
		if (value instanceof Long && (Long) value >= Integer.MIN_VALUE && (Long) value <= Integer.MAX_VALUE) {
			return ((Long) value).intValue();
		}
		return value;
	}

	private static LinkedHashMap<String, Object> cell(int row, int col, Object value) {
		LinkedHashMap<String, Object> m = new LinkedHashMap<>();
		m.put("r", row);
		m.put("c", col);
		m.put("v", value);
		return m;
	}
}
