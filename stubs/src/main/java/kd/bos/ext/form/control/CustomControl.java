package kd.bos.ext.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.control.Control;

/**
 * Stand-in of the host's custom control: the data the code sends to its client part, in order.
 * What the client part sends back arrives as the plug-ins' customEvent.
 */
public class CustomControl extends Control {

	private final List<Object> sent = new ArrayList<>();

	public void setData(Object data) {
		sent.add(data);
	}

	@Override
	public String describe() {
		List<String> parts = new ArrayList<>();
		for (Object d : sent) {
			parts.add(d instanceof String ? (String) d : SerializationUtils.toJsonString(d));
		}
		return parts.isEmpty() ? "" : "data=" + parts;
	}
}
