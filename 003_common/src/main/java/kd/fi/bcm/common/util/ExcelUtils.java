package kd.fi.bcm.common.util;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.resource.ResManager;

/**
 * Cell positions of a sheet written the way a spreadsheet writes them ("A1", "AB12"): column
 * letters, then a row number from 1. In numbers the column (x) and the row (y) count from 0.
 */
public class ExcelUtils {

	/** Column letters then a row number that does not start with 0. */
	private static final Pattern POS = Pattern.compile("([A-Z]+)([1-9][0-9]*)");

	private ExcelUtils() {
	}

	/** Whether a text is a cell position ("b3" counts as "B3"). */
	public static boolean isPos(String pos) {
		// Upper-cased in English, so a lower-case "i" becomes "I" whatever the default locale is.
		return pos != null && POS.matcher(pos.trim().toUpperCase(Locale.ENGLISH)).matches();
	}

	/** {x, y} of a cell position: "A1" gives {0, 0}, "AA10" gives {26, 9}. A text that is no position is refused. */
	public static int[] pos2XY(String pos) {
		Matcher m = pos == null ? null : POS.matcher(pos.trim().toUpperCase(Locale.ENGLISH));
		if (m == null || !m.matches()) {
			throw new IllegalArgumentException(String.format(
					ResManager.loadKDString("单元格位置%s不合法。", "ExcelUtils_0", "fi-bcm-common"), pos));
		}
		int col = 0;
		// The letters count in base 26 with A as 1 and no zero digit: "AA" is 1*26 + 1 = 27, "Z"
		// is 26.
		for (char c : m.group(1).toCharArray()) {
			col = col * 26 + (c - 'A' + 1);
		}
		// Both are moved from one-based to zero-based: "AA10" gives 27 - 1 = 26 and 10 - 1 = 9.
		return new int[] { col - 1, Integer.parseInt(m.group(2)) - 1 };
	}

	/** The point of a cell position. */
	public static Point pos2Point(String pos) {
		int[] xy = pos2XY(pos);
		return new Point(xy[0], xy[1]);
	}

	/** The cell position of a zero-based column and row: (0, 0) gives "A1", (26, 9) gives "AA10". */
	public static String xy2Pos(int x, int y) {
		if (x < 0 || y < 0) {
			throw new IllegalArgumentException("x=" + x + ", y=" + y);
		}
		StringBuilder col = new StringBuilder();
		int n = x + 1;
		while (n > 0) {
			// Taking 1 before dividing keeps Z as one letter: n = 26 gives r = 25 ('Z') and then n
			// = 0, while n = 27 gives "AA".
			int r = (n - 1) % 26;
			col.insert(0, (char) ('A' + r));
			n = (n - 1) / 26;
		}
		return col.append(y + 1).toString();
	}

	/**
	 * Checks an area from its start cell to its end cell and the cell its data starts at: each must
	 * be a cell position, the start may not lie right of or below the end, and the data start must
	 * lie inside the area. Gives the reason of the first fault, or "" when all is right.
	 */
	public static String checkPosValidata(String start, String end, String dataStart) {
		if (!isPos(start)) {
			return String.format(ResManager.loadKDString("开始单元格位置%s不合法。", "ExcelUtils_1", "fi-bcm-common"), start);
		}
		if (!isPos(end)) {
			return String.format(ResManager.loadKDString("结束单元格位置%s不合法。", "ExcelUtils_2", "fi-bcm-common"), end);
		}
		int[] s = pos2XY(start);
		int[] e = pos2XY(end);
		if (s[0] > e[0] || s[1] > e[1]) {
			return ResManager.loadKDString("开始单元格须在结束单元格的左上方。", "ExcelUtils_3", "fi-bcm-common");
		}
		// The data start is checked only once the area itself is right, so the first fault is the
		// one reported.
		if (!isPos(dataStart)) {
			return String.format(ResManager.loadKDString("数据开始单元格位置%s不合法。", "ExcelUtils_4", "fi-bcm-common"), dataStart);
		}
		int[] d = pos2XY(dataStart);
		if (d[0] < s[0] || d[0] > e[0] || d[1] < s[1] || d[1] > e[1]) {
			return ResManager.loadKDString("数据开始单元格须在区域范围内。", "ExcelUtils_5", "fi-bcm-common");
		}
		// An empty text, not null, means no fault.
		return "";
	}
}
