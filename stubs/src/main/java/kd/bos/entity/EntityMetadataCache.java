package kd.bos.entity;

import kd.bos.orm.impl.EntityStore;

/**
 * Stand-in of the host's metadata cache: entity types as the schema of the embedded database
 * declares them.
 */
public class EntityMetadataCache {

	private EntityMetadataCache() {
	}

	public static MainEntityType getDataEntityType(String entityName) {
		return EntityStore.type(entityName);
	}
}
