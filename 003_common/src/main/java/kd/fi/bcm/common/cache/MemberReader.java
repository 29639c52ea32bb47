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
		// An unknown model gives 0, and the queries that use it then filter on model 0.
		return model == null ? 0L : model.getLong("id");
	}

	/** The id of the model's dimension with the number, 0 when the model has none. */
	public static long getDimensionIdByNum(Long modelId, String dimNumber) {
		DynamicObject dim = QueryServiceHelper.queryOne(DIMENSION, "id",
				new QFilter("model", "=", modelId).and("number", "=", dimNumber).toArray());
		return dim == null ? 0L : dim.getLong("id");
	}

	/** The member-tree entity (membermodel) of the model's dimension with the number; null when the model has no such dimension. */
	public static String getEntityNumberByDim(String modelNumber, String dimNumber) {
		DynamicObject dim = QueryServiceHelper.queryOne(DIMENSION, "membermodel",
				new QFilter("model", "=", findModelIdByNumber(modelNumber)).and("number", "=", dimNumber).toArray());
		return dim == null ? null : dim.getString("membermodel");
	}

	/** The number of the dimension with the id, null when there is none. */
	public static String getDimensionNumById(Long dimId) {
		DynamicObject dim = getDimensionDynById(dimId);
		return dim == null ? null : dim.getString("number");
	}

	/** The name of the dimension with the id, null when there is none. */
	public static String getDimensionNameById(Long dimId) {
		DynamicObject dim = getDimensionDynById(dimId);
		return dim == null ? null : dim.getString("name");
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
		// The tree is read anew on each call. An unknown model or dimension gives id 0 and so an
		// empty collection.
		return readTree(modelId, getDimensionIdByNum(modelId, dimNumber)).values();
	}

	public static IDNumberTreeNode findMemberByNumber(String modelNumber, String dimNumber, String number) {
		// The first node in tree order with the number wins. A member that is also shared under
		// other parents has several nodes with its number, and the one met first may be a shared
		// one.
		for (IDNumberTreeNode node : getAllNodeByDimNum(dimNumber, modelNumber)) {
			if (node.getNumber().equals(number)) {
				return node;
			}
		}
		return IDNumberTreeNode.NotFoundTreeNode;
	}

	/** The node with the id in the member-tree entity (a dimension's membermodel) of the model. */
	public static IDNumberTreeNode findMemberById(Long modelId, String treeEntity, Long id) {
		// Only the row's dimension is read here, to know which tree to build. Filtering on the
		// model as well makes an id of another model come out as NotFoundTreeNode.
		DynamicObject row = QueryServiceHelper.queryOne(treeEntity, "dimension",
				new QFilter("id", "=", id).and("model", "=", modelId).toArray());
		if (row == null) {
			return IDNumberTreeNode.NotFoundTreeNode;
		}
		// The whole dimension is built to return one node. A row that no root reaches, e.g. rows
		// whose parents point at each other, is not in the map and gives NotFoundTreeNode.
		IDNumberTreeNode node = readTree(modelId, row.getLong("dimension")).get(id);
		return node == null ? IDNumberTreeNode.NotFoundTreeNode : node;
	}

	/** As {@link #findMemberById(Long, String, Long)}, for an id given as a number or its text. */
	public static IDNumberTreeNode findMemberById(Long modelId, String treeEntity, Object id) {
		Long value = kd.fi.bcm.common.util.LongUtil.toLong(id);
		// An id that converts to null is looked up as 0.
		return findMemberById(modelId, treeEntity, value == null ? Long.valueOf(0L) : value);
	}

	public static IDNumberTreeNode findEntityMemberById(Long modelId, Long id) {
		return findMemberById(modelId, "bcm_entitymembertree", id);
	}

	public static IDNumberTreeNode findScenaMemberById(Long modelId, Long id) {
		return findMemberById(modelId, "bcm_scenemembertree", id);
	}

	public static IDNumberTreeNode findPeriodMemberById(Long modelId, Long id) {
		return findMemberById(modelId, "bcm_periodmembertree", id);
	}

	/** The org of the number in the model's Entity dimension. */
	public static IDNumberTreeNode findEntityMemberByNum(String modelNumber, String number) {
		IDNumberTreeNode node = findMemberByNumber(modelNumber, DimTypesEnum.ENTITY.getNumber(), number);
		// an org under a given parent is also named "parent_child" (an org may sit under several)
		if (node == IDNumberTreeNode.NotFoundTreeNode && number != null && number.indexOf('_') > 0) {
			String parent = number.substring(0, number.lastIndexOf('_'));
			String child = number.substring(number.lastIndexOf('_') + 1);
			for (IDNumberTreeNode n : getAllNodeByDimNum(DimTypesEnum.ENTITY.getNumber(), modelNumber)) {
				// Matching the parent's number picks the member's node under that parent. This is
				// the same "parent_member" shape that getVirtualEntity makes.
				if (n.getNumber().equals(child) && n.getParent() != null && parent.equals(n.getParent().getNumber())) {
					return n;
				}
			}
		}
		return node;
	}

	public static boolean isExistChangeTypeDimension(long modelId) {
		return getDimensionIdByNum(modelId, DimTypesEnum.CHANGETYPE.getNumber()) != 0L;
	}

	public static IDNumberTreeNode findFyMemberById(Long modelId, Long id) {
		long dimId = getDimensionIdByNum(modelId, DimTypesEnum.YEAR.getNumber());
		// The year tree's entity comes from the dimension row (membermodel), not a fixed name. A
		// model without a year dimension gives NotFoundTreeNode.
		DynamicObject dim = dimId == 0L ? null : getDimensionDynById(dimId);
		return dim == null ? IDNumberTreeNode.NotFoundTreeNode : findMemberById(modelId, dim.getString("membermodel"), id);
	}

	/** The id of the model with the number, 0 when there is none. */
	public static Long findModelIdByNum(String modelNumber) {
		return findModelIdByNumber(modelNumber);
	}

	/** Whether the model has the dimension of the number. */
	public static boolean isExistDimension(String modelNumber, String dimNumber) {
		return getDimensionIdByNum(findModelIdByNumber(modelNumber), dimNumber) != 0L;
	}

	public static boolean isExistAuditTrailDimension(String modelNumber) {
		return isExistDimension(modelNumber, DimTypesEnum.AUDITTRIAL.getNumber());
	}

	public static boolean isExistChangeTypeDimension(String modelNumber) {
		return isExistDimension(modelNumber, DimTypesEnum.CHANGETYPE.getNumber());
	}

	/** The node with the id in the model's dimension of the number. */
	private static IDNumberTreeNode findMemberById(String modelNumber, DimTypesEnum dim, Long id) {
		long modelId = findModelIdByNumber(modelNumber);
		IDNumberTreeNode node = readTree(modelId, getDimensionIdByNum(modelId, dim.getNumber())).get(id);
		return node == null ? IDNumberTreeNode.NotFoundTreeNode : node;
	}

	public static IDNumberTreeNode findScenaMemberById(String modelNumber, Long id) {
		return findMemberById(modelNumber, DimTypesEnum.SCENARIO, id);
	}

	public static IDNumberTreeNode findScenaMemberByNum(String modelNumber, String number) {
		return findMemberByNumber(modelNumber, DimTypesEnum.SCENARIO.getNumber(), number);
	}

	public static IDNumberTreeNode findFyMemberById(String modelNumber, Long id) {
		return findMemberById(modelNumber, DimTypesEnum.YEAR, id);
	}

	public static IDNumberTreeNode findFyMemberByNum(String modelNumber, String number) {
		return findMemberByNumber(modelNumber, DimTypesEnum.YEAR.getNumber(), number);
	}

	public static IDNumberTreeNode findPeriodMemberById(String modelNumber, Long id) {
		return findMemberById(modelNumber, DimTypesEnum.PERIOD, id);
	}

	public static IDNumberTreeNode findPeriodMemberByNum(String modelNumber, String number) {
		return findMemberByNumber(modelNumber, DimTypesEnum.PERIOD.getNumber(), number);
	}

	public static IDNumberTreeNode findEntityMemberById(String modelNumber, Long id) {
		return findMemberById(modelNumber, DimTypesEnum.ENTITY, id);
	}

	public static IDNumberTreeNode findCurrencyMemberById(String modelNumber, Long id) {
		return findMemberById(modelNumber, DimTypesEnum.CURRENCY, id);
	}

	/** The model's show number (its number when it has none); null for an unknown model. */
	public static String findModelSNumberById(Long modelId) {
		DynamicObject model = QueryServiceHelper.queryOne("bcm_model", "number,shownumber",
				new QFilter("id", "=", modelId).toArray());
		if (model == null) {
			return null;
		}
		String show = model.getString("shownumber");
		// An empty show number counts as none.
		return show == null || show.isEmpty() ? model.getString("number") : show;
	}

	/** The model's dimensions: short number to number, in the dimensions' order. */
	public static Map<String, String> getDimensionShortNumber2NumberMap(String modelNumber) {
		Map<String, String> map = new java.util.LinkedHashMap<>();
		for (DynamicObject dim : QueryServiceHelper.query(DIMENSION, "number,shortnumber",
				new QFilter("model.number", "=", modelNumber).toArray(), "dseq,id")) {
			// When two dimensions share a short number, the later dimension's number is kept at
			// the first one's place in the order.
			map.put(dim.getString("shortnumber"), dim.getString("number"));
		}
		return map;
	}

	/** The model's dimensions (of the model with the number): number to name, in the dimensions' order. */
	public static Map<String, String> getDimensionNumber2nameMap(String modelNumber) {
		Map<String, String> map = new java.util.LinkedHashMap<>();
		for (DynamicObject dim : QueryServiceHelper.query(DIMENSION, "number,name",
				new QFilter("model.number", "=", modelNumber).toArray(), "dseq,id")) {
			map.put(dim.getString("number"), dim.getString("name"));
		}
		return map;
	}

	/** The model's dimensions: number to name, in the dimensions' order. */
	public static Map<String, String> getDimNumberMapNameById(long modelId) {
		Map<String, String> map = new java.util.LinkedHashMap<>();
		for (DynamicObject dim : QueryServiceHelper.query(DIMENSION, "number,name",
				new QFilter("model", "=", modelId).toArray(), "dseq,id")) {
			map.put(dim.getString("number"), dim.getString("name"));
		}
		return map;
	}

	/** The node with the id in the member-tree entity (a dimension's membermodel) of the model with the number. */
	public static IDNumberTreeNode findMemberById(String modelNumber, String treeEntity, Long id) {
		return findMemberById(findModelIdByNumber(modelNumber), treeEntity, id);
	}

	public static IDNumberTreeNode findProcessMemberByNum(String modelNumber, String number) {
		return findMemberByNumber(modelNumber, DimTypesEnum.PROCESS.getNumber(), number);
	}

	public static IDNumberTreeNode findProcessMemberById(String modelNumber, Long id) {
		return findMemberById(modelNumber, DimTypesEnum.PROCESS, id);
	}

	/**
	 * The model's user-defined dimensions (those whose members the user-defined member tree holds):
	 * number to name, in the dimensions' order.
	 */
	public static Map<String, String> getUsetDefineDimNumberMapNameById(Long modelId) {
		Map<String, String> map = new java.util.LinkedHashMap<>();
		for (DynamicObject dim : QueryServiceHelper.query(DIMENSION, "number,name",
				new QFilter("model", "=", modelId).and("membermodel", "=", "bcm_userdefinedmembertree").toArray(), "dseq,id")) {
			map.put(dim.getString("number"), dim.getString("name"));
		}
		return map;
	}

	/**
	 * The dimension variables the member-tree entity offers: its rows kept under the common model of
	 * the variables ({@link kd.fi.bcm.common.enums.CommonModelEnum#DIMENSION_VAR}), by id.
	 */
	public static Map<Long, IDNumberTreeNode> getDimVariables(String treeEntity) {
		Map<Long, IDNumberTreeNode> vars = new java.util.LinkedHashMap<>();
		for (DynamicObject row : QueryServiceHelper.query(treeEntity, "id,number,name,longnumber",
				new QFilter("model", "=", kd.fi.bcm.common.enums.CommonModelEnum.DIMENSION_VAR.getModelId()).toArray(), "dseq,id")) {
			IDNumberTreeNode node = new IDNumberTreeNode(row.getLong("id"), row.getString("number"), row.getString("longnumber"), 0L);
			node.setName(row.getString("name"));
			vars.put(node.getId(), node);
		}
		return vars;
	}

	public static IDNumberTreeNode findCurrencyMemberByNum(String modelNumber, String number) {
		return findMemberByNumber(modelNumber, DimTypesEnum.CURRENCY.getNumber(), number);
	}

	/** Whether the model's dimension has a member of the number. */
	public static boolean isExistMember(String modelNumber, String dimNumber, String number) {
		return findMemberByNumber(modelNumber, dimNumber, number) != IDNumberTreeNode.NotFoundTreeNode;
	}

	/** The member of the dimension whose long number (numbers from the root joined by '!') is the one given. */
	public static IDNumberTreeNode findMemberByLongNumber(String modelNumber, String dimNumber, String longNumber) {
		for (IDNumberTreeNode node : getAllNodeByDimNum(dimNumber, modelNumber)) {
			if (node.getLongNumber() != null && node.getLongNumber().equals(longNumber)) {
				return node;
			}
		}
		return IDNumberTreeNode.NotFoundTreeNode;
	}

	/**
	 * Whether the child is a base member of the parent: a member without children under it (a
	 * member without children is its own base member).
	 */
	public static boolean isBase(String modelNumber, String dimNumber, String child, String parent) {
		IDNumberTreeNode p = findMemberByNumber(modelNumber, dimNumber, parent);
		if (p == IDNumberTreeNode.NotFoundTreeNode) {
			return false;
		}
		// A parent without children is the base member of itself only.
		if (p.isLeaf()) {
			return p.getNumber().equals(child);
		}
		for (IDNumberTreeNode node : p.getAllChildren()) {
			// Matching is by number, so a shared node of the child counts like its stored node.
			if (node.getNumber().equals(child) && node.isLeaf()) {
				return true;
			}
		}
		return false;
	}

	/** The numbers of the user-defined properties of the model's dimension (bcm_definedproperty). */
	public static java.util.Set<String> getDimensionProp(String modelNumber, String dimNumber) {
		java.util.Set<String> props = new java.util.LinkedHashSet<>();
		for (DynamicObject p : QueryServiceHelper.query("bcm_definedproperty", "number",
				new QFilter("model.number", "=", modelNumber).and("dimension.number", "=", dimNumber).toArray())) {
			props.add(p.getString("number"));
		}
		return props;
	}

	/** The trees of the model's dimensions whose members the entity holds: dimension number to (node id to node). */
	private static Map<String, Map<Long, IDNumberTreeNode>> treesOfEntity(String treeEntity, String modelNumber) {
		long modelId = findModelIdByNumber(modelNumber);
		Map<String, Map<Long, IDNumberTreeNode>> trees = new java.util.LinkedHashMap<>();
		for (DynamicObject dim : QueryServiceHelper.query(DIMENSION, "id,number",
				new QFilter("model", "=", modelId).and("membermodel", "=", treeEntity).toArray(), "dseq,id")) {
			trees.put(dim.getString("number"), readTree(modelId, dim.getLong("id")));
		}
		return trees;
	}

	/** Every node of the model's dimensions whose members the entity holds, by id. */
	public static Map<Long, IDNumberTreeNode> getAllNodeFromCache(String treeEntity, String modelNumber) {
		Map<Long, IDNumberTreeNode> all = new java.util.LinkedHashMap<>();
		// putAll merges the dimensions' maps in dimension order (dseq, id).
		treesOfEntity(treeEntity, modelNumber).values().forEach(all::putAll);
		return all;
	}

	/** Every node of the model's (by id) dimensions whose members the entity holds, by id. */
	public static Map<Long, IDNumberTreeNode> getAllNodeFromCache(String treeEntity, Long modelId) {
		// This goes from id to number and back to id, with a query for each step.
		return getAllNodeFromCache(treeEntity, findModelNumberById(modelId));
	}

	/** Per dimension whose members the entity holds: the stored (not shared) node of each member number. */
	public static Map<String, Map<String, IDNumberTreeNode>> getAllNodeByNumberFromCache(String treeEntity, String modelNumber) {
		Map<String, Map<String, IDNumberTreeNode>> result = new java.util.LinkedHashMap<>();
		treesOfEntity(treeEntity, modelNumber).forEach((dim, nodes) -> {
			Map<String, IDNumberTreeNode> byNumber = new java.util.LinkedHashMap<>();
			for (IDNumberTreeNode node : nodes.values()) {
				// Shared nodes are left out so each number maps to its stored node. If two stored
				// nodes carried the same number, the later one in tree order would stay.
				if (!node.isShare()) {
					byNumber.put(node.getNumber(), node);
				}
			}
			result.put(dim, byNumber);
		});
		return result;
	}

	/** Per dimension whose members the entity holds: the shared nodes of each member number. */
	public static Map<String, Map<String, List<IDNumberTreeNode>>> getAllNodeByNumber2ShareNodeFromCache(String treeEntity, String modelNumber) {
		Map<String, Map<String, List<IDNumberTreeNode>>> result = new java.util.LinkedHashMap<>();
		treesOfEntity(treeEntity, modelNumber).forEach((dim, nodes) -> {
			Map<String, List<IDNumberTreeNode>> byNumber = new java.util.LinkedHashMap<>();
			for (IDNumberTreeNode node : nodes.values()) {
				if (node.isShare()) {
					// Each number's shared nodes are listed in tree order.
					byNumber.computeIfAbsent(node.getNumber(), k -> new ArrayList<>()).add(node);
				}
			}
			result.put(dim, byNumber);
		});
		return result;
	}

	/** The dimension's nodes by id, parents before children, each with its children in order. */
	private static Map<Long, IDNumberTreeNode> readTree(long modelId, long dimId) {
		Map<Long, IDNumberTreeNode> nodes = new java.util.LinkedHashMap<>();
		// Id 0 (an unknown dimension) gives an empty map without a query.
		DynamicObject dim = dimId == 0L ? null : getDimensionDynById(dimId);
		if (dim == null) {
			return nodes;
		}
		DynamicObjectCollection rows = QueryServiceHelper.query(dim.getString("membermodel"),
				"id,number,name,longnumber,parent,copyfrom,aggoprt,dseq,level,storagetype", new QFilter("model", "=", modelId).and("dimension", "=", dimId)
						.toArray(), "dseq,id");
		Map<Long, List<DynamicObject>> byParent = new HashMap<>();
		for (DynamicObject row : rows) {
			byParent.computeIfAbsent(row.getLong("parent"), k -> new ArrayList<>()).add(row);
		}
		for (DynamicObject row : rows) {
			// A row is a root when it has no parent (0) or its parent is not among this
			// dimension's rows. containsId scans every row, so for 1000 rows this loop may make up
			// to 1,000,000 comparisons.
			if (row.getLong("parent") == 0L || !containsId(rows, row.getLong("parent"))) {
				add(null, row, byParent, nodes);
			}
		}
		// Attributes are set after the tree is built, and only on nodes reached from a root.
		for (DynamicObject row : rows) {
			IDNumberTreeNode node = nodes.get(row.getLong("id"));
			if (node != null) {
				node.setAttributes(dim.getString("number"), dim.getString("membermodel"), modelId, row.getString("aggoprt"),
						row.getInt("dseq"), row.getInt("level"), row.getString("storagetype"));
			}
		}
		// Share links are made last, once every node exists, because a source may come after its
		// shared node in the order. A source outside this tree leaves the shared node without a
		// link, so that node is its own base.
		for (IDNumberTreeNode node : nodes.values()) {
			IDNumberTreeNode source = node.isShare() ? nodes.get(node.getCopyfromId()) : null;
			if (source != null) {
				source.addShareNode(node);
				node.setBaseTreeNode(source);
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
		node.setName(row.getString("name"));
		// A node already placed is not added again. The new object is dropped and its children are
		// not walked a second time, which also ends the recursion there.
		if (nodes.putIfAbsent(node.getId(), node) != null) {
			return;
		}
		if (parent != null) {
			parent.addChild(node);
		}
		// The recursion goes as deep as the tree.
		for (DynamicObject child : byParent.getOrDefault(node.getId(), new ArrayList<>())) {
			add(node, child, byParent, nodes);
		}
	}
}
