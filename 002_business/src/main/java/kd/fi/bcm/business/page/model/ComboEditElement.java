/*
 * Copies ComboItem options into plain value/caption maps when the field is built, then adds them
 * under "items" to the metadata built by FieldEditElement and Element, with the kind "comboedit".
 */
package kd.fi.bcm.business.page.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.field.ComboItem;

/**
 * A drop-down field of a dynamic page: the items it offers (a value and its caption each).
 */
public class ComboEditElement extends FieldEditElement {

	private static final long serialVersionUID = 1L;

	private final List<Map<String, String>> items = new ArrayList<>();

	/**
	 * The constructor takes sign before name, while the superclass takes name before sign.
	 */
	public ComboEditElement(String sign, String name, List<ComboItem> comboItems) {
		super(name, sign);
		for (ComboItem item : comboItems) {
			Map<String, String> one = new LinkedHashMap<>();
			one.put("value", item.getValue());
			// An item with no caption shows its value, so value "A" gets caption "A". Otherwise
			// the caption's locale value is used.
			one.put("caption", item.getCaption() == null ? item.getValue() : item.getCaption().getLocaleValue());
			items.add(one);
		}
	}

	@Override
	protected String getType() {
		return "comboedit";
	}

	@Override
	public Map<String, Object> toMetadata() {
		Map<String, Object> meta = super.toMetadata();
		meta.put("items", items);
		return meta;
	}
}
