package kd.fi.bcm.business.dimension.helper;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.enums.DimTypesEnum;

/**
 * Dimension members: which member-tree entity holds a dimension's members, the stamps a new member
 * row or tree node gets, and the leaf flags of parents.
 */
public class DimensionServiceHelper {

	private static final String USER_DEFINED_TREE = "bcm_userdefinedmembertree";
	/**
	 * An EnumMap iterates in enum order, so if two types matched, the first would win.
	 */
	private static final Map<DimTypesEnum, String> SYSTEM_TREES = new EnumMap<>(DimTypesEnum.class);

	static {
		SYSTEM_TREES.put(DimTypesEnum.ENTITY, "bcm_entitymembertree");
		SYSTEM_TREES.put(DimTypesEnum.ACCOUNT, "bcm_accountmembertree");
		SYSTEM_TREES.put(DimTypesEnum.PERIOD, "bcm_periodmembertree");
		SYSTEM_TREES.put(DimTypesEnum.YEAR, "bcm_fymembertree");
		SYSTEM_TREES.put(DimTypesEnum.SCENARIO, "bcm_scenemembertree");
		SYSTEM_TREES.put(DimTypesEnum.CURRENCY, "bcm_currencymembertree");
		SYSTEM_TREES.put(DimTypesEnum.PROCESS, "bcm_processmembertree");
		SYSTEM_TREES.put(DimTypesEnum.AUDITTRIAL, "bcm_audittrialmembertree");
		SYSTEM_TREES.put(DimTypesEnum.CHANGETYPE, "bcm_changetypemembertree");
		SYSTEM_TREES.put(DimTypesEnum.INTERCOMPANY, "bcm_icmembertree");
		SYSTEM_TREES.put(DimTypesEnum.MYCOMPANY, "bcm_mycompanymembertree");
		SYSTEM_TREES.put(DimTypesEnum.DATASORT, "bcm_datasortmembertree");
		SYSTEM_TREES.put(DimTypesEnum.MULTIGAAP, "bcm_multigaapmembertree");
	}

	private DimensionServiceHelper() {
	}

	/**
	 * The member-tree entity of a dimension by its short number (as formulas write it: E, FY, P):
	 * the fixed one of the system dimension of that default short number, else the one the
	 * dimension rows of that short number name, else the user-defined member tree.
	 */
	public static String getDimMembEntityNumByShortNum(String shortNumber) {
		for (Map.Entry<DimTypesEnum, String> e : SYSTEM_TREES.entrySet()) {
			if (e.getKey().getShortNumber().equalsIgnoreCase(shortNumber)) {
				return e.getValue();
			}
		}
		// The rows of every model are read, and only the first row counts; its number is then
		// resolved by dimension number.
		for (DynamicObject dim : QueryServiceHelper.query("bcm_dimension", "number,membermodel",
				new QFilter("shortnumber", "=", shortNumber).toArray())) {
			return getDimMembEntityNumByDimNum(dim.getString("number"));
		}
		return USER_DEFINED_TREE;
	}

	/**
	 * The member-tree entity of a dimension by its number: the fixed one of a system dimension,
	 * else the one the dimension rows name for that number (a rule dimension's), else the
	 * user-defined member tree.
	 */
	public static String getDimMembEntityNumByDimNum(String dimNumber) {
		for (Map.Entry<DimTypesEnum, String> e : SYSTEM_TREES.entrySet()) {
			if (e.getKey().getNumber().equalsIgnoreCase(dimNumber)) {
				return e.getValue();
			}
		}
		if (dimNumber != null) {
			for (DynamicObject dim : QueryServiceHelper.query("bcm_dimension", "membermodel",
					new QFilter("number", "=", dimNumber).toArray())) {
				String entity = dim.getString("membermodel");
				// A row with a blank membermodel is passed over, and the next row is tried.
				if (entity != null && !entity.trim().isEmpty()) {
					return entity;
				}
			}
		}
		return USER_DEFINED_TREE;
	}

	/** The number of the node of the member-tree entity with the id (or the node itself), null if none. */
	public static String getMemberNumber(String entityName, Object id) {
		// Takes either a node or an id. A node that has a number needs no query.
		if (id instanceof DynamicObject) {
			DynamicObject node = (DynamicObject) id;
			String number = node.getString("number");
			if (number != null && !number.isEmpty()) {
				return number;
			}
			id = node.getPkValue();
		}
		if (id == null) {
			return null;
		}
		// The id must be numeric text; otherwise Long.valueOf throws NumberFormatException.
		DynamicObject row = QueryServiceHelper.queryOne(entityName, "number",
				new QFilter("id", "=", Long.valueOf(id.toString())).toArray());
		return row == null ? null : row.getString("number");
	}

	/** Whether the model has the MyCompany dimension. */
	public static boolean existsMyCompanyDim(long modelId) {
		return QueryServiceHelper.exists("bcm_dimension",
				new QFilter("model", "=", modelId).and("number", "=", DimTypesEnum.MYCOMPANY.getNumber()).toArray());
	}

	/** The numbers of the dimensions the model adds itself (no system dimension), in their order. */
	public static List<String> getUserDefineDimensionNumListByModel(long modelId) {
		List<String> numbers = new ArrayList<>();
		for (DynamicObject dim : userDefinedDims(modelId)) {
			numbers.add(dim.getString("number"));
		}
		return numbers;
	}

	/**
	 * The numbers and names of the dimensions the model adds itself, in their order; withNumber
	 * writes the name as "NUMBER NAME".
	 */
	public static Map<String, String> getUserDefineDimensionNumAndNameByModel(long modelId, boolean withNumber) {
		Map<String, String> names = new java.util.LinkedHashMap<>();
		for (DynamicObject dim : userDefinedDims(modelId)) {
			String number = dim.getString("number");
			// For example, number "CF" with name "Flow" gives "CF Flow".
			names.put(number, withNumber ? number + " " + dim.getString("name") : dim.getString("name"));
		}
		return names;
	}

	/** The dimension number -> the field it is mapped to (fieldmapped, e.g. dim1) of the model's dimensions that have one. */
	public static Map<String, String> getDimensionNumMapped(long modelId) {
		Map<String, String> mapped = new java.util.HashMap<>();
		for (DynamicObject dim : QueryServiceHelper.query("bcm_dimension", "number,fieldmapped",
				new QFilter("model", "=", modelId).toArray())) {
			String field = dim.getString("fieldmapped");
			// Blank mappings are left out, and the kept ones are trimmed.
			if (field != null && !field.trim().isEmpty()) {
				mapped.put(dim.getString("number"), field.trim());
			}
		}
		return mapped;
	}

	private static DynamicObjectCollection userDefinedDims(long modelId) {
		// The order dseq,id is the dimensions' order in the model.
		return QueryServiceHelper.query("bcm_dimension", "number,name",
				new QFilter("model", "=", modelId).and("issysdimension", "=", false).toArray(), "dseq,id");
	}

	/**
	 * Stamps a new member-tree node: saved status ("C"), enabled, created and modified now by the
	 * current user.
	 */
	public static void initDimensionDyObject(DynamicObject dy) {
		dy.set("status", "C");
		dy.set("enable", "1");
		RequestContext tx = RequestContext.get();
		// One time is used for both stamps, so createtime and modifytime are equal.
		Date createTime = now();
		dy.set("createtime", createTime);
		dy.set("modifytime", createTime);
		// The user is only a reference carrying the id; it is not loaded.
		DynamicObject user = ORM.create().newDynamicObject("bos_user");
		user.set("id", tx.getUserId());
		dy.set("creator", user);
		dy.set("modifier", user);
	}

	/**
	 * Stamps a new member row as {@link #initDimensionDyObject} does, and with the current user's
	 * org.
	 */
	public static void initDimensionDyObjectWithOrg(DynamicObject dy) {
		initDimensionDyObject(dy);
		DynamicObject org = ORM.create().newDynamicObject("bos_org");
		org.set("id", RequestContext.get().getOrgId());
		dy.set("org", org);
	}

	private static Date now() {
		LocalDateTime localDateTime = LocalDateTime.now();
		Instant instant = localDateTime.atZone(ZoneId.systemDefault()).toInstant();
		return Date.from(instant);
	}

	/**
	 * Marks the nodes of the member-tree entity as parents (not leaves): each of them is getting or
	 * keeping a child. Ids of no node (0 for a root's parent) are passed over.
	 */
	public static void updateParentIsLeaf(String entityName, Set<Long> parentIds) {
		List<Object> ids = new ArrayList<>(parentIds.size());
		for (Long id : parentIds) {
			// Null and 0 are skipped; ids that match no node are ignored by the load.
			if (id != null && id != 0L) {
				ids.add(id);
			}
		}
		if (ids.isEmpty()) {
			return;
		}
		DynamicObject[] parents = BusinessDataServiceHelper.load(entityName, "isleaf",
				new QFilter("id", "in", ids).toArray());
		List<DynamicObject> changed = new ArrayList<>(parents.length);
		for (DynamicObject parent : parents) {
			// Only nodes still flagged as leaves are saved, so nodes that are already parents
			// cause no write.
			if (parent.getBoolean("isleaf")) {
				parent.set("isleaf", false);
				changed.add(parent);
			}
		}
		if (!changed.isEmpty()) {
			SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
		}
	}

	/** The member (id, number) of the member-tree entity with the number in the model; null when there is none. */
	public static DynamicObject queryMemberIdByNumber(String entityName, long modelId, String number) {
		return QueryServiceHelper.queryOne(entityName, "id,number",
				new QFilter("model", "=", modelId).and("number", "=", number).toArray());
	}

	/**
	 * The periods a scenario of the model has of its own (the rows of its "sceneperiod", each with
	 * the period in "fbasedataid"); null when the scenario has none.
	 */
	public static DynamicObjectCollection getScenePeriod(long modelId, long sceneId) {
		DynamicObject scene = BusinessDataServiceHelper.loadSingle("bcm_scenemembertree", "sceneperiod",
				new QFilter("id", "=", sceneId).and("model", "=", modelId).toArray());
		// A scenario whose period collection is empty is treated the same as one that is missing.
		if (scene == null || scene.getDynamicObjectCollection("sceneperiod").isEmpty()) {
			return null;
		}
		return scene.getDynamicObjectCollection("sceneperiod");
	}

	/**
	 * Whether the scenario has periods of its own. With clearPeriod, a period the data model's
	 * period field holds that is not one of them is cleared.
	 */
	public static boolean checkSPConfig(boolean clearPeriod, DynamicObject scene, long modelId, IDataModel model,
			String periodKey) {
		if (scene == null) {
			return false;
		}
		DynamicObjectCollection periods = getScenePeriod(modelId, scene.getLong("id"));
		if (periods == null) {
			return false;
		}
		// Without a data model nothing is cleared. A value that is not a DynamicObject is left as
		// it is.
		Object period = model == null ? null : model.getValue(periodKey);
		if (clearPeriod && period instanceof DynamicObject) {
			long periodId = ((DynamicObject) period).getLong("id");
			boolean own = false;
			for (DynamicObject p : periods) {
				// fbasedataid_id is the period id in each row.
				own |= p.getLong("fbasedataid_id") == periodId;
			}
			if (!own) {
				model.setValue(periodKey, null);
			}
		}
		// Returns true even when the period was cleared.
		return true;
	}

	/** The ids of the members of the model's year dimension, in their order. */
	public static List<Long> getYearIdsByModel(Long modelId) {
		List<Long> ids = new ArrayList<>();
		for (DynamicObject year : QueryServiceHelper.query("bcm_fymembertree", "id",
				new QFilter("model", "=", modelId).toArray(), "dseq,id")) {
			ids.add(year.getLong("id"));
		}
		return ids;
	}
}
