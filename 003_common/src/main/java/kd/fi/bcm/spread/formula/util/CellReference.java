package kd.fi.bcm.spread.formula.util;

import kd.fi.bcm.common.util.ExcelUtils;

/**
 * A cell a formula refers to, by its zero-based column and row; its text drops "$" and a sheet
 * name ("Sheet1!$B$2" is column 1, row 1).
 */
public class CellReference {

	private final int col;
	private final int row;

	public CellReference(int col, int row) {
		this.col = col;
		this.row = row;
	}

	/** The cell of a reference text; a text that is no cell is refused. */
	public CellReference(String ref) {
		int[] xy = ExcelUtils.pos2XY(plain(ref));
		this.col = xy[0];
		this.row = xy[1];
	}

	/** A reference text without "$" and without its sheet name. */
	public static String plain(String ref) {
		// A null reference becomes an empty text.
		String r = ref == null ? "" : ref.trim();
		// The last '!' is used, so only the cell part after it is kept.
		int bang = r.lastIndexOf('!');
		if (bang >= 0) {
			r = r.substring(bang + 1);
		}
		return r.replace("$", "");
	}

	public int getCol() {
		return col;
	}

	public int getRow() {
		return row;
	}

	@Override
	public String toString() {
		// Printed without '$' or a sheet name.
		return ExcelUtils.xy2Pos(col, row);
	}
}
