package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * Stand-in of the values of a multi-value reference: rows whose "fbasedataid" references an object.
 */
public class MulBasedataDynamicObjectCollection extends DynamicObjectCollection {

	private static final long serialVersionUID = 1L;

	public MulBasedataDynamicObjectCollection(DynamicObjectType type, Object parent) {
		super(type, parent);
	}
}
