package kd.fi.bcm.business.dimension.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * Edits of existing dimension members.
 */
public class DimensionEditHelper {

	private DimensionEditHelper() {
	}

	/**
	 * Renames the members with the number in the member-tree entity of the model: every node with
	 * the number (the stored one and its shared nodes) and the member rows they link to.
	 */
	public static void updateDimensionName(String treeEntity, long modelId, String number, String name) {
		if (number == null || name == null) {
			return;
		}
		DynamicObject[] nodes = BusinessDataServiceHelper.load(treeEntity, "name,member",
				new QFBuilder("model", "=", modelId).add("number", "=", number).toArray());
		if (nodes.length == 0) {
			return;
		}
		// The member entity is the tree entity without its last four characters ("tree"); for
		// example, bcm_entitymembertree becomes bcm_entitymember. The intercompany tree is the
		// exception.
		String memberEntity = "bcm_icmembertree".equals(treeEntity) ? "bcm_intercompanymember"
				: treeEntity.substring(0, treeEntity.length() - 4);
		// A set, because shared nodes link to the same member row, which is then loaded and saved
		// only once.
		java.util.Set<Object> memberIds = new java.util.LinkedHashSet<>();
		for (DynamicObject node : nodes) {
			node.set("name", name);
			DynamicObject member = node.getDynamicObject("member");
			if (member != null && member.getPkValue() != null) {
				memberIds.add(member.getPkValue());
			}
		}
		// The nodes are saved before the member rows.
		SaveServiceHelper.save(nodes);
		if (!memberIds.isEmpty()) {
			DynamicObject[] members = BusinessDataServiceHelper.load(memberEntity, "name",
					new QFilter("id", "in", memberIds).toArray());
			for (DynamicObject member : members) {
				member.set("name", name);
			}
			SaveServiceHelper.save(members);
		}
	}
}
