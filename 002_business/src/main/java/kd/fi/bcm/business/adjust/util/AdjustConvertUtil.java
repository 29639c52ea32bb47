package kd.fi.bcm.business.adjust.util;

/**
 * Group numbers of adjustment lines: a group's number is its ordinal padded with zeros to a width
 * (the width of the largest group of the adjustment), so numbers sort as they count.
 */
public final class AdjustConvertUtil {

	private AdjustConvertUtil() {
	}

	/** The group number of the ordinal, padded with zeros to the width (4, 2 gives "04"). */
	public static String createNewGroupNum(int groupNum, int width) {
		// A width below 1 is taken as 1 so the format stays valid. A wider ordinal is not cut: 123
		// with width 2 gives "123".
		return String.format("%0" + Math.max(1, width) + "d", groupNum);
	}
}
