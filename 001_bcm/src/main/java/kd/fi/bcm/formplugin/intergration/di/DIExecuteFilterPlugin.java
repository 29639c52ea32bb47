/*
 * Drives the filter panel above a data-integration execution detail page: it reads the user's
 * model, scheme, scenario, year, period, currency, org view and entity, and tells the sibling
 * detail page what to show. F7 pickers are narrowed by the chosen model or org view. Each
 * dimension change is checked against the scheme's member mappings, the entity's assignment and
 * write permission. Once every required field is set, the plugin finds or inserts an execution
 * record under a distributed lock and puts its id, the dimension ids and the extension table names
 * into the parent view's page cache. It then sends "showData" to the detail page. A multi-select
 * combo builds free-text search boxes whose values become a LIKE clause, cached in the parent as
 * "searchFilter" and announced with "searchData".
 */
package kd.fi.bcm.formplugin.intergration.di;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.MulComboEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.integration.di.service.DIDataQueryFactory;
import kd.fi.bcm.business.integration.di.util.DIIntegrationUtil;
import kd.fi.bcm.business.page.model.Area;
import kd.fi.bcm.business.page.model.Element;
import kd.fi.bcm.business.page.model.Page;
import kd.fi.bcm.business.page.model.PageBasicInfo;
import kd.fi.bcm.business.page.model.TextEditElement;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.integration.CheckStatusEnum;
import kd.fi.bcm.common.enums.integration.CollectStatusEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.intergration.di.utils.DIUserSelectUtil;
import kd.fi.bcm.formplugin.pageinteraction.CommandParam;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;
import kd.fi.bcm.formplugin.pageinteraction.SubPage;

/**
 * class description:数据集成执行明细的过滤条件表单插件
 *
 */
public class DIExecuteFilterPlugin extends AbstractBaseFormPlugin implements BeforeF7SelectListener,SubPage,DynamicPage {

	/**
	 * Used only to log the failure caught around the execution-record lookup or insert.
	 */
	protected static WatchLogger log = BcmLogFactory.getWatchLogInstance(true, DIExecuteFilterPlugin.class);
	/**
	 * Catalog type a scheme's template catalog must have to be offered in the scheme picker.
	 */
	private final static String DI_CATALOG_TYPE = "2";

	private final static String BTN_ADD = "btn_add";

	private final static String BTN_SEARCH = "btn_search";

	/**
	 * Flex panel that holds the search text boxes built at runtime; it is hidden while the combo
	 * is reset and shown again once boxes exist.
	 */
	private final static String FILTERATTR_LAP = "flexpanelap1";

	/**
	 * Multi-select combo listing the fields a user can search on; its options are filled by
	 * initMulCombo.
	 */
	private final static String MULCOMBOFIELD = "mulcombofield";

	/**
	 * Own page-cache key for a JSON set of the field keys that currently have a search box.
	 */
	private final static String SEARCH_ATTR_SET = "searchAttrSet";

	/**
	 * Own page-cache key for a JSON map from field key to last typed value, kept across box
	 * rebuilds.
	 */
	private final static String SEARCHATTRVALUEMAP = "searchAttrValueMap";


	@Override
	public void initialize() {
		super.initialize();
		// The org view picker is shown from the start because the entity picker depends on it.
		getView().setVisible(true, "cslscheme");
	}

	@Override
	public void registerListener(EventObject e) {
		// Every dimension picker routes to beforeF7Select, where the key chooses the query filter.
		super.registerListener(e);
		BasedataEdit scheme = this.getControl("scheme");
		scheme.addBeforeF7SelectListener(this);
		BasedataEdit entity = this.getControl("entity");
		entity.addBeforeF7SelectListener(this);
		BasedataEdit scene = this.getControl("scenario");
		scene.addBeforeF7SelectListener(this);
		BasedataEdit year = this.getControl("year");
		year.addBeforeF7SelectListener(this);
		BasedataEdit period = this.getControl("period");
		period.addBeforeF7SelectListener(this);
		BasedataEdit cslScheme = this.getControl("cslscheme");
		cslScheme.addBeforeF7SelectListener(this);
		BasedataEdit currency = this.getControl("currency");
		currency.addBeforeF7SelectListener(this);
		BasedataEdit model = this.getControl("model");
		model.addBeforeF7SelectListener(this);
		// Clicks on both toolbars reach itemClick, which handles only the add and search buttons.
		this.addItemClickListeners("toolbarap1", "toolbarap");

	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);

	}
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		// BTN_ADD rebuilds the search boxes from the combo; BTN_SEARCH turns their contents into
		// the parent's filter.
		switch (evt.getItemKey()) {
			case BTN_ADD :
				addSearchKey();
				break;
			case BTN_SEARCH :
				actionSearch();
				break;
			default :
				break;
		}
	}

	private void actionSearch() {

		// The parent's executeId is null until setExeIdFromPropertyChanged resolves a record, and
		// checkNumberMapping or an incomplete selection sets it back to null, so searching needs a
		// complete and valid selection.
		if (this.getView().getParentView().getPageCache().get("executeId") == null) {
			this.getView()
					.showTipNotification(ResManager.loadKDString("请选择完整维度。", "DIExecuteDetailPlugin_1", "fi-bcm-formplugin"),
							2000);
			return;
		}
		// Each non-empty box adds one clause; for example box fdatafrom holding O'Brien gives "
		// and fdatafrom like '%O''Brien%' ".
		StringBuilder searchSb = new StringBuilder();
		// Null before the add button has ever been pressed, which the following check covers.
		Set<String> searchAttrSet = getSearchAttrSet();
		if (searchAttrSet != null) {
			for (String key : searchAttrSet) {
				// Box keys are model field keys, so getValue reads the text typed into that box.
				String searchKey = (String) this.getValue(key);
				if (!StringUtils.isEmpty(searchKey)) {
					// 如果是固定选项需要处理转换为查询key
					searchKey = getTurnSearchKey(searchKey, key);
					// 转义单引号，防止拼接的sql被篡改
					searchKey = searchKey.replace("'", "''");
					// 拼接sql
					searchSb.append(" and ").append(key).append(" like '%").append(searchKey).append("%' ");
				}
			}

		}
		// An empty buffer is stored as null so the detail page applies no text filter.
		this.getView().getParentView().getPageCache()
				.put("searchFilter", searchSb.length() > 0 ? searchSb.toString() : null);
		// Tells the detail page to reload with the new searchFilter.
		sendMsg("searchData");
	}

	/**
	 * Maps localized display words of coded columns back to the stored codes, since the LIKE runs
	 * on the raw column; e.g. fdatafrom with the localized rule word becomes "1", the import word
	 * "0". Other text, and any other field, passes through unchanged, so a partial word such as
	 * only part of a label is not converted.
	 */
	private String getTurnSearchKey(String searchKey, String key) {
		// 来源处理
		if ("fdatafrom".equals(key)) {
			if (ResManager.loadKDString("规则", "IDIDataQueryService_3", "fi-bcm-business")
					.equals(searchKey)) {
				// Only an exact, whole-label match is converted.
				searchKey="1";
			}else if(ResManager.loadKDString("导入", "IDIDataQueryService_2", "fi-bcm-business")
					.equals(searchKey)){
				searchKey="0";
			}
		}// 匹配状态处理
		else if ("fmatchingstatus".equals(key)) {
			// Matching status: the localized success word becomes "1", failure "0".
			if (ResManager.loadKDString("成功", "BizRuleConstant_10", "fi-bcm-business")
					.equals(searchKey)) {
				searchKey="1";
			}else if(ResManager.loadKDString("失败", "BizRuleConstant_11", "fi-bcm-business")
					.equals(searchKey)){
				searchKey="0";
			}
		}// 组织是否分配处理
		else if ("folapstatus".equals(key)) {
			// Org-assigned flag: the localized yes word becomes "1", no "0".
			if (ResManager.loadKDString("是", "IDIDataQueryService_4", "fi-bcm-business")
					.equals(searchKey)) {
				searchKey="1";
			}else if(ResManager.loadKDString("否", "IDIDataQueryService_5", "fi-bcm-business")
					.equals(searchKey)){
				searchKey="0";
			}
		}
		return searchKey;
	}

	/**
	 * 获取当前界面的搜索框属性集合
	 */
	private Set<String> getSearchAttrSet() {
		// Written by addSearchKey each time the boxes are rebuilt.
		String json = getPageCache().get(SEARCH_ATTR_SET);
		// Raw JSON set of strings; no element type is checked.
		return JSONObject.parseObject(json, Set.class);
	}

	/**
	 * 获取搜索框属性和值的映射
	 */
	private Map<String,String> getSearchAttrValueMap(){
		// Values accumulate over many rebuilds, so a field removed and later re-added gets its old
		// text back.
		String json = getPageCache().get(SEARCHATTRVALUEMAP);
		// First use of the add button has no saved values yet.
		if (json == null) {
			return new HashMap<>();
		}
		return JSONObject.parseObject(json, Map.class);
	}
	/**
	 * Rebuilds the search panel from scratch on each click. It first saves every current box value
	 * into the cached value map and removes the box. It then adds one text box per selected combo
	 * field and restores saved values. Example: box fdatafrom holds abc and the user also ticks
	 * fmatchingstatus; abc is saved, both boxes are rebuilt, and fdatafrom shows abc again.
	 */
	private void addSearchKey() {
		// No page model exists before the first build, so an empty one is made.
		Page page = this.getPage(getView());
		if (page == null) {
			page = new Page();
		}
		// All boxes live in one area signed with the panel key; it is created once and reused.
		Area area = page.findAreaBySign(FILTERATTR_LAP);
		if (area == null) {
			area = new Area(FILTERATTR_LAP);
			page.addArea(area);
		}
		// 把已经之前输入的固定属性保存
		List<String> eleSigns = getEleSign(area);
		Map<String, String> valueMap = this.getSearchAttrValueMap();
		// 记录值
		for (String sign : eleSigns) {
			// Capture must precede removal, because the value is read from the live box.
			valueMap.put(sign, (String) this.getValue(sign));
			// Every existing box is dropped; the loop below recreates only the ones still
			// selected.
			area.removeElememt(sign);
		}
		// Saved before any early return so cleared selections do not lose typed values.
		this.getPageCache().put(SEARCHATTRVALUEMAP,JSONObject.toJSONString(valueMap));
		// 获取选择值
		String selectValue = (String) this.getModel().getValue(MULCOMBOFIELD);
		// Only boxes created in this call go into the set, so deselected fields drop out of the
		// search.
		Set<String> searchAttrSet = new HashSet<>(16);
		// 未选择不用生成框和重设置值
		if (selectValue == null) {
			// With nothing selected the emptied area is pushed to the view and the set is cached
			// as empty, so actionSearch builds no clause.
			this.setPage(getView(), page);
			page.updatePage(this.getView(), FILTERATTR_LAP);
			this.getPageCache().put(SEARCH_ATTR_SET, JSONObject.toJSONString(searchAttrSet));
			return;
		}
		// The combo value is a comma-joined list of field keys; the empty pieces it can contain
		// are skipped below.
		String[] split = selectValue.split(",");
		AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
		model.setDataChanged(true);
		TextEditElement text = null;
		//获得字段lablemap
		Map<String, String> lableMap = getLableMap();
		for (String item : split) {
			if (StringUtils.isEmpty(item)) {
				continue;
			}
			// The box label comes from the parent's label map; the field key serves as both sign
			// and key.
			text = new TextEditElement(lableMap.get(item), item, item);
			// Label width grows with key length at 8 px per character; e.g. fmatchingstatus (15
			// chars) gives 120px.
			text.setLabelWidth(new LocaleString(item.length() * 8 + "px"));
			text.setEditStyle(0);
			area.addElement(text);
			searchAttrSet.add(item);
		}
		// Cached before the page update so actionSearch sees exactly the boxes now shown.
		this.getPageCache().put(SEARCH_ATTR_SET, JSONObject.toJSONString(searchAttrSet));
		// The page model is stored and then rendered into the panel; only after this do the new
		// box controls exist.
		this.setPage(getView(), page);
		page.updatePage(this.getView(), FILTERATTR_LAP);
		// 恢复原先值
		for (String item : split) {
			// A field whose box did not render yields no control and is skipped.
			Control control = this.getControl(item);
			if (StringUtils.isEmpty(item) || control == null) {
				continue;
			}
			// Runs after the page update so the value lands in the newly built box; fields never
			// typed into get null.
			this.setValue(item, valueMap.get(item));
		}
		// Re-shows the panel that dealMsg hides while the combo is being reset.
		this.getView().setVisible(true, FILTERATTR_LAP);

	}

	/**
	 * Returns the signs of the boxes currently in the area, which equal their field keys.
	 */
	private List<String> getEleSign(Area area) {
		List<Element> elementListList = area.getElementListList();
		return elementListList.stream().map(PageBasicInfo::getSign).collect(Collectors.toList());
	}

	/**
	 * The field-key-to-label map is written by the parent page as JSON under name_lable_str; it
	 * supplies box labels and combo option text.
	 */
	private Map<String, String> getLableMap() {
		String lableStr = this.getView().getParentView().getPageCache()
				.get("name_lable_str");
		return JSONObject.parseObject(lableStr, Map.class);
	}

	/**
	 * 填充用户选择
	 *
	 */
	private void fillUserSelect() {
		// Context comes from the parent page's show parameters, not from this form's own.
		FormShowParameter formShowParameter = this.getView().getParentView().getFormShowParameter();
		// A non-null schemeId means the parent was opened with a full dimension context, which is
		// copied in without the mapping checks.
		Long schemeId = (Long) formShowParameter.getCustomParam("schemeId");
		if (schemeId != null) {// 传递过来的
			Long modelId = (Long) formShowParameter.getCustomParam("modelId");
			Long yearId = (Long) formShowParameter.getCustomParam("yearId");
			String yearNumber = (String) formShowParameter.getCustomParam("yearNumber");
			Long periodId = (Long) formShowParameter.getCustomParam("periodId");
			String periodNumber = (String) formShowParameter.getCustomParam("periodNumber");
			// Converted through a string so any numeric type works; a missing currency becomes 0,
			// matching how setExeIdFromPropertyChanged treats no currency.
			Long currencyId = Long.valueOf((formShowParameter.getCustomParam("currencyId") == null ? "0" : formShowParameter.getCustomParam("currencyId") + ""));
			Long scenarioId = (Long) formShowParameter.getCustomParam("scenarioId");
			Long executeId = (Long) formShowParameter.getCustomParam("executeId");
			Long entityId = (Long) formShowParameter.getCustomParam("orgId");
			Long cslschemeId = (Long) formShowParameter.getCustomParam("cslschemeId");
			// Fills the pickers so the form shows the passed context.
			this.getModel().setValue("model", modelId);
			this.getModel().setValue("scenario", scenarioId);
			this.getModel().setValue("year", yearId);
			this.getModel().setValue("period", periodId);
			this.getModel().setValue("currency", currencyId);
			this.getModel().setValue("cslscheme", cslschemeId);
			this.getModel().setValue("entity", entityId);
			this.getModel().setValue("scheme", schemeId);
			// Publishes ids and numbers to the parent cache before executeId so the detail page
			// reads a consistent set.
			setParentCache(modelId, scenarioId, yearId, yearNumber, periodId, periodNumber, currencyId, schemeId, entityId);
			// The passed executeId is used as given; no record lookup or insert happens on this
			// path.
			this.getView().getParentView().getPageCache().put("executeId", executeId+"");
			// Resolves extension tables and triggers the detail page to show data.
			this.getTableAndSendMsg(schemeId, yearNumber, periodNumber);
		} else {
			// 使用用户切换功能
			DIUserSelectUtil.useSelectAfterCreateNewData(getView(),
					Arrays.asList(new String[]{"model", "scenario", "year", "period", "currency", "cslscheme", "entity"}));
			// After restoring the user's saved picks, derives executeId the same way as a manual
			// change.
			setExeIdFromPropertyChanged();
		}
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		super.beforeF7Select(e);
		// Only basedata pickers are handled; the key decides which filter is attached.
		if (e.getSource() instanceof BasedataEdit) {
			BasedataEdit baseData = (BasedataEdit) e.getSource();
			// The scheme and all dimension pickers except model and entity need a model first;
			// entity needs an org view.
			if ("scheme".equals(baseData.getKey())) {
				this.setSchemeFilter(e);
			} else if ("entity".equals(baseData.getKey())) {// 组织维度
				this.setEntityFilter(e);
			} else if ("scenario".equals(baseData.getKey())) {// 场景
				this.setSceneFilter(e);
			} else if ("year".equals(baseData.getKey())) {// 年度
				this.setSceneFilter(e);
			} else if ("period".equals(baseData.getKey())) {// 期间
				this.setSceneFilter(e);
			} else if ("cslscheme".equals(baseData.getKey())) {// 组织视图
				this.setSceneFilter(e);
			} else if ("currency".equals(baseData.getKey())) {// 币种
				this.setSceneFilter(e);
			} else if ("model".equals(baseData.getKey())) {// 体系
				this.setModelFilter(e);
			}
		}
	}
	/**
	 * Restricts the model picker to the ids the parent cached as JSON under modelIds.
	 */
	private void setModelFilter(BeforeF7SelectEvent e) {
		// Written by the parent page; a missing key gives a null set to the filter.
		String modelIdStr = this.getView().getParentView().getPageCache().get("modelIds");
		Set<Long> modelIds = JSONObject.parseObject(modelIdStr, Set.class);

		List<QFilter> qfilters = (List<QFilter>) new ArrayList<QFilter>();
		// Replaces any custom filters rather than appending to them.
		QFilter qf = new QFilter("id", "in", modelIds);
		qfilters.add(qf);
		e.setCustomQFilters(qfilters);
	}

	/**
	 * Shared by scenario, year, period, org view and currency: all are limited to members of the
	 * chosen model, and opening is cancelled with a tip if no model is set.
	 */
	private void setSceneFilter(BeforeF7SelectEvent e) {
		DynamicObject model = (DynamicObject) this.getModel().getValue("model");
		if (model == null) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请先选择体系。", "BCMBaseFunction_1", "fi-bcm-formplugin"));
			e.setCancel(true);
			return;
		} else {
			// Appended to the existing custom filters so platform filters stay in place.
			e.getCustomQFilters().add(new QFilter("model", "=", model.getLong("id")));
		}
	}

	/**
	 * Entity choices must belong to the chosen org view, so the picker is cancelled until one is
	 * picked.
	 */
	private void setEntityFilter(BeforeF7SelectEvent e) {
		DynamicObject cslScheme = (DynamicObject) this.getModel().getValue("cslscheme");
		if (cslScheme == null) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请选择组织视图。", "DimensionDisplayList_45", "fi-bcm-formplugin"));
			e.setCancel(true);
			return;
		} else {
			QFilter cslQf = new QFilter("cslscheme", "=", cslScheme.getLong("id"));
			// Keeps only entity rows whose copyfrom is 0, excluding rows that record a copy
			// source.
			QFilter copyQf = new QFilter("copyfrom", "=", 0);
			e.getCustomQFilters().add(cslQf);
			e.getCustomQFilters().add(copyQf);
		}
	}

	/**
	 * Offers only schemes of the chosen model whose template catalog is of the integration type
	 * and whose status is "1".
	 */
	private void setSchemeFilter(BeforeF7SelectEvent e) {
		DynamicObject model = (DynamicObject) this.getModel().getValue("model");
		if (model == null) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请先选择体系。", "BCMBaseFunction_1", "fi-bcm-formplugin"));
			e.setCancel(true);
			return;
		} else {
			e.getCustomQFilters().add(new QFilter("model", "=", model.getLong("id")));
			// The catalog type comes from DI_CATALOG_TYPE.
			e.getCustomQFilters().add(new QFilter("templatecatalog.type", "=", DI_CATALOG_TYPE));
			e.getCustomQFilters().add(new QFilter("status", "=", "1"));
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// Runs once the form's data exists, so pickers can be filled and cache entries written.
		this.fillUserSelect();
	}

	/**
	 * Chain per change: needSetExeId clears dependent fields and reports whether the field
	 * matters. checkNumberMapping validates the new value. Only if both pass is the execution
	 * record resolved again.
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String name = e.getProperty().getName();
		// Fields outside the dimension set, such as the combo and search boxes, stop here.
		if (this.needSetExeId(name)) {
			if (checkNumberMapping(name)) {// 维度成员校验
				this.setExeIdFromPropertyChanged();
			}
		}
	}

	/**
	 * 维度成员映射校验
	 *
	 * @param name 变更的字段标识
	 */
	private boolean checkNumberMapping(String name) {
		// Reads the field's new value after the change.
		DynamicObject obj = (DynamicObject) this.getModel().getValue(name);
		if (obj == null) {
			// Clearing currency is allowed because a missing currency is stored as 0; clearing any
			// other dimension invalidates the cached executeId.
			if (!"currency".equals(name)) {
				this.getView().getParentView().getPageCache().put("executeId", null);
				return false;
			} else {
				return true;
			}
		}
		// Model, scheme and org view need no mapping check and pass straight through.
		if (!"scenario".equals(name) && !"entity".equals(name) && !"year".equals(name)
				&& !"period".equals(name) && !"currency".equals(name)) {// 只处理维度成员映射
			return true;
		}
		// Mappings are defined per scheme, so a dimension picked before a scheme is rejected and
		// cleared.
		DynamicObject scheme = (DynamicObject) this.getModel().getValue("scheme");
		if (scheme == null) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请先选择方案。", "DIExecuteDetailPlugin_13", "fi-bcm-formplugin"));
			this.getModel().setValue(name, null);
			return false;
		}
		// The scheme list holds just the current scheme; the mapping helpers take a list of ids.
		DynamicObject model = (DynamicObject) this.getModel().getValue("model");
		List<Long> ids = new ArrayList<>(16);
		ids.add(scheme.getLong("id"));
		long modelId = model.getLong("id");
		// The entity needs two extra checks before the mapping check: assignment to the scheme and
		// write permission.
		if ("entity".equals(name)) {
			obj = (DynamicObject) this.getModel().getValue("entity");
			// 校验组织是否分配
			Set<Long> assIds = DIIntegrationUtil.filterSchemeAssignOrg(modelId, ids, obj.getString("number"));
			// An empty result means the entity's number is not assigned to this scheme.
			if (assIds.size() == 0) {
				this.getView().showTipNotification(String.format(
						ResManager.loadKDString("%s未分配给当前方案。", "DIExecuteDetailPlugin_14",
								"fi-bcm-formplugin"),
						obj.getString("name")));
				this.getModel().setValue(name, null);
				return false;
			}
			// 校验权限
			Long dimensionId = MemberReader.getDimensionIdByNum(modelId,DimEntityNumEnum.ENTITY.getNumber());
			// The permission call takes a member list; here it holds only the picked entity.
			List<Long> memList=new ArrayList<Long>();
			memList.add(obj.getLong("id"));
			// The entity is kept only if the user has write permission on it in the model's entity
			// dimension tree.
			if (!PermissionServiceImpl.getInstance().isAllWritePerm(modelId,dimensionId,"bcm_entitymembertree",memList)) {
				this.getView().showTipNotification(String.format(
						ResManager.loadKDString("没有该组织读写权限。", "DIExecuteDetailPlugin_25",
								"fi-bcm-formplugin"),
						obj.getString("name")));
				this.getModel().setValue(name, null);
				return false;
			}
		}
		// Scenario, year, period and currency go straight here; entity arrives after passing its
		// two checks.
		return this.checkNumberMappingByNumber(name, modelId, obj, ids);
	}

	/**
	 * 通用维度成员校验
	 *
	 * @param entityNumber 维度字段标识
	 * @param modelId 体系id
	 * @param obj 选中的成员
	 * @param ids 方案id集合
	 */
	private Boolean checkNumberMappingByNumber(String entityNumber, long modelId, DynamicObject obj, List<Long> ids) {
		// Guard for callers; checkNumberMapping has already handled a null value before reaching
		// here.
		if (obj == null) {// 成员为空则不用查找
			return false;
		}
		String number = obj.getString("number");
		String name = obj.getString("name");
		// Converts the form field key into the model's dimension id via getRealDimenNum.
		Long dimensionId = MemberReader.getDimensionIdByNum(modelId,
				this.getRealDimenNum(entityNumber));
		// 根据维度查找
		Set<Long> mapIds = DIIntegrationUtil.filterSchemeByDimNumber(modelId, dimensionId, number, ids);
		// The first lookup uses mappings defined on this dimension; a hit records the pick as the
		// user's selection and accepts it.
		if (mapIds.size() > 0) {
			DIUserSelectUtil.propertyChangedUse(getView(), entityNumber,
					(DynamicObject) this.getModel().getValue(entityNumber), true, false);
			return true;
		}

		// 根据默认维度查找
		Set<Long> defIds = DIIntegrationUtil.filterSchemeByDimNumberDef(modelId, number, ids);
		// Fallback lookup in the scheme's default mappings for the member number.
		if (defIds.size() > 0) {
			DIUserSelectUtil.propertyChangedUse(getView(), entityNumber,
					(DynamicObject) this.getModel().getValue(entityNumber), true, false);
			return true;
		}
		this.getView()
				.showTipNotification(String.format(
						ResManager.loadKDString("%s未查询到成员映射。", "DIExecuteDetailPlugin_15",
								"fi-bcm-formplugin"),
						name));
		// No mapping at all: the member is cleared after the tip, and false stops the executeId
		// refresh.
		this.getModel().setValue(entityNumber, null);
		return false;
	}

	/**
	 * Maps form field keys to dimension type numbers; any other key gives null.
	 */
	private String getRealDimenNum(String entityNumber) {
		switch (entityNumber) {
			case "scenario" :
				return DimTypesEnum.SCENARIO.getNumber();
			case "year" :
				return DimTypesEnum.YEAR.getNumber();
			case "period" :
				return DimTypesEnum.PERIOD.getNumber();
			case "entity" :
				return DimTypesEnum.ENTITY.getNumber();
			case "currency" :
				return DimTypesEnum.CURRENCY.getNumber();
			default :
				return null;

		}

	}

	/**
	 * Decides whether a change affects the execution record, clearing the fields that depend on
	 * the changed one. Returns true for model, scenario, org view, year, period, currency, scheme
	 * and entity; false for anything else.
	 */
	private boolean needSetExeId(String name) {
		// A new model resets the six dimension fields through the helper, and the change still
		// counts.
		if ("model".equals(name)) {
			DIUserSelectUtil.propertyChangedModelUse(getView(),
					Arrays.asList(new String[]{"scenario", "year", "period", "currency", "cslscheme", "entity"}));
			return true;

		}
			// Year and period belong to the scenario context, so both are cleared when it changes.
			if ("scenario".equals(name)) {
				this.getModel().setValue("year", null);
				this.getModel().setValue("period", null);
				return true;
			} else if ("cslscheme".equals(name)) {
				this.getModel().setValue("entity", null);
							DIUserSelectUtil.propertyChangedUse(this.getView(), name,
									(DynamicObject) this.getModel().getValue(name), true, false);
				return true;
			}
			// These fields need no clearing but still require the executeId to be recomputed.
			boolean flag = ( "year".equals(name)) || ("period".equals(name))
					|| ("currency".equals(name)) || ( "scheme".equals(name))
					|| "entity".equals(name);
			// Of these, only a non-null scheme is recorded as the user's selection here; the other
			// fields are recorded in checkNumberMappingByNumber once their mapping check passes.
			if (flag && getModel().getValue(name) != null && "scheme".equals(name)) {
				DIUserSelectUtil.propertyChangedUse(this.getView(), name,
						(DynamicObject) this.getModel().getValue(name), true, false);
			}
			return flag;
		
	}

	/**
	 * Resolves the execution record for the current selection, publishing its id and the dimension
	 * context to the parent, and then asks the detail page to show data.
	 */
	private void setExeIdFromPropertyChanged() {
		DynamicObject model = (DynamicObject) this.getModel().getValue("model");
		DynamicObject scene = (DynamicObject) this.getModel().getValue("scenario");
		DynamicObject year = (DynamicObject) this.getModel().getValue("year");
		DynamicObject period = (DynamicObject) this.getModel().getValue("period");
		DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");
		DynamicObject cslScheme = (DynamicObject) this.getModel().getValue("cslscheme");
		DynamicObject entity = (DynamicObject) this.getModel().getValue("entity");
		DynamicObject scheme = (DynamicObject) this.getModel().getValue("scheme");

		// Currency is optional; all other seven fields are required, else executeId is cleared and
		// the detail page is told to refresh with no record.
		if (model == null || scene == null || year == null || period == null || cslScheme == null
				|| entity == null || scheme == null) {
			this.getView().getParentView().getPageCache().put("executeId", null);
			this.sendMsg("showData");
			return;
		}
		// 获取执行表参数
		Long modelId = model.getLong("id");
		Long sceneId = scene.getLong("id");
		Long yearId = year.getLong("id");
		Long periodId = period.getLong("id");
		// No currency is keyed as 0 in both the lookup filter and the inserted record.
		Long currencyId = currency == null ? 0L : currency.getLong("id");
		Long schemeId = scheme.getLong("id");
		Long entityId = entity.getLong("id");
		// The lookup filter matches on model, scenario, year, period, currency, scheme and entity.
		QFBuilder filters = this.getExeFilter(modelId, sceneId, yearId, periodId, currencyId, schemeId, entityId);
		// The parent cache is updated before the lock so the context is published even if the
		// record lookup then fails.
		this.setParentCache(modelId, sceneId, yearId, year.getString("number"), periodId,
				period.getString("number"), currencyId, schemeId, entityId);
		// 使用锁
		String currencyNumber = currency == null ? "" : currency.getString("number");
		// The lock name joins the model number with the scenario, year, period and currency
		// numbers, so every scheme and entity in that slice shares one lock; with no currency an
		// empty string is appended.
		DLock lock = DLock.create("DIIntegrateDispatcher2." + MemberReader.findModelSNumberById(modelId)
				+ scene.getString("number") + year.getString("number") + period.getString("number")
				+ currencyNumber);
		// Up to one second is waited for the lock; if it is not acquired, a business exception is
		// raised.
		try {
			// 获取锁失败
			if (!lock.tryLock(1000L)) {
				// This exception is caught by the handler below, logged and rethrown with the same
				// message.
				throw new KDBizException(
						ResManager.loadKDString("当前数据有其它用户正在集成，请稍后重试。", "DIIntegrationNewServiceHelper_16",
								"fi-bcm-business"));
			}
			// Only the id column is loaded; the first matching row is reused.
			DynamicObject[] existLogs = BusinessDataServiceHelper.load("bcm_isschemeexecuterec", "id",
					filters.toArray());
			// 是否存在执行表
			if (existLogs.length > 0) {
				// Ids are cached as strings because the page cache stores strings.
				this.getView().getParentView().getPageCache().put("executeId", existLogs[0].getLong("id") + "");
			} else {
				// 插入执行表
				this.getView().getParentView().getPageCache().put("executeId", this
						.insertExeLog(model.getLong("id"), scene.getLong("id"), year.getLong("id"), period.getLong("id"),
								currencyId, entity.getLong("id"), scheme.getLong("id"))
						+ "");
			}
		} catch (Throwable e) {
			// Any failure, including a failed save, is logged and reported to the user as the busy
			// message.
			log.error("update executeLog fail:", e);
			throw new KDBizException(
					ResManager.loadKDString("当前数据有其它用户正在集成，请稍后重试。", "DIIntegrationNewServiceHelper_16",
							"fi-bcm-business"));
		} finally {
			// Runs on every exit, so the lock is released before any exception leaves this method.
			if (lock != null) {
				lock.unlock();
			}
		}
		// Runs only when no exception occurred, after the lock is released.
		this.getTableAndSendMsg(schemeId, year.getString("number"), period.getString("number"));
	}

	/**
	 * Fetches the extension table names for the scheme in this year and period and sets both
	 * parent cache entries, then sends "showData".
	 */
	private void getTableAndSendMsg(Long schemeId, String yearNumber, String periodNumber) {

		// 获得扩展表
		// 数据加载
		Pair<Boolean, Pair<String, String>> levelTable = DIIntegrationUtil.getLevelTable(schemeId, yearNumber, periodNumber);
		// p1 says whether extension tables exist; p2 holds the table name and its _cp counterpart.
		if (levelTable.p1) {
			getView().getParentView().getPageCache().put("extendstable", levelTable.p2.p1);
			getView().getParentView().getPageCache().put("extendstable_cp", levelTable.p2.p2);
		} else {
			// Cleared so names left from an earlier scheme or period are not reused.
			getView().getParentView().getPageCache().put("extendstable", null);
			getView().getParentView().getPageCache().put("extendstable_cp", null);
		}
		// Signals the detail page to reload using the cache entries just written.
		this.sendMsg("showData");
	}
	
	

	/**
	 * Receives commands from the detail page; only initMulCombo is acted on and the rest are
	 * ignored.
	 */
	@Override
	public void dealMsg(CommandParam com) {
		List<Object> param = com.getParam();
		String operation = com.getOperation();
		// The first parameter is the step name, which selects field set and labels.
		if ("initMulCombo".equals(operation)) {
			// Boxes from the previous step are hidden until the user adds new ones.
			this.getView().setVisible(false, FILTERATTR_LAP);
			this.initMulCombo((String) param.get(0));
		}
	}

	/**
	 * Rebuilds the search-field combo for a step. Options are the fields the scheme's query
	 * service offers for that step and the current extension tables, kept only if the label map
	 * names them, and labelled from that map.
	 */
	private void initMulCombo(String step) {
		// The old selection is cleared because the option set may change between steps.
		this.getModel().setValue(MULCOMBOFIELD, null);
		MulComboEdit mce = getView().getControl(MULCOMBOFIELD);
		List<ComboItem> ciList = new ArrayList<>();
		ComboItem ci = null;
		//根据页面参数获得相关字段
		Map<String,String> lableMap = this.getLableMap();
		// 第三步使用带入库后缀的字段标签
		if ("step3".equals(step)) {
			// Step three shows labels with the stored-data suffix.
			lableMap = this.getLableMapStep3(lableMap);
		}
		// Depends on setParentCache having cached the scheme id.
		DynamicObject scheme = getScheme();
		// 获取方案来源
		String isSrc = this.getSchemeSrc(scheme);
		String extendsTable = getView().getParentView().getPageCache().get("extendstable");
		String extendsTableCp = getView().getParentView().getPageCache().get("extendstable_cp");
		// The query service is chosen by the scheme's source number.
		List<String> filterFild = DIDataQueryFactory.getDataQueryService(isSrc).getFilterFild(scheme.getLong("id"), step,
				extendsTable, extendsTableCp);
		for (String field : filterFild) {
			// Fields without a label are left out of the combo.
			if (lableMap.containsKey(field)) {
				ci = new ComboItem(new LocaleString(lableMap.get(field)), field);
				ciList.add(ci);
			}
		}
		// Replaces the whole option list.
		mce.setComboItems(ciList);
	}

	/**
	 * 第三步的字段标签映射
	 */
	private Map<String, String> getLableMapStep3(Map<String, String> lableMap) {
		// Builds a new map; the parent's label map is not modified.
		Map<String, String> lableMapStep3=new HashMap<String, String>(16);
		for (Map.Entry<String,String> entry : lableMap.entrySet()) {
			// Only the text before the first underscore is kept as base; e.g. Source_X becomes
			// Source followed by _ and the localized stored-data word.
			String[] split = entry.getValue().split("_");

			StringBuilder sb=new StringBuilder();
			// The org-assigned flag keeps just its base label with no suffix.
			if("folapstatus".equals(entry.getKey())) {
				lableMapStep3.put(entry.getKey(), sb.append(split[0]).toString());
			}else {
				lableMapStep3.put(entry.getKey(), sb.append(split[0]).append("_").append(ResManager.loadKDString("入库", "IDIDataQueryService_1", "fi-bcm-formplugin")).toString());
			}

		}
		return lableMapStep3;
	}

	private String getSchemeSrc(DynamicObject scheme) {
		// Number of the scheme's source record, used as the query-service key.
		return scheme.getDynamicObject("issrc").getString("number");
	}

	private DynamicObject getScheme() {
		// Reads the scheme id cached by setParentCache; an absent entry fails to parse.
		Long id = Long.valueOf(this.getView().getParentView().getPageCache().get("scheme"));
		return BusinessDataServiceHelper.loadSingle("bcm_isscheme",
				"number,name,extendstable,singlemetric,textfield,issrc", new QFilter[]{new QFilter("id", "=", id)});
	}

	/**
	 * Publishes the selection to the parent's cache for the detail page and for initMulCombo. The
	 * org view is not stored, and currency is stored as "0" when none is picked.
	 */
	private void setParentCache(Long modelId, Long sceneId, Long yearId, String yearNumber, Long periodId,
								String periodNumber, Long currencyId, Long schemeId, Long entityId) {
		// The scheme id is what getScheme later reads back.
		this.getView().getParentView().getPageCache().put("scheme", schemeId.toString());
		// The model id is written under two keys, KEY_MODEL_ID and model.
		this.getView().getParentView().getPageCache().put("KEY_MODEL_ID", modelId.toString());
		// 传递给执行参数表
		this.getView().getParentView().getPageCache().put("model", modelId.toString());
		// Ids go under the plain field keys; year and period numbers go under separate keys.
		this.getView().getParentView().getPageCache().put("scenario", sceneId.toString());
		this.getView().getParentView().getPageCache().put("year", yearId.toString());
		this.getView().getParentView().getPageCache().put("yearNumber", yearNumber);
		this.getView().getParentView().getPageCache().put("period", periodId.toString());
		this.getView().getParentView().getPageCache().put("periodNumber", periodNumber);
		this.getView().getParentView().getPageCache().put("currency", currencyId.toString());
		this.getView().getParentView().getPageCache().put("entity", entityId.toString());

	}

	/**
	 * Builds the equality filter that identifies one execution record; the record stores year as
	 * fy and entity as org.
	 */
	private QFBuilder getExeFilter(Long modelId, Long sceneId, Long yearId, Long periodId, Long currencyId,
			Long schemeId, Long entityId) {
		QFBuilder filters = new QFBuilder();
		filters.add("model", "=", modelId);
		filters.add("scenario", "=", sceneId);
		filters.add("fy", "=", yearId);
		filters.add("period", "=", periodId);
		// Currency 0 here matches records inserted without a currency.
		filters.add("currency", "=", currencyId);
		filters.add("scheme", "=", schemeId);
		filters.add("org", "=", entityId);
		return filters;
	}

	/**
	 * Every message goes from this filter form to the detail form, identified by their form keys.
	 */
	private void sendMsg(String msgType) {
		// The third argument becomes the operation the detail page switches on.
		CommandParam com = new CommandParam("di_executefilter", "di_executdetail", msgType);
		this.sendMsg(getView(), com);
	}

	/**
	 * Inserts an execution record for the selection with check and collect status set to ready,
	 * and returns its id.
	 */
	private Long insertExeLog(long model, long scene, long fy, long period, Long currency, long org, long scheme) {
		DynamicObject dynaObj = BusinessDataServiceHelper.newDynamicObject("bcm_isschemeexecuterec");
		dynaObj.set("model", model);
		dynaObj.set("scheme", scheme);
		dynaObj.set("org", org);
		dynaObj.set("scenario", scene);
		// New records start ready for both checking and collecting.
		dynaObj.set("checkstatus", CheckStatusEnum.READY.getValue());
		dynaObj.set("collectstatus", CollectStatusEnum.READY.getValue());
		dynaObj.set("fy", fy);
		dynaObj.set("period", period);
		dynaObj.set("currency", currency);
		// The parameter JSON starts as a single space, not empty.
		dynaObj.set("paramjson", " ");
		// Saved immediately, while the caller still holds the dimension lock.
		SaveServiceHelper.save(new DynamicObject[]{dynaObj});
		// The id is read from the object after the save.
		return dynaObj.getLong("id");
	}
}
