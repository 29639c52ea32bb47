package kd.bos.form.spread;

/**
 * Stand-in of the host's F7 item filled back into a spreadsheet cell: the cell (row r, column c)
 * and the id, number and name of the object picked.
 */
public class F7ItemFillBackArgs {

	private final int r;
	private final int c;
	private final Object id;
	private final String number;
	private final String name;

	public F7ItemFillBackArgs(int r, int c, Object id, String number, String name) {
		this.r = r;
		this.c = c;
		this.id = id;
		this.number = number;
		this.name = name;
	}

	public int getR() {
		return r;
	}

	public int getC() {
		return c;
	}

	public Object getId() {
		return id;
	}

	public String getNumber() {
		return number;
	}

	public String getName() {
		return name;
	}
}
