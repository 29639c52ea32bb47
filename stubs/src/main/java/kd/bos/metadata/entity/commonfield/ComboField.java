package kd.bos.metadata.entity.commonfield;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.ComboEdit;

/**
 * Stand-in of the host's metadata of a combo field: its items and default value.
 */
public class ComboField extends Field<ComboEdit> {

	private List<ComboItem> items = new ArrayList<>();

	public List<ComboItem> getItems() {
		return items;
	}

	public void setItems(List<ComboItem> items) {
		this.items = items == null ? new ArrayList<>() : items;
		set("items", String.valueOf(this.items));
	}

	public void setDefValue(String defValue) {
		set("defValue", defValue);
	}
}
