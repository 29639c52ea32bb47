package kd.fi.bcm.common.enums;

/**
 * Types of accounts, by the code an account member keeps in "accounttype". Exchange-rate accounts
 * (the members under ExchangeRate: ClosingRate, AverageRate, BOYRate, ... and user-defined rates)
 * hold rates rather than amounts.
 */
public enum AccountTypeEnum {

	/**
	 * The codes are matched as exact strings; "01" finds no type.
	 */
	ASSET("1", "资产"),
	LIABILITY("2", "负债"),
	EQUITY("3", "所有者权益"),
	REVENUE("4", "收入"),
	EXPENSE("5", "费用"),
	STATISTICS("6", "统计"),
	/**
	 * Exchange-rate accounts use code "11", not "7".
	 */
	EXCHANGERATE("11", "汇率");

	/** The code an account member keeps in "accounttype". */
	public final String index;
	private final String name;

	AccountTypeEnum(String index, String name) {
		this.index = index;
		this.name = name;
	}

	/** The type's name in the current language. */
	public String getName() {
		// The resource key follows the code, for example AccountTypeEnum_11. Changing a code
		// changes its translation key.
		return kd.bos.dataentity.resource.ResManager.loadKDString(name, "AccountTypeEnum_" + index, "fi-bcm-common");
	}

	/** The type of a code kept in "accounttype"; a code of no type is refused. */
	public static AccountTypeEnum getEnum(String index) {
		// A null or unknown code throws rather than returning null.
		for (AccountTypeEnum t : values()) {
			if (t.index.equals(index)) {
				return t;
			}
		}
		throw new IllegalArgumentException("account type " + index);
	}
}
