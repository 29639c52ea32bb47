package kd.fi.bcm.business.bizrule;

import java.math.BigDecimal;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.computing.ComputingContext;
import kd.fi.bcm.computing.datasource.IOutline;

/**
 * The shareholding (ownership) built-ins of rule scripts, on the static investment relations of a
 * scenario, year and period (bcm_invrelation). The argument counts are checked by the caller
 * (ScriptBuiltinHelper); members not given come from the script's context.
 */
public final class ScriptBuiltinInvokeHelper {

	private static final String MODULE = "fi-bcm-business";
	private static final String RELATION = "bcm_invrelation";
	/** Relations a script sets are direct holdings. */
	private static final String DIRECT = "2";

	private ScriptBuiltinInvokeHelper() {
	}

	/**
	 * The companies that hold the org: arguments org number [, year, period [, scenario]] (year,
	 * period and scenario default to the context). One object per relation: merge node, shareholder,
	 * investee, relation type, confirmed ratio, minority ratio and equity ratio.
	 */
	public static JSONArray getOwnership(IOutline outline, Object[] params) {
		String modelNum = outline.getModelNum();
		ComputingContext ctx = outline.getComputingContext();
		String org = String.valueOf(params[0]);
		IDNumberTreeNode investee = found(modelNum, PresetConstant.ENTITY_DIM, org);
		// Year and period come from the arguments only together. With two arguments (org and
		// year), the year argument is not read and the context's year and period are used.
		long yearId = params.length >= 3 ? found(modelNum, PresetConstant.FY_DIM, String.valueOf(params[1])).getId()
				: ctx.getScopeItems().get(PresetConstant.FY_DIM).p1;
		long periodId = params.length >= 3
				? found(modelNum, PresetConstant.PERIOD_DIM, String.valueOf(params[2])).getId()
				: ctx.getScopeItems().get(PresetConstant.PERIOD_DIM).p1;
		// The scenario comes from the arguments only when there are exactly four; otherwise it is
		// the context's.
		long scenarioId = params.length == 4
				? found(modelNum, PresetConstant.SCENE_DIM, String.valueOf(params[3])).getId()
				: ctx.getScopeItems().get(PresetConstant.SCENE_DIM).p1;
		QFBuilder qf = period(modelNum, scenarioId, yearId, periodId);
		// Matched by the investee's number, so relations of every merge node and relation type
		// that hold this org are returned.
		qf.add("investeecompany.number", "=", investee.getNumber());
		DynamicObjectCollection rows = QueryServiceHelper.query(RELATION,
				"orgunit.number,shareholder.number,investeecompany.number,invrelatype,confirmscale,minconfirmscale,equvscale",
				qf.toArray(), "orgunit.number,shareholder.number");
		JSONArray result = new JSONArray();
		for (DynamicObject row : rows) {
			// An ordered object, so the keys come out in the order they are put.
			JSONObject one = new JSONObject(true);
			one.put("merge", row.getString("orgunit.number"));
			one.put("shareholder", row.getString("shareholder.number"));
			one.put("investee", row.getString("investeecompany.number"));
			one.put("relatype", row.getString("invrelatype"));
			one.put("confirmscale", row.getBigDecimal("confirmscale"));
			one.put("minconfirmscale", row.getBigDecimal("minconfirmscale"));
			one.put("equvscale", row.getBigDecimal("equvscale"));
			result.add(one);
		}
		return result;
	}

	/**
	 * Sets the context org's holding by a parent company: arguments confirmed (local-currency
	 * equity) ratio, group minority ratio, parent company number [, scenario]. The relation belongs
	 * to the merge node above the org in the context's year and period; an existing relation of the
	 * same node, holder and org is updated, otherwise a direct holding is added after the node's
	 * last one.
	 */
	public static void setOwnership(IOutline outline, Object[] params) {
		String modelNum = outline.getModelNum();
		ComputingContext ctx = outline.getComputingContext();
		BigDecimal confirm = ratio(params[0]);
		BigDecimal minority = ratio(params[1]);
		// The holder is a member of the intercompany dimension, while the held org is the
		// context's entity member.
		IDNumberTreeNode holder = found(modelNum, DimTypesEnum.INTERCOMPANY.getNumber(), String.valueOf(params[2]));
		long scenarioId = params.length == 4
				? found(modelNum, PresetConstant.SCENE_DIM, String.valueOf(params[3])).getId()
				: ctx.getScopeItems().get(PresetConstant.SCENE_DIM).p1;
		long yearId = ctx.getScopeItems().get(PresetConstant.FY_DIM).p1;
		long periodId = ctx.getScopeItems().get(PresetConstant.PERIOD_DIM).p1;
		IDNumberTreeNode investee = MemberReader.findEntityMemberById(modelNum,
				ctx.getScopeItems().get(PresetConstant.ENTITY_DIM).p1);
		// The merge node is the org's direct parent in the entity tree.
		IDNumberTreeNode merge = investee.getParent();
		// Both null and the not-found node mean there is no parent to hold the relation.
		if (merge == null || merge == IDNumberTreeNode.NotFoundTreeNode) {
			throw new KDBizException(String.format(ResManager.loadKDString("组织%s没有上级合并节点，不能设置股权。",
					"ScriptBuiltinInvokeHelper_1", MODULE, new Object[0]), investee.getNumber()));
		}
		QFBuilder qf = period(modelNum, scenarioId, yearId, periodId);
		qf.add("orgunit", "=", merge.getId());
		DynamicObjectCollection rows = QueryServiceHelper.query(RELATION, "id,shareholder,investeecompany,relaseq",
				qf.toArray(), "relaseq desc");
		DynamicObject relation = null;
		int maxSeq = 0;
		for (DynamicObject row : rows) {
			maxSeq = Math.max(maxSeq, row.getInt("relaseq"));
			// When several rows match, the one read last wins; in this descending order that is
			// the one with the lowest sequence.
			if (row.getLong("shareholder") == holder.getId() && row.getLong("investeecompany") == investee.getId()) {
				relation = BusinessDataServiceHelper.loadSingle(row.getLong("id"), RELATION);
			}
		}
		if (relation == null) {
			relation = BusinessDataServiceHelper.newDynamicObject(RELATION);
			relation.set("model", MemberReader.findModelIdByNum(modelNum));
			relation.set("scenario", scenarioId);
			relation.set("year", yearId);
			relation.set("period", periodId);
			relation.set("orgunit", merge.getId());
			relation.set("shareholder", holder.getId());
			relation.set("investeecompany", investee.getId());
			relation.set("invrelatype", DIRECT);
			// A new relation goes after the node's highest sequence. Sequences 1, 2 and 5 give 6;
			// a node with no relations gives 1.
			relation.set("relaseq", maxSeq + 1);
			relation.set("isdelete", "0");
			relation.set("creator", RequestContext.get().getCurrUserId());
			relation.set("createtime", new Date());
		}
		relation.set("confirmscale", confirm);
		relation.set("minconfirmscale", minority);
		// The equity ratio is set to the confirmed ratio on every call, for new and updated
		// relations alike.
		relation.set("equvscale", confirm);
		relation.set("modifier", RequestContext.get().getCurrUserId());
		relation.set("modifytime", new Date());
		SaveServiceHelper.save(new DynamicObject[] {relation});
	}

	/**
	 * Deletes holdings of the context's year and period: arguments parent company number [,
	 * investee org number (default the context's org) [, scenario]].
	 */
	public static void delOwnership(IOutline outline, Object[] params) {
		String modelNum = outline.getModelNum();
		ComputingContext ctx = outline.getComputingContext();
		IDNumberTreeNode holder = found(modelNum, DimTypesEnum.INTERCOMPANY.getNumber(), String.valueOf(params[0]));
		// Two or more arguments name the investee; with one, it is the context's org.
		long investeeId = params.length >= 2
				? found(modelNum, PresetConstant.ENTITY_DIM, String.valueOf(params[1])).getId()
				: ctx.getScopeItems().get(PresetConstant.ENTITY_DIM).p1;
		// The scenario is read from the arguments only when there are exactly three.
		long scenarioId = params.length == 3
				? found(modelNum, PresetConstant.SCENE_DIM, String.valueOf(params[2])).getId()
				: ctx.getScopeItems().get(PresetConstant.SCENE_DIM).p1;
		QFBuilder qf = period(modelNum, scenarioId, ctx.getScopeItems().get(PresetConstant.FY_DIM).p1,
				ctx.getScopeItems().get(PresetConstant.PERIOD_DIM).p1);
		qf.add("shareholder", "=", holder.getId());
		qf.add("investeecompany", "=", investeeId);
		// No merge node or relation type is filtered, so every relation of this holder and
		// investee in the period is deleted.
		DeleteServiceHelper.delete(RELATION, qf.toArray());
	}

	/**
	 * The investment relations of a share case (bcm_invsharerela of the case with the number
	 * {@code solution} in the script's model): arguments [investee org number [, shareholder
	 * number]] narrow them. One object per relation: case, shareholder, investee and share ratio,
	 * in the order of shareholder and investee.
	 */
	public static JSONArray getInvestInfo(String solution, IOutline outline, String[] customParams) {
		String modelNum = outline.getModelNum();
		long modelId = MemberReader.findModelIdByNum(modelNum);
		// The case is looked up by number within the script's model only.
		DynamicObject shareCase = QueryServiceHelper.queryOne("bcm_invsharecase", "id,number",
				new QFBuilder("model", "=", modelId).add("number", "=", solution).toArray());
		if (shareCase == null) {
			throw new KDBizException(String.format(ResManager.loadKDString("持股方案%s不存在。",
					"ScriptBuiltinInvokeHelper_3", MODULE, new Object[0]), solution));
		}
		QFBuilder qf = new QFBuilder("sharecase", "=", shareCase.getLong("id"));
		// A null or empty first argument leaves the investee open. The shareholder is narrowed
		// only when exactly two arguments are given.
		if (customParams != null && customParams.length >= 1 && customParams[0] != null && !customParams[0].isEmpty()) {
			qf.add("investeecompany", "=", found(modelNum, PresetConstant.ENTITY_DIM, customParams[0]).getId());
		}
		if (customParams != null && customParams.length == 2 && customParams[1] != null && !customParams[1].isEmpty()) {
			qf.add("shareholder", "=",
					found(modelNum, DimTypesEnum.INTERCOMPANY.getNumber(), customParams[1]).getId());
		}
		JSONArray result = new JSONArray();
		for (DynamicObject row : QueryServiceHelper.query("bcm_invsharerela",
				"shareholder.number,investeecompany.number,sharescale", qf.toArray(),
				"shareholder.number,investeecompany.number")) {
			JSONObject one = new JSONObject(true);
			one.put("sharecase", shareCase.getString("number"));
			one.put("shareholder", row.getString("shareholder.number"));
			one.put("investee", row.getString("investeecompany.number"));
			one.put("sharescale", row.getBigDecimal("sharescale"));
			result.add(one);
		}
		return result;
	}

	/**
	 * A chain of holdings under a merge node from an investing company to an invested org: the
	 * fewest direct holdings (of the merge node's static relations) that lead from
	 * {@code startEntity} to {@code endEntity}, each one object (merge, shareholder, investee,
	 * relation type and ratios); empty when none leads there. The key names the static relations of
	 * a model, scenario, year and period ("invCalcStaticWalkPaths_model_scenario_year_period"): they
	 * are read once a thread under it.
	 */
	public static JSONArray getOwnershipMap(String key, String parent, String startEntity, String endEntity) {
		// Loaded on the first call for the key in this thread. Later calls in the same thread
		// reuse the map and do not see relations changed after it was read.
		Map<String, Map<String, List<JSONObject>>> byMerge = ThreadCache.get(key, () -> loadStaticRelations(key));
		// An unknown merge node has no holdings, so every walk under it gives an empty chain.
		Map<String, List<JSONObject>> holdings = byMerge.getOrDefault(parent, new HashMap<>(0));
		// breadth first: the first time the end org is reached, the chain is one of the shortest
		Map<String, JSONObject> reachedBy = new HashMap<>();
		Deque<String> queue = new ArrayDeque<>();
		queue.add(startEntity);
		// Null marks the start, telling it apart from an org reached through a holding.
		reachedBy.put(startEntity, null);
		while (!queue.isEmpty()) {
			String holder = queue.poll();
			// The walk stops once the end org is taken from the queue. A start equal to the end is
			// never re-queued, because it is already marked reached.
			if (holder.equals(endEntity) && !holder.equals(startEntity)) {
				break;
			}
			for (JSONObject holding : holdings.getOrDefault(holder, new ArrayList<>(0))) {
				String investee = holding.getString("investee");
				// The first holding that reaches an org is kept. Among holdings of one holder, the
				// lowest sequence comes first.
				if (!reachedBy.containsKey(investee)) {
					reachedBy.put(investee, holding);
					queue.add(investee);
				}
			}
		}
		JSONArray chain = new JSONArray();
		// A start equal to the end keeps its null marker, so the chain is empty.
		if (!reachedBy.containsKey(endEntity) || reachedBy.get(endEntity) == null) {
			return chain;
		}
		// Walks back from the end org through each holding's shareholder. For A→B→C from A to C,
		// the chain is [A→B, B→C].
		for (JSONObject step = reachedBy.get(endEntity); step != null; step = reachedBy.get(step.getString("shareholder"))) {
			chain.add(0, step);
			if (step.getString("shareholder").equals(startEntity)) {
				break;
			}
		}
		return chain;
	}

	/** The static relations a walk-paths key names: merge node number to holder number to its holdings. */
	private static Map<String, Map<String, List<JSONObject>>> loadStaticRelations(String key) {
		// parts[0] is the key's prefix and is skipped.
		String[] parts = key.split("_");
		// model, scenario, year and period numbers may hold "_" themselves: the split that names
		// an existing model and its members is taken
		for (int m = 2; m < parts.length; m++) {
			String modelNum = join(parts, 1, m);
			// A model id of 0 means no model has that number.
			if (MemberReader.findModelIdByNum(modelNum) == 0L) {
				continue;
			}
			for (int s = m + 1; s < parts.length; s++) {
				IDNumberTreeNode scenario = MemberReader.findMemberByNumber(modelNum, PresetConstant.SCENE_DIM, join(parts, m, s));
				if (scenario == IDNumberTreeNode.NotFoundTreeNode) {
					continue;
				}
				for (int y = s + 1; y < parts.length; y++) {
					IDNumberTreeNode year = MemberReader.findMemberByNumber(modelNum, PresetConstant.FY_DIM, join(parts, s, y));
					IDNumberTreeNode period = MemberReader.findMemberByNumber(modelNum, PresetConstant.PERIOD_DIM,
							join(parts, y, parts.length));
					if (year != IDNumberTreeNode.NotFoundTreeNode && period != IDNumberTreeNode.NotFoundTreeNode) {
						return staticRelations(modelNum, scenario.getId(), year.getId(), period.getId());
					}
				}
			}
		}
		// No split names an existing model, scenario, year and period.
		throw new KDBizException(String.format(ResManager.loadKDString("股权路径%s的体系或期间不存在。",
				"ScriptBuiltinInvokeHelper_4", MODULE, new Object[0]), key));
	}

	private static Map<String, Map<String, List<JSONObject>>> staticRelations(String modelNum, long scenarioId,
			long yearId, long periodId) {
		Map<String, Map<String, List<JSONObject>>> byMerge = new LinkedHashMap<>();
		for (DynamicObject row : QueryServiceHelper.query(RELATION,
				"orgunit.number,shareholder.number,investeecompany.number,invrelatype,confirmscale,minconfirmscale,equvscale",
				period(modelNum, scenarioId, yearId, periodId).toArray(), "relaseq")) {
			JSONObject one = new JSONObject(true);
			one.put("merge", row.getString("orgunit.number"));
			one.put("shareholder", row.getString("shareholder.number"));
			one.put("investee", row.getString("investeecompany.number"));
			one.put("relatype", row.getString("invrelatype"));
			one.put("confirmscale", row.getBigDecimal("confirmscale"));
			one.put("minconfirmscale", row.getBigDecimal("minconfirmscale"));
			one.put("equvscale", row.getBigDecimal("equvscale"));
			// Linked maps keep the order each merge node and holder was first met.
			byMerge.computeIfAbsent(one.getString("merge"), k -> new LinkedHashMap<>())
					.computeIfAbsent(one.getString("shareholder"), k -> new ArrayList<>()).add(one);
		}
		return byMerge;
	}

	/** The parts from index {@code from} (inclusive) to {@code to} (exclusive) joined by "_". */
	private static String join(String[] parts, int from, int to) {
		StringBuilder sb = new StringBuilder();
		for (int i = from; i < to; i++) {
			// join(["a","b","c"], 1, 3) gives "b_c"; from equal to to gives "".
			sb.append(i > from ? "_" : "").append(parts[i]);
		}
		return sb.toString();
	}

	private static QFBuilder period(String modelNum, long scenarioId, long yearId, long periodId) {
		QFBuilder qf = new QFBuilder("model", "=", MemberReader.findModelIdByNum(modelNum));
		qf.add("scenario", "=", scenarioId);
		qf.add("year", "=", yearId);
		qf.add("period", "=", periodId);
		// Relations flagged as deleted are left out of every read and delete here.
		qf.add("isdelete", "=", "0");
		return qf;
	}

	private static IDNumberTreeNode found(String modelNum, String dim, String number) {
		IDNumberTreeNode node = MemberReader.findMemberByNumber(modelNum, dim, number);
		// Both null and the not-found node are refused with the dimension and number in the
		// message.
		if (node == null || node == IDNumberTreeNode.NotFoundTreeNode) {
			throw new KDBizException(String.format(ResManager.loadKDString("维度%1$s的成员%2$s不存在。",
					"ScriptBuiltinInvokeHelper_0", MODULE, new Object[0]), dim, number));
		}
		return node;
	}

	private static BigDecimal ratio(Object value) {
		try {
			// The value is parsed from its text, so a null argument ("null") is refused as not a
			// number; "0.8" gives 0.8.
			return new BigDecimal(String.valueOf(value));
		} catch (NumberFormatException e) {
			throw new KDBizException(String.format(ResManager.loadKDString("股权比例%s不是数字。",
					"ScriptBuiltinInvokeHelper_2", MODULE, new Object[0]), value));
		}
	}
}
