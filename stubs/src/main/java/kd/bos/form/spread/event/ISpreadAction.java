package kd.bos.form.spread.event;

import java.util.List;
import java.util.Map;

import kd.bos.form.spread.F7ItemFillBackArgs;
import kd.bos.form.spread.LookUpDataArgs;
import kd.bos.form.spread.SpreadPostDataInfo;

/**
 * Stand-in of the host's service of a spreadsheet control that a form registers on its view
 * (addService), for the host to call with the sheet's actions: what the user did on the sheet in
 * the browser (values typed or pasted, cells selected, rows and columns inserted or removed, a
 * picker cell clicked, typed into or filled), and the call-backs the browser makes (with the
 * sheet's JSON). The host reads the sheet's cells from it to give the browser its content.
 */
public interface ISpreadAction {

	/** A value typed into a cell: the value a map of row "r", column "c", value "v". */
	void updateValue(SpreadPostDataInfo data);

	/** Values pasted into cells: each a map of row "r", column "c", value "v". */
	void updateValues(SpreadPostDataInfo data);

	/** Cells selected: the posted values name the active cell ("r", "c", and "rc", "cc" the area) and the rows selected. */
	void selectCells(SpreadPostDataInfo data);

	/** Rows or columns inserted or removed: action ADD_ROW, REMOVE_ROW, ADD_COL or REMOVE_COL, and their indexes. */
	void changeRowCol(String action, List<Integer> indexes);

	/** A formula typed into a cell: the value a map of row "r", column "c", formula "v". */
	void updateFormula(SpreadPostDataInfo data);

	/** The formula panel of a cell asked for (the control's formula button). */
	void showFormulaPanel(int row, int col);

	/** The picker button of a cell clicked. */
	void f7Click(int row, int col);

	/** Text typed into a picker cell: the control asks for the matching items. */
	void lookUpData(LookUpDataArgs args);

	/** An item picked for a picker cell. */
	void setF7Item(F7ItemFillBackArgs args);

	/** A call-back of the browser: the method the form named, with its argument (the sheet's JSON). */
	void invokeAction(String method, Object arg);

	/** The sheet's cells that hold something: maps of row "r", column "c", value "v" and formula "f". */
	List<Map<String, Object>> getCells();
}
