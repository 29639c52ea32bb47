package kd.fi.bcm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * The rate an account's amounts are translated with (bcm_accountmembertree.exchange), by the code
 * the account keeps.
 */
public enum ExchangeEnum {

	/** Not translated. */
	NONE("0", "不折算"),
	/** The closing rate of the period. */
	CLOSING("1", "期末汇率"),
	/** The average rate of the period. */
	AVERAGE("2", "平均汇率"),
	/** The rate at the start of the year. */
	BOY("3", "年初汇率"),
	/** The historical rate. */
	HISTORY("4", "历史汇率");

	private final String index;
	private final String name;

	ExchangeEnum(String index, String name) {
		this.index = index;
		this.name = name;
	}

	/** The code kept in "exchange". */
	public String getIndex() {
		return index;
	}

	public String getName() {
		// The resource key is built from the code, e.g. "ExchangeEnum_3" for BOY.
		return ResManager.loadKDString(name, "ExchangeEnum_" + index, "fi-bcm-common");
	}

	/** The rate of a code kept in "exchange"; a code of no rate is refused. */
	public static ExchangeEnum getExchangeEnumByIndex(String index) {
		for (ExchangeEnum e : values()) {
			// Compared on the constant's code, so a null code reaches the throw below. An unknown
			// code throws as well; null is never returned.
			if (e.index.equals(index)) {
				return e;
			}
		}
		throw new IllegalArgumentException("exchange " + index);
	}
}
