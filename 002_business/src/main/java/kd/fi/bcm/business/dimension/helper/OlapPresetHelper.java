package kd.fi.bcm.business.dimension.helper;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Members the cube keeps besides the member rows.
 */
public class OlapPresetHelper {

	private OlapPresetHelper() {
	}

	/**
	 * The derived (virtual) entity member of an org under its parent, which holds the org's data as
	 * seen by that parent: the parent's number, '_', the org's number (P01_E05). An org without a
	 * parent has none and the org's own number is returned.
	 */
	public static String getDeriveNum(DynamicObject org, String parentNumber) {
		String number = org.getString("number");
		// A blank parent (only whitespace) counts as none. A non-blank parent is used untrimmed,
		// so "P01" and org "E05" give "P01_E05".
		if (parentNumber == null || parentNumber.trim().isEmpty()) {
			return number;
		}
		return parentNumber + "_" + number;
	}
}
