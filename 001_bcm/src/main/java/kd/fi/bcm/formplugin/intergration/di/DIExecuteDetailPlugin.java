/*
 * Drives an execution-detail page for one data-integration run. It shows the rows of three steps
 * (import, convert, export) in one paged grid whose columns are rebuilt for each query, and it
 * lets the user rerun import, convert or export for the cached execute record. All state is held
 * in the page cache: the execute id, scheme, model, year, period and the other dimension ids, the
 * current step, the two extend table names, the base, link and search filters, and the ids of the
 * rows on the current page. An embedded filter page sends showData or searchData messages to
 * dealMsg. refreshData then calls showEntryGridData and refreshTable, which build SQL through the
 * service chosen by the scheme's source, rebuild the columns, fill the rows and count the total.
 * The link button walks back from export to convert, or from convert to import, by caching a
 * filter and activating the earlier tab, where tabSelected applies it once.
 */
package kd.fi.bcm.formplugin.intergration.di;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.FieldInfo;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.container.FormRoot;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.dimension.util.ModelUtil;
import kd.fi.bcm.business.integration.di.ctx.DIContextParam;
import kd.fi.bcm.business.integration.di.provider.DIImportDataFactory;
import kd.fi.bcm.business.integration.di.service.DIDataHandleFactory;
import kd.fi.bcm.business.integration.di.service.DIDataQueryFactory;
import kd.fi.bcm.business.integration.di.service.DIIntegrateDispatcher2;
import kd.fi.bcm.business.integration.di.util.DIIntegrationUtil;
import kd.fi.bcm.business.integrationnew.service.IntegrateEntity;
import kd.fi.bcm.business.integrationnew.service.IntegrationNewServiceHelper;
import kd.fi.bcm.business.integrationnew.util.ISImportModeUtil;
import kd.fi.bcm.business.page.model.Page;
import kd.fi.bcm.business.page.model.TextEditElement;
import kd.fi.bcm.business.page.model.entry.DynamicEntry;
import kd.fi.bcm.business.permission.BcmFunPermissionHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.integration.CollectStatusEnum;
import kd.fi.bcm.common.enums.integration.IntegrateProductEnum;
import kd.fi.bcm.common.enums.integration.di.DIOperationEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.pageinteraction.CommandParam;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;

/**
 * 执行详情
 */
public class DIExecuteDetailPlugin extends AbstractBaseFormPlugin implements DynamicPage, BeforeF7SelectListener,
	MainPage, TabSelectListener {

	/**
	 * 日志
	 */
	protected static WatchLogger log = BcmLogFactory.getWatchLogInstance(true, DIExecuteDetailPlugin.class);

	/**
	 * Grid key. onGetControl swaps the grid under this key for a MyEntryGridControl, and every
	 * refresh clears and refills its rows.
	 */
	public static final String KEY_ENTRYENTITY = "entryentity";
	/**
	 * Page-cache key for the main extend table name. It holds TEMP_TABLE until an import has run,
	 * and that value is what collect and checkCanChandgeLable treat as "no data imported yet".
	 */
	public static final String EXTENDSTABLE = "extendstable";
	/**
	 * Page-cache key for the companion table named by getLevelTable. getMatchDataId reads fimpid
	 * from it to map a converted row back to its import row.
	 */
	public static final String EXTENDSTABLE_CP = "extendstable_cp";
	public static final String EXECUTEID = "executeId";
	public static final String PAGEINDEX = "pageIndex";
	/**
	 * Holds STEP1, STEP2 or STEP3, which pair with the import, convert and export tabs. It decides
	 * which SQL the query service builds and which buttons are allowed.
	 */
	public static final String CURSTEP = "curStep";
	/**
	 * Combined with a step name as a key. afterCreateNewData stores "1:20" (page 1, 20 rows) under
	 * it for step 1.
	 */
	public static final String CURSTEP_PAGE = "curStep_page";
	public static final String STEP1 = "step1";
	public static final String STEP2 = "step2";
	public static final String STEP3 = "step3";
	public static final String TABAP = "tabap";
	public static final String IMPORT_TAB = "tabpageap";
	public static final String TURN_TAB = "tabpageap1";
	public static final String EXPORT_TAB = "tabpageap2";
	public static final String OTHER_FILTER = "otherFilter";
	public static final String SEARCH_FILTER = "searchFilter";
	/**
	 * SQL fragment used as the base filter for the export step. The leading space and "and" are
	 * needed because the fragment is appended straight onto the built condition.
	 */
	public static final String OTHER_FILTER_DATA = " and fidnew = ftraceid ";
	public static final String OTHER_FILTER_LINK = "otherFilterLink";
	public static final String FROM_LINK = "fromLink";
	public static final String BTN_LINK = "btn_link";
	public static final String SCHEME = "scheme";
	public static final String MSG_SHOWDATA = "showData";
	public static final String MSG_SEARCHDATA = "searchData";
	public static final String MONEY_ATTR = "money_attr";
	public static final String TEXT_ATTR = "text_attr";
	public static final String NAME_LABLE_STR = "name_lable_str";
	//查看按钮
	private final static String BTN_LOOK = "btn_look";
	//刷新按钮
	private final static String BTN_REFRESH = "btn_refresh";
	//导入
	private final static String BTN_IMPORT = "btn_import";
	//转换
	private final static String BTN_TURN = "btn_turn";
	//导出
	private final static String BTN_EXPORT = "btn_export";
	//导出是否执行
	private final static String IS_EXE_EXPORT = "is_exe_export";
	//界面查询使用的id字段，用于查看
	private final static String ID_STR = "id_str";
	//源、目标、汇总字段后缀
	private final static String FILED_SOURCE = "_s";
	/**
	 * The target suffix is appended after "f" plus the lower-cased dimension number, so dimension
	 * "Entity" yields the key "fentity_t".
	 */
	private final static String FILED_TARGET = "_t";
	/**
	 * The sum suffix sits between the metric name and the source suffix, for example metric
	 * "amount" gives "famount_sum_s".
	 */
	private final static String FILED_SUM = "_sum";
	//数据浏览区域
	private static final String DATA_PANELAP = "flexpanelap3";
	//指定表
	private static final String TEMP_TABLE = "t_di_tablelabel";
	//默认主键
	private static final String DEFAULT_PK = "fexecuteid";

	/**
	 * 初始化控件信息<br>
	 *
	 */
	@Override
	public void initialize() {
		super.initialize();
		// Registering the grid as a custom control makes the framework call onGetControl for it,
		// where the split-page grid replaces it.
		this.getView().addCustomControls(KEY_ENTRYENTITY);
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Toolbar clicks reach itemClick, and tab switches reach tabSelected, which reloads the
		// grid for the chosen step.
		addItemClickListeners("toolbarap");
		Tab bizTab = this.getControl(TABAP);
		bizTab.addTabSelectListener(this);
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		// Each toolbar key maps to one action; convert and export share collect and differ only in
		// the operation passed.
		switch (evt.getItemKey()) {
			case BTN_LINK:
				linkData();
				break;
			case BTN_LOOK:
				lookData();
				break;
			case BTN_IMPORT:
				importData();
				break;
			case BTN_TURN:
				collect(DIOperationEnum.OpConvert);
				break;
			case BTN_EXPORT:
				collect(DIOperationEnum.OpExport);
				break;
			case BTN_REFRESH:
				actionRefresh();
				break;
			default:
				break;
		}
	}

	private void actionRefresh() {
		// Without an execute id, refreshData would fail at Long.valueOf, so the user is asked to
		// finish the dimension selection first.
		if (this.getPageCache().get(EXECUTEID) == null) {
			this.getView()
					.showTipNotification(ResManager.loadKDString("请选择完整维度。", "DIExecuteDetailPlugin_1", "fi-bcm-formplugin"), 2000);
			return;
		}
		String curStep = this.getView().getPageCache().get(CURSTEP);
		// Steps 1 and 2 clear the base filter, while step 3 keeps the fidnew = ftraceid fragment.
		// Any cached link or search filter is still applied later in refreshData.
		if (STEP1.equals(curStep) || STEP2.equals(curStep)) {
			getPageCache().put(OTHER_FILTER, null);
		} else if (STEP3.equals(curStep)) {
			getPageCache().put(OTHER_FILTER, OTHER_FILTER_DATA);
		}
		refreshData(this.getView(), true, false);
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		super.beforeF7Select(e);
	}

	private void setLinkGrayedOut() {
		this.getView().setEnable(false, BTN_LINK);
	}

	private void setLookGrayedOut() {
		this.getView().setEnable(false, BTN_LOOK);
	}

	private void setLinkEnable() {
		this.getView().setEnable(true, BTN_LINK);
	}

	private void setLookEnable() {
		this.getView().setEnable(true, BTN_LOOK);
	}

	/**
	 * 刷新数据
	 *
	 * @param view
	 */
	private void refreshData(IFormView view, boolean needShowLoading, boolean updatePage) {
		// The loading mask is shown only when requested and is always hidden at the end. On a
		// query failure, refreshTable also hides it earlier.
		if (needShowLoading) {
			LocaleString str = new LocaleString(ResManager.loadKDString("刷新中...",
					"ISImpModeSetPlugin_2", "fi-bcm-formplugin"));
			view.showLoading(str);
		}
		String curStep = view.getPageCache().get(CURSTEP);
		EntryGrid grid = view.getControl(KEY_ENTRYENTITY);
		String extendstable = view.getPageCache().get(EXTENDSTABLE);
		String extendstableCp = view.getPageCache().get(EXTENDSTABLE_CP);
		String otherFilter = view.getPageCache().get(OTHER_FILTER);
		String otherFilterLink = view.getPageCache().get(OTHER_FILTER_LINK);
		// A link filter replaces the base filter instead of being added to it, so a row traced
		// from another step is not narrowed further by the step default.
		if (otherFilterLink != null) {
			otherFilter = otherFilterLink;
		}
		String searchFilter = view.getPageCache().get(SEARCH_FILTER);
		if (!StringUtils.isEmpty(searchFilter)) {
			// The search filter is appended as it is, so it has to carry its own leading
			// connector, like OTHER_FILTER_DATA does.
			otherFilter = otherFilter == null ? searchFilter : otherFilter + searchFilter;
		}
		// Both passes start at page 1. With 20 rows per page, setPageEntity gets start index (1 -
		// 1) * 20 = 0.
		Long executeId = Long.valueOf(view.getPageCache().get(EXECUTEID));
		//加载分页数据条数
		showEntryGridData(view, 1, grid.getPageRow(),
				curStep, extendstable, extendstableCp, 0L, null, true, true, true, updatePage);
		//重新获取查询数据的
		showEntryGridData(view, 1, grid.getPageRow(), curStep, extendstable, extendstableCp,
				executeId, otherFilter, true, true, true, true);
		view.hideLoading();
	}

	private void lookData() {
		String curStep = this.getPageCache().get(CURSTEP);
		// Viewing mapping details only applies to converted rows, so any step other than 2 is
		// rejected.
		if (!STEP2.equals(curStep)) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择一条转换的数据",
					"DIExecuteDetailPlugin_3", "fi-bcm-formplugin"));
			return;
		}
		EntryGrid grid = this.getView().getControl(KEY_ENTRYENTITY);
		int[] selectRows = grid.getSelectRows();
		// Exactly one selected row is required, because its position picks a single id out of
		// ID_STR.
		if (selectRows.length == 0 || selectRows.length > 1) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择一条转换的数据",
					"DIExecuteDetailPlugin_3", "fi-bcm-formplugin"));
			return;
		}
		String idStr = this.getPageCache().get(ID_STR);
		// ID_STR holds only the ids of the page currently shown, so the absolute row index is
		// reduced to a position in the page. With 20 rows per page, selected row 23 gives 23 % 20
		// = 3, which is the fourth id in the cached list.
		int index = selectRows[0] % grid.getPageRow();
		idStr = idStr.split(";")[index];
		String executeId = this.getView().getPageCache().get(EXECUTEID);
		//打开穿透界面
		FormShowParameter formShowParameter = new FormShowParameter();
		// The mapping detail form opens as a modal and gets the execute id, the selected row id,
		// and the scheme and model ids that were passed to this form.
		formShowParameter.setFormId("di_mappingdetail");
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		formShowParameter.setCustomParam("exeid", executeId);
		formShowParameter.setCustomParam("matchdataid", idStr);
		formShowParameter.setCustomParam("schemeid", getView().getFormShowParameter().getCustomParam("schemeId"));
		formShowParameter.setCustomParam("modelid", getView().getFormShowParameter().getCustomParam("modelId"));
		this.getView().showForm(formShowParameter);
	}

	/**
	 * Reads fimpid from the given table for the row whose fidnew equals fidNew. The id is placed
	 * into the SQL as text, and the first row wins; when no row matches, the result is the empty
	 * string.
	 */
	private String getMatchDataId(String table, String fidNew) {
		String fimpid = "";
		StringBuilder sql = new StringBuilder();
		sql.append("select fimpid from ");
		sql.append(table);
		sql.append(" where fidnew = ");
		sql.append(fidNew);
		DataSet ds = DB.queryDataSet("getCompositeMapping", BCMConstant.DBROUTE, sql.toString());
		if (ds != null && ds.hasNext()) {
			Row row = ds.next();
			fimpid = row.getString("fimpid");
		}

		return fimpid;
	}

	private void linkData() {
		String curStep = this.getPageCache().get(CURSTEP);
		// Linking goes one step back, so it is only possible from convert or export.
		if (!STEP3.equals(curStep) && !STEP2.equals(curStep)) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择一条导出的数据",
					"DIExecuteDetailPlugin_3", "fi-bcm-formplugin"));
			return;
		}
		EntryGrid grid = this.getView().getControl(KEY_ENTRYENTITY);
		int[] selectRows = grid.getSelectRows();
		if (selectRows.length == 0 || selectRows.length > 1) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择一条转换的数据",
					"DIExecuteDetailPlugin_3", "fi-bcm-formplugin"));
			return;
		}
		String idStr = this.getPageCache().get(ID_STR);
		int index = selectRows[0] % grid.getPageRow();
		idStr = idStr.split(";")[index];
		String otherFilter = null;
		String curTab = null;
		// Export to convert: the convert rows are filtered by the converted row id traced through
		// ftraceid.
		if (STEP3.equals(curStep)) {
			this.getPageCache().put(CURSTEP, STEP2);
			otherFilter = " and ftraceid = " + idStr;
			curTab = TURN_TAB;
		} else if (STEP2.equals(curStep)) {
			this.getPageCache().put(CURSTEP, STEP1);
			otherFilter = getImpLinkFilter(idStr);
			curTab = IMPORT_TAB;
		}
		// The link filter is only parked here. The tab handler copies it into OTHER_FILTER when
		// FROM_LINK is set and then clears it, so it is applied to one load only.
		this.getPageCache().put(OTHER_FILTER_LINK, otherFilter);
		//作用：为了activeTab的时候,selectTab调用后判断是否是跳转过来的，重置筛选条件
		this.getPageCache().put(FROM_LINK, "1");
		activeTab(curTab);
	}

	private void activeTab(String curTab) {
		Tab bizTab = this.getControl(TABAP);
		bizTab.activeTab(curTab);
	}

	private String getImpLinkFilter(String idStr) {
		String extendstable = this.getView().getPageCache().get(EXTENDSTABLE);
		// The extend table's primary key columns, without fexecuteid, have to be exactly one
		// column. With none or several, the import row cannot be addressed and a business
		// exception is thrown.
		List<String> pkFileds = DB.getPrimaryKeys(BCMConstant.DBROUTE, extendstable);
		pkFileds = pkFileds.stream().filter(x -> !DEFAULT_PK.equals(x)).collect(Collectors.toList());
		if (pkFileds.size() == 0) {
			throw new KDBizException(ResManager.loadKDString("未找到源表主键信息。", "DIExecuteDetailPlugin_16",
					"fi-bcm-formplugin"));
		} else if (pkFileds.size() > 1) {
			throw new KDBizException(ResManager.loadKDString("源表主键超过两个，不支持联查到导入表。", "DIExecuteDetailPlugin_17",
					"fi-bcm-formplugin"));
		}
		String primaryFiled = pkFileds.get(0);
		List<FieldInfo> filedInfos = DB.getFieldInfo(BCMConstant.DBROUTE, extendstable);
		// The column name is matched exactly against the primary key name to find the column's
		// type.
		Optional<FieldInfo> fieldInfoOpt = filedInfos.stream()
				.filter(x -> x.getFieldName()
						.equals(primaryFiled))
				.findFirst();
		if (!fieldInfoOpt.isPresent()) {
			throw new KDBizException(ResManager.loadKDString("未找到主键字段信息。", "DIExecuteDetailPlugin_18",
					"fi-bcm-formplugin"));
		}
		FieldInfo fieldInfo = fieldInfoOpt.get();
		String dataType = fieldInfo.getDataType();
		// Numeric keys are compared unquoted and character keys quoted. With key column fid and
		// import id 1001, the result is " and fid = 1001" for bigint and " and fid = '1001'" for
		// varchar. Any other type is rejected.
		boolean isLongType = "bigint".equalsIgnoreCase(dataType) || "integer".equalsIgnoreCase(dataType);
		boolean isStringType =
				"character varying".equalsIgnoreCase(dataType) || "varchar".equalsIgnoreCase(dataType) || "character".equalsIgnoreCase(dataType);
		// The id goes through the companion table (fidnew to fimpid) and is converted to a Long,
		// so even a character key is compared against the numeric text of that id.
		Long idImport = getIdImport(idStr);

		if (isLongType) {
			return " and " + primaryFiled + " = " + idImport;
		} else if (isStringType) {
			return " and " + primaryFiled + " = '" + idImport + "'";
		} else {
			throw new KDBizException(String.format(
					ResManager.loadKDString("不支持联查的主键类型[%1$s]。", "DIExecuteDetailPlugin_19",
							"fi-bcm-formplugin"), dataType));
		}
	}

	/**
	 * Uses the companion table name, not the main one, because that is where the fidnew-to-fimpid
	 * link is stored.
	 */
	private Long getIdImport(String idStr) {
		String extendstable = this.getView().getPageCache().get(EXTENDSTABLE_CP);
		String impId = getMatchDataId(extendstable, idStr);
		return LongUtil.toLong(impId);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		// The page starts on step 1 with link and look disabled and the data panel hidden, until
		// the filter page supplies a full dimension selection.
		super.afterCreateNewData(e);
		//初始化维度过滤界面
		initFilterIfame();
		getPageCache().put(CURSTEP, STEP1);
		getPageCache().put(CURSTEP_PAGE + STEP1, "1:20");
		setLinkGrayedOut();
		setLookGrayedOut();
		getView().setVisible(false, DATA_PANELAP);
	}

	private void initFilterIfame() {
		// Embeds the filter form into the "filter" container. Its page id and the permitted model
		// ids, as JSON, are kept in the page cache.
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("di_executefilter");
		showParameter.getOpenStyle().setShowType(ShowType.InContainer);
		showParameter.getOpenStyle().setTargetKey("filter");
		String pageId = getPageIdAndCache(this.getPageCache(), "di_executefilter");
		showParameter.setPageId(pageId);
		getPageCache().put("filterPageId", pageId);
		Set<Long> modelIds = getModelFilter();
		getPageCache().put("modelIds", JSONObject.toJSONString(modelIds));
		getView().showForm(showParameter);
	}

	/**
	 * 获取模型权限
	 *
	 * @return
	 */
	private Set<Long> getModelFilter() {
		IFormView view = this.getView();
		// 获取有权限的模型
		Set<Long> superid = MemberPermHelper.getLimitedModelListByUser();
		Set<Long> haspermid = BcmFunPermissionHelper.getEffectiveByPermModel(view.getEntityId(),
				ModelUtil.queryApp(view));

		Set<Long> perRoleids = BcmFunPermissionHelper.getRoleModel(
				Long.parseLong(RequestContext.get().getUserId()),
				"bcm_model", ModelUtil.queryApp(view), view.getEntityId(),
				"47150e89000000ac");
		superid.addAll(haspermid);
		superid.addAll(perRoleids);
		return superid;
	}

	private void showData() {
		// Every showData request resets to the import step and its tab, even when the user was
		// looking at another step.
		this.getPageCache().put(CURSTEP, STEP1);
		this.getView().getPageCache().put(OTHER_FILTER, null);
		activeTab(IMPORT_TAB);
		if (this.getPageCache().get(EXECUTEID) == null) {
			return;
		}
		// When no extend table is cached yet, the TEMP_TABLE marker is stored and the data panel
		// stays hidden, so convert, export and tab switches ask for an import first.
		if (this.getPageCache().get(EXTENDSTABLE) == null) {
			this.getPageCache().put(EXTENDSTABLE, TEMP_TABLE);
			getView().setVisible(false, DATA_PANELAP);
		} else {
			getView().setVisible(true, DATA_PANELAP);
		}
		DynamicObject scheme = getScheme(null);
		// The metric and text field names must be cached before initNameLable, which builds
		// caption keys from them.
		getMoneyAttr(scheme);

		//初始化表头
		Long schemeId = Long.valueOf(getPageCache().get(SCHEME));
		initNameLable(schemeId, getSchemeSrc(scheme));
		refreshData(this.getView(), true, false);
		sendMsg(STEP1);
	}

	private String getSchemeSrc(DynamicObject scheme) {

		// The number of the scheme's source product selects the query, import and data-handle
		// service implementations and decides whether extended mapping captions are added.
		return scheme.getDynamicObject("issrc").getString("number");
	}

	private void sendMsg(String step) {
		// Tells the filter page which step is active through its initMulCombo operation.
		CommandParam com = new CommandParam("di_executdetail", "di_executefilter", "initMulCombo", step);
		sendMsg(this.getView(), com);
	}

	@Override
	public void dealMsg(CommandParam com) {
		MainPage.super.dealMsg(com);
		// Only the showData and searchData operations are handled; any other command is left to
		// the default handling.
		String operation = com.getOperation();
		if (MSG_SHOWDATA.equals(operation)) {
			showData();
		} else if (MSG_SEARCHDATA.equals(operation)) {
			searchData();
		}
	}

	private void searchData() {
		refreshData(this.getView(), true, false);
	}

	private void initNameLable(Long schemeId, String isSrc) {
		// Builds the map from result column names to captions that queryData receives. For a base
		// entry with number "account" and name "科目", the keys are "faccount" (plain name) and
		// "faccount_s" (the name with the source suffix).
		Map<String, String> nameLableMap = new HashMap<>(16);
		//先初始化维度的
		DynamicObject[] load = BusinessDataServiceHelper.load("bcm_isbaseentlist",
				"number, name",
				new QFilter[]{new QFilter("scheme", "=", schemeId)});
		String preStr = "f";
		for (DynamicObject obj : load) {
			nameLableMap.put(preStr + obj.getString("number"), obj.getString("name"));
			nameLableMap.put(preStr + obj.getString("number") + FILED_SOURCE,
					String.format(ResManager.loadKDString("%s_源", "DIDataHandleService_2",
							"fi-bcm-business"), obj.getString("name")));
		}
		//目标维度
		Map<String, String> dimMap = MemberReader.getDimNumberMapNameById(Long.parseLong(getPageCache().get("model")));
		for (Map.Entry<String, String> map : dimMap.entrySet()) {
			nameLableMap.put(preStr + map.getKey().toLowerCase() + FILED_TARGET,
					String.format(ResManager.loadKDString("%s_目标", "DIDataHandleService_3",
							"fi-bcm-business"), map.getValue()));
		}

		//度量字段
		nameLableMap.put("f" + getPageCache().get(MONEY_ATTR) + FILED_SOURCE,
				ResManager.loadKDString("度量数值", "DIDataHandleService_4",
						"fi-bcm-business"));
		nameLableMap.put("f" + getPageCache().get(TEXT_ATTR) + FILED_SOURCE,
				ResManager.loadKDString("度量文本", "DIDataHandleService_5",
						"fi-bcm-business"));
		//汇总度量字段
		nameLableMap.put("f" + getPageCache().get(MONEY_ATTR) + FILED_SUM + FILED_SOURCE,
				ResManager.loadKDString("汇总度量数值", "DIDataHandleService_8",
						"fi-bcm-business"));
		nameLableMap.put("f" + getPageCache().get(TEXT_ATTR) + FILED_SUM + FILED_SOURCE,
				ResManager.loadKDString("汇总度量文本", "DIDataHandleService_9",
						"fi-bcm-business"));

		//系统字段
		nameLableMap.put("fmatchingstatus",
				ResManager.loadKDString("匹配状态", "DIDataHandleService_6",
						"fi-bcm-business"));
		nameLableMap.put("folapstatus",
				ResManager.loadKDString("入库状态", "DIDataHandleService_7",
						"fi-bcm-business"));
		nameLableMap.put("fidnew",
				ResManager.loadKDString("ID_转换", "DIDataHandleService_11",
						"fi-bcm-business"));
		nameLableMap.put("fmsg",
				ResManager.loadKDString("备注_转换", "DIDataHandleService_12",
						"fi-bcm-business"));
		nameLableMap.put("fdatafrom",
				ResManager.loadKDString("来源", "DIDataHandleService_13",
						"fi-bcm-business"));

		//查询扩展定义维度
		setExtLable(nameLableMap, schemeId, isSrc);
		//nameLableMap全部转小写
		nameLableMap = nameLableMapToLow(nameLableMap);
		// Cached as JSON so that later refreshes can read the captions through getLableMap without
		// loading the scheme again.
		getPageCache().put(NAME_LABLE_STR, JSONObject.toJSONString(nameLableMap));
	}

	private Map<String, String> nameLableMapToLow(Map<String, String> nameLableMap) {
		Map<String, String> resMap = new HashMap<>(16);
		for (Map.Entry<String, String> map : nameLableMap.entrySet()) {
			resMap.put(map.getKey().toLowerCase(), map.getValue());
		}
		return resMap;
	}

	private void setExtLable(Map<String, String> nameLableMap, Long schemeId, String isSrc) {
		// DI and DIMID sources get no extra mapping captions; only other sources look up dimension
		// mappings.
		if (IntegrateProductEnum.DIProduct.getNumber().equals(isSrc)
				|| IntegrateProductEnum.DIMIDProduct.getNumber().equals(isSrc)) {
			return;
		}
		QFilter schemeQf = new QFilter("scheme", "=", schemeId);
		DynamicObject[] dimMapping = BusinessDataServiceHelper.load("bcm_isdimmap",
				"id, number, " +
						"tagdimension, srcdimension, " +
						"mappedtype",
				new QFilter[]{schemeQf});
		for (DynamicObject dynamicObject : dimMapping) {
			int mappedtype = dynamicObject.getInt("mappedtype");
			// Only mappings of type 5 add a caption. They use the first target and first source
			// entry, so both collections must be non-empty or get(0) throws.
			if (mappedtype == 5) {
				DynamicObject isdimmaptargentry = dynamicObject.getDynamicObjectCollection(
						"isdimmaptargentry").get(0);
				DynamicObject isdimmapsrcentry = dynamicObject.getDynamicObjectCollection(
						"isdimmapsrcentry").get(0);
				String srcdimensionNumber = isdimmapsrcentry.getDynamicObject("srcdimension").getString("number");
				String srcdimensionName = isdimmapsrcentry.getDynamicObject("srcdimension").getString(
						"name");
				String tagdimensionNumber = isdimmaptargentry.getDynamicObject("tagdimension").getString("number");
				String tagdimensionName = isdimmaptargentry.getDynamicObject("tagdimension").getString(
						"name");
				// These keys have no "f" prefix, for example source "A" and target "B" give key
				// "A_B" with caption "nameA_nameB".
				nameLableMap.put(srcdimensionNumber + "_" + tagdimensionNumber,
						srcdimensionName + "_" + tagdimensionName);
			}
		}
	}

	private void getMoneyAttr(DynamicObject scheme) {

		// Caches the column names of the scheme's single metric and text field for initNameLable.
		String singlemetric = scheme.getString("singlemetric");
		getPageCache().put(MONEY_ATTR, singlemetric);
		String textfield = scheme.getString("textfield");
		getPageCache().put(TEXT_ATTR, textfield);
	}

	/**
	 * 汇总、显示某一个步骤的数据。
	 *
	 * @param view            表单视图
	 * @param startRow        开始行.
	 * @param pageRow         每页行数
	 * @param curStep         当前步骤
	 * @param extendsTable    扩展表名称
	 * @param extendsTableCp  扩展表副本名称
	 * @param executeId       执行记录Id
	 * @param otherFilter     附加过滤条件
	 * @param updateView      更新视图
	 * @param createTable     是否创建表格
	 * @param updatePageInfo  更新分页
	 * @param updatePage      更新页面元数据
	 */
	public void showEntryGridData(IFormView view, int startRow, int pageRow, String curStep,
								  String extendsTable, String extendsTableCp, Long executeId,
								  String otherFilter, boolean updateView, boolean createTable,
								  boolean updatePageInfo, boolean updatePage) {
		// The caller's startRow is a page number. Page 3 with 20 rows gives start index (3 - 1) *
		// 20 = 40 for setPageEntity.
		Integer total = refreshTable(view, curStep, extendsTable, extendsTableCp, executeId, otherFilter, startRow, pageRow,
				createTable, updatePage);

		// 设置分录条数
		DynamicObject dataEntity = view.getModel().getDataEntity(true);
		if (updatePageInfo) {
			setPageEntity(dataEntity, total, pageRow, (startRow - 1) * pageRow);
		}
		if (updateView) {
			view.updateView(KEY_ENTRYENTITY);
		}
		// Remembers the page shown for the current step as "page:rows", for example "3:20", under
		// a key that includes the step.
		view.getPageCache().put(PAGEINDEX + getCurStep(view), startRow + ":" + pageRow);
	}

	public String getCurStep(IFormView view) {
		return view.getPageCache().get(CURSTEP);
	}

	/**
	 * 设置分页
	 *
	 * @param dataEntity 分录实体
	 * @param total      数据总条数
	 * @param pageRow    分页条数
	 * @param startRow   起始行
	 */
	public void setPageEntity(DynamicObject dataEntity, Integer total, int pageRow, int startRow) {
		// Row count, page size and start index let the split-page grid show page controls for the
		// full result while only one page of rows is loaded.
		dataEntity.getDataEntityState().setEntryRowCount(KEY_ENTRYENTITY, total);
		dataEntity.getDataEntityState().setEntryPageSize(KEY_ENTRYENTITY, pageRow);
		dataEntity.getDataEntityState().setEntryStartRowIndex(KEY_ENTRYENTITY, startRow);
	}

	@Override
	public void onGetControl(OnGetControlArgs e) {

		if (StringUtils.equals(e.getKey(), KEY_ENTRYENTITY)) {

			// The replacement grid is split-page and takes over the items of the existing grid, so
			// the columns already defined keep showing.
			MyEntryGridControl entryGrid = new MyEntryGridControl();
			entryGrid.setView(getView());
			entryGrid.setKey(KEY_ENTRYENTITY);
			entryGrid.setEntryKey(KEY_ENTRYENTITY);
			entryGrid.setSplitPage(Boolean.TRUE);

			// When the event carries no control yet, the grid is looked up in the form's control
			// tree.
			Control oldGrid = e.getControl() == null ? findControl(KEY_ENTRYENTITY) : e.getControl();
			if (oldGrid instanceof EntryGrid) {

				EntryGrid oldE = (EntryGrid) oldGrid;

				entryGrid.getItems().addAll(oldE.getItems());
			}

			e.setControl(entryGrid);
		}
	}

	private Control findControl(String key) {

		FormRoot root = (FormRoot) getView().getRootControl();

		return findControl(key, root.getItems());
	}

	/**
	 * Depth-first search through nested containers. The first control with the key wins, and null
	 * is returned when none matches.
	 */
	private Control findControl(String key, List<Control> items) {

		for (Control ctl : items) {

			if (StringUtils.equals(key, ctl.getKey())) {

				return ctl;
			}

			if (ctl instanceof Container) {

				Control subCtl = findControl(key, ((Container) ctl).getItems());

				if (subCtl != null) {

					return subCtl;
				}
			}
		}

		return null;
	}

	private Integer refreshTable(IFormView view, String curStep, String extendsTable, String extendsTableCp,
								 Long executeId, String otherFilter, int start, int pageRow,
								 boolean needCreateTable, boolean updatePage) {

		List<String> colNames = new ArrayList<>(16);
		DynamicObject scheme = getScheme(view);
		String isSrc = getSchemeSrc(scheme);
		// The SQL depends on the step, both tables, the execute id and the extra filter, and the
		// service is chosen by the scheme's source.
		String sql = DIDataQueryFactory.getDataQueryService(isSrc)
				.buildDataSql(curStep, extendsTable, extendsTableCp, executeId, otherFilter);
		List<List<Object>> queryData = new ArrayList<>();
		try {
			// queryData fills colNames as an output, so column creation and the row fill below
			// rely on this call having run first.
			queryData = DIDataQueryFactory.getDataQueryService(isSrc)
					.queryData(sql, null, colNames, start, pageRow, curStep, getLableMap(view));
		} catch (Exception e) {
			this.getView().hideLoading();
			this.getView()
					.showErrorNotification(ResManager.loadKDString("未查询到数据。", "IDIDataQueryService_0",
							"fi-bcm-formplugin"));
			return 0;
		}

		if (needCreateTable) {
			createTable(view, colNames, updatePage);
		}
		DynamicObjectCollection entryEntities = view.getModel().getEntryEntity(KEY_ENTRYENTITY);
		// The old rows are cleared before the fill, because batchCreateNewEntryRow adds to the
		// rows already there.
		entryEntities.clear();

		fillData(view, queryData, colNames);
		setDataCache(view, queryData);
		// The total comes from a separate count query with the same filter, so paging reflects all
		// matching rows and not just this page.
		return getDataCount(isSrc, curStep, extendsTable, extendsTableCp, executeId, otherFilter);
	}

	private Map<String, String> getLableMap(IFormView view) {
		String lableStr = view.getPageCache().get(NAME_LABLE_STR);
		// Returns null if initNameLable has not run yet.
		return JSONObject.parseObject(lableStr, Map.class);
	}

	private void setDataCache(IFormView view, List<List<Object>> queryData) {
		// Takes the first value of each row as its id. Rows with ids 5 and 7 give "5;7;", and
		// split drops the trailing empty part.
		StringBuilder sb = new StringBuilder();
		for (List<Object> list : queryData) {
			sb.append(list.get(0)).append(";");
		}
		view.getPageCache().put(ID_STR, sb.toString());
	}

	public Integer getDataCount(String isSrc, String curStep, String extendsTable, String extendsTableCp, Long executeId, String otherFilter) {
		String sqlCount = DIDataQueryFactory.getDataQueryService(isSrc)
				.buildCountSql(curStep, extendsTable, extendsTableCp, executeId, otherFilter);
		// Returns C1 of the first row that has a non-negative C1, or 0 when there is no such row.
		return DB.query(BCMConstant.DBROUTE, sqlCount, rs -> {
			while (rs.next()) {
				if (rs.getInt("C1") > -1)
					return rs.getInt("C1");
			}
			return 0;
		});
	}

	private void importData() {
		if (this.getPageCache().get(EXECUTEID) == null) {
			this.getView()
					.showTipNotification(ResManager.loadKDString("存在必填项未填。", "GuideMenuInitializePlugin_0",
							"fi-bcm-formplugin"));
			return;
		}
		Long executeId = Long.valueOf(this.getPageCache().get(EXECUTEID));
		// Records in collect status 2 or 8 are refused, as the message says, because they are
		// queued or running.
		if (checkExecuting(executeId)) {
			this.getView()
					.showTipNotification(ResManager.loadKDString("当前记录正在排队或执行，不能操作。",
							"DIExecuteDetailPlugin_22", "fi-bcm-formplugin"));
			return;
		}
		//判断方案是否被禁用
		Long schemeId = Long.valueOf(this.getPageCache().get(SCHEME));
		// A scheme stored with status "0" counts as disabled, and the import is refused.
		if (checkExistDisableScheme(schemeId)) {
			this.getView()
					.showTipNotification(ResManager.loadKDString("当前方案已禁用，不能操作。",
							"DIExecuteDetailPlugin_23", "fi-bcm-formplugin"));
			return;
		}
		long startTime = new Date().getTime();
		LocaleString str = new LocaleString(ResManager.loadKDString("导入中...",
				"ISImpModeSetPlugin_1", "fi-bcm-formplugin"));
		this.getView().showLoading(str);
		// All six dimension ids have to be in the page cache; a missing one fails at Long.valueOf
		// before the import starts.
		Long modelId = Long.valueOf(this.getPageCache().get("model"));
		Long yearId = Long.valueOf(this.getPageCache().get("year"));
		Long periodId = Long.valueOf(this.getPageCache().get("period"));
		Long currencyId = Long.valueOf(this.getPageCache().get("currency"));
		Long orgId = Long.valueOf(this.getPageCache().get("entity"));
		Long scenarioId = Long.valueOf(this.getPageCache().get("scenario"));


		DynamicObject scheme = getScheme(null);
		String issrc = getSchemeSrc(scheme);
		Map<String, Object> result;
		try {
			// The plan for the scheme, year and period is created before importing, in the same
			// try, so a failure in either step is reported the same way.
			DIDataHandleFactory.getDataHandleService(issrc).createPlan(schemeId, yearId, periodId);
			result = DIImportDataFactory.getImportDataService(issrc)
					.importData(schemeId, executeId, modelId, scenarioId, yearId, periodId, currencyId,
							orgId);
		} catch (Exception e) {
			// Business exceptions show their own message. Other exceptions show a generic text and
			// are logged. In both cases the loading mask is hidden and nothing is refreshed.
			if (e instanceof KDBizException) {
				this.getView().showErrorNotification(e.getMessage());
			} else {
				this.getView()
						.showErrorNotification(ResManager.loadKDString("数据导入失败，请查看日志",
								"DIExecuteDetailPlugin_20", "fi-bcm-formplugin"));
				log.error("data import error:", e);
			}
			this.getView().hideLoading();
			return;
		}
		// The result must contain a Boolean "success" entry, since it is unboxed directly.
		boolean success = (boolean) result.get("success");
		if (!success) {
			// A failed import is logged with status FAIL and the returned message, but the cached
			// tables and the grid stay as they were.
			String errorMgs = "import failed" + result.get("msg");
			writeExecuteLogs(executeId, modelId, yearId, periodId, currencyId, orgId, schemeId,
					CollectStatusEnum.FAIL.getValue(),
					errorMgs, startTime, scenarioId);
			this.getView()
					.showErrorNotification(ResManager.loadKDString("数据导入失败，请查看日志",
							"DIExecuteDetailPlugin_20", "fi-bcm-formplugin"));
			this.getView().hideLoading();
			return;
		}
		Integer totalCount = (Integer) result.get("total_count");
		// The success log records the imported count from "total_count" and the filter text
		// returned in "msg".
		String successLog = ResManager.loadKDString("导入完成", "DIExecuteDetailPlugin_1", "fi-bcm-formplugin");
		this.getView().showSuccessNotification(successLog);
		if (success) {
			writeExecuteLogs(executeId, modelId, yearId, periodId, currencyId, orgId, schemeId,
					CollectStatusEnum.SUCCESS.getValue(),
					String.format(
							ResManager.loadKDString("%1$s：%2$s。过滤条件为：%3$s", "DIExecuteDetailPlugin_21",
									"fi-bcm-formplugin"), successLog, totalCount, result.get("msg")),
					startTime, scenarioId
			);
		}
		//存储表缓存
		this.getPageCache().put(CURSTEP, STEP1);
		this.getPageCache().put(OTHER_FILTER, null);
		// After the import the real table names replace the TEMP_TABLE marker, which unlocks
		// convert, export and tab switches.
		cacheTable(schemeId, getPageCache().get("yearNumber"), getPageCache().get("periodNumber"));
		refreshData(this.getView(), true, false);
		activeTab(IMPORT_TAB);
		this.getView().hideLoading();
		sendMsg(STEP1);
		this.setLookGrayedOut();
		this.getView().setVisible(true, DATA_PANELAP);
	}

	private boolean checkExistDisableScheme(Long schemeId) {

		// True only when the scheme exists with status "0".
		return QueryServiceHelper.exists("bcm_isscheme",
				new QFilter[]{new QFilter("id", "=", schemeId),
						new QFilter("status", "=", "0")});
	}

	private void cacheTable(Long schemeId, String yearNumber, String periodNumber) {
		// p1 reports whether the tables are ready, p2.p1 is the main extend table and p2.p2 is the
		// companion table.
		Pair<Boolean, Pair<String, String>> levelTable = DIIntegrationUtil
				.getLevelTable(schemeId, yearNumber, periodNumber);
		if (!levelTable.p1) {
			// The loading mask is hidden before throwing, because importData's own hideLoading is
			// not reached after an exception here.
			this.getView().hideLoading();
			throw new KDBizException(ResManager.loadKDString("导入表初始化失败。", "DIExecuteDetailPlugin_11",
					"fi-bcm-formplugin"));
		}
		this.getPageCache().put(EXTENDSTABLE, levelTable.p2.p1);
		this.getPageCache().put(EXTENDSTABLE_CP, levelTable.p2.p2);
	}

	/**
	 * 写入执行记录
	 *
	 * @param executeid   执行记录id
	 * @param modelId     主体模型id
	 * @param yearId      年份id
	 * @param periodId    期间id
	 * @param currencyId  币种id
	 * @param orgId       实体id
	 * @param scheme      数据集成方案
	 * @param status      日志状态
	 * @param errorMsg    错误信息或者SQL执行条件.
	 * @param startTime   开始时间
	 * @param scenarioId  情景id
	 */
	private static void writeExecuteLogs(long executeid, long modelId, long yearId, long periodId, long currencyId,
										 long orgId, long scheme, int status, String errorMsg, long startTime, long scenarioId) {

		// Each call saves a new collect log with a fresh global id, the caller's status and
		// message, step "C", and the elapsed time since startTime as text.
		DynamicObject dyObj = BusinessDataServiceHelper.newDynamicObject("di_isschemecollectlog");
		dyObj.set("id", GlobalIdUtil.genGlobalLongId());
		dyObj.set("model", modelId);
		dyObj.set("fy", yearId);
		dyObj.set("period", periodId);
		dyObj.set("scenario", scenarioId);
		dyObj.set("currency", currencyId);
		dyObj.set("org", orgId);
		dyObj.set("scheme", scheme);
		//查询当前方案导入方式并写入
		dyObj.set("importmode", ISImportModeUtil.getImportModeBySchemeDI(scheme));
		dyObj.set("error", errorMsg);
		dyObj.set("result", " ");
		dyObj.set("collector", RequestContext.get().getCurrUserId());
		dyObj.set("collectorstate", status);
		dyObj.set("collecttime", TimeServiceHelper.now());
		dyObj.set("executerec", executeid);
		dyObj.set("step", "C");
		long spend = new Date().getTime() - startTime;
		StringBuilder sb = IntegrationNewServiceHelper.calculate(spend);
		dyObj.set("spend", sb.toString());
		SaveServiceHelper.save(new DynamicObject[]{dyObj});
	}

	private DynamicObject getScheme(IFormView view) {
		// A null view reads the scheme id from this plugin's page cache; otherwise it reads from
		// the given view's cache.
		Long id = Long.valueOf(view == null ? this.getPageCache().get(SCHEME) : view.getPageCache().get(SCHEME));
		return BusinessDataServiceHelper.loadSingle("bcm_isscheme",
				"number,name,extendstable,singlemetric,textfield,issrc",
				new QFilter[]{new QFilter("id", "=", id)});
	}

	/**
	 * 填充数据
	 *
	 * @param view
	 * @param entryData
	 */
	private void fillData(IFormView view, List<List<Object>> entryData, List<String> colNames) {
		AbstractFormDataModel model = (AbstractFormDataModel) view.getModel();
		// beginInit and endInit wrap the batch insert so the rows are added as one initialisation.
		// The model is then marked unchanged so loaded rows do not count as edits.
		model.beginInit();
		TableValueSetter vs = new TableValueSetter();
		// Fields are added in colNames order, so each row's values must come in the same order as
		// the names queryData returned.
		for (String colName : colNames) {
			vs.addField(colName);
		}
		vs = fillDataToVs(entryData, vs);
		model.batchCreateNewEntryRow(KEY_ENTRYENTITY, vs);
		model.endInit();
		model.setDataChanged(false);
	}

	/**
	 * 填充数据到vs
	 *
	 * @param entryData
	 * @param vs
	 * @return
	 */
	private TableValueSetter fillDataToVs(List<List<Object>> entryData, TableValueSetter vs) {
		entryData.forEach(p -> {
			vs.addRow(p.toArray());
		});
		return vs;
	}

	/**
	 * 创建page元数据
	 *
	 * @param view
	 * @param cols
	 * @return
	 */
	public List<String> createTable(IFormView view, List<String> cols, boolean updatePage) {
		List<String> colNames = new ArrayList<>(10);
		Page page = new Page();
		// Builds one locked text column per result column. Key and caption are both the column
		// name, and each column is 10% wide.
		DynamicEntry entry = new DynamicEntry(KEY_ENTRYENTITY);
		LocaleString width = new LocaleString("10%");
		String sign = "";
		String name = "";
		for (String param : cols) {
			name = param;
			sign = param;
			TextEditElement textEditElement = createTextEditElement(name, sign, width, 1);
			entry.addElement(textEditElement);
			colNames.add(sign);
		}
		page.addEntry(entry);
		setPage(view, page);
		// The new layout is pushed to the client only when updatePage is set; otherwise it is only
		// registered with setPage.
		if (updatePage) {
			page.updatePage(view, KEY_ENTRYENTITY);
		}
		return colNames;

	}

	/**
	 * 创建文本列
	 *
	 * @param name      名称
	 * @param sign      标识
	 * @param width     宽度
	 * @param editStyle 编辑方式
	 * @return
	 */
	private TextEditElement createTextEditElement(String name, String sign, LocaleString width, int editStyle) {
		TextEditElement textEditElement = new TextEditElement(name, sign, "");
		textEditElement.setEditStyle(editStyle);
		textEditElement.setWidth(width);
		textEditElement.setLock("new,edit,view");
		return textEditElement;
	}

	@Override
	public void tabSelected(TabSelectEvent arg0) {
		String tabKey = arg0.getTabKey();
		AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
		// Clears the dirty flag before loading, so switching tabs is not treated as leaving
		// unsaved edits.
		model.setDataChanged(false);
		switch (tabKey) {
			//导入
			case IMPORT_TAB:
				showImportEntryGridData();
				break;
			//转换
			case TURN_TAB:
				showTurnEntryGridData();
				break;
			//导出
			case EXPORT_TAB:
				showExportEntryGridData();
				break;
			default:
				break;
		}
	}

	/**
	 * 校验执行记录的状态
	 *
	 * @param executeId
	 * @return
	 */
	private boolean checkExecuting(Long executeId) {

		QFBuilder filters = new QFBuilder();
		filters.add("id", "=", executeId);
		filters.add("collectstatus", "in", new String[]{"2", "8"});
		// True when the record exists with collect status "2" or "8".
		return QueryServiceHelper.exists("bcm_isschemeexecuterec", filters.toArray());
	}

	private void collect(DIOperationEnum operation) {
		if (this.getPageCache().get(EXECUTEID) == null) {
			this.getView()
					.showTipNotification(ResManager.loadKDString("存在必填项未填。", "GuideMenuInitializePlugin_0",
							"fi-bcm-formplugin"));
			return;
		}
		Long executeId = Long.valueOf(this.getPageCache().get(EXECUTEID));
		if (checkExecuting(executeId)) {
			this.getView()
					.showTipNotification(ResManager.loadKDString("当前记录正在排队或执行，不能操作。",
							"DIExecuteDetailPlugin_22", "fi-bcm-formplugin"));
			return;
		}
		//判断方案是否被禁用
		Long schemeId = Long.valueOf(this.getPageCache().get(SCHEME));
		if (checkExistDisableScheme(schemeId)) {
			this.getView()
					.showTipNotification(ResManager.loadKDString("当前方案已禁用，不能操作。",
							"DIExecuteDetailPlugin_23", "fi-bcm-formplugin"));
			return;
		}
		// 校验表是否存在
		if (TEMP_TABLE.equals(this.getPageCache().get(EXTENDSTABLE))) {
			this.getView().showTipNotification(ResManager.loadKDString("请先导入数据。",
					"DIExecuteDetailPlugin_12", "fi-bcm-formplugin"));
			return;
		}
		String tip = operation == DIOperationEnum.OpConvert ? ResManager.loadKDString("转换中......", "ISImpModeSetPlugin_1",
				"fi-bcm-formplugin") : ResManager.loadKDString("导出中......",
				"ISImpModeSetPlugin_1", "fi-bcm-formplugin");
		LocaleString str = new LocaleString(tip);
		this.getView().showLoading(str);
		try {
			Long modelId = Long.valueOf(this.getPageCache().get("model"));
			Long yearId = Long.valueOf(this.getPageCache().get("year"));
			Long periodId = Long.valueOf(this.getPageCache().get("period"));
			Long currencyId = Long.valueOf(this.getPageCache().get("currency"));
			Long orgId = Long.valueOf(this.getPageCache().get("entity"));
			Long scenarioId = Long.valueOf(this.getPageCache().get("scenario"));
			// Each id is turned into a member number in the model's cache. A currency id of 0 is
			// sent with an empty number instead of being looked up.
			String modelNumber = MemberReader.findModelNumberById(modelId);
			IDNumberTreeNode fyMember = MemberReader.findFyMemberById(modelNumber, yearId);
			IDNumberTreeNode periodMember = MemberReader.findPeriodMemberById(modelNumber, periodId);
			IDNumberTreeNode currencyMember = MemberReader.findCurrencyMemberById(modelNumber, currencyId);

			IDNumberTreeNode scenMember = MemberReader.findScenaMemberById(modelNumber, scenarioId);
			IDNumberTreeNode entityMember = MemberReader.findEntityMemberById(modelNumber, orgId);
			DynamicObject scheme = BusinessDataServiceHelper.loadSingle(schemeId,
					"bcm_isscheme",
					"id,number");
			IntegrateEntity intEntity = new IntegrateEntity();
			intEntity.setModel(modelId, modelNumber);
			intEntity.setScene(scenarioId, scenMember.getNumber());
			intEntity.setYear(yearId, fyMember.getNumber());
			intEntity.setPeriod(periodId, periodMember.getNumber());
			intEntity.setCurrency(currencyId, currencyId == 0L ? "" : currencyMember.getNumber());
			// The operation, a first type of 2 and the execute id travel as custom parameters with
			// one organisation and scheme pair.
			intEntity.putCustomParam("operation", operation);
			intEntity.putCustomParam(DIContextParam.FIRST_TYPE, 2);
			intEntity.putCustomParam("executeId", executeId);
			intEntity.addOrgSchemePair(orgId, entityMember.getNumber(), scheme.getLong("id"),
					scheme.getString("number"));
			// false from submitTask2 means the task continues in the background, and the user is
			// told to check the logs.
			if (!DIIntegrateDispatcher2.submitTask2(intEntity, true)) {
				this.getView()
						.showSuccessNotification(ResManager.loadKDString("执行时间较长已进入后台执行中，执行情况请查看具体日志。",
								"ISSchemeDataCollectPlugin2_21",
								"fi-bcm-formplugin"));
			}
		} catch (Exception e) {
			// Any failure is rethrown as a business exception built from the first thread cause.
			throw new KDBizException(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30));
		}
		String s = operation == DIOperationEnum.OpConvert ? ResManager.loadKDString("转换完成。", "DIExecuteDetailPlugin_1",
				"fi-bcm-formplugin") : ResManager.loadKDString("导出完成。", "DIExecuteDetailPlugin_1",
				"fi-bcm-formplugin");
		this.getView().showSuccessNotification(s);

		if (operation == DIOperationEnum.OpConvert) {
			// The grid is refreshed here only if the target step was already active; otherwise
			// activating the tab loads it through tabSelected.
			boolean isCurTab = STEP2.equals(this.getPageCache().get(CURSTEP));
			this.getPageCache().put(CURSTEP, STEP2);
			this.getView().getControl(KEY_ENTRYENTITY);
			this.getPageCache().put(OTHER_FILTER, null);
			if (isCurTab) {
				refreshData(this.getView(), true, true);
			}
			activeTab(TURN_TAB);
			sendMsg(STEP2);
			setLookEnable();
		} else {
			boolean isCurTab = STEP3.equals(this.getPageCache().get(CURSTEP));
			this.getPageCache().put(CURSTEP, STEP3);
			// After an export the export step keeps the fidnew = ftraceid base filter, like
			// actionRefresh uses for step 3.
			this.getPageCache().put(OTHER_FILTER, OTHER_FILTER_DATA);
			if (isCurTab) {
				refreshData(this.getView(), true, true);
			}
			activeTab(EXPORT_TAB);
			this.getPageCache().put(IS_EXE_EXPORT, "");
			sendMsg(STEP3);
			setLookGrayedOut();
		}
		// After either operation, link becomes available because the current step is now 2 or 3.
		setLinkEnable();
		this.getView().hideLoading();
	}

	private void showExportEntryGridData() {
		if (!checkCanChandgeLable()) {
			return;
		}
		// The export tab ignores any link filter and always loads with the fidnew = ftraceid base
		// filter, with the search filter cleared.
		this.getPageCache().put(SEARCH_FILTER, null);
		this.getPageCache().put(IS_EXE_EXPORT, "");
		this.getPageCache().put(OTHER_FILTER_LINK, null);
		this.getPageCache().put(OTHER_FILTER, OTHER_FILTER_DATA);
		this.getPageCache().put(CURSTEP, STEP3);
		refreshData(this.getView(), true, true);
		// FROM_LINK is dropped only after the refresh, so a link flag cannot apply to a later tab
		// switch.
		this.getPageCache().remove(FROM_LINK);
		setLinkEnable();
		setLookGrayedOut();
		sendMsg(STEP3);
	}

	private boolean checkCanChandgeLable() {
		// Tab switches load nothing until an execute id is chosen and an import has replaced the
		// TEMP_TABLE marker.
		if (this.getPageCache().get(EXECUTEID) == null) {
			this.getView()
					.showTipNotification(ResManager.loadKDString("请选择完整维度。", "DIExecuteDetailPlugin_1",
							"fi-bcm-formplugin"), 2000);
			return false;
		}
		if (TEMP_TABLE.equals(this.getPageCache().get(EXTENDSTABLE))) {
			this.getView()
					.showTipNotification(ResManager.loadKDString("请先导入数据。", "DIExecuteDetailPlugin_12",
							"fi-bcm-formplugin"));
			return false;
		}
		return true;
	}

	private void showImportEntryGridData() {
		if (!checkCanChandgeLable()) {
			return;
		}
		this.getPageCache().put(SEARCH_FILTER, null);
		// After a link jump the parked link filter becomes the base filter for this one load;
		// otherwise the base filter is cleared.
		if (this.getPageCache().get(FROM_LINK) != null) {
			this.getPageCache().put(OTHER_FILTER, this.getPageCache().get(OTHER_FILTER_LINK));
		} else {
			this.getPageCache().put(OTHER_FILTER, null);
		}
		// Cleared before refreshData, because refreshData would otherwise still pick up the link
		// filter as an override.
		this.getPageCache().put(OTHER_FILTER_LINK, null);
		this.getPageCache().put(CURSTEP, STEP1);
		refreshData(this.getView(), true, true);
		this.getPageCache().remove(FROM_LINK);
		// On the import step both link and look are disabled, since there is no earlier step and
		// no mapping detail.
		setLinkGrayedOut();
		setLookGrayedOut();
		sendMsg(STEP1);
	}

	private void showTurnEntryGridData() {
		if (!checkCanChandgeLable()) {
			return;
		}
		// Same one-time use of the link filter as on the import tab, here for rows traced from an
		// exported row.
		if (this.getPageCache().get(FROM_LINK) != null) {
			this.getPageCache().put(OTHER_FILTER, this.getPageCache().get(OTHER_FILTER_LINK));
		} else {
			this.getPageCache().put(OTHER_FILTER, null);
		}
		this.getPageCache().put(OTHER_FILTER_LINK, null);
		this.getPageCache().put(SEARCH_FILTER, null);
		this.getPageCache().put(CURSTEP, STEP2);
		refreshData(this.getView(), true, true);
		setLinkGrayedOut();
		// On the convert step look is enabled, and link is enabled to trace a row back to the
		// import step.
		setLookEnable();
		setLinkEnable();
		sendMsg(STEP2);
	}
}
