package kd.bos.form.control;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.form.container.Container;

/**
 * Stand-in of the host's split container: two panels, either of which may be hidden.
 */
public class SplitContainer extends Container {

	private final Map<SplitDirection, Boolean> hidden = new LinkedHashMap<>();

	public void hidePanel(SplitDirection direction, boolean hide) {
		hidden.put(direction, hide);
	}

	@Override
	public String describe() {
		return hidden.isEmpty() ? "" : "hidden=" + hidden;
	}
}
