package kd.fi.bcm.spread.domain.view;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * What the user selected on a sheet: the active cell (start row and column) and the areas
 * selected, each its first row and column and its numbers of rows and columns.
 */
public class SpreadSelector implements Serializable {

	private static final long serialVersionUID = 1L;

	private final List<Selection> selections = new ArrayList<>();

	/** A selector of the one area. */
	public SpreadSelector(int row, int col, int rowCount, int colCount) {
		selections.add(new Selection(row, col, rowCount, colCount));
	}

	/** A selector of the areas; the first holds the active cell. */
	public SpreadSelector(List<Selection> selections) {
		// The selections are copied into this selector's own list, so later changes to the
		// caller's list do not reach it.
		this.selections.addAll(selections);
	}

	public int getStartRow() {
		// -1 when the selector was built from an empty list; otherwise the first selection gives
		// the active cell.
		return selections.isEmpty() ? -1 : selections.get(0).getRow();
	}

	public int getStartCol() {
		return selections.isEmpty() ? -1 : selections.get(0).getCol();
	}

	public List<Selection> getSelections() {
		// A read-only view; adding or removing through it throws UnsupportedOperationException.
		return Collections.unmodifiableList(selections);
	}

	/** An area selected. */
	public static class Selection implements Serializable {

		private static final long serialVersionUID = 1L;

		private final int row;
		private final int col;
		private final int rowCount;
		private final int colCount;

		public Selection(int row, int col, int rowCount, int colCount) {
			this.row = row;
			this.col = col;
			this.rowCount = rowCount;
			this.colCount = colCount;
		}

		public int getRow() {
			return row;
		}

		public int getCol() {
			return col;
		}

		public int getRowCount() {
			return rowCount;
		}

		public int getColCount() {
			return colCount;
		}
	}
}
