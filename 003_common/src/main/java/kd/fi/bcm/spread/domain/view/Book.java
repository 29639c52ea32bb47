package kd.fi.bcm.spread.domain.view;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The workbook of a spreadsheet model: its sheets in order.
 */
public class Book implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The order of adding; index 0 is the first sheet added.
	 */
	private final List<Sheet> sheets = new ArrayList<>();

	/** The sheet at the index (0 the first). */
	public Sheet getSheet(int index) {
		// An index out of range throws IndexOutOfBoundsException.
		return sheets.get(index);
	}

	public List<Sheet> getSheets() {
		return sheets;
	}

	public void addSheet(Sheet sheet) {
		sheets.add(sheet);
	}
}
