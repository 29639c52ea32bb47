package kd.bos.servicehelper;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

/**
 * Stand-in of the host's metadata service: the type of an entity (its fields, entries and
 * columns), as the ORM stand-in knows it.
 */
public class MetadataServiceHelper {

	private MetadataServiceHelper() {
	}

	public static MainEntityType getDataEntityType(String entityName) {
		return EntityMetadataCache.getDataEntityType(entityName);
	}
}
