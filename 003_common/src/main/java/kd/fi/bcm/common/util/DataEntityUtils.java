package kd.fi.bcm.common.util;

import kd.bos.entity.EntityMetadataCache;

/**
 * Questions about the entities of dimension members.
 */
public class DataEntityUtils {

	private DataEntityUtils() {
	}

	/**
	 * Whether the entity's nodes can be shared: the entity has the "share" field that marks a node
	 * as shared into another place of the tree (every member-tree entity has it).
	 */
	/**
	 * Whether the property is a field of the entity itself (an inherent attribute of its members)
	 * rather than a user-defined property kept in the member's property slots.
	 */
	public static boolean checkExistInherentAttribute(String entityName, String property) {
		return property != null && EntityMetadataCache.getDataEntityType(entityName).getProperties().containsKey(property);
	}

	public static boolean isIncludeShareField(String entityName) {
		return EntityMetadataCache.getDataEntityType(entityName).getProperties().containsKey("share");
	}
}
