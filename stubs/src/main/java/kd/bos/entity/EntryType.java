package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * Stand-in of the type of an entity's entry rows, held in a child table.
 */
public class EntryType extends DynamicObjectType {

	public EntryType(String name) {
		super(name);
	}
}
