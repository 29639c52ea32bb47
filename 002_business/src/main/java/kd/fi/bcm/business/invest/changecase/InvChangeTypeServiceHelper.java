package kd.fi.bcm.business.invest.changecase;

import kd.fi.bcm.common.constant.invest.sharerela.InvRelationTypeConstant;

/**
 * The change types of the dynamic share ratios (bcm_invchangetype).
 */
public class InvChangeTypeServiceHelper {

	private InvChangeTypeServiceHelper() {
	}

	/**
	 * Whether the number is one of the system's own codes: the codes of the preset share-ratio types
	 * (D, A, M, SLU, DLU, UD1..UD20), which an imported ratio names the static types with. A change
	 * type's number names its dynamic relation type, so it may not be one of them.
	 */
	public static boolean isDefaultNumber(String number) {
		// The number is trimmed, so " D " counts as D. A null number is never a default number.
		return number != null && InvRelationTypeConstant.getCode2InvRelaTypeEnum().containsKey(number.trim());
	}
}
