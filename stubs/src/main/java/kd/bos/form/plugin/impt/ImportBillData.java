package kd.bos.form.plugin.impt;

import com.alibaba.fastjson.JSONObject;

/**
 * Stand-in of the host's data of one object read from an import file: its field values by name.
 */
public class ImportBillData {

	private final JSONObject data;

	public ImportBillData(JSONObject data) {
		this.data = data;
	}

	public JSONObject getData() {
		return data;
	}
}
