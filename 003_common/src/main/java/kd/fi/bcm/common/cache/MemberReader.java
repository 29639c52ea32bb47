package kd.fi.bcm.common.cache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.enums.DimTypesEnum;

/**
 * Reads a model's dimensions and their member trees. A dimension row (bcm_dimension) names the
 * member-tree entity that holds its members (membermodel); a tree is built from that entity's rows
 * of the model and the dimension, read from the database on every call, so a saved member is seen
 * at once. A member that the tree does not hold is {@link IDNumberTreeNode#NotFoundTreeNode}.
 */
public class MemberReader {

	private static final String DIMENSION = "bcm_dimension";

	private MemberReader() {
	}

	public static String findModelNumberById(Long modelId) {
		DynamicObject model = QueryServiceHelper.queryOne("bcm_model", "number",
				new QFilter("id", "=", modelId).toArray());
		return model == null ? null : model.getString("number");
	}

	private static long findModelIdByNumber(String modelNumber) {
		DynamicObject model = QueryServiceHelper.queryOne("bcm_model", "id",
				new QFilter("number", "=", modelNumber).toArray());
		return model == null ? 0L : model.getLong("id");
	}

	/** The id of the model's dimension with the number, 0 when the model has none. */
	public static long getDimensionIdByNum(Long modelId, String dimNumber) {
		DynamicObject dim = QueryServiceHelper.queryOne(DIMENSION, "id",
				new QFilter("model", "=", modelId).and("number", "=", dimNumber).toArray());
		return dim == null ? 0L : dim.getLong("id");
	}

	public static DynamicObject getDimensionDynById(Long dimId) {
		return BusinessDataServiceHelper.loadSingleFromCache(dimId, DIMENSION);
	}

	public static boolean isExistAuditTrailDimension(long modelId) {
		return getDimensionIdByNum(modelId, DimTypesEnum.AUDITTRIAL.getNumber()) != 0L;
	}

	/** Every node of the dimension's member tree of the model, parents before their children. */
	public static Collection<IDNumberTreeNode> getAllNodeByDimNum(String dimNumber, String modelNumber) {
		long modelId = findModelIdByNumber(modelNumber);
		return readTree(modelId, getDimensionIdByNum(modelId, dimNumber)).values();
	}

	public static IDNumberTreeNode findMemberByNumber(String modelNumber, String dimNumber, String number) {
		for (IDNumberTreeNode node : getAllNodeByDimNum(dimNumber, modelNumber)) {
			if (node.getNumber().equals(number)) {
				return node;
			}
		}
		return IDNumberTreeNode.NotFoundTreeNode;
	}

	/** The node with the id in the member-tree entity (a dimension's membermodel) of the model. */
	public static IDNumberTreeNode findMemberById(Long modelId, String treeEntity, Long id) {
		DynamicObject row = QueryServiceHelper.queryOne(treeEntity, "dimension",
				new QFilter("id", "=", id).and("model", "=", modelId).toArray());
		if (row == null) {
			return IDNumberTreeNode.NotFoundTreeNode;
		}
		IDNumberTreeNode node = readTree(modelId, row.getLong("dimension")).get(id);
		return node == null ? IDNumberTreeNode.NotFoundTreeNode : node;
	}

	public static IDNumberTreeNode findFyMemberById(Long modelId, Long id) {
		long dimId = getDimensionIdByNum(modelId, DimTypesEnum.YEAR.getNumber());
		DynamicObject dim = dimId == 0L ? null : getDimensionDynById(dimId);
		return dim == null ? IDNumberTreeNode.NotFoundTreeNode : findMemberById(modelId, dim.getString("membermodel"), id);
	}

	/** The dimension's nodes by id, parents before children, each with its children in order. */
	private static Map<Long, IDNumberTreeNode> readTree(long modelId, long dimId) {
		Map<Long, IDNumberTreeNode> nodes = new java.util.LinkedHashMap<>();
		DynamicObject dim = dimId == 0L ? null : getDimensionDynById(dimId);
		if (dim == null) {
			return nodes;
		}
		DynamicObjectCollection rows = QueryServiceHelper.query(dim.getString("membermodel"),
				"id,number,longnumber,parent,copyfrom", new QFilter("model", "=", modelId).and("dimension", "=", dimId)
						.toArray(), "dseq,id");
		Map<Long, List<DynamicObject>> byParent = new HashMap<>();
		for (DynamicObject row : rows) {
			byParent.computeIfAbsent(row.getLong("parent"), k -> new ArrayList<>()).add(row);
		}
		for (DynamicObject row : rows) {
			if (row.getLong("parent") == 0L || !containsId(rows, row.getLong("parent"))) {
				add(null, row, byParent, nodes);
			}
		}
		return nodes;
	}

	private static boolean containsId(DynamicObjectCollection rows, long id) {
		for (DynamicObject row : rows) {
			if (row.getLong("id") == id) {
				return true;
			}
		}
		return false;
	}

	private static void add(IDNumberTreeNode parent, DynamicObject row, Map<Long, List<DynamicObject>> byParent,
			Map<Long, IDNumberTreeNode> nodes) {
		IDNumberTreeNode node = new IDNumberTreeNode(row.getLong("id"), row.getString("number"),
				row.getString("longnumber"), row.getLong("copyfrom"));
		if (nodes.putIfAbsent(node.getId(), node) != null) {
			return;
		}
		if (parent != null) {
			parent.addChild(node);
		}
		for (DynamicObject child : byParent.getOrDefault(node.getId(), new ArrayList<>())) {
			add(node, child, byParent, nodes);
		}
	}
}
