package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * Stand-in of the host's property list of an entity type, searchable by name.
 */
public class DataEntityPropertyCollection extends ArrayList<IDataEntityProperty> {

	private static final long serialVersionUID = 1L;

	public boolean containsKey(String name) {
		return get(name) != null;
	}

	public IDataEntityProperty get(String name) {
		for (IDataEntityProperty p : this) {
			if (p.getName().equalsIgnoreCase(name)) {
				return p;
			}
		}
		return null;
	}
}
