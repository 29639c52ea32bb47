package kd.fi.bcm.business.template.model;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * A template being designed: its id (0 before it is saved) and the values of its fields by key, as
 * the template's form holds them.
 */
public class TemplateModel {

	private long id;
	/**
	 * A LinkedHashMap keeps the fields in the order the object type lists its properties.
	 */
	private final Map<String, Object> values = new LinkedHashMap<>();

	/**
	 * An empty model: id 0 and no values.
	 */
	public TemplateModel() {
	}

	/**
	 * The model of a template object: its id and the values of its fields (a reference by its
	 * id); a multi-value field without values has none.
	 */
	public TemplateModel(DynamicObject template) {
		this.id = template.getLong("id");
		for (IDataEntityProperty p : template.getDynamicObjectType().getProperties()) {
			Object value = template.get(p.getName());
			// An empty multi-value field is left out, so get answers null for it, just as for a
			// field the template lacks.
			if (!(value instanceof DynamicObjectCollection) || !((DynamicObjectCollection) value).isEmpty()) {
				// a reference is kept by the id of the object it names (the extension model of a paper template)
				values.put(p.getName(), value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
			}
		}
	}

	public long getId() {
		return id;
	}

	/** The value of the field; null when the template has none. */
	public Object get(String key) {
		// "id" is always answered from the id field as a boxed long (0 for a new template), never
		// from the values.
		return "id".equals(key) ? (Object) id : values.get(key);
	}

	/** The template's viewpoint dimensions (fixed members) in order; empty when it has none. */
	private final java.util.List<ViewPointDimensionEntry> viewPointDimensionEntries = new java.util.ArrayList<>();
	/** The template's page dimensions (members picked when filling) in order. */
	private final java.util.List<PageDimensionEntry> pageDimensionEntries = new java.util.ArrayList<>();

	/**
	 * This is the list itself, with no setter: callers fill it in place.
	 */
	public java.util.List<ViewPointDimensionEntry> getViewPointDimensionEntries() {
		return viewPointDimensionEntries;
	}

	public java.util.List<PageDimensionEntry> getPageDimensionEntries() {
		return pageDimensionEntries;
	}
}
