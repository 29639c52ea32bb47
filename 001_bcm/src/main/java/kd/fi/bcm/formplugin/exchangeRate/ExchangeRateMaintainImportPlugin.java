package kd.fi.bcm.formplugin.exchangeRate;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.exchangeRate.ExchangeRateCopyServiceHelper;
import kd.fi.bcm.business.exchangeRate.ExchangeRateShareSceneHelper;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * Imports exchange rates (bcm_exchagerate) from a sheet, as the rate maintenance form starts it. A
 * row names its rate plan (entity.number), scenario (scene.number), year (fy.number), period
 * (period.number), source currency (source.number, a currency under TCF) and target currency
 * (target.number), and holds rates by column (periodend, average, userdefine, beginyear, ...; the
 * rate account numbers ClosingRate, AverageRate... are taken too) and optionally a precision. The
 * model is the import's KEY_MODEL_ID.
 * <p>
 * A row is refused when a member is missing or unknown, the currencies are the same, the pair is
 * given twice, the period is closed (model parameter CM012), or its rate is a reverse or triangle
 * one. Otherwise the pair's rates are set (the pair is added when the period has none; import type
 * "new" refuses a pair that is there), rounded to the row's precision; a plan that shares its
 * scenarios keeps them under scene 0. The rates imported are written to the cube, and the
 * triangle rates of their periods are worked out again when the model has triangle settings.
 */
public class ExchangeRateMaintainImportPlugin extends BatchImportPlugin {

	private static final String MODULE = "fi-bcm-formplugin";
	/**
	 * The keys are lower case because column() looks them up lower-cased.
	 */
	private static final Map<String, String> ACCOUNT_COLUMNS = new LinkedHashMap<>();

	static {
		ACCOUNT_COLUMNS.put("closingrate", "periodend");
		ACCOUNT_COLUMNS.put("averagerate", "average");
		ACCOUNT_COLUMNS.put("userdefinedrate", "userdefine");
		ACCOUNT_COLUMNS.put("boyrate", "beginyear");
		ACCOUNT_COLUMNS.put("boyaveragerate", "boyaveragerate");
		ACCOUNT_COLUMNS.put("boyuserdefinedrate", "boyuserdefinedrate");
	}

	@Override
	public int save(List<ImportBillData> rows, ImportLogger logger) {
		long modelId = LongUtil.toLong(getOption().get("KEY_MODEL_ID"));
		String modelNumber = MemberReader.findModelNumberById(modelId);
		// Any import type other than "new" updates pairs that already exist.
		boolean onlyNew = "new".equals(getOption().get("importtype"));
		// contexts and saved are keyed by scenario|year|period|plan. After all rows are saved,
		// each context is written to the cube and recalculated once.
		Map<String, FixedItem> contexts = new LinkedHashMap<>();
		Map<String, List<DynamicObject>> saved = new LinkedHashMap<>();
		// pairs holds a context key plus the source and target ids, to catch the same pair given
		// twice in the sheet.
		Set<String> pairs = new HashSet<>();
		int imported = 0;
		for (ImportBillData row : rows) {
			JSONObject data = row.getData();
			try {
				// With no model, every row fails with this message; the import itself does not
				// stop.
				if (modelNumber == null) {
					throw new IllegalArgumentException(ResManager.loadKDString("请先选择体系。", "ExchangeRateMaintainImportPlugin_0", MODULE));
				}
				FixedItem ctx = context(modelId, modelNumber, data);
				DynamicObject source = member("bcm_processmembertree", modelId, number(data, "source"),
						ResManager.loadKDString("原币", "ExchangeRateMaintainImportPlugin_1", MODULE), new QFilter("parent.number", "=", "TCF"));
				DynamicObject target = member("bcm_currencymembertree", modelId, number(data, "target"),
						ResManager.loadKDString("目标币", "ExchangeRateMaintainImportPlugin_2", MODULE),
						new QFilter("isleaf", "=", Boolean.TRUE).and("number", "not in", new String[]{"CNone", "EC", "PC"}));
				if (source.getString("number").equals(target.getString("number"))) {
					throw new IllegalArgumentException(ResManager.loadKDString("原币和目标币不可相同。", "ExchangeRateMaintainImportPlugin_3", MODULE));
				}
				// A shared scenario has id 0 in ctx. So two rows on different shared scenarios of
				// one plan get the same key and count as the same pair.
				String key = ctx.getScenarioId() + "|" + ctx.getFyId() + "|" + ctx.getPeriodId() + "|" + ctx.getEntityId();
				// The pair is recorded before the later checks. A repeat is therefore refused even
				// when the first row failed after this point.
				if (!pairs.add(key + "|" + source.getLong("id") + "|" + target.getLong("id"))) {
					throw new IllegalArgumentException(ResManager.loadKDString("已存在相同的记录。", "ExchangeRateMaintainImportPlugin_4", MODULE));
				}
				// When CM012 is on, the period must be open in every scene. The row's scene number
				// is passed here, not the scene id 0 used for a shared scenario.
				if (ConfigServiceHelper.getBoolParam(modelId, "CM012") && !ExchangeRateCopyServiceHelper.isPeriodInAllSceneValid(
						modelId, ctx.getEntityId(), number(data, "scene"), ctx.getFyId(), ctx.getPeriodId())) {
					throw new IllegalArgumentException(ResManager.loadKDString("当前组织数据期间已关闭或未开启，无法进行操作。", "ExchangeRateMaintainImportPlugin_5", MODULE));
				}
				DynamicObject rate = rate(ctx, source, target, onlyNew);
				// A "precision" column overrides the value; otherwise the pair's stored precision
				// is kept.
				int precision = data.containsKey("precision") ? data.getIntValue("precision") : rate.getInt("precision");
				rate.set("precision", precision);
				List<String> columns = ExchangeRateShareSceneHelper.getAllrateColumns(modelId, new String[]{"beginyear",
						"boyaveragerate", "boyuserdefinedrate", "periodend", "average", "userdefine"});
				for (Map.Entry<String, Object> cell : data.entrySet()) {
					String column = column(cell.getKey(), columns);
					if (column != null) {
						// An empty or non-numeric cell throws NumberFormatException. That is an
						// IllegalArgumentException, so only the row is logged. Rounding is
						// HALF_UP: 6.78945 at precision 4 gives 6.7895.
						rate.set(column, new BigDecimal(cell.getValue().toString().trim()).setScale(precision, RoundingMode.HALF_UP));
					}
				}
				// The modifier is a bos_user object carrying only the current user's id.
				DynamicObject user = BusinessDataServiceHelper.newDynamicObject("bos_user");
				user.set("id", RequestContext.get().getCurrUserId());
				rate.set("modifier", user);
				rate.set("modifytime", TimeServiceHelper.now());
				// Each row is saved on its own, so a failure in a later row does not undo earlier
				// rows.
				SaveServiceHelper.save(new DynamicObject[]{rate});
				// Every ctx stored under one key carries the same ids, so keeping the last one is
				// enough.
				contexts.put(key, ctx);
				saved.computeIfAbsent(key, k -> new ArrayList<>()).add(rate);
				imported++;
			} catch (IllegalArgumentException e) {
				logger.log(row.getStartIndex(), e.getMessage());
			}
		}
		// Whether the model has triangle settings is queried once, not per context.
		boolean triangle = QueryServiceHelper.exists("bcm_trianglebaseinfo", new QFilter("model", "=", modelId).toArray());
		for (Map.Entry<String, FixedItem> ctx : contexts.entrySet()) {
			ExchangeRateShareSceneHelper.saveOlap4Rows(saved.get(ctx.getKey()), false, ctx.getValue());
			if (triangle) {
				ExchangeRateShareSceneHelper.calcTriangleRate(ctx.getValue());
			}
		}
		// The count covers only the rows that were saved.
		return imported;
	}

	/** The rate plan, scenario (0 for one the plan shares), year and period a row names. */
	private FixedItem context(long modelId, String modelNumber, JSONObject data) {
		DynamicObject plan = member("bcm_entitymembertree", modelId, number(data, "entity"),
				ResManager.loadKDString("汇率方案", "ExchangeRateMaintainImportPlugin_6", MODULE), new QFilter("isexchangerate", "=", Boolean.TRUE));
		IDNumberTreeNode scene = node(modelNumber, "Scenario", number(data, "scene"),
				ResManager.loadKDString("情景", "ExchangeRateMaintainImportPlugin_7", MODULE));
		IDNumberTreeNode fy = node(modelNumber, "Year", number(data, "fy"), ResManager.loadKDString("财年", "ExchangeRateMaintainImportPlugin_8", MODULE));
		IDNumberTreeNode period = node(modelNumber, "Period", number(data, "period"),
				ResManager.loadKDString("期间", "ExchangeRateMaintainImportPlugin_9", MODULE));
		// When the plan shares the scenario, its id becomes 0 but its number is kept.
		long sceneId = ExchangeRateShareSceneHelper.isInRateShare(plan.getString("id"), String.valueOf(scene.getId())) ? 0L : scene.getId();
		return FixedItem.newOne(SimpleItem.newOne(modelId, modelNumber), SimpleItem.newOne(sceneId, scene.getNumber()),
				SimpleItem.newOne(fy.getId(), fy.getNumber()), SimpleItem.newOne(period.getId(), period.getNumber()),
				SimpleItem.newOne(plan.getLong("id"), plan.getString("number")));
	}

	/** The pair's row of the context (a new one when there is none). */
	private static DynamicObject rate(FixedItem ctx, DynamicObject source, DynamicObject target, boolean onlyNew) {
		QFBuilder qf = new QFBuilder("model", "=", ctx.getModelId()).add("scene", "=", ctx.getScenarioId())
				.add("fy", "=", ctx.getFyId()).add("period", "=", ctx.getPeriodId()).add("entity", "=", ctx.getEntityId());
		// All fields of the entity are loaded, so the object saved back keeps every column.
		DynamicObject[] rows = BusinessDataServiceHelper.load("bcm_exchagerate",
				String.join(",", EntityMetadataCache.getDataEntityType("bcm_exchagerate").getAllFields().keySet()),
				qf.add("source", "=", source.getLong("id")).add("target", "=", target.getLong("id")).toArray());
		if (rows.length > 0) {
			DynamicObject rate = rows[0];
			// Import type "new" refuses an existing pair before the check for a reverse or
			// triangle rate.
			if (onlyNew) {
				throw new IllegalArgumentException(ResManager.loadKDString("汇率已存在。", "ExchangeRateMaintainImportPlugin_10", MODULE));
			}
			// A stored rate with a fromid or a triangle text is a reverse or triangle rate and
			// cannot be overwritten.
			if (rate.getLong("fromid") != 0 || (rate.getString("triangle") != null && !rate.getString("triangle").trim().isEmpty())) {
				throw new IllegalArgumentException(ResManager.loadKDString("不可修改互算或三角计算得到的汇率值。", "ExchangeRateMaintainImportPlugin_11", MODULE));
			}
			return rate;
		}
		DynamicObject rate = BusinessDataServiceHelper.newDynamicObject("bcm_exchagerate");
		// The id is set now so that the new row has it when it is written to the cube.
		rate.set("id", GlobalIdUtil.genGlobalLongId());
		rate.set("model", ctx.getModelId());
		rate.set("scene", ctx.getScenarioId());
		rate.set("fy", ctx.getFyId());
		rate.set("period", ctx.getPeriodId());
		rate.set("entity", ctx.getEntityId());
		rate.set("source", source);
		rate.set("target", target);
		// eseq counts the rows already in the context, so a new pair goes to the end. Rows saved
		// earlier in this import count too, because each row is saved before the next is read.
		// With 3 rows present, eseq is 3.
		rate.set("eseq", QueryServiceHelper.query("bcm_exchagerate", "id", new QFBuilder("model", "=", ctx.getModelId())
				.add("scene", "=", ctx.getScenarioId()).add("fy", "=", ctx.getFyId()).add("period", "=", ctx.getPeriodId())
				.add("entity", "=", ctx.getEntityId()).toArray()).size());
		return rate;
	}

	/** The rate column a sheet column names (a column or a rate account number, ignoring case), or null. */
	private static String column(String key, List<String> columns) {
		// Locale.ENGLISH keeps the lower-casing the same on any server locale.
		String lower = key.toLowerCase(Locale.ENGLISH);
		// A rate column name is tried before the account names: "ClosingRate" maps to "periodend",
		// and "average" is taken as it stands.
		if (columns.contains(lower)) {
			return lower;
		}
		return ACCOUNT_COLUMNS.get(lower);
	}

	private static String number(JSONObject data, String field) {
		// A missing reference gives null, which member() and node() report as an empty field.
		JSONObject ref = data.getJSONObject(field);
		String number = ref == null ? null : ref.getString("number");
		return number == null ? null : number.trim();
	}

	private static DynamicObject member(String entity, long modelId, String number, String title, QFilter more) {
		if (number == null || number.isEmpty()) {
			throw new IllegalArgumentException(String.format(ResManager.loadKDString("%s不能为空。", "ExchangeRateMaintainImportPlugin_12", MODULE), title));
		}
		DynamicObject[] found = BusinessDataServiceHelper.load(entity, "id,number",
				new QFilter[]{new QFilter("model", "=", modelId), new QFilter("number", "=", number), more});
		if (found.length == 0) {
			throw new IllegalArgumentException(String.format(ResManager.loadKDString("%1$s“%2$s”不存在。", "ExchangeRateMaintainImportPlugin_13", MODULE), title, number));
		}
		return found[0];
	}

	private static IDNumberTreeNode node(String modelNumber, String dim, String number, String title) {
		if (number == null || number.isEmpty()) {
			throw new IllegalArgumentException(String.format(ResManager.loadKDString("%s不能为空。", "ExchangeRateMaintainImportPlugin_12", MODULE), title));
		}
		IDNumberTreeNode node = MemberReader.findMemberByNumber(modelNumber, dim, number);
		// NotFoundTreeNode is a single marker object, so it is compared by identity.
		if (node == IDNumberTreeNode.NotFoundTreeNode) {
			throw new IllegalArgumentException(String.format(ResManager.loadKDString("%1$s“%2$s”不存在。", "ExchangeRateMaintainImportPlugin_13", MODULE), title, number));
		}
		return node;
	}
}
