package kd.fi.bcm.common.enums;

/**
 * Types of accounts, by the code an account member keeps in "accounttype". Exchange-rate accounts
 * (the members under ExchangeRate: ClosingRate, AverageRate, BOYRate, ... and user-defined rates)
 * hold rates rather than amounts.
 */
public enum AccountTypeEnum {

	EXCHANGERATE("11", "汇率");

	/** The code an account member keeps in "accounttype". */
	public final String index;
	private final String name;

	AccountTypeEnum(String index, String name) {
		this.index = index;
		this.name = name;
	}
}
