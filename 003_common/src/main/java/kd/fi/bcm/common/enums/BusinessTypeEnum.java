package kd.fi.bcm.common.enums;

/**
 * The preset business types of adjustments and adjustment templates (bussnesstype): the number
 * they are kept by (the preset rows of bcm_adjustbusinesstype), their text and the process member
 * an adjustment of the type is made in.
 */
public enum BusinessTypeEnum {

	/**
	 * ICOFFSET, UNREALIZEDPROFIT and EQUITYOFFSET all go to process EJE. A type's process is fixed
	 * here, not read from its row.
	 */
	ICOFFSET("BT01", new MultiLangEnumBridge("内部往来抵销", "BusinessTypeEnum_0", "fi-bcm-common"), "EJE"),
	UNREALIZEDPROFIT("BT02", new MultiLangEnumBridge("存货未实现利润", "BusinessTypeEnum_1", "fi-bcm-common"), "EJE"),
	EQUITYOFFSET("BT03", new MultiLangEnumBridge("权益抵销", "BusinessTypeEnum_2", "fi-bcm-common"), "EJE"),
	MERGEADJ("BT04", new MultiLangEnumBridge("合并调整", "BusinessTypeEnum_3", "fi-bcm-common"), "ADJ"),
	RADJ("BT05", new MultiLangEnumBridge("报表调整", "BusinessTypeEnum_4", "fi-bcm-common"), "RAdj");

	private final String name;
	private final MultiLangEnumBridge text;
	private final String processNumber;

	/**
	 * Here "name" is the stored number such as "BT01", not the shown text.
	 */
	BusinessTypeEnum(String name, MultiLangEnumBridge text, String processNumber) {
		this.name = name;
		this.text = text;
		this.processNumber = processNumber;
	}

	/** The number the type is kept by. */
	public String getName() {
		return name;
	}

	/** The type's text in the current language. */
	public String getText() {
		return text.loadKDString();
	}

	/** The number of the process member an adjustment of the type is made in. */
	public String getProcessNumber() {
		return processNumber;
	}

	/** The type kept by the number, or null when no preset type has it. */
	public static BusinessTypeEnum searchByName(String name) {
		// The match is exact and case-sensitive. A user-added business type or null gives null.
		for (BusinessTypeEnum type : values()) {
			if (type.name.equals(name)) {
				return type;
			}
		}
		return null;
	}
}
