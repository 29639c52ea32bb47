package kd.fi.bcm.business.invest.extdim;

import kd.fi.bcm.common.enums.DataTypeEnum;

/**
 * The extension data of investment work papers (bcm_invextdata): one row per value of a paper, for
 * the extension member of its line and the relation unit of its column (or the other way round),
 * with the value in the field of the member's data type.
 */
public final class InvExtDataSaveService {

	/**
	 * These are the column names of the value fields. They are public so that writers and readers
	 * use the same ones.
	 */
	public static final String NUM_FIELD = "numext";
	public static final String TEXT_FIELD = "textext";
	public static final String DATE_FIELD = "dateext";

	private InvExtDataSaveService() {
	}

	/**
	 * The field that keeps a value of the data type (DataTypeEnum code): amounts and numbers in
	 * numext, dates in dateext, texts and the rest in textext.
	 */
	public static String getValueField(String dataTypeIndex) {
		DataTypeEnum type = DataTypeEnum.getDataTypeEnumByIndex(dataTypeIndex);
		if (type == DataTypeEnum.CURRENCY || type == DataTypeEnum.NUMBER) {
			return NUM_FIELD;
		}
		if (type == DataTypeEnum.DATETP) {
			return DATE_FIELD;
		}
		// Every type not matched above, including any new DataTypeEnum type, is stored as text.
		return TEXT_FIELD;
	}
}
