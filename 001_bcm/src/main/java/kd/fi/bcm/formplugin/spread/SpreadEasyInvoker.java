package kd.fi.bcm.formplugin.spread;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.IClientViewProxy;

/**
 * Sends the spreadsheet control of a form its methods: cell values, spans, column widths, cell
 * types, frozen rows and columns, styles and locks. In batch mode the calls are kept and sent
 * together, in order, by startToInvoke (one "batchInvoke" of the control); otherwise each is sent at
 * once. Every call names its area as row, column, row count, column count.
 */
public class SpreadEasyInvoker {

	private final IClientViewProxy proxy;
	private final String spreadKey;
	private final List<Map<String, Object>> pending = new ArrayList<>();
	/**
	 * False by default. Each call goes out at once until setBatch(true) is called.
	 */
	private boolean batch;

	public SpreadEasyInvoker(IClientViewProxy proxy, String spreadKey) {
		this.proxy = proxy;
		this.spreadKey = spreadKey;
	}

	/**
	 * Turning batch mode off does not send the calls already kept. startToInvoke must still be
	 * called for them.
	 */
	public void setBatch(boolean batch) {
		this.batch = batch;
	}

	/** The value of a cell. */
	public void updataValue(int row, int col, Object value) {
		invoke("updateValue", "r", row, "c", col, "v", value);
	}

	/** Merges the cells of the area into one. */
	public void setSpan(int row, int col, int rowCount, int colCount) {
		invoke("setSpan", "r", row, "c", col, "rc", rowCount, "cc", colCount);
	}

	/** The width of a column (pixels). */
	public void setColumnsWidth(int col, int width) {
		invoke("setColumnsWidth", "c", col, "w", width);
	}

	/** Makes the cells of the area pickers (F7) of the type, sent with its parameter. */
	public void setF7TypeCell(int row, int col, int rowCount, int colCount, int type, int param) {
		invoke("setF7TypeCell", "r", row, "c", col, "rc", rowCount, "cc", colCount, "t", type, "p", param);
	}

	/** Freezes the rows and columns (leading and trailing) with the line color. */
	public void setFrozenSheet(int row, int col, int trailingRow, int trailingCol, String color, int sheetIndex) {
		invoke("setFrozen", "r", row, "c", col, "tr", trailingRow, "tc", trailingCol, "color", color, "s", sheetIndex);
	}

	/** The style of the cells of the area (keys: SpreadProperties.SetCellStyleMethod). */
	public void setStyle(int row, Integer col, int rowCount, int colCount, Map<String, Object> style) {
		// col is an Integer and is sent as it is, including null.
		invoke("setCellStyle", "r", row, "c", col, "rc", rowCount, "cc", colCount, "style", style);
	}

	/** Locks the cells of the area against editing. */
	public void lockCell(int row, int col, int rowCount, int colCount) {
		invoke("lockCell", "r", row, "c", col, "rc", rowCount, "cc", colCount);
	}

	/** Adds an item (its key and text) to the context menu of the areas of the sheet named (e.g. "viewport"). */
	public void addContextMenuItem(String key, String text, String[] areas) {
		invoke("addContextMenuItem", "key", key, "text", text, "areas", areas);
	}

	/** Sends the kept calls of batch mode. */
	public void startToInvoke() {
		if (!pending.isEmpty()) {
			// A copy is sent so that clearing pending afterwards does not empty what the proxy was
			// given. With nothing kept, no call is made.
			proxy.invokeControlMethod(spreadKey, "batchInvoke", new ArrayList<>(pending));
			pending.clear();
		}
	}

	/** A cell value as the control takes it: row "r", column "c", value "v". */
	public static Map<String, Object> packedUpdateCellMap(int row, int col, Object value) {
		// Same keys as the map updataValue builds.
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("r", row);
		m.put("c", col);
		m.put("v", value);
		return m;
	}

	/** Shows (true) or hides the columns. */
	public static void setColumnVisble(IClientViewProxy proxy, String spreadKey, int[] cols, boolean visible) {
		Map<String, Object> args = new LinkedHashMap<>();
		args.put("cols", cols);
		args.put("visible", visible);
		proxy.invokeControlMethod(spreadKey, "setColumnVisible", args);
	}

	/** Shows (true) or hides the rows. */
	public static void setRowsVisble(IClientViewProxy proxy, String spreadKey, int[] rows, boolean visible) {
		Map<String, Object> args = new LinkedHashMap<>();
		args.put("rows", rows);
		args.put("visible", visible);
		proxy.invokeControlMethod(spreadKey, "setRowsVisible", args);
	}

	private void invoke(String method, Object... keysAndValues) {
		// Keys and values alternate. The LinkedHashMap keeps them in the order given.
		Map<String, Object> args = new LinkedHashMap<>();
		// An odd trailing argument is dropped because of the i + 1 bound. Example: ("r", 1, "c",
		// 2, "x") gives {r=1, c=2}.
		for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
			args.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		if (batch) {
			Map<String, Object> call = new LinkedHashMap<>();
			call.put("method", method);
			call.put("args", args);
			pending.add(call);
		} else {
			proxy.invokeControlMethod(spreadKey, method, args);
		}
	}
}
