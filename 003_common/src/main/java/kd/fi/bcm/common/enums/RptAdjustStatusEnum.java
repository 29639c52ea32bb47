package kd.fi.bcm.common.enums;

/**
 * The states of an adjustment (bcm_rptadjust.status) on its way from entry to audit: temporarily
 * saved, saved, submitted, ratified, audited, and sent back. The status codes are digits, since the
 * flow operations write them into the status column unquoted.
 */
public enum RptAdjustStatusEnum {

	/**
	 * The text keys count from 0 while the codes count from 1: TEMPSAVE "1" uses
	 * "RptAdjustStatusEnum_0".
	 */
	TEMPSAVE("1", new MultiLangEnumBridge("暂存", "RptAdjustStatusEnum_0", "fi-bcm-common")),
	SAVE("2", new MultiLangEnumBridge("保存", "RptAdjustStatusEnum_1", "fi-bcm-common")),
	COMMIT("3", new MultiLangEnumBridge("提交", "RptAdjustStatusEnum_2", "fi-bcm-common")),
	RATIFY("4", new MultiLangEnumBridge("批准", "RptAdjustStatusEnum_3", "fi-bcm-common")),
	AUDIT("5", new MultiLangEnumBridge("审核", "RptAdjustStatusEnum_4", "fi-bcm-common")),
	BACK("6", new MultiLangEnumBridge("打回", "RptAdjustStatusEnum_5", "fi-bcm-common")),
	/** Cancelling a submit: back to saved. */
	CANCEL_COMMIT("2", new MultiLangEnumBridge("撤销提交", "RptAdjustStatusEnum_6", "fi-bcm-common")),
	/** Cancelling a ratification: back to submitted. */
	CANCEL_RATIFY("3", new MultiLangEnumBridge("撤销批准", "RptAdjustStatusEnum_7", "fi-bcm-common"));

	private final String status;
	private final MultiLangEnumBridge text;

	RptAdjustStatusEnum(String status, MultiLangEnumBridge text) {
		this.status = status;
		this.text = text;
	}

	/** The code kept in the status column. */
	public String status() {
		return status;
	}

	/** The name of the state in the current language. */
	public String text() {
		return text.loadKDString();
	}

	/** The code of the state as a save asks for it (tempsave, save, commit...). */
	public String number() {
		// Locale.ENGLISH keeps the lower-casing independent of the default locale. CANCEL_COMMIT
		// gives "cancel_commit".
		return name().toLowerCase(java.util.Locale.ENGLISH);
	}

	/** The state a save asks for by its code (see number()), or null. */
	public static RptAdjustStatusEnum getStatusByNumber(String number) {
		for (RptAdjustStatusEnum e : values()) {
			// A null number matches nothing and gives null.
			if (e.number().equals(number)) {
				return e;
			}
		}
		return null;
	}

	/** The state of the code kept in the status column (the first of the code), or null. */
	public static RptAdjustStatusEnum getStatusEnumBy(String status) {
		for (RptAdjustStatusEnum e : values()) {
			// The first constant in declaration order wins. "2" gives SAVE and "3" gives COMMIT,
			// so the cancel constants are never returned here.
			if (e.status.equals(status)) {
				return e;
			}
		}
		return null;
	}
}
