package kd.bos.form.plugin.impt;

import com.alibaba.fastjson.JSONObject;

/**
 * Stand-in of the host's data of one object read from an import file: its field values by name.
 */
public class ImportBillData {

	private final JSONObject data;
	private int startIndex;

	public ImportBillData(JSONObject data) {
		this.data = data;
	}

	/** The data of the object read from the given row of the sheet. */
	public ImportBillData(JSONObject data, int startIndex) {
		this.data = data;
		this.startIndex = startIndex;
	}

	/** The row of the sheet the object was read from (the first data row is 1). */
	public int getStartIndex() {
		return startIndex;
	}

	public JSONObject getData() {
		return data;
	}
}
