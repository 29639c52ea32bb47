package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;

/**
 * Stand-in of the host's reference field property: a reference to an object of a base entity.
 */
public class BasedataProp extends DynamicComplexProperty {

	public BasedataProp(String name, String alias, String baseEntityId) {
		super(name, alias, baseEntityId);
	}

	/** The entity the field refers to. */
	public String getBaseEntityId() {
		return getRefEntity();
	}
}
