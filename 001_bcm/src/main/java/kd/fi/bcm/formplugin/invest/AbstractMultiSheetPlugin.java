package kd.fi.bcm.formplugin.invest;

import java.util.ArrayList;
import java.util.Base64;
import java.util.EnumMap;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.spread.event.ISpreadAction;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.constant.invest.invsheet.InvSheetTemplateConstant;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.invest.SheetStatusEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.invest.multi.SheetTabInfo;
import kd.fi.bcm.formplugin.invest.multi.SheetTabInfoManager;
import kd.fi.bcm.formplugin.invest.multi.SheetTabModel;
import kd.fi.bcm.formplugin.report.postman.AbstractReportPostman;
import kd.fi.bcm.formplugin.spread.SpreadBasePlugin;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.formplugin.template.model.AskExcuteInfo;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.event.EventConstant;
import kd.fi.bcm.spread.domain.view.event.IAfterEventHandle;
import kd.fi.bcm.spread.domain.view.event.NotifyEvent;
import kd.fi.bcm.spread.model.StatusBarModel;
import kd.fi.bcm.spread.util.GZIPUtils;

/**
 * The base of a page that shows several reports (work papers) in tabs on one spreadsheet control
 * ("report"). The list that opens the page hands it the reports (custom parameter "reportpostman");
 * each becomes a tab (tab control "reporttab"), the first one shown.
 * <p>
 * A report is an object of the postman's entity: its spreadsheet model ("data"), the sheet the user
 * sees ("spreadjson") and its state ("from", SheetStatusEnum), of a model, a template and a merge
 * node in a scenario, year and period ("entity", "scenario", "year", "period"). The page's filter
 * fields (bcm_entitymembertree, bcm_fymembertree, bcm_periodmembertree, bcm_scenemembertree) show
 * them; changing one shows the report of the same template for the new members. The sheet of the
 * selected tab is kept in the page cache (under its tab's key) and in the plug-in while a request
 * works on it.
 * <p>
 * Edits on the sheet run through the subclass's hooks: values before the model takes them
 * (beforeUpdateValues), rows and columns before they are deleted (checkDeleteRow, checkDeleteCol)
 * and as they go (afterDeleteRow, afterDeleteCol; then reFloatSheetHandle). A save asks the browser
 * for the sheet's JSON and keeps it with the model (saveReportRecord).
 */
public abstract class AbstractMultiSheetPlugin extends SpreadBasePlugin implements IAfterEventHandle {

	public static final String REPORT_SPREAD = "report";
	public static final String REPORT_TAB = "reporttab";
	public static final String TOOLBAR = "toolbarap";
	public static final String ORG_FIELD = "bcm_entitymembertree";
	public static final String YEAR_FIELD = "bcm_fymembertree";
	public static final String PERIOD_FIELD = "bcm_periodmembertree";
	public static final String SCENARIO_FIELD = "bcm_scenemembertree";
	/** The field of the unit the page shows its numbers in (1, 1000, 10000...). */
	public static final String DISPLAY_UNIT = "displayunit";
	/** The browser's call-back that hands the sheet's JSON to the save. */
	public static final String SAVE_CALLBACK = "saveSpreadJson";

	private static final String TAB_MANAGER = "sheet_tabmanager";
	/** The page-cache key of the selected tab's key. */
	private static final String SELECTED_TAB = "tabkey_selected";
	private static final String REPORT_ENTITY = "sheet_reportentity";
	private static final String LIST_PAGE = "sheet_listpage";
	private static final String MODIFIED = "_modified";
	private static final String FLOAT_STATUS = "_floatstatus";
	private static final String SPREAD = "_spread";
	private static final String NOTIFY = "sheet_notify";
	private static final String REFRESH_LIST = "sheet_refreshlist";
	private static final String FORMPLUGIN = "fi-bcm-formplugin";

	/** The sheet of the selected tab while a request works on it, and the key of its tab. */
	private SpreadManager spread;
	private String spreadTab;
	private final Map<String, SheetTabModel> tabModels = new HashMap<>();

	@Override
	public String getSpreadKey() {
		return REPORT_SPREAD;
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		addItemClickListeners(TOOLBAR);
		// The service is added only when the view has none, so it is never registered twice.
		if (getView().getService(ISpreadAction.class) == null) {
			getView().addService(ISpreadAction.class, getSpreadDataModelService());
		}
		Object tab = getView().getControl(REPORT_TAB);
		if (tab instanceof Tab) {
			((Tab) tab).addTabSelectListener(this::reportTabSelected);
		}
		registerBeforeEvent(EventConstant.ActionName.UPDATE_VALUE, this::beforeUpdateValues);
		registerBeforeEvent(EventConstant.ActionName.UPDATE_MULVALUE, this::beforeUpdateValues);
		registerAfterEvent(EventConstant.ActionName.UPDATE_VALUE, ev -> setModified(true));
		registerAfterEvent(EventConstant.ActionName.UPDATE_MULVALUE, ev -> setModified(true));
		// The delete is cancelled when the subclass refuses the rows or columns.
		registerBeforeEvent(EventConstant.ActionName.REMOVE_ROW, ev -> ev.setCancel(!checkDeleteRow(indexesOf(ev))));
		registerBeforeEvent(EventConstant.ActionName.REMOVE_COL, ev -> ev.setCancel(!checkDeleteCol(indexesOf(ev))));
		registerAfterEvent(EventConstant.ActionName.REMOVE_ROW, ev -> afterDelete(ev, true));
		registerAfterEvent(EventConstant.ActionName.REMOVE_COL, ev -> afterDelete(ev, false));
		registerAfterEvent(EventConstant.ActionName.ADD_ROW, ev -> afterInsert(ev));
		registerAfterEvent(EventConstant.ActionName.ADD_COL, ev -> afterInsert(ev));
	}

	@SuppressWarnings("unchecked")
	private static List<Integer> indexesOf(NotifyEvent ev) {
		// A parameter that is not a list counts as no indexes, so the checks and hooks see an
		// empty list.
		return ev.getParam() instanceof List ? (List<Integer>) ev.getParam() : new ArrayList<>();
	}

	/** Rows or columns deleted: the subclass sees each before the model loses it, from the last on. */
	private void afterDelete(NotifyEvent ev, boolean rows) {
		// The list is copied so that sorting does not reorder the event's own parameter.
		List<Integer> indexes = new ArrayList<>(indexesOf(ev));
		// Indexes are handled from the highest down, so a hook that removes its row leaves the
		// later indexes in place; [2, 5] runs 5, then 2.
		indexes.sort((a, b) -> b - a);
		for (int index : indexes) {
			if (rows) {
				afterDeleteRow(index);
			} else {
				afterDeleteCol(index);
			}
		}
		// The model takes the delete only after the hooks, so each hook still finds its row or
		// column there.
		updateRowAndCol((AskExcuteInfo) ev.getSource());
		// The plug-in's copy is dropped so the next read goes back to the page cache.
		spread = null;
		reFloatSheetHandle();
		setModified(true);
		// The sheet is cached after reFloatSheetHandle, so its changes are kept too.
		cacheSpreadModel();
	}

	private void afterInsert(NotifyEvent ev) {
		updateRowAndCol((AskExcuteInfo) ev.getSource());
		spread = null;
		// Added rows or columns run no hook now; the float flag makes the save run
		// reFloatSheetHandle.
		setFloatStaus(true);
		setModified(true);
	}

	// ---------------------------------------------------------------- tabs

	/** Whether the page was made without its reports (a mock creation: nothing is loaded). */
	protected boolean isMockCreateNewData() {
		return Boolean.TRUE.equals(getFormCustomParam("mockcreatenewdata"));
	}

	/** Makes the tabs of the postman's reports (in its order) and shows the first one. */
	protected void initReportTabEnv(AbstractReportPostman postman) {
		getPageCache().put(KEY_MODEL_ID, String.valueOf(postman.getModelId()));
		getPageCache().put(REPORT_ENTITY, postman.getReportEntity());
		if (postman.getListPageId() != null) {
			getPageCache().put(LIST_PAGE, postman.getListPageId());
		}
		// The query returns rows in any order. Looking them up by the postman's ids keeps the
		// postman's order, and ids with no report are skipped.
		Map<Long, DynamicObject> reports = new HashMap<>();
		for (DynamicObject report : QueryServiceHelper.query(postman.getReportEntity(), "id,number,name,template",
				new QFilter("id", "in", postman.getReportIds()).toArray())) {
			reports.put(report.getLong("id"), report);
		}
		SheetTabInfoManager manager = new SheetTabInfoManager();
		for (Long id : postman.getReportIds()) {
			DynamicObject report = reports.get(id);
			if (report == null) {
				continue;
			}
			String name = report.getString("name");
			manager.addTab(new SheetTabInfo(id, report.getLong("template"), "tab_" + id,
					name == null || name.isEmpty() ? report.getString("number") : name));
		}
		// With no report left, the page stops before anything about tabs is cached.
		if (manager.getTabs().isEmpty()) {
			throw new kd.bos.exception.KDBizException(ResManager.loadKDString("底稿不存在或已删除，请重新生成！",
					"AbstractMultiSheetPlugin_0", FORMPLUGIN));
		}
		// The manager must be cached first, because loadReport reads the selected tab from the
		// page cache.
		cacheTabManager(manager);
		loadReport();
		afterLoadReport4WorkPaper();
	}

	protected SheetTabInfoManager getReportTabInfoManager() {
		Object manager = ObjectSerialUtil.deSerializedBytes(getPageCache().get(TAB_MANAGER));
		// A missing or unreadable cache gives an empty manager with no tab selected.
		return manager instanceof SheetTabInfoManager ? (SheetTabInfoManager) manager : new SheetTabInfoManager();
	}

	private void cacheTabManager(SheetTabInfoManager manager) {
		getPageCache().put(TAB_MANAGER, ObjectSerialUtil.toByteSerialized(manager));
		getPageCache().put(SELECTED_TAB, manager.getSelectedTabKey());
	}

	/** The tab selected. */
	protected SheetTabInfo getCurrentReportTabInfo() {
		return getReportTabInfoManager().getCurrSelectReportTabInfo();
	}

	/** The working state of the selected tab (made from its report when the tab has none yet). */
	protected SheetTabModel getCurrentTabModel() {
		SheetTabInfo tab = getCurrentReportTabInfo();
		// The state is looked up first in this request's map, then in the page cache, and only
		// then made from the report.
		SheetTabModel model = tabModels.get(tab.getTabKey());
		if (model == null) {
			Object cached = ObjectSerialUtil.deSerializedBytes(getPageCache().get("sheettab_" + tab.getTabKey()));
			model = cached instanceof SheetTabModel ? (SheetTabModel) cached
					: new SheetTabModel(getPageCache().get(REPORT_ENTITY), tab.getTabKey(), getModelId(), tab.getReportId());
			tabModels.put(tab.getTabKey(), model);
			// A new state is cached at once, so later requests use it rather than making another.
			cacheTabModel(model);
		}
		return model;
	}

	private void cacheTabModel(SheetTabModel model) {
		getPageCache().put(model.getCacheKey(), ObjectSerialUtil.toByteSerialized(model));
	}

	/** The saved state of the selected tab's report (its "from"). */
	protected String getCurrentReportStatus() {
		return getCurrentTabModel().getStatus();
	}

	/** A tab selected: its report is shown. */
	protected void reportTabSelected(TabSelectEvent evt) {
		SheetTabInfoManager manager = getReportTabInfoManager();
		manager.select(evt.getTabKey());
		cacheTabManager(manager);
		// The sheet of the previously selected tab must not serve the new one.
		spread = null;
		loadReport();
	}

	/** Whether the selected tab's report is still there. */
	protected abstract boolean isExistSheet();

	/** The number of investment relations of the type the report's merge node has in its scenario, year and period. */
	public abstract int getInvRelasCount(String invRelaType);

	/**
	 * Shows the selected tab's report as its tab keeps it: the filter fields take its members, the
	 * sheet its model, and the browser the sheet as saved (see updateWorkPaperSheetName).
	 */
	protected void loadReport() {
		SheetTabModel tabModel = getCurrentTabModel();
		spread = null;
		// The tab's sheet is reset to the model its state keeps. Edits to the cached sheet that
		// were not saved into that state are replaced.
		cacheSpreadModel(tabModel.getSpreadModel());
		DynamicObject report = QueryServiceHelper.queryOne(getPageCache().get(REPORT_ENTITY),
				"id,entity,year,period,scenario", new QFilter("id", "=", tabModel.getReportId()).toArray());
		if (report != null) {
			// Values set between beginInit and endInit do not fire propertyChanged, so showing a
			// report does not trigger a report lookup.
			getModel().beginInit();
			try {
				getModel().setValue(ORG_FIELD, BusinessDataServiceHelper.loadSingle(report.getLong("entity"), ORG_FIELD));
				getModel().setValue(YEAR_FIELD, BusinessDataServiceHelper.loadSingle(report.getLong("year"), YEAR_FIELD));
				getModel().setValue(PERIOD_FIELD, BusinessDataServiceHelper.loadSingle(report.getLong("period"), PERIOD_FIELD));
				getModel().setValue(SCENARIO_FIELD, BusinessDataServiceHelper.loadSingle(report.getLong("scenario"), SCENARIO_FIELD));
			} finally {
				getModel().endInit();
			}
		}
		String json = tabModel.getSpreadJson();
		// With no saved JSON, the browser keeps showing what it has.
		if (json != null && !json.isEmpty()) {
			SpreadClientInvoker.invokeSetSpreadJsonMethod(getClientViewProxy(), getSpreadKey(), updateWorkPaperSheetName(json));
		}
		// A freshly shown report counts as unchanged, with no pending float change.
		setModified(false);
		setFloatStaus(false);
	}

	/** The sheet as the browser shows it; a subclass may rewrite it (its names, its formulas). */
	protected String updateWorkPaperSheetName(String spreadStr) {
		return spreadStr;
	}

	/** Once a report was opened: its labels are built and its values shown. */
	protected void afterLoadReport4WorkPaper() {
		buildRowData(getCurrentTabModel(), getSpreadModel());
		updateClientSpreadValues();
	}

	/** Shows the labels of the report's cells (a subclass's layout). */
	public void buildRowData(SheetTabModel draft, SpreadManager spreadManager) {
	}

	// ---------------------------------------------------------------- sheet

	@Override
	public SpreadManager getSpreadModel() {
		String tabKey = getCurrentReportTabInfo() == null ? null : getCurrentReportTabInfo().getTabKey();
		// The plug-in's copy is used only while it belongs to the selected tab.
		if (spread != null && tabKey != null && tabKey.equals(spreadTab)) {
			return spread;
		}
		if (tabKey == null) {
			return super.getSpreadModel();
		}
		Object cached = ObjectSerialUtil.deSerializedBytes(getPageCache().get(getCurrentTabModel().getCacheKey() + SPREAD));
		// With no cached sheet, the tab state's model is used.
		spread = cached instanceof SpreadManager ? (SpreadManager) cached : getCurrentTabModel().getSpreadModel();
		spreadTab = tabKey;
		return spread;
	}

	@Override
	public void cacheSpreadModel(SpreadManager sm) {
		SheetTabInfo tab = getCurrentReportTabInfo();
		if (tab == null) {
			super.cacheSpreadModel(sm);
			return;
		}
		spread = sm;
		spreadTab = tab.getTabKey();
		// The sheet is cached under the tab state's key plus "_spread", so each tab keeps its own.
		getPageCache().put(getCurrentTabModel().getCacheKey() + SPREAD, ObjectSerialUtil.toByteSerialized(sm));
	}

	@Override
	public void cacheSpreadModel() {
		cacheSpreadModel(getSpreadModel());
	}

	/** Caches the sheet and the tab's state at once. */
	protected void forcePushCache() {
		cacheSpreadModel();
		cacheTabModel(getCurrentTabModel());
	}

	/** A cell's value as the control takes it: row r, column c, value v. */
	protected Map<String, Object> packedUpdateCellMap(int row, int col, Object value) {
		return SpreadEasyInvoker.packedUpdateCellMap(row, col, value);
	}

	/** Sends the values of the sheet's cells that hold one (or a formula) to the browser. */
	protected void updateClientSpreadValues() {
		List<Map<String, Object>> values = new ArrayList<>();
		for (Cell cell : getEffectiveSheet().getCells()) {
			// A formula cell is sent even when its value is null.
			if (cell.getValue() != null || cell.hasFormula()) {
				values.add(packedUpdateCellMap(cell.getRow(), cell.getCol(), cell.getValue()));
			}
		}
		if (!values.isEmpty()) {
			SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), getSpreadKey(), values);
		}
	}

	/** Sends the sheet's formulas to the browser again. */
	protected void refreshReport() {
		List<Map<String, Object>> formulas = new ArrayList<>();
		for (Cell cell : getEffectiveSheet().getCells()) {
			if (cell.hasFormula()) {
				Map<String, Object> f = new LinkedHashMap<>();
				f.put("r", cell.getRow());
				f.put("c", cell.getCol());
				f.put("f", cell.getFormula());
				formulas.add(f);
			}
		}
		if (!formulas.isEmpty()) {
			SpreadClientInvoker.invokeSetFormulaMethod(getClientViewProxy(), getSpreadKey(), formulas);
		}
	}

	/** Shows the report again: its formulas, its labels and its values. */
	protected void refresh() {
		refreshReport();
		buildRowData(getCurrentTabModel(), getSpreadModel());
		updateClientSpreadValues();
		cacheSpreadModel();
	}

	/** Whether the relation units of a paper of the spread type float as rows. */
	protected boolean isFloatRow(String spreadType) {
		return InvSheetTemplateConstant.SpreadTypeEnum.FLOAT_ROW.getCode().equals(spreadType);
	}

	/**
	 * Shows the number values about to go to the browser in the display unit of the page (its field
	 * "displayunit": 1, 1000 or 10000 and so on; none shows them as they are); the sheet keeps them
	 * as they are.
	 */
	protected void changeCellValueDisplayByUnit(List<Map<String, Object>> cellValues) {
		// A page without the field shows values unscaled.
		Object unit = getModel().getDataEntityType().getProperties().containsKey(DISPLAY_UNIT) ? getModel().getValue(DISPLAY_UNIT) : null;
		// Text in the field that is not a number makes the BigDecimal constructor throw
		// NumberFormatException.
		java.math.BigDecimal divisor = unit == null || unit.toString().trim().isEmpty() ? java.math.BigDecimal.ONE
				: new java.math.BigDecimal(unit.toString().trim());
		// A unit of zero or one leaves the values unchanged; zero would otherwise divide by zero.
		if (divisor.signum() == 0 || divisor.compareTo(java.math.BigDecimal.ONE) == 0) {
			return;
		}
		for (Map<String, Object> value : cellValues) {
			Object v = value.get("v");
			if (v instanceof Number) {
				// For example, 1234500 with a unit of 1000 shows 1234.5. DECIMAL64 rounds to 16
				// digits, so 10 / 3 does not throw.
				value.put("v", new java.math.BigDecimal(v.toString()).divide(divisor, java.math.MathContext.DECIMAL64).stripTrailingZeros());
			}
		}
	}

	/** A value (or values pasted) about to go into the sheet: the subclass may change or cancel it. */
	protected void beforeUpdateValues(NotifyEvent e) {
	}

	/** Whether the rows may be deleted. */
	protected boolean checkDeleteRow(List<Integer> rows) {
		return true;
	}

	/** Whether the columns may be deleted. */
	protected boolean checkDeleteCol(List<Integer> cols) {
		return true;
	}

	/** A row about to leave the sheet's model (still in it). */
	protected void afterDeleteRow(int deleteRow) {
	}

	/** A column about to leave the sheet's model (still in it). */
	protected void afterDeleteCol(int deleteCol) {
	}

	/** The floating part of the sheet changed (rows or columns deleted, or saved after some were added). */
	protected void reFloatSheetHandle() {
	}

	// ---------------------------------------------------------------- filter

	/** The members the page's filter fields hold, by field (member entity): their ids. */
	protected Map<String, Long> commonFilterMap() {
		Map<String, Long> filter = new LinkedHashMap<>();
		for (String field : new String[] { ORG_FIELD, YEAR_FIELD, PERIOD_FIELD, SCENARIO_FIELD }) {
			Object value = getModel().getValue(field);
			// Values that are not objects are turned into ids by LongUtil.
			filter.put(field, value instanceof DynamicObject ? ((DynamicObject) value).getLong("id") : LongUtil.toLong(value));
		}
		return filter;
	}

	/** The members of the page's filter by dimension number (Entity, Year, Period, Scenario): the property (id, number, name) of each. */
	protected Map<String, Object> getCurrentReportCommonParam4StringKey(String property) {
		Map<String, Object> params = new LinkedHashMap<>();
		getCurrentReportCommonParam(property).forEach((dim, value) -> params.put(dim.getNumber(), value));
		return params;
	}

	/** The members of the page's filter by dimension: the property (id, number, name) of each. */
	protected Map<DimTypesEnum, Object> getCurrentReportCommonParam(String property) {
		Map<DimTypesEnum, Object> params = new EnumMap<>(DimTypesEnum.class);
		String[] fields = { ORG_FIELD, YEAR_FIELD, PERIOD_FIELD, SCENARIO_FIELD };
		DimTypesEnum[] dims = { DimTypesEnum.ENTITY, DimTypesEnum.YEAR, DimTypesEnum.PERIOD, DimTypesEnum.SCENARIO };
		for (int i = 0; i < fields.length; i++) {
			Object value = getModel().getValue(fields[i]);
			// Empty fields are left out of the map, not mapped to null.
			if (value instanceof DynamicObject) {
				params.put(dims[i], ((DynamicObject) value).get(property));
			}
		}
		return params;
	}

	/**
	 * A filter member changed: the tab shows the report of its template for the new members; when
	 * there is none the field takes its member back.
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String field = e.getProperty().getName();
		// Only the four filter fields switch the report.
		if (!ORG_FIELD.equals(field) && !YEAR_FIELD.equals(field) && !PERIOD_FIELD.equals(field) && !SCENARIO_FIELD.equals(field)) {
			return;
		}
		Map<String, Long> filter = commonFilterMap();
		SheetTabInfo tab = getCurrentReportTabInfo();
		// The report must match the tab's template and all four members at once.
		DynamicObject report = QueryServiceHelper.queryOne(getPageCache().get(REPORT_ENTITY), "id,name,number",
				new QFilter[] { new QFilter("model", "=", getModelId()), new QFilter("template", "=", LongUtil.toLong(tab.getTemplateId())),
						new QFilter("entity", "=", filter.get(ORG_FIELD)), new QFilter("year", "=", filter.get(YEAR_FIELD)),
						new QFilter("period", "=", filter.get(PERIOD_FIELD)), new QFilter("scenario", "=", filter.get(SCENARIO_FIELD)) });
		if (report == null) {
			getView().showTipNotification(ResManager.loadKDString("所选维度下没有该模板的底稿。", "AbstractMultiSheetPlugin_1", FORMPLUGIN));
			getModel().beginInit();
			try {
				// The old value is restored inside init, so this handler does not run again. Only
				// the first entry of the change set is used.
				getModel().setValue(field, e.getChangeSet()[0].getOldValue());
			} finally {
				getModel().endInit();
			}
			return;
		}
		SheetTabInfoManager manager = getReportTabInfoManager();
		SheetTabInfo selected = manager.getCurrSelectReportTabInfo();
		// The tab keeps its key; only its report id and name change.
		selected.setReportId(report.getLong("id"));
		String name = report.getString("name");
		selected.setTabName(name == null || name.isEmpty() ? report.getString("number") : name);
		cacheTabManager(manager);
		SheetTabModel tabModel = getCurrentTabModel();
		tabModel.setReportId(report.getLong("id"));
		cacheTabModel(tabModel);
		loadReport();
	}

	/**
	 * Whether work on the report is blocked: the data period of its merge node in its scenario, year
	 * and period is not open (the user is told).
	 */
	protected boolean checkPeriod() {
		Map<String, Long> filter = commonFilterMap();
		String modelNumber = MemberReader.findModelNumberById(getModelId());
		String org = MemberReader.findEntityMemberById(modelNumber, filter.get(ORG_FIELD)).getNumber();
		// checkPeriodStatus returns true when the data period is open, and this method then
		// returns false because nothing is blocked.
		if (PeriodSettingHelper.checkPeriodStatus(getModelId(), org, filter.get(SCENARIO_FIELD), filter.get(YEAR_FIELD),
				filter.get(PERIOD_FIELD), "datastatus")) {
			return false;
		}
		getView().showTipNotification(String.format(ResManager.loadKDString("组织【%s】当前期间数据期间未开启，不能操作底稿。",
				"AbstractMultiSheetPlugin_2", FORMPLUGIN), org));
		return true;
	}

	protected String getModelNumber() {
		return MemberReader.findModelNumberById(getModelId());
	}

	// ---------------------------------------------------------------- flags

	protected boolean isModified() {
		// The flags are kept per tab under its state's key; a missing flag reads as false.
		return "true".equals(getPageCache().get(getCurrentTabModel().getCacheKey() + MODIFIED));
	}

	protected void setModified(boolean modified) {
		getPageCache().put(getCurrentTabModel().getCacheKey() + MODIFIED, String.valueOf(modified));
	}

	/** Marks that the floating part of the sheet changed (its formulas are made again on save). */
	protected void setFloatStaus(boolean changed) {
		getPageCache().put(getCurrentTabModel().getCacheKey() + FLOAT_STATUS, String.valueOf(changed));
	}

	private boolean isFloatChanged() {
		return "true".equals(getPageCache().get(getCurrentTabModel().getCacheKey() + FLOAT_STATUS));
	}

	/** Whether the sheet's events go on to the browser as they are handled. */
	protected void setNotifyFlag(boolean notify) {
		// This flag covers the whole page, not one tab.
		getPageCache().put(NOTIFY, String.valueOf(notify));
	}

	/** Marks that the list of reports is to be shown again (its reports changed). */
	protected void setRefreshListFlag() {
		getPageCache().put(REFRESH_LIST, "true");
		String listPage = getPageCache().get(LIST_PAGE);
		// If the list page is closed or was never given, only this page's cache gets the flag.
		kd.bos.form.IFormView list = listPage == null ? null : getView().getView(listPage);
		if (list != null) {
			list.getPageCache().put(REFRESH_LIST, "true");
		}
	}

	/** Shows the status bar: the one given, else the state of the report. */
	protected void setReportStausBar(StatusBarModel statusBar) {
		StatusBarModel bar = statusBar;
		if (bar == null) {
			bar = new StatusBarModel();
			DynamicObject report = QueryServiceHelper.queryOne(getPageCache().get(REPORT_ENTITY), "from",
					new QFilter("id", "=", getCurrentReportTabInfo().getReportId()).toArray());
			SheetStatusEnum status = report == null ? null : SheetStatusEnum.getStatusEnumBy(report.getString("from"));
			// HAND shows as entries generated and STORAGE as saved; anything else, including a
			// report that no longer exists, shows as automatic.
			bar.setStatus(status == SheetStatusEnum.HAND ? ResManager.loadKDString("已生成分录", "AbstractMultiSheetPlugin_3", FORMPLUGIN)
					: status == SheetStatusEnum.STORAGE ? ResManager.loadKDString("已保存", "AbstractMultiSheetPlugin_4", FORMPLUGIN)
							: ResManager.loadKDString("自动生成", "AbstractMultiSheetPlugin_5", FORMPLUGIN));
		}
		SpreadClientInvoker.invokeSetDisplayContent(getClientViewProxy(), getSpreadKey(), bar);
	}

	protected void showConfirm(String message, String callBackId) {
		getView().showConfirm(message, MessageBoxOptions.YesNo, new ConfirmCallBackListener(callBackId, this));
	}

	// ---------------------------------------------------------------- save

	/** The save button: saves when the checks pass. */
	protected void doSave() {
		// When saveCheck returns true, the save stops.
		if (!saveCheck()) {
			saveClick();
		}
	}

	/** Whether the save must stop (the subclass tells the user why). */
	protected boolean saveCheck() {
		return false;
	}

	public void saveClick() {
		saveOp();
	}

	/** Saves the report: the browser is asked for the sheet's JSON, which comes back to saveSpreadJson. */
	protected void saveOp() {
		invokeSaveSpreadJsonEvent();
	}

	/** Asks the browser for the sheet's JSON for the save. */
	protected void invokeSaveSpreadJsonEvent() {
		Map<String, String> params = new HashMap<>();
		params.put("callback", "invokeAction");
		params.put("invokemethod", SAVE_CALLBACK);
		SpreadClientInvoker.invokeGetSpreadJsonMethod(getClientViewProxy(), getSpreadKey(), params);
	}

	/** The browser's call-back of a save: the report is saved with the sheet's JSON (kept packed). */
	public void saveSpreadJson(String json) {
		// The floating part is handled before the model is saved, so the saved data includes it.
		if (isFloatChanged()) {
			reFloatSheetHandle();
			setFloatStaus(false);
		}
		DynamicObject report = BusinessDataServiceHelper.loadSingle(getCurrentReportTabInfo().getReportId(),
				getPageCache().get(REPORT_ENTITY));
		// The JSON is stored as "base64" followed by its gzip bytes in Base64. With a null JSON,
		// saveReportRecord leaves "spreadjson" as it was.
		String packed = json == null ? null : "base64" + Base64.getEncoder().encodeToString(GZIPUtils.compress(json));
		saveReportRecord(packed, report, true);
		afterSaveReportData();
		getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "AbstractMultiSheetPlugin_6", FORMPLUGIN));
	}

	/**
	 * Keeps the sheet's model (and the sheet's JSON when one is given) with the report, which is
	 * then saved (a report made automatically counts as saved); with isSaveRecord the save is
	 * logged. The report's id.
	 */
	protected Object saveReportRecord(String spreadJson, DynamicObject report, boolean isSaveRecord) {
		// "data" always comes from the current sheet, even when no JSON is given.
		report.set("data", JsonSerializerUtil.toJson(getSpreadModel()));
		if (spreadJson != null) {
			report.set("spreadjson", spreadJson);
		}
		// Only an automatic report becomes saved; any other state, HAND included, stays.
		if (SheetStatusEnum.AUTO.status().equals(report.getString("from"))) {
			report.set("from", SheetStatusEnum.STORAGE.status());
		}
		report.set("modifier", getUserId());
		report.set("modifytime", getCurrentSysTime());
		SaveServiceHelper.save(report.getDynamicObjectType(), new Object[] { report });
		SheetTabModel tabModel = getCurrentTabModel();
		// The tab state follows the saved report, so showing the tab again shows what was saved.
		tabModel.setStatus(report.getString("from"));
		if (spreadJson != null) {
			tabModel.setSpreadJson(spreadJson);
		}
		tabModel.setSpreadModel(getSpreadModel());
		cacheTabModel(tabModel);
		if (isSaveRecord) {
			writeOperationLog(ResManager.loadKDString("保存", "AbstractMultiSheetPlugin_7", FORMPLUGIN),
					ResultStatusEnum.SUCCESS.getName());
		}
		return report.getPkValue();
	}

	/** Once the report was saved: it counts as unchanged. */
	protected void afterSaveReportData() {
		setModified(false);
	}

	/** Saves the sheet's model (values worked out on the server) with the report, its sheet JSON as it was. */
	protected void syncDataAndSave() {
		DynamicObject report = BusinessDataServiceHelper.loadSingle(getCurrentReportTabInfo().getReportId(),
				getPageCache().get(REPORT_ENTITY));
		// Passing null keeps the browser's sheet JSON as it was and writes no log entry.
		saveReportRecord(null, report, false);
		afterSaveReportData();
	}

	/** Forgets what the subclass kept of the user's deletes since the last save. */
	protected void clearDeleteListCache() {
	}
}
