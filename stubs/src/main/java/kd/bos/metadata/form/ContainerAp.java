package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.container.Container;

/**
 * Stand-in of the host's metadata of a container: its own settings and the metadata of the
 * controls in it.
 *
 * @param <T> the container that the metadata describes
 */
public class ContainerAp<T extends Container> extends ControlAp<T> {

	private final List<ControlAp<?>> items = new ArrayList<>();

	public List<ControlAp<?>> getItems() {
		return items;
	}

	@Override
	public Map<String, Object> createControl() {
		Map<String, Object> m = super.createControl();
		List<Map<String, Object>> list = new ArrayList<>();
		for (ControlAp<?> item : items) {
			list.add(item.createControl());
		}
		m.put("items", list);
		return m;
	}
}
