package kd.fi.bcm.formplugin.faranalysis;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.disclosure.DataSetExtService;
import kd.fi.bcm.business.disclosure.util.DataSetTurnFormulaUtil;
import kd.fi.bcm.business.formula.calculate.CalculateService;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.LongUtil;

/**
 * The data of analyses: a preview (the analysis with the parameters chosen, each of its items with
 * the value its dataset computes), the saved "my analysis" with its default members, and the texts
 * of the front end.
 * <p>
 * An analysis is JSON: queryConfig.dimList holds its parameters (dimensions: number, shortNumber,
 * member; dimension variables: dimid, defaultvalue, membernum, member; text, number and
 * enumeration variables: number, defaultvalue); itemList (or item) its cards, a card's dataset
 * naming a financial data dataset (fidm_dataset) by id.
 */
public class AnalysisServiceHelper {

	private static final String QUERYCONFIG = "queryConfig";
	private static final String DIMLIST = "dimList";
	private static final String MEMBER = "member";

	private AnalysisServiceHelper() {
	}

	/**
	 * The analysis with the parameters chosen, computed: the members chosen (keyValue: short number
	 * to member {id, number, name}) become the dimensions' members, varinfo (number to value) the
	 * variables' values, dimvarinfo (number to the variable with its member) the dimension
	 * variables; then each card with a dataset gets the dataset's formula (its variables replaced,
	 * its $cur members the chosen members) and the formula's value (data), or an error.
	 */
	@SuppressWarnings("unchecked")
	public static String previewResult(String eventArgs, Map<String, Object> keyValue) {
		JSONObject json = JSON.parseObject(eventArgs);
		// eventArgs must hold queryConfig.dimList, and keyValue must not be null; varinfo and
		// dimvarinfo may be missing.
		JSONArray dimList = json.getJSONObject(QUERYCONFIG).getJSONArray(DIMLIST);
		Map<String, Object> varInfo = (Map<String, Object>) keyValue.get("varinfo");
		Map<String, Object> dimVarInfo = (Map<String, Object>) keyValue.get("dimvarinfo");
		Map<String, Object> params = new HashMap<>();
		Map<String, String> defaults = new HashMap<>();
		for (Object o : dimList) {
			JSONObject param = (JSONObject) o;
			String number = param.getString("number");
			String shortNumber = param.getString("shortNumber");
			// A parameter is a variable when it has a dimid (dimension variable) or a vartype
			// (text, number, enumeration). Only plain dimensions take a member from keyValue, by
			// short number.
			boolean variable = param.get("dimid") != null || param.get("vartype") != null;
			// A keyValue entry that is not a map (varinfo, for one) is never taken as a member.
			if (!variable && shortNumber != null && keyValue.get(shortNumber) instanceof Map) {
				param.put(MEMBER, new JSONObject((Map<String, Object>) keyValue.get(shortNumber)));
			}
			if (varInfo != null && varInfo.get(number) != null) {
				param.put("defaultvalue", varInfo.get(number));
			}
			if (dimVarInfo != null && dimVarInfo.get(number) instanceof Map) {
				Map<String, Object> chosen = (Map<String, Object>) dimVarInfo.get(number);
				// Only the non-null fields of the chosen dimension variable overwrite; the others
				// keep the values saved in the analysis.
				for (String key : new String[] { "defaultvalue", "membernum", "membername", MEMBER }) {
					if (chosen.get(key) != null) {
						param.put(key, chosen.get(key));
					}
				}
			}
			JSONObject member = param.getJSONObject(MEMBER);
			// Plain dimensions feed defaults (short number to member number, used for the $cur
			// members). Dimension variables feed params by variable number, with membernum ahead
			// of member.number. Other variables feed their defaultvalue. Example: dimension ENT
			// with member E01 gives defaults {ENT=E01}; dimension variable V1 with membernum M1
			// gives params {V1=M1}.
			if (!variable && member != null && shortNumber != null) {
				defaults.put(shortNumber, member.getString("number"));
			} else if (param.get("dimid") != null) {
				Object memberNumber = param.get("membernum") != null ? param.get("membernum")
						: member == null ? null : member.get("number");
				if (memberNumber != null) {
					params.put(number, memberNumber);
				}
			} else if (variable && param.get("defaultvalue") != null) {
				params.put(number, param.get("defaultvalue"));
			}
		}
		// Cards are computed only after every parameter is gathered, because each card uses the
		// full params and defaults.
		for (JSONObject item : items(json)) {
			compute(item, params, defaults);
		}
		json.put("i18n", getI18n());
		return json.toJSONString();
	}

	/** A card's dataset computed with the variables' values and the dimensions' members. */
	private static void compute(JSONObject item, Map<String, Object> params, Map<String, String> defaults) {
		JSONObject dataset = item.getJSONObject("dataset");
		// A card without a dataset, or with id 0, is left as it is: no formula, data or error is
		// set.
		Long datasetId = dataset == null ? 0L : LongUtil.toLong(dataset.get("id"));
		if (datasetId == 0L) {
			return;
		}
		DynamicObject ds = QueryServiceHelper.queryOne("fidm_dataset", "id,chapterid",
				new QFilter[] { new QFilter("id", "=", datasetId) });
		if (ds == null) {
			error(item, ResManager.loadKDString("数据集不存在。", "AnalysisServiceHelper_1", "fi-bcm-formplugin"));
			return;
		}
		Map<String, Object> vars = new DataSetExtService().getDataSetVars(Collections.singleton(datasetId),
				ds.getLong("chapterid"));
		// The chosen values are put after the dataset's own defaults, so they win for the same
		// number.
		vars.putAll(params);
		String formula = new DataSetTurnFormulaUtil().getFormulaTextByDataSet(datasetId, vars, defaults, false,
				ds.getLong("chapterid"));
		if (formula == null || formula.isEmpty()) {
			error(item, ResManager.loadKDString("数据集无法转为公式，请检查维度组合和变量。", "AnalysisServiceHelper_2",
					"fi-bcm-formplugin"));
			return;
		}
		item.put("formula", formula);
		try {
			BigDecimal value = new CalculateService().calculateVDmV(formula);
			// A null value leaves the card as it was, so data or an error from earlier stays.
			// moduleStyleRest clears those.
			if (value != null) {
				item.put("data", value);
				item.remove("error");
			}
		} catch (RuntimeException e) {
			error(item, e.getMessage());
		}
	}

	/**
	 * A card carries either data or an error, never both.
	 */
	private static void error(JSONObject item, String message) {
		JSONObject error = new JSONObject();
		error.put("msg", message);
		item.put("error", error);
		item.remove("data");
	}

	private static List<JSONObject> items(JSONObject json) {
		List<JSONObject> items = new ArrayList<>();
		// A design may hold itemList, item or both; the single item is computed last.
		JSONArray itemList = json.getJSONArray("itemList");
		if (itemList != null) {
			for (Object o : itemList) {
				items.add((JSONObject) o);
			}
		}
		if (json.getJSONObject("item") != null) {
			items.add(json.getJSONObject("item"));
		}
		return items;
	}

	/**
	 * A report module's design reset for a new preview: the values, formulas and errors of its
	 * cards from the last preview are taken out.
	 */
	public static String moduleStyleRest(String eventArgs) {
		JSONObject json = JSON.parseObject(eventArgs);
		for (JSONObject item : items(json)) {
			item.remove("data");
			item.remove("formula");
			item.remove("error");
		}
		return json.toJSONString();
	}

	/** The texts of the analysis front end, in the current language. */
	public static JSONObject getI18n() {
		JSONObject i18n = new JSONObject(true);
		i18n.put("nodata", ResManager.loadKDString("暂无数据", "AnalysisServiceHelper_3", "fi-bcm-formplugin"));
		i18n.put("error", ResManager.loadKDString("取数失败", "AnalysisServiceHelper_4", "fi-bcm-formplugin"));
		i18n.put("preview", ResManager.loadKDString("预览", "AnalysisServiceHelper_5", "fi-bcm-formplugin"));
		return i18n;
	}

	/**
	 * The preview of a saved "my analysis" (far_myanalysis of the financial data model) with its
	 * default members (those still in the source model); null when there is no such analysis.
	 */
	@SuppressWarnings("unchecked")
	public static String getDataInitByMyAnlysis(Long dmModelId, Long sourceModelId, Long myAnalysisId) {
		DynamicObject myAnalysis = QueryServiceHelper.queryOne("far_myanalysis", "id,viewdata,defaultparam",
				new QFilter[] { new QFilter("id", "=", myAnalysisId), new QFilter("model", "=", dmModelId) });
		if (myAnalysis == null || myAnalysis.getString("viewdata") == null || myAnalysis.getString("viewdata").isEmpty()) {
			return null;
		}
		String defaultParam = myAnalysis.getString("defaultparam");
		// The defaults are copied into a HashMap so removeIf can change them.
		Map<String, Object> keyValue = defaultParam == null || defaultParam.isEmpty() ? new HashMap<>()
				: new HashMap<>(JSON.parseObject(defaultParam));
		String cube = MemberReader.findModelNumberById(sourceModelId);
		// With no model number, the map is empty and every member default is dropped.
		Map<String, String> shortToNumber = cube == null ? Collections.emptyMap()
				: MemberReader.getDimensionShortNumber2NumberMap(cube);
		// Non-map entries are kept. A member default is dropped when its short number is unknown
		// to the source model, it has no number, or the member no longer exists, so the preview
		// keeps the analysis's own member for that dimension.
		keyValue.entrySet().removeIf(e -> {
			if (!(e.getValue() instanceof Map)) {
				return false;
			}
			String dim = shortToNumber.get(e.getKey());
			Object number = ((Map<String, Object>) e.getValue()).get("number");
			return dim == null || number == null
					|| MemberReader.findMemberByNumber(cube, dim, number.toString()) == IDNumberTreeNode.NotFoundTreeNode;
		});
		return previewResult(myAnalysis.getString("viewdata"), keyValue);
	}

	/**
	 * Keeps the member (id, number, name) as the default of the dimension (short number) of a saved
	 * "my analysis" of the financial data model; nothing when there is no such analysis.
	 */
	public static void saveMyAnlysisDefaultParam(Long dmModelId, Long myAnalysisId, String dimKey, Map<String, Object> member) {
		// The analysis is loaded with loadSingle, not a query, because it is saved back below.
		DynamicObject myAnalysis = BusinessDataServiceHelper.loadSingle("far_myanalysis", "id,model,defaultparam",
				new QFilter[] { new QFilter("id", "=", myAnalysisId), new QFilter("model", "=", dmModelId) });
		if (myAnalysis == null || Objects.isNull(dimKey)) {
			return;
		}
		String kept = myAnalysis.getString("defaultparam");
		JSONObject defaults = kept == null || kept.isEmpty() ? new JSONObject(true) : JSON.parseObject(kept);
		// fastjson leaves out null values when writing, so a null member drops this dimension's
		// kept default.
		defaults.put(dimKey, member);
		myAnalysis.set("defaultparam", defaults.toJSONString());
		SaveServiceHelper.save(new DynamicObject[] { myAnalysis });
	}
}
