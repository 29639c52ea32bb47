package kd.bos.form.spread;

/**
 * Stand-in of the host's request of a spreadsheet cell's F7 for look-up data: the cell (row r,
 * column c) and the text typed.
 */
public class LookUpDataArgs {

	private final int r;
	private final int c;
	private final String value;

	public LookUpDataArgs(int r, int c, String value) {
		this.r = r;
		this.c = c;
		this.value = value;
	}

	public int getR() {
		return r;
	}

	public int getC() {
		return c;
	}

	public String getValue() {
		return value;
	}
}
