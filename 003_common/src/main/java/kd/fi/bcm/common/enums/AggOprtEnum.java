package kd.fi.bcm.common.enums;

/**
 * How a member adds into its parent, by the code its member-tree row keeps in "aggoprt" (1 to 5);
 * the name is the operator's sign as the cube takes it ({@code + - * / ~}; {@code ~}: skipped).
 */
public enum AggOprtEnum {

	ADD("1", "+"),
	SUBTRACT("2", "-"),
	MULTIPLY("3", "*"),
	DIVIDE("4", "/"),
	SKIP("5", "~");

	private final String sign;
	private final String name;

	AggOprtEnum(String sign, String name) {
		this.sign = sign;
		this.name = name;
	}

	/** The code a member row keeps. */
	public String getSign() {
		return sign;
	}

	public String getName() {
		return name;
	}

	/** The operator of a kept code (or of a sign); null when none has it. */
	public static AggOprtEnum getAggOprtEnumBySign(String sign) {
		if (sign == null) {
			return null;
		}
		// A surrounding blank is ignored. Either form is accepted: "1" and "+" both give ADD.
		String s = sign.trim();
		for (AggOprtEnum e : values()) {
			// Codes are digits and names are signs, so neither form can match another constant.
			if (e.sign.equals(s) || e.name.equals(s)) {
				return e;
			}
		}
		return null;
	}
}
