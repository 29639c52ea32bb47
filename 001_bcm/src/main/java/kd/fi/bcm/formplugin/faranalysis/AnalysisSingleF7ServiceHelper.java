package kd.fi.bcm.formplugin.faranalysis;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.disclosure.enums.DisModelTypeEnum;
import kd.fi.bcm.business.page.model.Area;
import kd.fi.bcm.business.page.model.BaseEditElement;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.faranalysis.uitls.AnalysisCommonOperateHelper;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;

/**
 * The member pickers of the parameter panels of analyses: the dimensions (and dimension variables)
 * an analysis asks for, each keyed "DIMID/NUMBER/NAME/ENTITY/SHORTNUMBER" (a variable's key
 * carries the variable's number and name and ends with "/globaldim") with the members of the
 * dimension the user may see; their F7 fields on a panel; and the F7 lists, limited to those
 * members of the dimension of the source model (a period to the scenario's periods).
 */
public class AnalysisSingleF7ServiceHelper {

	private static final String VARIABLE_SUFFIX = "/globaldim";

	private AnalysisSingleF7ServiceHelper() {
	}

	/**
	 * The dimensions of the source model (modelId) whose ids are in the filter (all when it is
	 * empty), each with the members the user may see.
	 */
	public static Map<String, Set<Long>> getDimDataMap(Long dmModelId, Long modelId, Set<String> filterDimIdList) {
		Map<String, Set<Long>> dimMap = new LinkedHashMap<>();
		QFilter filter = new QFilter("model", "=", modelId);
		// A null or empty filter takes every dimension of the model.
		if (filterDimIdList != null && !filterDimIdList.isEmpty()) {
			filter.and("id", "in", LongUtil.toLongList(filterDimIdList));
		}
		// Dimensions come in dseq order, and the LinkedHashMap keeps that order for the fields on
		// the panel.
		for (DynamicObject dim : QueryServiceHelper.query(dimensionEntity(dmModelId), "id,number,name,shortnumber,membermodel",
				filter.toArray(), "dseq")) {
			// The key's parts are read back by splitting on "/" (number at 1, name at 2, entity at
			// 3), so no part may contain "/". A variable key adds VARIABLE_SUFFIX as a sixth part.
			String key = dim.getLong("id") + "/" + dim.getString("number") + "/" + dim.getString("name") + "/"
					+ dim.getString("membermodel") + "/" + dim.getString("shortnumber");
			dimMap.put(key, readableMembers(dim.getString("membermodel"), dim.getLong("id"), modelId));
		}
		return dimMap;
	}

	/**
	 * The dimension variables (items of the analysis with a dimid in the filter, all when it is
	 * empty), each with the members of its dimension the user may see.
	 */
	public static Map<String, Set<Long>> getVarDimDataMap(Long dmModelId, List<Long> dimIdList,
			JSONArray dimVariableObject, Set<String> filterVarDimIdList) {
		Map<String, Set<Long>> dimMap = new LinkedHashMap<>();
		Map<Long, Map<String, Object>> dims = new HashMap<>();
		for (Map<String, Object> dim : getVarDimList(dmModelId, dimIdList)) {
			dims.put(LongUtil.toLong(dim.get("id")), dim);
		}
		for (Object o : dimVariableObject) {
			JSONObject variable = (JSONObject) o;
			String dimId = variable.getString("dimid");
			// Dimension ids are compared as the strings the analysis holds.
			if (filterVarDimIdList != null && !filterVarDimIdList.isEmpty() && !filterVarDimIdList.contains(dimId)) {
				continue;
			}
			Map<String, Object> dim = dims.get(LongUtil.toLong(dimId));
			// A variable whose dimension is not in the source model is left out.
			if (dim == null) {
				continue;
			}
			String key = dimId + "/" + variable.getString("number") + "/" + variable.getString("name") + "/"
					+ dim.get("entityName") + "/" + dim.get("shortNumber") + VARIABLE_SUFFIX;
			// The members are read from the dimension's own model.
			dimMap.put(key, readableMembers((String) dim.get("entityName"), LongUtil.toLong(dimId),
					LongUtil.toLong(dim.get("modelId"))));
		}
		return dimMap;
	}

	/**
	 * The dimensions with the ids of the financial data model's source model: id, number, name,
	 * entityName (the member-tree entity), shortNumber and modelId, in the dimensions' order.
	 */
	public static List<Map<String, Object>> getVarDimList(Long dmModelId, List<Long> dimensionIds) {
		List<Map<String, Object>> list = new ArrayList<>();
		// An empty id list gives an empty list without querying.
		if (dimensionIds == null || dimensionIds.isEmpty()) {
			return list;
		}
		for (DynamicObject dim : QueryServiceHelper.query(dimensionEntity(dmModelId), "id,number,name,shortnumber,membermodel,model",
				new QFilter[] { new QFilter("id", "in", dimensionIds) }, "dseq")) {
			Map<String, Object> info = new LinkedHashMap<>();
			info.put("id", dim.getLong("id"));
			info.put("number", dim.getString("number"));
			info.put("name", dim.getString("name"));
			info.put("entityName", dim.getString("membermodel"));
			info.put("shortNumber", dim.getString("shortnumber"));
			info.put("modelId", dim.getLong("model"));
			list.add(info);
		}
		return list;
	}

	/**
	 * Adds an F7 field (key: the lower-cased number of the dimension key) for each dimension of the
	 * map to the panel, from the first position on; the position after the last.
	 */
	public static Integer addFDimensionPage(Area area, Map<String, Set<Long>> templateDimMap, String sourceName) {
		// Positions start at 1. The returned value is the position for the next field: three
		// dimensions give 4.
		int index = 1;
		for (String key : templateDimMap.keySet()) {
			String[] parts = key.split("/");
			// The field key is the lower-cased number. For a variable, that is the variable's
			// number, not the dimension's.
			BaseEditElement edit = new BaseEditElement(parts[2], parts[1].toLowerCase(), parts[3]);
			BuildF7StyleForPreview(edit, index, "DIMF7", sourceName);
			area.addElement(edit);
			index++;
		}
		return index;
	}

	/**
	 * Fills the panel (its key) of the form of the plug-in with the F7 fields of the dimensions of
	 * the map and shows it; the form keeps the fields in its dynamic page.
	 */
	public static void CreateDimensionF7Page(Area area, IFormPlugin plugin, DynamicPage page, String panelKey,
			Map<String, Set<Long>> templateDimMap, String sourceName) {
		addFDimensionPage(area, templateDimMap, sourceName);
		// Only an AbstractFormPlugin exposes a view. For any other plugin the area is filled but
		// nothing is shown or kept.
		if (plugin instanceof AbstractFormPlugin) {
			AbstractFormPlugin form = (AbstractFormPlugin) plugin;
			form.getView().setVisible(Boolean.TRUE, panelKey);
			// A view that already has a page keeps it as it is; the area is added only to a newly
			// made page.
			if (page.getPage(form.getView()) == null) {
				kd.fi.bcm.business.page.model.Page kept = new kd.fi.bcm.business.page.model.Page();
				kept.addArea(area);
				page.setPage(form.getView(), kept);
			}
		}
	}

	/**
	 * Lays out an F7 field of a parameter panel at its position: its margins as the page of the
	 * source lays out positions, its width and caption; a dimension's field (DIMF7) must be filled.
	 */
	public static void BuildF7StyleForPreview(BaseEditElement baseEdit, Integer index, String f7Type, String sourceName) {
		baseEdit.setStyle(AnalysisCommonOperateHelper.setCustomControlStyle(index, sourceName));
		baseEdit.setWidth(new LocaleString("230px"));
		// The caption width uses the same rule as the variable fields: (length + 1) * 12px.
		baseEdit.setLabelWidth(new LocaleString(((baseEdit.getName() == null ? 0 : baseEdit.getName().length()) + 1) * 12 + "px"));
		// Every type except VARF7 must be filled.
		baseEdit.setMustInput(!"VARF7".equals(f7Type));
	}

	/**
	 * The filters of the F7 list of a parameter field (dimKey): the members of its dimension in
	 * the model, those the dimension's entry of the map allows, for a period the periods of the
	 * chosen scenario (when it has its own); a period is refused while the page has a scenario
	 * field with no scenario chosen.
	 */
	public static void beforeF7Select(BeforeF7SelectEvent evt, Long modelId, Map<String, Set<Long>> templateDimMap,
			Map<String, Long> f7DimMap, Object scenario, String dimKey) {
		// f7DimMap maps a field key to its dimension id. Fields not in it keep the picker's
		// filters unchanged.
		Object dimValue = f7DimMap.get(dimKey);
		if (dimValue == null) {
			return;
		}
		Long dimId = LongUtil.toLong(dimValue);
		DynamicObject dim = QueryServiceHelper.queryOne(dimensionEntity(modelId), "number,membermodel",
				new QFilter[] { new QFilter("id", "=", dimId) });
		boolean period = dim != null && DimTypesEnum.PERIOD.getNumber().equals(dim.getString("number"));
		// A period can only be picked once a scenario is chosen, and only when the page has a
		// scenario field (its key is the lower-cased scenario number).
		if (period && f7DimMap.containsKey(DimTypesEnum.SCENARIO.getNumber().toLowerCase()) && scenario == null) {
			throw new KDBizException(ResManager.loadKDString("请先选择情景。", "AnalysisSingleF7ServiceHelper_0",
					"fi-bcm-formplugin"));
		}
		List<QFilter> filters = new ArrayList<>(evt.getCustomQFilters());
		addOnce(filters, new QFilter("model", "=", modelId));
		addOnce(filters, new QFilter("dimension", "=", dimId));
		// the map may come back from the page cache as JSON: its member sets are then lists of numbers
		for (Map.Entry<?, ?> e : ((Map<?, ?>) templateDimMap).entrySet()) {
			String[] parts = String.valueOf(e.getKey()).split("/");
			Object members = e.getValue();
			// The entry matches when its number (part 1) equals the field key, ignoring case,
			// because field keys are lower-cased. An empty member set adds no id filter and so
			// does not limit the list; each matching entry adds its own filter.
			if (parts.length > 1 && parts[1].equalsIgnoreCase(dimKey) && members instanceof Collection
					&& !((Collection<?>) members).isEmpty()) {
				filters.add(new QFilter("id", "in", LongUtil.toLongList((Collection<?>) members)));
			}
		}
		// Only a loaded scenario (DynamicObject) narrows the periods. When getScenePeriod gives
		// null, the periods are not limited.
		if (period && scenario instanceof DynamicObject) {
			DynamicObjectCollection periods = DimensionServiceHelper.getScenePeriod(modelId,
					((DynamicObject) scenario).getLong("id"));
			if (periods != null) {
				Set<Long> ids = new LinkedHashSet<>();
				// Each entry of the scenario's periods names a period by fbasedataid_id.
				periods.forEach(p -> ids.add(p.getLong("fbasedataid_id")));
				filters.add(new QFilter("id", "in", ids));
			}
		}
		evt.setCustomQFilters(filters);
	}

	/** Adds the filter unless the list has the same one (the member picker may have set it already). */
	private static void addOnce(List<QFilter> filters, QFilter filter) {
		for (QFilter f : filters) {
			// Filters are compared by their text, so the same condition built twice is added once.
			if (f != null && f.toString().equals(filter.toString())) {
				return;
			}
		}
		filters.add(filter);
	}

	/** The members of the dimension of the model the user may see (all when the user may see every member). */
	private static Set<Long> readableMembers(String entity, Long dimId, Long modelId) {
		Set<Long> ids = new LinkedHashSet<>();
		// No entity gives an empty set, which beforeF7Select treats as no limit.
		if (entity == null || entity.isEmpty()) {
			return ids;
		}
		List<QFilter> filters = new ArrayList<>();
		filters.add(new QFilter("model", "=", modelId));
		filters.add(new QFilter("dimension", "=", dimId));
		QFilter perm = SingleMemberF7Util.getPermissionFilter(entity, dimId, modelId);
		// Without a permission filter, every member of the dimension in the model is returned.
		if (perm != null) {
			filters.add(perm);
		}
		for (DynamicObject m : QueryServiceHelper.query(entity, "id", filters.toArray(new QFilter[0]), "dseq")) {
			ids.add(m.getLong("id"));
		}
		return ids;
	}

	/** The dimension entity of the financial data model's source: epm_dimension for a budget model. */
	private static String dimensionEntity(Long dmModelId) {
		DynamicObject dmModel = QueryServiceHelper.queryOne("fidm_model", "modeltype",
				new QFilter[] { new QFilter("id", "=", dmModelId) });
		return dmModel != null && Objects.equals(DisModelTypeEnum.EB.getType(), dmModel.getString("modeltype"))
				? "epm_dimension" : "bcm_dimension";
	}
}
