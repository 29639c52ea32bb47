package kd.fi.bcm.spread.domain.view;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.IntUnaryOperator;

import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.model.UserObject;

/**
 * A sheet of a spreadsheet model: its name, its cells by row and column (a cell is made when first
 * asked for) and the objects the code keeps on the sheet (user objects by key). Its size is that
 * of the cells made: the highest row and column in use plus one. Rows and columns inserted or
 * removed move the cells after them.
 */
public class Sheet implements Serializable {

	private static final long serialVersionUID = 1L;

	private String sheetName;
	/**
	 * Keyed by key(row, col): for non-negative places, this orders cells by row, then column.
	 */
	private Map<Long, Cell> cells = new TreeMap<>();
	private int maxRow;
	private int maxCol;
	private final UserObject userObject = new UserObject();

	public Sheet() {
		this("Sheet1");
	}

	public Sheet(String sheetName) {
		this.sheetName = sheetName;
	}

	public String getSheetName() {
		return sheetName;
	}

	/** The cell at the row and column, made empty when the sheet has none there. */
	public Cell getCell(int row, int col) {
		// The counts grow only when a cell is made: getCell(4, 2) on an empty sheet gives 5 rows
		// and 3 columns.
		return cells.computeIfAbsent(key(row, col), k -> {
			maxRow = Math.max(maxRow, row + 1);
			maxCol = Math.max(maxCol, col + 1);
			return new Cell(row, col);
		});
	}

	/** The cells made, by row then column. */
	public List<Cell> getCells() {
		// A new list each call; the cells in it are the sheet's own.
		return new ArrayList<>(cells.values());
	}

	/** The cells made, by their place (row and column packed); empty for a sheet without cells. */
	public Map<Long, Cell> getTable() {
		// A read-only view of the current map. After a row or column is inserted or removed, the
		// map is replaced, so a view taken earlier still shows the old places.
		return java.util.Collections.unmodifiableMap(cells);
	}

	/** Gives the cells of the area, rows startRow to endRow and columns startCol to endCol (both ends in), row by row. */
	public void iteratorRangeCells(int startRow, int endRow, int startCol, int endCol, java.util.function.Consumer<Cell> consumer) {
		// Makes every cell of the area that is missing, so the row and column counts grow to cover
		// it.
		for (int r = startRow; r <= endRow; r++) {
			for (int c = startCol; c <= endCol; c++) {
				consumer.accept(getCell(r, c));
			}
		}
	}

	/**
	 * Gives the cells of the area (both ends in), row by row: with createIfAbsent false only the
	 * cells the sheet has made, else every place (made empty when the sheet has no cell there).
	 */
	public void iteratorRangeCells(int startRow, int endRow, int startCol, int endCol, boolean createIfAbsent,
			java.util.function.Consumer<Cell> consumer) {
		if (createIfAbsent) {
			iteratorRangeCells(startRow, endRow, startCol, endCol, consumer);
			return;
		}
		// Iterates a copy, so the consumer may call getCell and add cells without disturbing the
		// loop.
		for (Cell cell : getCells()) {
			if (cell.getRow() >= startRow && cell.getRow() <= endRow && cell.getCol() >= startCol && cell.getCol() <= endCol) {
				consumer.accept(cell);
			}
		}
	}

	/** The number of rows in use. */
	public int getMaxRowCount() {
		return maxRow;
	}

	/** The number of columns in use. */
	public int getMaxColumnCount() {
		return maxCol;
	}

	/** What the code keeps on the sheet. */
	public UserObject getUserObject() {
		return userObject;
	}

	public Object getUserObject(String key) {
		return userObject.get(key);
	}

	public void putUserObject(String key, Object value) {
		userObject.put(key, value);
	}

	/** Inserts an empty row at the index: the rows from there on move down one. */
	public void insertRow(int row) {
		move(r -> r >= row ? r + 1 : r, c -> c, -1, -1);
		// insertRow(2) with 5 rows gives 6; insertRow(7) with 5 rows gives 8.
		maxRow = Math.max(maxRow, row) + 1;
	}

	/** Removes the row at the index with its cells: the rows after it move up one. */
	public void removeRow(int row) {
		move(r -> r > row ? r - 1 : r, c -> c, row, -1);
		// removeRow(2) with 5 rows gives 4; removing a row past the end leaves the count as it is.
		if (maxRow > row) {
			maxRow--;
		}
	}

	/** Inserts an empty column at the index: the columns from there on move right one. */
	public void insertCol(int col) {
		move(r -> r, c -> c >= col ? c + 1 : c, -1, -1);
		maxCol = Math.max(maxCol, col) + 1;
	}

	/** Removes the column at the index with its cells: the columns after it move left one. */
	public void removeCol(int col) {
		move(r -> r, c -> c > col ? c - 1 : c, -1, col);
		if (maxCol > col) {
			maxCol--;
		}
	}

	/** Moves every cell by the row and column maps; the cells of the removed row or column (-1: none) go. */
	private void move(IntUnaryOperator rows, IntUnaryOperator cols, int removedRow, int removedCol) {
		// A fresh map, since a moved cell's new key can be another cell's old key; rekeying in
		// place could overwrite it.
		Map<Long, Cell> moved = new TreeMap<>();
		for (Cell cell : cells.values()) {
			// The removed row's or column's cells are dropped before moving, so none lands on a
			// shifted place.
			if (cell.getRow() == removedRow || cell.getCol() == removedCol) {
				continue;
			}
			cell.relocate(rows.applyAsInt(cell.getRow()), cols.applyAsInt(cell.getCol()));
			moved.put(key(cell.getRow(), cell.getCol()), cell);
		}
		cells = moved;
	}

	private static long key(int row, int col) {
		// The row goes in the high 32 bits and the column in the low 32. The mask stops a negative
		// column from filling the high bits: (1, 2) gives 4294967298.
		return ((long) row << 32) | (col & 0xffffffffL);
	}
}
