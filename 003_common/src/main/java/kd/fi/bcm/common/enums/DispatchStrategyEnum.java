package kd.fi.bcm.common.enums;

/**
 * What a dispatch plan does with a step after the step before it: run it whatever the step before
 * gave (ALL), only when the step before succeeded (SUCCESS) or only when it failed (FAIL). The code
 * is what a plan keeps in its "strategy" field.
 */
public enum DispatchStrategyEnum {

	/**
	 * The codes are the values plans keep in "strategy"; changing one breaks plans already saved.
	 */
	ALL("0"),
	SUCCESS("1"),
	FAIL("2");

	private final String code;

	DispatchStrategyEnum(String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}

	/** The strategy of the code; ALL for an empty or unknown code. */
	public static DispatchStrategyEnum getByCode(String code) {
		for (DispatchStrategyEnum e : values()) {
			// Compared on the constant's code, so a null code matches nothing and falls through to
			// ALL, like an unknown one.
			if (e.code.equals(code)) {
				return e;
			}
		}
		return ALL;
	}
}
