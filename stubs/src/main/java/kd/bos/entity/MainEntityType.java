package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * Stand-in of the host's entity metadata: the type of an entity's main objects, read from the
 * schema of its table.
 */
public class MainEntityType extends DynamicObjectType {

	public MainEntityType(String name) {
		super(name);
	}

	/** A copy with its own property list, which the caller may change. */
	@Override
	public Object clone() throws CloneNotSupportedException {
		return kd.bos.entity.datamodel.AbstractFormDataModel.copyOf(this);
	}

	/** Every field of the entity, those of its entries included, by name. */
	public Map<String, IDataEntityProperty> getAllFields() {
		Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
		collect(this, fields);
		return fields;
	}

	private static void collect(DynamicObjectType type, Map<String, IDataEntityProperty> fields) {
		for (IDataEntityProperty p : type.getProperties()) {
			if (p instanceof DynamicCollectionProperty) {
				DynamicCollectionProperty cp = (DynamicCollectionProperty) p;
				if (cp.isMultiValue()) {
					fields.putIfAbsent(p.getName(), p);
				} else {
					collect(cp.getItemType(), fields);
				}
			} else {
				fields.putIfAbsent(p.getName(), p);
			}
		}
	}
}
