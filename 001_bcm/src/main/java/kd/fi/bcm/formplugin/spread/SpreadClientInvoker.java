package kd.fi.bcm.formplugin.spread;

import java.util.List;
import java.util.Map;

import kd.bos.form.IClientViewProxy;
import kd.fi.bcm.spread.model.StatusBarModel;

/**
 * Sends the spreadsheet control of a form in the browser its methods, each at once: cell values,
 * formulas, styles, locks, pickers, inserted rows and columns, the selection, context menu and
 * toolbar items, workbook options, the status bar, the export of the sheet and the requests for
 * its JSON or formulas (answered by a call-back the parameters name).
 */
public final class SpreadClientInvoker {

	/**
	 * Static methods only. The class is not meant to be instantiated.
	 */
	private SpreadClientInvoker() {
	}

	/** Calls a method of the control with its argument. */
	public static void invokeMethod(IClientViewProxy proxy, String method, String spreadKey, Object arg) {
		// The argument goes to the control as it is, unchecked. The methods below do the same,
		// apart from the two that skip empty lists.
		proxy.invokeControlMethod(spreadKey, method, arg);
	}

	/** The values of cells (maps of r, c, v). */
	public static void invokeUpdataValueMethod(IClientViewProxy proxy, String spreadKey, List<Map<String, Object>> values) {
		// A null or empty list sends nothing, so the control never gets an empty update.
		if (values != null && !values.isEmpty()) {
			proxy.invokeControlMethod(spreadKey, "updateValue", values);
		}
	}

	/** The formulas of cells (maps of r, c, f). */
	public static void invokeSetFormulaMethod(IClientViewProxy proxy, String spreadKey, List<Map<String, Object>> formulas) {
		// Same as for values: nothing is sent when there are no formulas.
		if (formulas != null && !formulas.isEmpty()) {
			proxy.invokeControlMethod(spreadKey, "setFormula", formulas);
		}
	}

	/** Makes the cells the features name pickers (SpreadProperties.SetF7TypeCellMethod). */
	public static void invokeSetF7TypeCellMethod(IClientViewProxy proxy, String spreadKey, Map<String, Object> features) {
		proxy.invokeControlMethod(spreadKey, "setF7TypeCell", features);
	}

	/** Locks the areas (SpreadProperties.LockCellMethod). */
	public static void invokeLockCellMethod(IClientViewProxy proxy, String spreadKey, List<Map<String, Object>> cells) {
		proxy.invokeControlMethod(spreadKey, "lockCell", cells);
	}

	/** Locks the cells marked locked in the sheet. */
	public static void invokeLockLockCells(IClientViewProxy proxy, String spreadKey) {
		// No argument is passed. The control reads the lock marks from the sheet it holds.
		proxy.invokeControlMethod(spreadKey, "lockLockCells");
	}

	/** Locks the sheets of the names against editing. */
	public static void invokeLockSheetMethod(IClientViewProxy proxy, String spreadKey, List<String> sheetNames) {
		proxy.invokeControlMethod(spreadKey, "lockSheet", sheetNames);
	}

	/** Lets the sheets of the names be edited again. */
	public static void invokeUnLockSheetMethod(IClientViewProxy proxy, String spreadKey, List<String> sheetNames) {
		proxy.invokeControlMethod(spreadKey, "unLockSheet", sheetNames);
	}

	/** Locks (true) or unlocks the whole toolbar of the control. */
	public static void invokeLockOrUnlockWholeToolbar(IClientViewProxy proxy, String spreadKey, boolean lock) {
		proxy.invokeControlMethod(spreadKey, "lockOrUnlockWholeToolbar", lock);
	}

	/** Hides or shows items of the context menu (SpreadProperties.HideContextMenuItemsMethod). */
	public static void invokeHideContextMenuItems(IClientViewProxy proxy, String spreadKey, List<Map<String, Object>> items) {
		proxy.invokeControlMethod(spreadKey, "hideContextMenuItems", items);
	}

	/** Hides (true) or shows the items of the control's own toolbar. */
	public static void invokeSpreadToolBarItems(IClientViewProxy proxy, String spreadKey, boolean hide) {
		proxy.invokeControlMethod(spreadKey, "hideToolBarItems", hide);
	}

	/** Sets options of the workbook (SpreadProperties.SetWorkbookOptions). */
	public static void invokeSetWorkbookOptions(IClientViewProxy proxy, String spreadKey, Map<String, Object> options) {
		proxy.invokeControlMethod(spreadKey, "setWorkbookOptions", options);
	}

	/** Exports the sheet to an Excel file (SpreadProperties.ExportExcelFileMethod). */
	public static void invokeExportExcelFileMethod(IClientViewProxy proxy, String spreadKey, Map<String, Object> params) {
		proxy.invokeControlMethod(spreadKey, "exportExcelFile", params);
	}

	/**
	 * Asks the control for the sheet's JSON: it calls back the action "callback" with the method
	 * "invokemethod" of the parameters, with the JSON.
	 */
	public static void invokeGetSpreadJsonMethod(IClientViewProxy proxy, String spreadKey, Map<String, String> params) {
		// Returns before the JSON exists. The JSON arrives later, in the call-back that the
		// parameters name.
		proxy.invokeControlMethod(spreadKey, "getSpreadJson", params);
	}

	/** Asks the control for the formulas of the sheet, called back as getSpreadJson is. */
	public static void invokeGetFormulaMethod(IClientViewProxy proxy, String spreadKey, Map<String, String> params) {
		proxy.invokeControlMethod(spreadKey, "getFormula", params);
	}

	/** Gives the control the whole sheet as JSON. */
	public static void invokeSetSpreadJsonMethod(IClientViewProxy proxy, String spreadKey, Object spreadJson) {
		proxy.invokeControlMethod(spreadKey, "setSpreadJson", spreadJson);
	}

	/** Inserts rows (the map names them). */
	public static void invokeInsertRow(IClientViewProxy proxy, String spreadKey, Map<String, Object> params) {
		proxy.invokeControlMethod(spreadKey, "insertRow", params);
	}

	/** Inserts columns (the map names them). */
	public static void invokeInsertCol(IClientViewProxy proxy, String spreadKey, Map<String, Object> params) {
		proxy.invokeControlMethod(spreadKey, "insertCol", params);
	}

	/** Selects the area (SpreadProperties.FieldInsertMethod). */
	public static void invokeSetSelectionsMethod(IClientViewProxy proxy, String spreadKey, Map<String, ?> params) {
		proxy.invokeControlMethod(spreadKey, "setSelections", params);
	}

	/** The styles of areas (SpreadProperties.SetCellStyleMethod). */
	public static void invokeSetCellStyleMethod(IClientViewProxy proxy, String spreadKey, List<Map<String, Object>> styles) {
		proxy.invokeControlMethod(spreadKey, "setCellStyle", styles);
	}

	/** The widths of columns. */
	public static void invokeSetColumsWidthMethod(IClientViewProxy proxy, String spreadKey, Object widths) {
		proxy.invokeControlMethod(spreadKey, "setColumnsWidth", widths);
	}

	/** Registers the project's own formulas with the control, so it takes them in cells. */
	public static void invokeRegisterCustomFormulaMethod(IClientViewProxy proxy, String spreadKey, Object formulas) {
		proxy.invokeControlMethod(spreadKey, "registerCustomFormula", formulas);
	}

	/** What the status bar under the sheet shows. */
	public static void invokeSetDisplayContent(IClientViewProxy proxy, String spreadKey, StatusBarModel statusBar) {
		// statusBar must not be null. Its map form is what gets sent.
		proxy.invokeControlMethod(spreadKey, "setDisplayContent", statusBar.toMap());
	}
}
