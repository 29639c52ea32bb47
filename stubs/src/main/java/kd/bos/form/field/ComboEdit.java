package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in of the host's combo field editor: the items it offers.
 */
public class ComboEdit extends FieldEdit {

	private List<ComboItem> comboItems = new ArrayList<>();

	public void setComboItems(List<ComboItem> items) {
		comboItems = items == null ? new ArrayList<>() : new ArrayList<>(items);
	}

	@Override
	public String describe() {
		String base = super.describe();
		return comboItems.isEmpty() ? base : (base.isEmpty() ? "" : base + ", ") + "items=" + comboItems;
	}

	/** Binds the editor to a field of another key (an editor made at run time for a field). */
	public void setFieldKey(String fieldKey) {
		setKey(fieldKey);
	}
}
