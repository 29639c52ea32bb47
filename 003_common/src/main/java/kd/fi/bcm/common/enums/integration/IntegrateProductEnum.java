package kd.fi.bcm.common.enums.integration;

/**
 * The source systems of an integration scheme (bcm_isscheme "issrc", a bcm_isproduct row) that the
 * data-integration (DI) execution serves itself: the DI platform and its middle library. Both hand
 * their data over in a middle table; any other source is an extended one whose data sits in the
 * scheme's extension table.
 */
public enum IntegrateProductEnum {

	DIProduct("DI"),
	DIMIDProduct("DIMID");

	private final String number;

	IntegrateProductEnum(String number) {
		this.number = number;
	}

	/** The number of the product's bcm_isproduct row. */
	public String getNumber() {
		return number;
	}

	/** True when the source number is one of the DI products. */
	public static boolean isDIProduct(String number) {
		// Calling equals on the constants' numbers makes a null number give false instead of
		// throwing; the match is case-sensitive.
		return DIProduct.number.equals(number) || DIMIDProduct.number.equals(number);
	}
}
