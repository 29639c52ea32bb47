package kd.fi.bcm.business.page.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.fi.bcm.business.page.model.entry.DynamicEntry;

/**
 * The dynamic part of a form: panels with controls and entry grids with columns that a plug-in
 * builds while the form is open. Updating a part sends its controls to the form as the metadata
 * of the part's key.
 */
public class Page implements Serializable {

	private static final long serialVersionUID = 1L;

	private final List<Area> areas = new ArrayList<>();
	private final List<DynamicEntry> entries = new ArrayList<>();

	public void addArea(Area area) {
		areas.add(area);
	}

	/** The panel with the key, or null. */
	public Area findAreaBySign(String sign) {
		for (Area a : areas) {
			// The first panel with the key wins.
			if (a.getSign().equals(sign)) {
				return a;
			}
		}
		return null;
	}

	/** The control with the key in one of the panels, or null. */
	public Element findElementBySign(String sign) {
		for (Area a : areas) {
			for (Element e : a.getElementListList()) {
				if (e.getSign().equals(sign)) {
					return e;
				}
			}
		}
		return null;
	}

	/**
	 * Sends every panel's controls to the form, and makes the form's data hold their fields, so
	 * that values can be set and read: a reference field (BaseEditElement) of its entity, a number
	 * field of decimals, any other of text.
	 */
	public void updatePage(IFormView view) {
		kd.bos.entity.MainEntityType type = view.getModel().getDataEntityType();
		for (Area a : areas) {
			for (Element e : a.getElementListList()) {
				// A field already in the data type is left as it is. Calling this again adds no
				// property twice and keeps the field's type.
				if (type.getProperty(e.getSign()) != null) {
					continue;
				}
				// A reference field gets a property of its entity. A DecimalEditElement gets
				// BigDecimal. Every other element gets String.
				if (e instanceof BaseEditElement) {
					type.addProperty(new kd.bos.entity.property.BasedataProp(e.getSign(), null,
							((BaseEditElement) e).getEntity()));
				} else {
					type.addProperty(new kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty(e.getSign(),
							null, e instanceof DecimalEditElement ? java.math.BigDecimal.class : String.class));
				}
			}
			// Each panel is sent after its own properties are added. Entry grids are not sent
			// here, only through updatePage(view, key).
			updatePage(view, a.getSign());
		}
	}

	/** Adds an entry grid; one of the same key is replaced. */
	public void addEntry(DynamicEntry entry) {
		entries.removeIf(e -> e.getSign().equals(entry.getSign()));
		entries.add(entry);
	}

	/** Sends the controls of the panel or entry grid with the key to the form. */
	public void updatePage(IFormView view, String key) {
		List<Map<String, Object>> items = new ArrayList<>();
		// A panel key wins over an entry key. A key that matches neither sends an empty list of
		// items.
		Area area = findAreaBySign(key);
		if (area != null) {
			for (Element e : area.getElementListList()) {
				items.add(e.toMetadata());
			}
		} else {
			for (DynamicEntry entry : entries) {
				if (entry.getSign().equals(key)) {
					for (Element e : entry.getElements()) {
						items.add(e.toMetadata());
					}
				}
			}
		}
		Map<String, Object> meta = new LinkedHashMap<>();
		meta.put("id", key);
		meta.put("items", items);
		view.updateControlMetadata(key, meta);
	}
}
