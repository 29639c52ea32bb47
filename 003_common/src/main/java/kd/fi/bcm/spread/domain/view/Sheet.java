package kd.fi.bcm.spread.domain.view;

import java.io.Serializable;
import java.util.Map;
import java.util.TreeMap;

import kd.fi.bcm.spread.domain.Cell;

/**
 * A sheet of a spreadsheet model: its cells by row and column (a cell is made when first asked
 * for). Its size is that of the cells made: the highest row and column in use plus one.
 */
public class Sheet implements Serializable {

	private static final long serialVersionUID = 1L;

	private final Map<Long, Cell> cells = new TreeMap<>();
	private int maxRow;
	private int maxCol;

	/** The cell at the row and column, made empty when the sheet has none there. */
	public Cell getCell(int row, int col) {
		return cells.computeIfAbsent(key(row, col), k -> {
			maxRow = Math.max(maxRow, row + 1);
			maxCol = Math.max(maxCol, col + 1);
			return new Cell(row, col);
		});
	}

	/** The number of rows in use. */
	public int getMaxRowCount() {
		return maxRow;
	}

	/** The number of columns in use. */
	public int getMaxColumnCount() {
		return maxCol;
	}

	private static long key(int row, int col) {
		return ((long) row << 32) | (col & 0xffffffffL);
	}
}
