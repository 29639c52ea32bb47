package kd.fi.bcm.business.papertemplate;

import java.util.LinkedHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * A work-paper template as a model: its header values by field key (a reference by its id), and
 * the entity it is kept in. Subclasses add their entries.
 */
public class CommonPaperTemplateModel extends LinkedHashMap<String, Object> {

	private static final long serialVersionUID = 1L;

	private String dataEntityNumber;

	public String getDataEntityNumber() {
		return dataEntityNumber;
	}

	public void setDataEntityNumber(String dataEntityNumber) {
		this.dataEntityNumber = dataEntityNumber;
	}

	/**
	 * Takes the header values of a saved template: every field that is no entry, a reference as
	 * its id (key "id" the template's id).
	 */
	public void loadDynaObj2Model(DynamicObject dyna) {
		for (IDataEntityProperty p : dyna.getDynamicObjectType().getProperties()) {
			Object v = dyna.get(p.getName());
			// Entry rows are skipped here and left to the entry classes' load.
			if (v instanceof DynamicObjectCollection) {
				continue;
			}
			// A reference is kept as its primary key, so the map holds plain values.
			put(p.getName(), v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
		}
	}

	/** The template's id (0 before it is saved). */
	public long getId() {
		Object id = get("id");
		// Any Number works, Long or Integer alike. A missing id or a non-number id reads as 0.
		return id instanceof Number ? ((Number) id).longValue() : 0L;
	}
}
