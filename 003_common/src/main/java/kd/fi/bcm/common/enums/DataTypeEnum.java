package kd.fi.bcm.common.enums;

/**
 * The data type of an account (bcm_accountmembertree.datatype): an amount, a plain number, a text, a
 * date or an enumeration value. Only amounts and numbers can be adjusted.
 */
public enum DataTypeEnum {

	/**
	 * The resource keys count from 0 while the codes count from 1: code "1" uses DataTypeEnum_0.
	 */
	CURRENCY("1", new MultiLangEnumBridge("金额", "DataTypeEnum_0", "fi-bcm-common")),
	NUMBER("2", new MultiLangEnumBridge("数值", "DataTypeEnum_1", "fi-bcm-common")),
	TXT("3", new MultiLangEnumBridge("文本", "DataTypeEnum_2", "fi-bcm-common")),
	DATETP("4", new MultiLangEnumBridge("日期", "DataTypeEnum_3", "fi-bcm-common")),
	ENUMTP("5", new MultiLangEnumBridge("枚举", "DataTypeEnum_4", "fi-bcm-common"));

	/** The code of the type (the column's value); see also getOIndex. */
	public final String index;
	private final MultiLangEnumBridge name;

	DataTypeEnum(String index, MultiLangEnumBridge name) {
		this.index = index;
		this.name = name;
	}

	/** The code of the type. */
	public String getOIndex() {
		return index;
	}

	/** The name of the type in the current language. */
	public String getName() {
		return name.loadKDString();
	}

	/** The type with the code; null for an empty or unknown code. */
	public static DataTypeEnum getDataTypeEnumByIndex(String index) {
		// Matching is by exact string. Null gives null.
		for (DataTypeEnum type : values()) {
			if (type.index.equals(index)) {
				return type;
			}
		}
		return null;
	}
}
