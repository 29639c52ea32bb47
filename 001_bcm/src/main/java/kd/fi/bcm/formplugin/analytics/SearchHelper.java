package kd.fi.bcm.formplugin.analytics;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.IClientViewProxy;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;

/**
 * Work on a page's sheet as a whole: emptying it (the model's cells and the browser's) and locking
 * or unlocking an area.
 */
public final class SearchHelper {

	private SearchHelper() {
	}

	/** Empties the values of every cell of the sheet, on the model and in the browser. */
	public static void clearSheet(Sheet sheet, String spreadKey, IClientViewProxy proxy) {
		List<Map<String, Object>> values = new ArrayList<>();
		for (Cell cell : sheet.getCells()) {
			// Only cells that held a value go into the browser update; a sheet that is already
			// empty sends an empty list.
			if (cell.getValue() != null) {
				cell.setValue(null);
				Map<String, Object> v = new LinkedHashMap<>();
				v.put(SpreadProperties.UpdataValueMethod.R.k(), cell.getRow());
				v.put(SpreadProperties.UpdataValueMethod.C.k(), cell.getCol());
				v.put(SpreadProperties.UpdataValueMethod.V.k(), null);
				values.add(v);
			}
		}
		// One call carries every cell cleared, so the browser is updated once.
		SpreadClientInvoker.invokeUpdataValueMethod(proxy, spreadKey, values);
	}

	/** Locks (lock) or unlocks the area of the browser's sheet. */
	public static void lockOrUnlockCell(IClientViewProxy proxy, String spreadKey, boolean lock, int row, int col, int rowCount,
			int colCount) {
		Map<String, Object> area = new LinkedHashMap<>();
		area.put(SpreadProperties.LockCellMethod.R.k(), row);
		area.put(SpreadProperties.LockCellMethod.C.k(), col);
		area.put(SpreadProperties.LockCellMethod.RC.k(), rowCount);
		area.put(SpreadProperties.LockCellMethod.CC.k(), colCount);
		List<Map<String, Object>> areas = new ArrayList<>();
		areas.add(area);
		if (lock) {
			SpreadClientInvoker.invokeLockCellMethod(proxy, spreadKey, areas);
		} else {
			// Unlocking calls the control's "unLockCell" method directly, with the same area map
			// that locking sends.
			proxy.invokeControlMethod(spreadKey, "unLockCell", areas);
		}
	}

	/**
	 * Paints the background of the area of the browser's sheet (white for new rows); with
	 * keepLocked false the area's lock is left as the sheet has it.
	 */
	public static void setCellBackColor(IClientViewProxy proxy, String spreadKey, int row, int col, int rowCount,
			int colCount, String color, boolean keepLocked) {
		Map<String, Object> style = new LinkedHashMap<>();
		style.put(SpreadProperties.SetCellStyleMethod.BACKCOLOR.k(), color);
		// With keepLocked the style also carries "l" set to true; without it the style holds only
		// the color.
		if (keepLocked) {
			style.put("l", true);
		}
		proxy.invokeControlMethod(spreadKey, "setCellStyle", area(row, col, rowCount, colCount, "style", style));
	}

	/** Draws the borders of every cell of the area of the browser's sheet in the color. */
	public static void setSpreadBorder(IClientViewProxy proxy, String spreadKey, int row, int col, int rowCount,
			int colCount, String color) {
		proxy.invokeControlMethod(spreadKey, "setBorder", area(row, col, rowCount, colCount, "color", color));
	}

	/**
	 * One area per call: start row and column, row and column counts, and the style map or color
	 * under the given key.
	 */
	private static List<Map<String, Object>> area(int row, int col, int rowCount, int colCount, String key, Object value) {
		Map<String, Object> area = new LinkedHashMap<>();
		area.put("r", row);
		area.put(SpreadProperties.SetCellStyleMethod.C.k(), col);
		area.put(SpreadProperties.SetCellStyleMethod.RC.k(), rowCount);
		area.put(SpreadProperties.SetCellStyleMethod.CC.k(), colCount);
		area.put(key, value);
		List<Map<String, Object>> areas = new ArrayList<>();
		areas.add(area);
		return areas;
	}
}
