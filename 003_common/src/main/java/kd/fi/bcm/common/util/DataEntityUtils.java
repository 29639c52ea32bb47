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
		// A null property is never inherent. The entity's properties come from the metadata cache.
		return property != null && EntityMetadataCache.getDataEntityType(entityName).getProperties().containsKey(property);
	}

	public static boolean isIncludeShareField(String entityName) {
		return EntityMetadataCache.getDataEntityType(entityName).getProperties().containsKey("share");
	}

	/**
	 * Makes a reference field that a page added at run time (a member F7 of a dimension, placed in
	 * the container) a field of the page's entity type: a reference of the key to the entity, so
	 * that the page's data keeps its value; the view shows it from then on.
	 */
	public static void addBasedataF7ToMainEntity(kd.bos.form.container.Container container, kd.bos.entity.MainEntityType type,
			String key, String baseEntityId, kd.bos.entity.datamodel.IDataModel model, kd.bos.form.IFormView view) {
		// A key the type already has is left as it is, so repeat calls add nothing.
		if (type.getProperties().containsKey(key)) {
			return;
		}
		// The field's column is "f" + key + "id". For example, the key org gives forgid.
		type.addProperty(new kd.bos.entity.property.BasedataProp(key, "f" + key + "id", baseEntityId));
		if (view != null) {
			// Refreshes the container that holds the field, or the field alone when no container
			// is given.
			view.updateView(container == null ? key : container.getKey());
		}
	}
}
