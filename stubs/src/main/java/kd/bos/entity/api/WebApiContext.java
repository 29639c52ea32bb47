package kd.bos.entity.api;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in of the host's context of a web API call: the data posted.
 */
public class WebApiContext {

	private Map<String, Object> data = new LinkedHashMap<>();

	public Map<String, Object> getData() {
		return data;
	}

	public void setData(Map<String, Object> data) {
		this.data = data == null ? new LinkedHashMap<>() : data;
	}
}
