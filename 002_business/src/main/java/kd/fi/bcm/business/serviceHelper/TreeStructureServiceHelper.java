package kd.fi.bcm.business.serviceHelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.model.SimpleItem;

/**
 * Members reached through the tree structure of a dimension by a custom property: a member carries
 * the values of up to ten custom properties (dpropertyid1..10 of its member-tree row), and a custom
 * property value stands for the members that carry it. The tree look-ups of the rule engine
 * (direct children, a member by number, long numbers, base orgs) are those of
 * {@link kd.fi.bcm.computing.util.TreeStructureServiceHelper}, which this class extends.
 */
public class TreeStructureServiceHelper extends kd.fi.bcm.computing.util.TreeStructureServiceHelper {

	/**
	 * This must match the number of dpropertyid columns in the member tree, because carrying()
	 * builds one OR term per slot.
	 */
	private static final int PROPERTY_SLOTS = 10;

	private TreeStructureServiceHelper() {
	}

	/**
	 * The members of the member-tree entity that carry the custom property value, in the tree of
	 * the consolidation scheme when one is named.
	 */
	public static List<SimpleItem> getSelfByCustom(String entityNum, Long propertyValueId, Long schemeId) {
		QFilter filter = carrying(propertyValueId);
		// A null or 0 scheme searches every scheme.
		if (schemeId != null && schemeId != 0L) {
			filter.and("cslscheme", "=", schemeId);
		}
		List<SimpleItem> items = new ArrayList<>();
		// id breaks ties, so members with an equal dseq still come out in a fixed order.
		for (DynamicObject row : QueryServiceHelper.query(entityNum, "id,number", filter.toArray(), "dseq,id")) {
			items.add(SimpleItem.newOne(row.getLong("id"), row.getString("number")));
		}
		return items;
	}

	/**
	 * A filter on a member tree of the model that passes the members carrying the custom property
	 * value. A property value has no members below it, so every range of it covers the same members.
	 */
	public static QFilter getFilterByCustomScope(int range, Long propertyValueId, Long modelId) {
		return new QFilter("model", "=", modelId).and(carrying(propertyValueId));
	}

	/**
	 * The nodes of the model's member trees kept in the member-tree entity (the trees of the
	 * dimensions whose membermodel it is), by id, each with its children.
	 */
	public static java.util.Map<Long, kd.fi.bcm.common.cache.IDNumberTreeNode> getAllNode(String entityNum, Object modelId) {
		// A node id met in a later dimension replaces the earlier one. The linked map keeps
		// dimension order, then tree order.
		java.util.Map<Long, kd.fi.bcm.common.cache.IDNumberTreeNode> nodes = new java.util.LinkedHashMap<>();
		Long model = kd.fi.bcm.common.util.LongUtil.toLong(modelId);
		String modelNumber = kd.fi.bcm.common.cache.MemberReader.findModelNumberById(model);
		for (DynamicObject dim : QueryServiceHelper.query("bcm_dimension", "number",
				new QFilter("model", "=", model).and("membermodel", "=", entityNum).toArray())) {
			for (kd.fi.bcm.common.cache.IDNumberTreeNode node : kd.fi.bcm.common.cache.MemberReader
					.getAllNodeByDimNum(dim.getString("number"), modelNumber)) {
				nodes.put(node.getId(), node);
			}
		}
		return nodes;
	}

	private static QFilter carrying(Long propertyValueId) {
		// A member matches if any of slots 1 to 10 holds the value. For example, a value kept only
		// in dpropertyid7 still matches.
		QFilter filter = new QFilter("dpropertyid1", "=", propertyValueId);
		for (int i = 2; i <= PROPERTY_SLOTS; i++) {
			filter.or("dpropertyid" + i, "=", propertyValueId);
		}
		return filter;
	}
}
