package kd.fi.bcm.business.dimension.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * Clears the data of deleted models: the members of every dimension (member-tree nodes, member
 * rows, the org parts the org nodes point at), the dimensions, and the rows the dimension and
 * member services keep per model.
 */
public class ModelDataClearUtils {

	/** The entities of rows kept per model (field "model") besides the members and dimensions. */
	private static final List<String> MODEL_ENTITIES = Arrays.asList("bcm_memberperm", "bcm_memberorder",
			"bcm_dimchangeschedule", "bcm_shieldrulemember", "bcm_shieldrule", "bcm_configsetting",
			"bcm_cancelmergeorg", "bcm_periodsetting", "bcm_dimmemberlog", "bcm_cslscheme");

	private ModelDataClearUtils() {
	}

	/** Deletes the data of the models with the ids. */
	public static void clearModels(Object[] modelIds) {
		if (modelIds == null || modelIds.length == 0) {
			return;
		}
		List<Object> ids = Arrays.asList(modelIds);
		QFilter[] byModel = new QFilter("model", "in", ids).toArray();
		// Each tree entity is taken once, even when several dimensions share it.
		Set<String> trees = new LinkedHashSet<>();
		for (DynamicObject dim : QueryServiceHelper.query("bcm_dimension", "membermodel", byModel)) {
			String tree = dim.getString("membermodel");
			if (tree != null && !tree.trim().isEmpty()) {
				trees.add(tree);
			}
		}
		for (String tree : trees) {
			if ("bcm_entitymembertree".equals(tree)) {
				List<Object> parts = new ArrayList<>();
				// Parts are collected before their nodes are deleted, since only the nodes point
				// at them.
				for (DynamicObject node : QueryServiceHelper.query(tree, "entitypart", byModel)) {
					if (node.getLong("entitypart") != 0L) {
						parts.add(node.getLong("entitypart"));
					}
				}
				if (!parts.isEmpty()) {
					DeleteServiceHelper.delete("bcm_entitymemberpart", new QFilter("id", "in", parts).toArray());
				}
			}
			DeleteServiceHelper.delete(tree, byModel);
			DeleteServiceHelper.delete("bcm_icmembertree".equals(tree) ? "bcm_intercompanymember"
					: tree.substring(0, tree.length() - 4), byModel);
		}
		for (String entity : MODEL_ENTITIES) {
			DeleteServiceHelper.delete(entity, byModel);
		}
		// Dimensions go last, so if a delete above fails, a later run can still find the trees
		// through them.
		DeleteServiceHelper.delete("bcm_dimension", byModel);
	}
}
