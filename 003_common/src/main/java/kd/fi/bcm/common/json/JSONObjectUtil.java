package kd.fi.bcm.common.json;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

/**
 * JSON helpers beyond the parser's defaults.
 */
public class JSONObjectUtil {

	private JSONObjectUtil() {
	}

	/** A JSON object of the text whose keys keep the order they are written in. */
	public static JSONObject parseObjectOrder(String text) {
		// Without OrderedField the parsed keys may come back in a different order.
		return JSON.parseObject(text, Feature.OrderedField);
	}
}
