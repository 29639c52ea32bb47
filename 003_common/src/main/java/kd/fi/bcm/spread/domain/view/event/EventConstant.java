package kd.fi.bcm.spread.domain.view.event;

/**
 * The names of the events of a spreadsheet.
 */
public class EventConstant {

	/**
	 * Only the nested enum is used, so the class is never instantiated.
	 */
	private EventConstant() {
	}

	/** The actions a user takes on a sheet, each fired before and after the sheet's model takes it. */
	public enum ActionName {
		/** Cells selected. */
		CELL_SELECT,
		/** A cell's value typed. */
		UPDATE_VALUE,
		/** Values of several cells set at once (a paste). */
		UPDATE_MULVALUE,
		/** A cell's formula set. */
		UPDATE_FORMULA,
		/** Formulas of several cells set at once. */
		UPDATE_MULFORMULA,
		/** Rows inserted. */
		ADD_ROW,
		/** Rows removed. */
		REMOVE_ROW,
		/** Columns inserted. */
		ADD_COL,
		/** Columns removed. */
		REMOVE_COL
	}
}
