package kd.fi.bcm.spread.formula.util;

import kd.fi.bcm.spread.formula.expr.Expression;

/**
 * An area of cells a formula refers to ("A1:B3"; a single cell "A1" is an area of one cell).
 */
public class AreaReference extends Expression {

	private final CellReference first;
	private final CellReference last;

	/** The area of a reference text; a text that is no area or cell is refused. */
	public AreaReference(String ref) {
		String r = CellReference.plain(ref);
		int colon = r.indexOf(':');
		CellReference a = new CellReference(colon < 0 ? r : r.substring(0, colon));
		CellReference b = colon < 0 ? a : new CellReference(r.substring(colon + 1));
		// The corners are normalised, so "B3:A1" gives first A1 and last B3, and getCells always
		// runs from the top left.
		this.first = new CellReference(Math.min(a.getCol(), b.getCol()), Math.min(a.getRow(), b.getRow()));
		this.last = new CellReference(Math.max(a.getCol(), b.getCol()), Math.max(a.getRow(), b.getRow()));
	}

	/** Whether a text is an area ("A1:B3") of two cell references. */
	public static boolean isArea(String ref) {
		String r = CellReference.plain(ref);
		int colon = r.indexOf(':');
		// colon > 0 refuses a leading ':'. A single cell is not an area here, even though the
		// constructor accepts one.
		return colon > 0 && kd.fi.bcm.common.util.ExcelUtils.isPos(r.substring(0, colon))
				&& kd.fi.bcm.common.util.ExcelUtils.isPos(r.substring(colon + 1));
	}

	public CellReference getFirstCell() {
		return first;
	}

	public CellReference getLastCell() {
		return last;
	}

	/** The area's cells, row by row from the top left. */
	public CellReference[] getCells() {
		int cols = last.getCol() - first.getCol() + 1;
		int rows = last.getRow() - first.getRow() + 1;
		// A1:B3 is 2 columns by 3 rows, 6 cells in the order A1, B1, A2, B2, A3, B3.
		CellReference[] cells = new CellReference[cols * rows];
		int i = 0;
		for (int y = first.getRow(); y <= last.getRow(); y++) {
			for (int x = first.getCol(); x <= last.getCol(); x++) {
				cells[i++] = new CellReference(x, y);
			}
		}
		return cells;
	}

	@Override
	public String toString() {
		// Any '$' and sheet name removed by plain() are not printed back.
		return first.getCol() == last.getCol() && first.getRow() == last.getRow() ? first.toString() : first + ":" + last;
	}
}
