/*
 * Turns typed, pasted and F7-picked values in the adjustreport spreadsheet into validated
 * dimension members and recomputed debit, credit, total and rate amounts, and saves the sheet as a
 * bcm_rptadjust header plus bcm_rptadjustdata rows. Each edit passes through member resolution,
 * then cascades to linked columns: entity to currency and merge node, account to account-bound
 * dimensions. Amount recomputation and the status-bar totals follow. itemClick runs the save,
 * submit, audit, ratify, back, grouping, linkage and journal-type actions. Saving has two phases:
 * invokeSaveEvent stores the target status in the page cache and requests the spread JSON, which
 * arrives in actionSave or actionTempSave. Several hooks are empty or return defaults here.
 */
package kd.fi.bcm.formplugin.adjust.report;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.spread.event.ISpreadAction;
import kd.fi.bcm.business.adjust.inputReader.ConvertMoneyNode;
import kd.fi.bcm.business.adjust.inputReader.CurrencyMoneyNode;
import kd.fi.bcm.business.adjust.inputReader.DimMemberNode;
import kd.fi.bcm.business.adjust.model.CommDimensionEntry;
import kd.fi.bcm.business.adjust.model.SpreadDimensionEntry;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.dimension.util.AccountMemberUtil;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DrCRDirectEnum;
import kd.fi.bcm.common.util.InvestUtils;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.util.AdjustModelUtil;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.event.IAfterEventHandle;
import kd.fi.bcm.spread.model.DimMember;

import org.apache.commons.collections.CollectionUtils;
import java.util.function.Function;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.business.adjust.util.AdjustDimRedirectHelper;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustCheckDimMemValidator;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustSceneVersionValidator;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.dimension.SystemVarsEnum;
import kd.fi.bcm.formplugin.template.model.AskExcuteInfo;
import kd.fi.bcm.spread.domain.view.event.NotifyEvent;
import com.google.common.collect.Lists;
import java.util.ArrayList;
import kd.bos.cache.ThreadCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.olap.scale.CurrencyScaleHandler;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.spread.common.variant.Variant;
import kd.fi.bcm.spread.domain.view.event.EventConstant;
import kd.fi.bcm.spread.model.IDimMember;
import java.util.EventObject;
import java.util.Optional;
import kd.bos.form.spread.F7ItemFillBackArgs;
import kd.bos.form.spread.LookUpDataArgs;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.enums.AdjustTypeEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.bos.context.RequestContext;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.fi.bcm.business.adjust.check.AdjustBalanceCheckService;
import kd.fi.bcm.business.adjust.model.AdjustBalanceCheckModel;
import kd.fi.bcm.business.adjust.operation.AdjustFlowCancelOperation;
import kd.fi.bcm.business.adjust.operation.AdjustFlowOperation;
import kd.fi.bcm.business.serviceHelper.MutexServiceHelper;
import kd.fi.bcm.common.enums.BalanceTypeEnum;
import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.util.ShowOperationMsgUtil;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;
import com.google.common.collect.Sets;
import kd.fi.bcm.business.adjust.link.LinkageMappingService;
import kd.fi.bcm.business.adjust.model.AdjustModel;
import kd.fi.bcm.business.adjust.model.LinkageDataCollector;
import kd.fi.bcm.business.adjust.operation.AdjustAutoAuditOperation;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.common.enums.ElimHeaderSourceEnum;
import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.common.enums.adjust.AdjustLinkCreateEnum;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.analytics.SearchHelper;
import java.util.concurrent.atomic.AtomicInteger;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.adjust.util.AdjustConvertUtil;
import kd.fi.bcm.common.enums.EntrySourceEnum;
import kd.fi.bcm.common.enums.RptAdjustCheckStatusEnum;
import kd.fi.bcm.common.enums.adjust.AdjustEntryRowTypeEnum;
import java.util.Locale;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.bcm.business.adjust.util.AdjustOperationHelper;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.common.enums.ElimRptAdjSourceTypeEnum;
import kd.fi.bcm.common.enums.log.DataPermLogMultiLangEnum;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.bos.bill.OperationStatus;
import kd.bos.form.MessageTypes;
import kd.fi.bcm.business.adjust.operation.AdjustSaveOperation;
import java.util.StringJoiner;
import java.util.stream.IntStream;
import kd.fi.bcm.business.dimension.helper.OrgCurrencyServiceHelper;
import kd.fi.bcm.common.enums.adjust.LinkAdjustMappingEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.spread.model.StatusBarModel;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.fi.bcm.formplugin.template.model.SpreadDataModel;
import java.text.DecimalFormat;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.form.control.Label;
import kd.fi.bcm.business.adjust.util.AdjustBusinessTypeUtil;
import kd.fi.bcm.common.enums.JournalTypeEnum;

/**
 * 调整报告表草稿基类
 *
 */
public class AbstractRptAdjustDraftBasePlugin extends AbstractAdjustBasePlugin implements SingleMemberF7Util.ISingleMemberF7Handle, BeforeF7SelectListener, IAfterEventHandle {

	/**
	 * Page-cache key for the operation-permission flag. setOperationPerm and getOperationPerm
	 * write and read the same text as a literal, so both must change together.
	 */
	private static final String OPERATION_PERM_CONTROL = "OperationPermControl";
	protected static final String f7MapCACHEKEY = "f7KeyValueMap";
	protected static final String f7KeyPrefix = "bcm_";
	protected static final String SPREAD_KEY = "adjustreport";
	private static final String action_back = "action_back";
	private static final String action_audit = "action_audit";
	protected static final String IS_USE_CODE_RULE = "isUseCodeRule";
	protected static final String IS_ADD_VIEW = "isAddView";
	protected static final String IS_MODIFIABLE = "isModifiable";
	protected static final String SHOW_NUMBER = "showNumber";
	/**
	 * Header fields that copyDyObject copies from the template data row into each new
	 * bcm_rptadjustdata row. A field is copied only when the template holds a non-null value, so
	 * the template carries model, adjust and the common-dimension members that actionSave and
	 * actionTempSave set on it.
	 */
	private static final String[] pro = { "adjust", "model", "scenario", "year", "period", "process", "audittrail", "entity", "internalcompany",
			"account", "changetype", "currency", "multigaap", "datasort", "mycompany", "dim1", "dim2", "dim3", "dim4", "dim5", "dim6" };
	/**
	 * Toolbar item keys for switching the journal type. itemClick routes all three to
	 * changeJournalType, which toggles their visibility so only the opposite direction stays
	 * clickable.
	 */
	private static final String ACTION_NORMAL_TO_PERIOD = "btn_normal_to_period";
	private static final String ACTION_NORMAL_TO_YEAR = "btn_normal_to_year";
	private static final String ACTION_CONTINUE_TO_NORMAL = "btn_continue_to_normal";
	/**
	 * Page-cache key under which getMuitlCurrencyIndexMap stores the serialized map from
	 * non-dimension column sign to column index. Once stored, it is reused for the life of the
	 * page.
	 */
	public static final String OTHERCURRENCYMAP = "otherCurrencyMap";
	public static final String FOREIGN_CONVERT_DIFF = "1";
	public static final String RATE_CONVERT_DIFF = "2";
	/**
	 * Localized text for a conversion-difference row. handleUpdateNoDimensionValueEvent compares a
	 * trimmed description cell against it and, on a match, sets the row's entryrowtype cell to 2.
	 */
	private String getConvertDiffText() {
		return ResManager.loadKDString("折算差","AbstractRptAdjustDraftBasePlugin_1","fi-bcm-formplugin",new Object[0]);
	}

	/**
	 * Localized text for an exchange-rate-difference row. Matching it in the description column
	 * also marks the row type as 2, the same value the conversion text produces.
	 */
	private String getRateDiffText() {
		return ResManager.loadKDString("汇率差","AbstractRptAdjustDraftBasePlugin_2","fi-bcm-formplugin",new Object[0]);
	}
	/**
	 * Page-cache key of the sort marker. refreshSpreadData removes the same key, so a reload
	 * starts unsorted.
	 */
	public static final String CACHE_SORT_FLAG = "sortFlag";
	/**
	 * 需要锁定表格的其他分录状态
	 */
	protected static final List<String> interseq = Arrays.asList("a", "b", "c", "d", "e", "f", "g", "h", "i");

	/**
	 * Bookkeeping columns handed to the base class through getNoNeedManualChangedColNumSet. They
	 * are the columns that addChangeDataSign, handleUpdateNoDimensionValueEvent and the save path
	 * fill themselves. The set is wrapped as unmodifiable, so callers can read it but not add to
	 * it.
	 */
	private static final Set<String> noNeedManualChangedColNumSet = Collections.unmodifiableSet(new HashSet<String>(16) {
		private static final long serialVersionUID = 1L;
		{
			add("entryrowtype");
			add("entrysource");
			add("linksource");
			add("ischanged");
		}
	});

	/**
	 * Registers the SpreadDataModel service for ISpreadAction before the spread listeners are
	 * attached. A page opened from a parent whose page id starts with copyFrom hides
	 * btn_createlinkage; any other parent, or no parent, leaves the button as configured.
	 */
	@Override
	public void initialize() {
		super.initialize();
		getView().addService(ISpreadAction.class, getSpreadDataModelService());
		initSpreadListener();

		//从复制页面打开时隐藏创建联动按钮
		if (getView().getParentView() != null && getView().getParentView().getPageId().startsWith("copyFrom")) {
			getView().setVisible(Boolean.FALSE, "btn_createlinkage");
		}

	}

	/**
	 * Gives the base class the fixed bookkeeping-column set declared above.
	 */
	@Override
	protected Set<String> getNoNeedManualChangedColNumSet() {
		return noNeedManualChangedColNumSet;
	}

	/**
	 * Wraps one cell edit as a single r/c/v map, the shape a paste produces. F7 fill-back and
	 * popup results therefore run through the same batch pipeline as pasted data: dimension
	 * resolution, cascades, amount recomputation and change marking.
	 */
	protected void handleUpdateCellvalue(int row, int col, Object input) {
		handleUpdateMulvalueAfterEvent(Collections.singletonList(MapInitHelper.ofCvMap(row, col, input)));
	}

	/**
	 * Batch entry point for pasted or programmatic values. Each {r, c, v} map is sorted by its
	 * column sign into dimension values, values that drive amount recomputation, and plain fields.
	 * Dimensions are resolved column by column, then amounts are recomputed per row, plain fields
	 * are written, and every touched row is marked as changed. A null or empty list does nothing,
	 * and columns without a sign in the sign map are ignored.
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected void handleUpdateMulvalueAfterEvent(List<LinkedHashMap<String, Object>> data) {
		if (data == null || data.isEmpty())
			return;
		// The SchemeContext number map tells which column signs are model dimensions. A sign found
		// there is a dimension column; every other sign is a value column.
		SchemeContext sctx = new SchemeContext(getAdjustModel().getModelId());
		//列号 -> 列标识
		Map<Integer, String> signMap = AdjustModelUtil.createOrGetSignMap(getEffectiveSheet());
		//维度行号 维度成员值
		Table<Integer, Integer, Object> dimMemDataTable = HashBasedTable.create();
		//汇总行号 汇总字段值
		Table<Integer, Integer, Object> summoryDataTable = HashBasedTable.create();
		//其他字段 行号 列号 字段值
		Table<Integer, Integer, Object> otherDataTable = HashBasedTable.create();
		Integer row = null, col = null;
		String sign = null;
		Object value = null;
		Set<Integer> rows = new HashSet<>(16);
		// Row and column arrive as objects and are parsed from their text. A null v becomes an
		// empty string, which the dimension step later treats as a request to clear the cell.
		for (LinkedHashMap<String, Object> dMap : data) {
			row = Integer.parseInt(dMap.get("r").toString());
			col = Integer.parseInt(dMap.get("c").toString());
			sign = signMap.get(col);
			if (sign == null)
				continue;
			value = Objects.isNull(dMap.get("v")) ? "" : dMap.get("v");
			if (sctx.getNumberMap().containsKey(sign)) {
				dimMemDataTable.put(row, col, value);
				// Account, ChangeType, Entity and Currency also queue the row for amount
				// recomputation. The recomputation reads the row's account member and currency, so
				// a new member in these columns can change the computed totals.
				if ("Account".equals(sign) || "ChangeType".equals(sign) || "Entity".equals(sign) || "Currency".equals(sign)) {
					summoryDataTable.put(row, col, value);
				}
			} else {
				// Amount columns are matched by prefix, so per-currency columns such as debit_X or
				// rate_X also go to the recomputation table. Any other sign is a plain field and
				// is written as-is at the end.
				if (sign.startsWith("credit") || sign.startsWith("debit") || sign.startsWith("summoney") || sign.startsWith("cvtbefore")
						|| sign.startsWith("rate")) {
					summoryDataTable.put(row, col, value);
				} else {
					otherDataTable.put(row, col, value);
				}
			}
			rows.add(row);
		}
		// Dimensions are applied in insertion order: Account, merge node, Entity, Currency, then
		// the scheme's dimensions. The linked set drops repeats, so a scheme dimension already
		// listed keeps its early place. Order matters because each pass may cascade into other
		// columns (account-bound dimensions, the entity's currency, the merge node), and a later
		// pass for a pasted column overwrites what an earlier cascade wrote.
		Set<String> toUpdateDimSet = new LinkedHashSet<String>() {
			{
				add("Account");
				add("bcm_mergenode");
				add("Entity");
				add("Currency");
				for (Dimension dim : sctx.getDimensions())
					add(dim.getNumber());
			}
		};
		Integer dimIndex = 0;
		for (String dimNum : toUpdateDimSet) {
			// The assignment inside the condition looks up the column of the dimension. Dimensions
			// with no column in this sheet are skipped.
			if ((dimIndex = createOrGetIndexMap().get(dimNum)) == null)
				continue;
			//币别维度仅在RAdj流程下更新
			if ("RAdj".equals(getAdjustModel().getProcess()) || !"Currency".equals(dimNum)) {
				// column(dimIndex) yields row → pasted value for this one column, so each
				// dimension is resolved as a batch over all pasted rows.
				handleMutiUpdateDimensionValue(dimNum, dimMemDataTable.column(dimIndex));
			}
		}
		//重新计算汇总字段
		handleMutiUpdateSummuryValue(summoryDataTable);
		// Plain fields skip member resolution; each value is written directly with
		// setCellValueCheckSame.
		otherDataTable.cellSet().forEach(p -> {
			getAdjustSheetHandler().setCellValueCheckSame(p.getRowKey(), p.getColumnKey(), p.getValue());
		});
		// rows is a set, so each touched row is marked once. addChangeDataSign also fills a
		// missing entrysource and recalculates the status-bar totals.
		addChangeDataSign(rows.toArray(new Integer[0]));
		setModifyStatus(true);
	}

	/**
	 * 重新计算选择的行的汇总金额，如果是分录的汇总内容（折算前汇总、折算汇率、各个币别汇总金额），则按维度组合来计算
	 *
	 * @param groupDataTable 需要计算的汇总行号，含各个汇总列以及参数行号列
	 */
	protected void handleMutiUpdateSummuryValue(Table<Integer, Integer, Object> groupDataTable) {
		// Recomputes the debit, credit, total and rate cells for every row key of groupDataTable;
		// pasted values in that row override the current cell values. One ConvertMoneyNode is
		// reused for all rows and cleared at the end of each iteration. Without any indexed column
		// nothing can be addressed, so the method returns before touching a cell.
		if(CollectionUtils.isEmpty(createOrGetIndexMap().keySet())) {
			return ;
		}
		Integer debitIndex = createOrGetIndexMap().get("debit"), creditIndex = createOrGetIndexMap().get("credit"),
				summoneyIndex = createOrGetIndexMap().get("summoney"), rateIndex = createOrGetIndexMap().get("rate");
		//公共维度
		Map<String, Long> dimComb = createCommonDimComb();
		List<DimMember> mutiCurrList = null;
		ConvertMoneyNode moneyNode = new ConvertMoneyNode();
		for (Integer row : groupDataTable.rowKeySet()) {
			Map<Integer, Object> rowData = groupDataTable.row(row);
			//默认币别金额
			fillCurrencyMoneyNodeSummoney(row, null, rowData, moneyNode);
			// Multi-currency rows fill three kinds of nodes: before-conversion amounts,
			// default-currency amounts, and one node per extra currency. The input reader then
			// derives the missing side of each conversion. isMultiCurrencySave returns false in
			// this class, so this branch runs only when a subclass overrides it.
			if (isMultiCurrencySave()) {
				//折算前
				CurrencyMoneyNode cvtBeforeNode = moneyNode.getCvtBeforMoneyNode();
				fillCurrencyMoneyNodeSummoney(row, "cvtbefore", rowData, cvtBeforeNode);
				//币别金额
				if (mutiCurrList == null) {
					// The extra-currency list is loaded on the first multi-currency row and reused
					// for the rest of the batch.
					mutiCurrList = getMultipleCurrency(false);
				}
				// Each extra currency gets its own node keyed by currency number and is filled
				// from its suffixed columns, for example debit_X and credit_X.
				for (DimMember curMem : mutiCurrList) {
					CurrencyMoneyNode cvtAfterNode = moneyNode.getOtherMoneyNode(curMem.getNumber());
					fillCurrencyMoneyNodeSummoney(row, curMem.getNumber(), rowData, cvtAfterNode);
				}
				//维度合并
				moneyNode.getDimComb().putAll(dimComb);
				// The row's spread dimensions are put after the common ones, so a dimension
				// present in both takes the row's member id.
				for (SpreadDimensionEntry spread : getAdjustModel().getSpreadDimensionEntries()) {
					Integer dimIndex = createOrGetIndexMap().get(spread.getDimension().getNumber());
					moneyNode.getDimComb().put(spread.getDimension().getNumber(),
							(Long) getEffectiveSheet().getCell(row, dimIndex).getUserObject("membid"));
				}
				// The node returned by resolveConvertInputMoney is used from here on. Its error
				// message, if any, is collected against this row. The resolved amounts and rates
				// are written back into every amount column of the row, including one
				// debit/credit/summoney/rate set per extra currency.
				moneyNode = getInputMemberReader().resolveConvertInputMoney(moneyNode);
				getErrorCatcher().collectMsg(row, moneyNode.getErrorMsg());
				getAdjustSheetHandler().setCellValue(row, (Integer) createOrGetIndexMap().get("cvtbeforedebit"),
						moneyNode.getCvtBeforMoneyNode().getRealDebit());
				getAdjustSheetHandler().setCellValue(row, (Integer) createOrGetIndexMap().get("cvtbeforecredit"),
						moneyNode.getCvtBeforMoneyNode().getRealCredit());
				getAdjustSheetHandler().setCellValue(row, (Integer) createOrGetIndexMap().get("cvtbeforesummoney"),
						moneyNode.getCvtBeforMoneyNode().getRealSummoney());
				getAdjustSheetHandler().setCellValue(row, debitIndex, moneyNode.getRealDebit());
				getAdjustSheetHandler().setCellValue(row, creditIndex, moneyNode.getRealCredit());
				getAdjustSheetHandler().setCellValue(row, summoneyIndex, moneyNode.getRealSummoney());
				getAdjustSheetHandler().setCellValue(row, rateIndex, moneyNode.getRate());
				moneyNode.getOtherMoneyNodeMap().forEach((curNum, otherNode) -> {
					getAdjustSheetHandler().setCellValue(row, (Integer) createOrGetIndexMap().get("debit_" + curNum), otherNode.getRealDebit());
					getAdjustSheetHandler().setCellValue(row, (Integer) createOrGetIndexMap().get("credit_" + curNum), otherNode.getRealCredit());
					getAdjustSheetHandler().setCellValue(row, (Integer) createOrGetIndexMap().get("summoney_" + curNum), otherNode.getRealSummoney());
					getAdjustSheetHandler().setCellValue(row, (Integer) createOrGetIndexMap().get("rate_" + curNum), otherNode.getRate());
				});
			} else {
				// Single-currency mode has no conversion, so the before-conversion columns and the
				// rate column are blanked. resolveInputMoney then fills the node's real debit,
				// credit and total, which are written back.
				getAdjustSheetHandler().setCellValue(row, (Integer) createOrGetIndexMap().get("cvtbeforedebit"), null);
				getAdjustSheetHandler().setCellValue(row, (Integer) createOrGetIndexMap().get("cvtbeforecredit"), null);
				getAdjustSheetHandler().setCellValue(row, (Integer) createOrGetIndexMap().get("cvtbeforesummoney"), null);
				getAdjustSheetHandler().setCellValue(row, (Integer) createOrGetIndexMap().get("rate"), null);
				getInputMemberReader().resolveInputMoney(moneyNode);
				getAdjustSheetHandler().setCellValue(row, debitIndex, moneyNode.getRealDebit());
				getAdjustSheetHandler().setCellValue(row, creditIndex, moneyNode.getRealCredit());
				getAdjustSheetHandler().setCellValue(row, summoneyIndex, moneyNode.getRealSummoney());
			}
			// Clearing the shared node keeps the previous row's amounts and currency from being
			// read as input for the next row.
			moneyNode.clear();
		}
		// calMoney reruns the balance check over all rows and refreshes the debit and credit
		// totals in the status bar, once per batch.
		calMoney();
	}

	/**
	 * Maps each header dimension number to its selected member id. A dimension without a member
	 * maps to 0 instead of being left out, so every common dimension appears in the combination.
	 */
	private Map<String, Long> createCommonDimComb() {
		Map<String, Long> commonMemMap = new HashMap<>(16);
		for (CommDimensionEntry com : getAdjustModel().getCommDimensionEntries()) {
			commonMemMap.put(com.getDimension().getNumber(), com.getMember() == null ? 0L : com.getMember().getId());
		}
		return commonMemMap;
	}

	/**
	 * 基于单行的计算，在批量赋值的前提下，上层存储是按行组合的
	 *
	 * @param row       计算金额的行号 数据填充于moneyNode
	 * @param curNum    计算币别，null为内置币别
	 * @param rowData   批量赋值金额存储于rowData，index为key，值字符串为value（无类型区分）
	 * @param moneyNode 本方法填充此金额node，清洗后的数据
	 */
	private void fillCurrencyMoneyNodeSummoney(int row, String curNum, Map<Integer, Object> rowData, CurrencyMoneyNode moneyNode) {
		// Loads one currency's amounts for one row into moneyNode: current cell values first, then
		// any values rowData holds for the same columns, which override them. If the row's account
		// cannot be resolved or has no debit/credit direction, only the account number is set,
		// because the total below depends on that direction.
		Integer debitIndex = null, creditIndex = null, summoneyIndex = null, rateIndex = null;
		// Column choice by curNum. "cvtbefore" uses the cvtbeforedebit/credit/summoney columns
		// with no rate column, and takes the currency from the model's before-conversion currency
		// id. Any other non-empty value X uses debit_X, credit_X, summoney_X and rate_X. null uses
		// the base debit, credit, summoney and rate columns and the row's resolved currency.
		if ("cvtbefore".equals(curNum)) {
			debitIndex = createOrGetIndexMap().get("cvtbeforedebit");
			creditIndex = createOrGetIndexMap().get("cvtbeforecredit");
			summoneyIndex = createOrGetIndexMap().get("cvtbeforesummoney");
			curNum = MemberReader.findCurrencyMemberById(MemberReader.findModelNumberById(getModelId()), getAdjustModel().getCvtBeforeCurrencyId())
					.getNumber();
		} else if (StringUtils.isNotEmpty(curNum)) {
			debitIndex = createOrGetIndexMap().get("debit_" + curNum);
			creditIndex = createOrGetIndexMap().get("credit_" + curNum);
			summoneyIndex = createOrGetIndexMap().get("summoney_" + curNum);
			rateIndex = createOrGetIndexMap().get("rate_" + curNum);
		} else {
			debitIndex = createOrGetIndexMap().get("debit");
			creditIndex = createOrGetIndexMap().get("credit");
			summoneyIndex = createOrGetIndexMap().get("summoney");
			rateIndex = createOrGetIndexMap().get("rate");
			curNum = resloveRowCurrency(row).p2;
		}
		// The account is read from the Account cell's stored member number, not its display text,
		// so the cell must already have been resolved.
		moneyNode.setAccNum(
				(String) getEffectiveSheet().getCell(row, createOrGetIndexMap().get("Account")).getUserObject("membnumber"));
		DimMemberNode accNode = getInputMemberReader().resolveSingleDimMemInputValue("Account", moneyNode.getAccNum());
		// Accounts with direction NONE are skipped the same way as unresolved ones; member
		// resolution rejects them as well.
		if (accNode != null && !DrCRDirectEnum.NONE.getOIndex().equals(accNode.getProperty("drcrdirect"))) {
			moneyNode.setCurrencyNumber(curNum);
			moneyNode.setDebit(getAdjustSheetHandler().getCellValue(row, debitIndex, BigDecimal.class));
			moneyNode.setCredit(getAdjustSheetHandler().getCellValue(row, creditIndex, BigDecimal.class));
			//粘贴时存入数据判断
			//是否含有值
			if (rowData.containsKey(debitIndex)) {
				// A pasted debit replaces the existing debit and clears the credit, so a row keeps
				// only one side. Example: a row holding credit 50 that receives a pasted debit 100
				// ends with debit 100 and credit null. A pasted empty value only clears the debit.
				// The row is flagged as changed only when a non-empty value arrived.
				Object value = rowData.get(debitIndex);
				if (value != null && kd.bos.util.StringUtils.isNotEmpty(value.toString())) {
					moneyNode.setIschanged(true);
					moneyNode.setDebit(InvestUtils.convertToBigDecimal(value));
					moneyNode.setCredit(null);
				} else {
					moneyNode.setDebit(null);
				}
			}
			// The same rule applies to a pasted credit. When both sides are pasted non-empty in
			// one batch, the credit is applied last, so the credit survives and the debit is
			// cleared.
			if (rowData.containsKey(creditIndex)) {
				Object value = rowData.get(creditIndex);
				if (value != null && kd.bos.util.StringUtils.isNotEmpty(value.toString())) {
					moneyNode.setIschanged(true);
					moneyNode.setCredit(InvestUtils.convertToBigDecimal(rowData.get(creditIndex)));
					moneyNode.setDebit(null);
				} else {
					moneyNode.setCredit(null);
				}

			}
			// The total follows the account direction: debit-direction accounts take debit minus
			// credit, others take credit minus debit. Example: debit 100 and credit 30 give 70 for
			// a debit-direction account and -70 for a credit-direction one.
			moneyNode.setSummoney(moneyNode.isDebitDirect(getModelId()) ?
					moneyNode.getDebit().add(moneyNode.getCredit().negate()) :
					moneyNode.getCredit().add(moneyNode.getDebit().negate()));
			// A pasted total replaces the derived one whenever the raw pasted value or its parsed
			// number is non-null.
			if (rowData.containsKey(summoneyIndex)) {
				Object value = rowData.get(summoneyIndex);
				BigDecimal summory = InvestUtils.convertToBigDecimal(rowData.get(summoneyIndex));
				if (value != null || summory != null) {
					moneyNode.setSummoney(summory);
				}
			}
			// Only the base and per-currency variants have a rate column; the before-conversion
			// variant leaves the rate untouched. A pasted rate overrides the cell's current rate.
			if (rateIndex != null) {
				moneyNode.setRate(getAdjustSheetHandler().getCellValue(row, rateIndex, BigDecimal.class));
				if (rowData.containsKey(rateIndex)) {
					moneyNode.setRate(InvestUtils.convertToBigDecimal(rowData.get(rateIndex)));
				}
			}
		}

	}

	/**
	 * 为单行赋值对应维度的值
	 *
	 * @param dimNum     维度编码
	 * @param row        行号
	 * @param inputValue 输入值
	 */
	private void handleUpdateDimensionValue(String dimNum, int row, Object inputValue) {
		// Single-row form of handleMutiUpdateDimensionValue, used by the cascades. A null
		// inputValue clears the target cell.
		handleMutiUpdateDimensionValue(dimNum, MapInitHelper.ofMap(row, inputValue));
	}

	/**
	 * 粘贴时，批量赋值对应维度的值
	 *
	 * @param dimNum    维度编码
	 * @param dimMemMap 行号 -> 输入值
	 */
	private void handleMutiUpdateDimensionValue(String dimNum, Map<Integer, Object> dimMemMap) {
		// Resolves and writes one dimension column for several rows, then runs the cascade tied to
		// the column's entity sign. Entity rows update currency and merge node, merge-node rows
		// re-check the entity, and account rows fill or clear account-bound dimensions. Nothing
		// happens when the dimension has no column or the map is null or empty.
		Integer dimIndex = createOrGetIndexMap().get(dimNum);
		if (dimIndex == null || dimMemMap == null || dimMemMap.isEmpty())
			return;
		// The header cell's entitysign names the member tree of the column, for example
		// bcm_accountmembertree. It selects both the resolution rules and the cascade below.
		String entitySign = getHeader(dimIndex).getUserObject("entitysign").toString();
		for (Map.Entry<Integer, Object> entry : dimMemMap.entrySet()) {
			int row = entry.getKey();
			// A null or blank input resolves to no member and clears the cell instead of reporting
			// an error. A failed resolution also yields null, after its message has been collected
			// for the row.
			DimMemberNode dimMemNode = Objects.isNull(entry.getValue()) || kd.bos.util.StringUtils.isEmpty(entry.getValue().toString()) ?
					null :
					resolveMemberMsgByInput(row, dimNum, entitySign, entry.getValue());
			Cell dimCell = setDimensionCellValue(row, dimIndex, dimMemNode);
			//按维度类型处理联动
			switch (entitySign) {
			case "bcm_entitymembertree":
				//实体
				doUpEntityCellAfterOperation(dimCell, dimMemNode);
				break;
			case "bcm_mergenode":
				//合并节点
				doUpMergeCellAfterOperation(dimCell, dimMemNode);
				break;
			case "bcm_accountmembertree":
				//科目
				doUpAccountCellAfterOperation(dimCell, dimMemNode);
				break;
			default:
				break;
			}
			// Hook called for every row, including cleared ones; it does nothing in this class.
			afterF7ValueChanged(dimCell);
		}
	}

	/**
	 * Writes a resolved member into a dimension cell, or an empty value when the node is null.
	 * Both branches first wipe the cell's user objects, stored members and dimensions, so no stale
	 * id or number survives. For a member, the display text is the node's toString. membid,
	 * membname, membnumber, entitysign, the DimMember and the column's dimension are stored for
	 * the amount, currency and save code to read later.
	 */
	public Cell setDimensionCellValue(int row, int dimIndex, DimMemberNode dimMemNode) {
		Cell dimCell = null;
		if (dimMemNode == null) {
			dimCell = getAdjustSheetHandler().setCellValueCheckSame(row, dimIndex, null);
			dimCell.clearAllUserObject();
			dimCell.clearMembersOfUserObject();
			dimCell.getDimensions().clear();
		} else {
			dimCell = getAdjustSheetHandler().setCellValueCheckSame(row, dimIndex, dimMemNode.toString());
			dimCell.clearAllUserObject();
			dimCell.clearMembersOfUserObject();
			dimCell.getDimensions().clear();
			dimCell.setUserObject("membid", dimMemNode.getId());
			dimCell.setUserObject("membname", dimMemNode.getName());
			dimCell.setUserObject("membnumber", dimMemNode.getNumber());
			//当维度成员被修改时 维度信息也需要更新
			kd.fi.bcm.spread.model.Dimension dim = (kd.fi.bcm.spread.model.Dimension) getHeader(dimIndex).getDimension(0);
			// The dimension comes from the column header, so the stored entitysign is the member
			// tree of the header's dimension, not a value passed by the caller.
			dimCell.setUserObject("entitysign", DimensionServiceHelper.getDimMembEntityNumByDimNum(dim.getNumber()));
			dimCell.addDim2UserObject(new DimMember(dimMemNode.getName(), dimMemNode.getNumber(), null, dim));
			dimCell.addDimension(dim);
		}
		return dimCell;
	}

	/**
	 * 科目结果，设置其他维度
	 */
	private void doUpAccountCellAfterOperation(Cell accCell, DimMemberNode dimMemNode) {
		// Applies the account's dimension rules to the same row. For each other dimension the
		// account restricts: a single allowed member is written in automatically; with several
		// allowed members, the cell is cleared only when its current member is not among them; an
		// empty set changes nothing. Example: allowing only id 5 passes 5 as input for that
		// column; allowing 5 and 6 keeps a current 6 but clears a current 7.
		if (dimMemNode != null) {
			Map<String, Set<Long>> accountDimValMap = AccountMemberUtil.getAccountDimValMapWithGlobalCache(dimMemNode.getId(), this.getModelId());
			accountDimValMap.forEach((otherDimNum, memIds) -> {
				if (memIds.size() == 1) {
					handleUpdateDimensionValue(otherDimNum, accCell.getRow(), memIds.iterator().next());
				} else if (memIds.size() > 0) {
					Integer index = createOrGetIndexMap().get(otherDimNum);
					if (index != null) {
						Long memId = (Long) getEffectiveSheet().getCell(accCell.getRow(), index).getUserObject("membid");
						if (memId != null && !memIds.contains(memId)) {
							handleUpdateDimensionValue(otherDimNum, accCell.getRow(), null);
						}
					}
				}
			});
		}
	}

	@Override
	protected void handleDealCol2RowAfterEvent(NotifyEvent e) {
		super.handleDealCol2RowAfterEvent(e);
		if (e.isCancel()) {
			return;
		}
		calMoney();
		this.setModifyStatus(true);
		this.destory();
	}
	
	@Override
	public String getSpreadKey() {
		return "adjustreport";
	} 
	
	
	/**
	 * 标记录入格修改信息
	 */
	@Override
	protected void addChangeDataSign(Integer... row) {
		// After the base marking, each row with no entrysource gets 4 on a linkage page and 3
		// otherwise. These are the same defaults the save path uses, so an edited row always
		// carries a source. Totals are then recalculated and the page is marked modified.
		super.addChangeDataSign(row);
		// 未设置数据来源的行：联查页面标记为4，否则为3
		for (int r : row) {
			if (getAdjustSheetHandler().getCellValue(r, createOrGetIndexMap().get("entrysource"),Integer.class) == null) {
				getAdjustSheetHandler().setCellValue(r, createOrGetIndexMap().get("entrysource"), Integer.toString(isLinkPage() ? 4 : 3));
			}
		}
		calMoney();
		this.setModifyStatus(true);
	}

	
	@Override
	public void updateRowAndCol(AskExcuteInfo excuteinfo) {
		super.updateRowAndCol(excuteinfo);
		this.setModifyStatus(true);
	}
	

	/**
	 * Cascade after a merge-node change. Clearing the merge node clears Entity, and through Entity
	 * the Currency cell. Otherwise the merge node's default currency is stored as "id_number"
	 * under ec and its id under orgCurrency. The Entity column's current text is then fed back
	 * through resolution, so the entity and its own cascade are evaluated again against the new
	 * merge node.
	 */
	private void doUpMergeCellAfterOperation(Cell mergeCell, DimMemberNode dimMemNode) {
		if (dimMemNode == null) {
			handleUpdateDimensionValue("Entity", mergeCell.getRow(), null);
		} else {
			DimMemberNode defCurNode = getInputMemberReader().resolveSingleDimMemInputValue("Currency",dimMemNode.getProperty(DimTypesEnum.CURRENCY.getNumber()));
			if (defCurNode != null) {
				mergeCell.setUserObject("ec", defCurNode.getId() + "_" + defCurNode.getNumber());
				mergeCell.setUserObject("orgCurrency", defCurNode.getId());
			}
			
			String entityOldValue = getAdjustSheetHandler().getCellValue(mergeCell.getRow(), createOrGetIndexMap().get("Entity"), String.class);
			handleUpdateDimensionValue("Entity", mergeCell.getRow(), entityOldValue);
			
		}
	}
	
	/**
	 * Cascade after an entity change. A cleared entity clears Currency. Otherwise the entity's
	 * default currency (ec) and conversion currency (pc) are stored on the entity cell as
	 * "id_number" strings, which resloveRowCurrency later splits. When the merge node is a sheet
	 * column and its cell is missing, the entity's parent becomes the merge node. When Currency is
	 * a sheet column, it follows the merge node's currency in relation processes and the entity's
	 * currency otherwise.
	 */
	private void doUpEntityCellAfterOperation(Cell orgCell, DimMemberNode dimMemNode) {
		if (dimMemNode == null) {
			handleUpdateDimensionValue("Currency", orgCell.getRow(), null);
		} else {
			// 币别解析
			DimMemberNode defCurNode = getInputMemberReader().resolveSingleDimMemInputValue(DimTypesEnum.CURRENCY.getNumber(),dimMemNode.getProperty(DimTypesEnum.CURRENCY.getNumber()));
			if (defCurNode != null) {
				orgCell.setUserObject("ec", defCurNode.getId() + "_" + defCurNode.getNumber());
				orgCell.setUserObject("orgCurrency", defCurNode.getId());
			}
			DimMemberNode cvtCurNode = getInputMemberReader().resolveSingleDimMemInputValue(DimTypesEnum.CURRENCY.getNumber(),dimMemNode.getProperty("cvtcurrency"));
			if (cvtCurNode != null) {
				orgCell.setUserObject("pc", cvtCurNode.getId() + "_" + cvtCurNode.getNumber());
			}

			// 合并节点同步
			// 合并节点单元格为空时，按组织的上级更新合并节点
			if (getAdjustModel().isMergeinspread()) {
				// Only a missing merge cell is filled; an existing merge node is never replaced
				// here.
				if (this.getEffectiveSheet().getCell(orgCell.getRow(), createOrGetIndexMap().get("bcm_mergenode")) == null) {
					handleUpdateDimensionValue("bcm_mergenode", orgCell.getRow(), dimMemNode.getProperty("parentnumber"));
				}
			}

			// 币别同步
			if (isCurrInSpread()) {
				if (OrgRelaProcessMembPool.isRelaProcess(getAdjustModel().getProcess())) {
					// In relation processes the currency follows the model's merge entity, looked
					// up by its id, not the row's entity.
					DimMemberNode mergeNode = getInputMemberReader().resolveSingleDimMemInputValue(DimTypesEnum.ENTITY.getNumber(),getAdjustModel().getMergeId());
					if (mergeNode != null) {
						handleUpdateDimensionValue("Currency", orgCell.getRow(), mergeNode.getProperty(DimTypesEnum.CURRENCY.getNumber()));
					}

				} else {
					handleUpdateDimensionValue("Currency", orgCell.getRow(), dimMemNode.getProperty(DimTypesEnum.CURRENCY.getNumber()));
				}
			}
		}
	}

	/**
	 * Replaces the RELATE_ENTITY system variable with the MyCompany member whose number equals the
	 * row's entity number, keeping the display flags of the original node. Any other member is
	 * returned unchanged, and so is the variable when the row has no entity yet (id null or 0).
	 * The caller then filters out an unreplaced variable.
	 */
	private DimMemberNode getMyCompanyVarValue(DimMemberNode dimMemberNode, int row) {
		if (SystemVarsEnum.RELATE_ENTITY.getNumber().equals(dimMemberNode.getNumber())) {
			Cell entityHeader = getHeaderBySign("bcm_entitymembertree");
			Cell cell = getEffectiveSheet().getCell(row, entityHeader.getCol());
			Long orgId = (Long) cell.getUserObject("membid");

			if (orgId == null || orgId == 0) {
				return dimMemberNode;
			}

			IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(getModelId(), orgId);

			IDNumberTreeNode t = MemberReader
					.findMemberByNumber(MemberReader.findModelNumberById(getModelId()),DimTypesEnum.MYCOMPANY.getNumber(), orgNode.getNumber());

			DimMemberNode node = new DimMemberNode(t.getId(), t.getName(), t.getNumber());
			node.setLeaf(t.isLeaf());
			node.setStorageType(t.getStorageType());
			node.setShowName(dimMemberNode.isShowName());
			node.setShowNumber(dimMemberNode.isShowNumber());
			return node;
		}
		return dimMemberNode;
	}

	/**
	 * Resolves pasted or cascaded input into a member. Candidates are narrowed step by step:
	 * redirection, MyCompany variable replacement, storage type, leaf, permission, then rules for
	 * Account, Entity, AuditTrail, Currency or account validity. validateInputValue removes
	 * failing candidates from the set in place, so each step sees only survivors. The first step
	 * that leaves none records a message for the row and returns null.
	 */
	private DimMemberNode resolveMemberMsgByInput(int row, String dimNum, String entitySign, Object input) {
		Set<DimMemberNode> dimMemSet = getInputMemberReader().resolveDimMemInputValue(dimNum, input);
		// 支持重定向的维度转换为重定向成员
		if (!isInitPage && AdjustDimRedirectHelper.isSupportRedirct(dimNum)) {
			// Redirection is skipped on the initialization page. Elsewhere, members of
			// redirect-capable dimensions are swapped for their redirect targets before any rule
			// runs.
			dimMemSet = dimMemSet.stream().map(e -> e.getRedirectMemberNode(getModelId(), dimNum)).collect(Collectors.toSet());
		}
		// 变量场景在此判断然后remove,避免最后截取
		if (DimTypesEnum.MYCOMPANY.getNumber().equals(dimNum)) {
			// Variables are replaced or dropped here, so a bare variable counts as unresolvable
			// instead of surviving to the end.
			dimMemSet = dimMemSet.stream().map(e -> getMyCompanyVarValue(e, row)).filter(e -> !SystemVarsEnum.isDimVarsByNumber(e.getNumber())).collect(Collectors.toSet());
		}

		if (dimMemSet.isEmpty()) {
			getErrorCatcher().collectMsg(row, String.format(ResManager.loadKDString("%1$s 下的维度成员 %2$s 无法解析。", "AbstractRptAdjustDraftBasePlugin_5", "fi-bcm-formplugin", new Object[0]), dimNum,
					input));
			return null;
		}
		// tempNode is taken before any filtering, so later messages name the first original
		// candidate even when that candidate was the one removed.
		DimMemberNode tempNode = dimMemSet.iterator().next();

		// 先判断存储类型，然后再判断
		if (!validateInputValue(dimMemSet, (dimMemberNode) -> {
			return dimMemberNode.getStorageType() != StorageTypeEnum.LABEL;
		})) {
			getErrorCatcher().collectMsg(row, String.format(ResManager.loadKDString("%1$s 下的维度成员 %2$s 不能为标签类成员。", "AbstractRptAdjustDraftBasePlugin_7", "fi-bcm-formplugin", new Object[0]),
					dimNum, tempNode.getNumber()));
			return null;
		}

		// Entity is exempt from the leaf rule because some processes below require a non-leaf
		// organization.
		if (!"Entity".equals(dimNum) && !validateInputValue(dimMemSet, DimMemberNode::isLeaf)) {
			getErrorCatcher().collectMsg(row, String.format(ResManager.loadKDString("%s 维度请选择明细成员。", "AbstractRptAdjustDraftBasePlugin_13", "fi-bcm-formplugin", new Object[0]), dimNum));
			return null;
		}

		// Precedence is (entity sign and relation process) OR permission check. In a relation
		// process the entity column skips the permission filter entirely. Everywhere else the
		// check removes members the user may not write (checkDimMemPerm), and a set emptied by it
		// leads to the no-permission message in the else branch.
		if ("bcm_entitymembertree".equals(entitySign) && OrgRelaProcessMembPool.isRelaProcess(getAdjustModel().getProcess())
				|| validateInputValue(dimMemSet, (dimMemberNode) -> checkDimMemPerm(dimNum, dimMemberNode.getId()))) {
			// 按维度分别校验成员
			if ("Account".equals(dimNum)) {
				// Account rules, in order: calculation-type members, text, date and enum data
				// types, and members without a debit/credit direction are each rejected with their
				// own message.
				if (!validateInputValue(dimMemSet, (dimMemberNode) -> !ConfigServiceHelper.resolverConfigParam(dimMemberNode.getProperty("iscaltype")))) {
					getErrorCatcher().collectMsg(row, String.format(ResManager.loadKDString("%s为计算类成员，不可录入。", "AbstractRptAdjustDraftBasePlugin_4", "fi-bcm-formplugin", new Object[0]),
							tempNode.getNumber()));
					return null;
				} else if (!validateInputValue(dimMemSet, (dimMemberNode) -> !DataTypeEnum.TXT.index.equals(dimMemberNode.getProperty("datatype"))
						&& !DataTypeEnum.DATETP.index.equals(dimMemberNode.getProperty("datatype")) && !DataTypeEnum.ENUMTP.index.equals(dimMemberNode.getProperty("datatype")))) {
					getErrorCatcher().collectMsg(row, String.format(ResManager.loadKDString("%1$s是%2$s成员，不可生成数据。", "AbstractRptAdjustDraftBasePlugin_15", "fi-bcm-formplugin", new Object[0]),
							tempNode.getNumber(), DataTypeEnum.getDataTypeEnumByIndex((String) tempNode.getProperty("datatype")).getName()));
					return null;
				} else if (!validateInputValue(dimMemSet, (dimMemberNode) -> !DrCRDirectEnum.NONE.getOIndex().equals(dimMemberNode.getProperty("drcrdirect")))) {
					getErrorCatcher().collectMsg(row, AdjustCheckDimMemValidator.acctDirectTextmessage());
					return null;
				}

			} else if ("Entity".equals(dimNum)) {

				// Entity members need both a default and a conversion currency property, which the
				// entity cascade stores as ec and pc.
				if (!validateInputValue(dimMemSet, (dimMemberNode) -> dimMemberNode.getProperty(DimTypesEnum.CURRENCY.getNumber()) != null
						&& dimMemberNode.getProperty("cvtcurrency") != null)) {
					getErrorCatcher().collectMsg(row, ResManager.loadKDString("组织成员的EC或PC无法解析。", "AbstractRptAdjustDraftBasePlugin_10", "fi-bcm-formplugin", new Object[0]));
					return null;

				} else if (!OrgRelaProcessMembPool.isRelaProcess(getAdjustModel().getProcess())) {
					// Outside relation processes, DADJ and DEJE accept only non-leaf
					// organizations. Every such process also rejects organizations that
					// MergeControlHelper reports as quote-locked for the model's scenario, year
					// and period.
					if (("DADJ".equals(getAdjustModel().getProcess()) || "DEJE".equals(getAdjustModel().getProcess()))
							&& !validateInputValue(dimMemSet, (dim) -> !dim.isLeaf())) {
						getErrorCatcher().collectMsg(row, ResManager.loadKDString("组织节点需为非明细节点", "AbstractRptAdjustDraftBasePlugin_12", "fi-bcm-formplugin", new Object[0]));
						return null;
					}
					if (!validateInputValue(dimMemSet,
							(dimMemberNode) -> !MergeControlHelper.isQuoteLocked(getAdjustModel().getModelId(), getAdjustModel().getScenarioId(), getAdjustModel().getYearId(),
									getAdjustModel().getPeriodId(), dimMemberNode.getId()))) {
						getErrorCatcher().collectMsg(row, AdjustSceneVersionValidator.packErrorMsg(tempNode == null ? input : tempNode.getNumber(), getCtx().getFyNum(),
								getCtx().getPeriodNum()));
						return null;
					}
				} else {
					// 启用关联配置时校验组织范围
					String plongnumber = ((DynamicObject) getModel().getValue("entity")).getString("longnumber");
					// In relation processes the organization must sit under the header entity: its
					// long number must start with the header's long number plus '!'. Example:
					// header A!B accepts A!B!C but rejects A!BX and A!B itself.
					if (!validateInputValue(dimMemSet,
							(dimMemberNode) -> dimMemberNode.getProperty("longnumber").toString().startsWith(plongnumber + '!'))) {
						getErrorCatcher().collectMsg(row, ResManager.loadKDString("组织节点需为合并节点下的节点。", "AbstractRptAdjustDraftBasePlugin_11", "fi-bcm-formplugin", new Object[0]));
						return null;
					}
				}

			} else if ("AuditTrail".equals(dimNum)) {
				// 只能录入数据来源为分录调整 的数据
				if (!validateInputValue(dimMemSet, (dimMemberNode) -> "3".equals(dimMemberNode.getProperty("datasource").toString()))) {
					// Audit trail members are rejected unless their datasource is 3. Survivors
					// must then also pass the row account's validity set below.
					getErrorCatcher().collectMsg(row, ResManager.loadKDString("只能录入数据来源为分录调整的审计线索。", "AbstractRptAdjustDraftBasePlugin_101", "fi-bcm-formplugin", new Object[0]));
					return null;
				}
				if (!validateInputValue(dimMemSet, (dimMemberNode) -> checkAccountDimVal(row, dimNum, dimMemberNode.getNumber()))) {
					getErrorCatcher().collectMsg(row,
							String.format(ResManager.loadKDString("%1$s 下的维度成员 %2$s 不符合科目有效性设置。", "AbstractRptAdjustDraftBasePlugin_6", "fi-bcm-formplugin", new Object[0]), dimNum,
									tempNode.getNumber()));
					return null;
				}
			} else if ("Currency".equals(dimNum)) {
				// Currency must be a leaf and not one of the PC, EC or DC placeholders; only DC is
				// compared case-insensitively.
				if (!validateInputValue(dimMemSet, (dimMemberNode) -> dimMemberNode.isLeaf() && !dimMemberNode.getNumber().equals("PC") && !dimMemberNode.getNumber().equals("EC")
						&& !dimMemberNode.getNumber().equalsIgnoreCase("DC"))) {
					getErrorCatcher().collectMsg(row, ResManager.loadKDString("当前币别不能为EC DC PC", "AbstractRptAdjustDraftBasePlugin_100", "fi-bcm-formplugin", new Object[0]));
					return null;
				}
			} else {
				// Every other dimension must be among the members the row's account allows. An
				// account with no rule for the dimension allows any member.
				if (!validateInputValue(dimMemSet, (dimMemberNode) -> checkAccountDimVal(row, dimNum, dimMemberNode.getNumber()))) {
					getErrorCatcher().collectMsg(row,
							String.format(ResManager.loadKDString("%1$s 下的维度成员 %2$s 不符合科目有效性设置。", "AbstractRptAdjustDraftBasePlugin_6", "fi-bcm-formplugin", new Object[0]), dimNum,
									tempNode.getNumber()));
					return null;
				}
			}
			// When several candidates survive, the one returned is whichever the set yields first.
			return dimMemSet.isEmpty() ? null : dimMemSet.iterator().next();
		} else {
			getErrorCatcher().collectMsg(row,
					String.format(ResManager.loadKDString("%1$s 下的维度成员 %2$s 不能为无权或者只读成员。", "AbstractRptAdjustDraftBasePlugin_8", "fi-bcm-formplugin", new Object[0]), dimNum,
							tempNode.getNumber()));
			return null;
		}
	}

	/**
	 * Relation-process entities need only read or write permission; every other dimension member
	 * needs write permission.
	 */
	private Boolean checkDimMemPerm(String dimNum, Long id) {
		if ("Entity".equalsIgnoreCase(dimNum) && OrgRelaProcessMembPool.isRelaProcess(getAdjustModel().getProcess())) {
			return PermissionServiceImpl.getInstance(getModelId()).hasWriteOrReadPerm(MemberReader.getDimensionIdByNum(getModelId(), dimNum), id);
		}
		return PermissionServiceImpl.getInstance(getModelId()).hasWritePerm(MemberReader.getDimensionIdByNum(getModelId(), dimNum), id);
	}

	/**
	 * 校验录入元素规则，移除不符合规则的成员
	 * 
	 * @return true //符合规则的，false //不符合规则的
	 */
	private boolean validateInputValue(Set<DimMemberNode> dimMemSet, Function<DimMemberNode, Boolean> func) {
		// Removes every member for which func returns false, changing the caller's set, and
		// reports whether any remain.
		dimMemSet.removeIf(dimMemberNode -> !func.apply(dimMemberNode));
		return dimMemSet.size() > 0;

	}

    
    /**
     * 处理币种精度
     */
    @Override
    protected void handleCurrencyScale(Cell cell) {
        // Normalizes a value typed into an amount column. Header-less columns and columns signed
        // ischanged, rate*, entrysource or description are only re-written raw. For amounts,
        // non-numeric content is left alone, and out-of-range values are cleared with a tip. The
        // rest are rounded to a scale taken from the scenario and the row currency (default 2); an
        // account-specific scale overrides it when configured.
        int col = cell.getCol();
        // Row 0 holds the header cells, whose entitysign identifies the column.
        Cell cc = this.getEffectiveSheet().getCell(0, col);
        if (cc.getUserObject("entitysign") == null) return;
        if (!"ischanged".equals(cc.getUserObject("entitysign")) && !cc.getUserObject("entitysign").toString().startsWith("rate")
                && !"entrysource".equals(cc.getUserObject("entitysign")) && !"description".equals(cc.getUserObject("entitysign"))) {
            Variant val = cell.getVariant();
            if (val.isNull() || val.isEmpty() || !val.isNumeric()) return;

            // stripTrailingZeros keeps trailing zero decimals from counting against the size
            // limit; for example 1.500 is checked as 1.5.
            if(!AdjustmentServiceHelper.checkAmountOutOfRange(val.toBigDecimal().stripTrailingZeros())){
                getView().showTipNotification(ResManager.loadKDString("最大支持15位整数，20位小数的数值。","AbstractRptAdjustDraftBasePlugin_3","fi-bcm-formplugin",new Object[0]));
                //异常数值清理掉
                getAdjustSheetHandler().setCellValue(cell.getRow(), cell.getCol(), null);
                return;
            }
            DynamicObject scenario = (DynamicObject) this.getValue(sugarF7Key("bcm_scenemembertree", "Scenario"));
            String scenarioMemberNumber = scenario.getString("number");
            // A scenario without a number, or a row without a currency, keeps the value unrounded.
            if (scenarioMemberNumber == null) return;
            String currencyMemberNumber = resloveRowCurrency(cell.getRow()).p2;
            if (currencyMemberNumber == null) return;
            int scale = getCurrencyScale(scenarioMemberNumber, currencyMemberNumber);

            Map<String, Integer> accountScaleMap = CurrencyScaleHandler.getAccountScale(getAdjustModel().getModelId());
            Cell cellAccount = this.getEffectiveSheet().getCell(cell.getRow(), createOrGetIndexMap().get("Account"));
            IDNumberTreeNode tree = null;
            if (cellAccount != null) {
                // A missing membid on the account cell defaults to 0, which finds no member and
                // keeps the currency scale.
                tree = MemberReader.findMemberById(getAdjustModel().getModelId(), "bcm_accountmembertree", (Long) cellAccount.getUserObject("membid", 0L));
            }
            // An entry for the account in the model's account-scale map takes precedence over the
            // scenario/currency scale.
            if (tree != null && (accountScaleMap.get(tree.getNumber()) !=null)) {
                scale = accountScaleMap.get(tree.getNumber());
            }
            // CurrencyScaleHandler decides how the value is cut to the scale; the result replaces
            // the cell value.
            BigDecimal result = CurrencyScaleHandler.handleByScaleEnum(val.toBigDecimal(), scale);
            getAdjustSheetHandler().setCellValue(cell.getRow(), cell.getCol(), result);
        } else {
            getAdjustSheetHandler().setCellValue(cell.getRow(), cell.getCol(), cell.getValue());
        }
    }

    /**
     * 根据场景和币种获取精度
     */
    private int getCurrencyScale(String scenario, String currency) {
        // Reads the precision configured on the scenario member for the given currency. The filter
        // excludes the Currency, EC and PC placeholders, so they never match. No matching row, or
        // a row without a scale, yields 2 decimals.
        String selectFields = "scaleentry.scale as scale";
        QFilter qModelFilter = new QFilter("model", "=", getModelId());
        QFilter qFilter = new QFilter("number", "=", scenario);
        QFilter qFilterCurrency = new QFilter("scaleentry.currency.number", "=", currency);
        QFilter qFilterCurrencyContain = new QFilter("scaleentry.currency.number","not in",new String[]{"Currency","EC","PC"});
        QFilter[] filters = new QFilter[]{qModelFilter, qFilter, qFilterCurrency, qFilterCurrencyContain};
        DynamicObject dimObj = QueryServiceHelper.queryOne("bcm_scenemembertree", selectFields, filters);
        if (dimObj == null || dimObj.get("scale") == null) {
            return 2;
        }
        return dimObj.getInt("scale");
    }

    

    @Override
    public void afterSpreadEventHandle(EventConstant.ActionName action) {
        super.afterSpreadEventHandle(action);
        if (EventConstant.ActionName.UPDATE_VALUE == action) {
            this.setModifyStatus(true);
        }
    }
    
    
    /**
     * The formula panel is disabled for this sheet.
     */
    @Override
    public void showFormulaPanel(int row, int col) {  }

	/**
     * 单元格修改事件
     */
    @Override
    protected void handleUpdateValueEvent(Cell cell) {
        // 把之前记录清空
        cell.clearMembersOfUserObject();
        // Single-cell edit entry. The header of the cell's column decides whether the input is a
        // dimension member (an entity sign starting with bcm_ and not in NOT_DIMENSION) or a plain
        // value. A column without a header is ignored. After the update, the first stored member
        // is checked against member labels, and the cell is cleared when checkLable rejects it.
        // The spread model is cached last so the server copy matches the client.
        Cell header = getHeader(cell.getCol());
        if (header == null)
            return;

        String entitysign = (String) header.getUserObject("entitysign");
        if (!AdjustModelUtil.NOT_DIMENSION.contains(entitysign) && entitysign.startsWith("bcm_"))
            handleUpdateDimensionValueEvent(cell, entitysign, cell.getValue() == null ? null : cell.getValue().toString());
        else
            handleUpdateNoDimensionValueEvent(cell, entitysign);

        // 校验成员标签，不通过则清空单元格数据
        List<IDimMember> members = cell.getMemberFromUserObject();
        if (members != null && members.size() > 0) {
            IDimMember member = members.get(0);
            Map<String, String> dimMemberNumberMap = new HashMap<>(16);
            Map<String, String> dimEntityNumbermap = new HashMap<>(16);
            dimMemberNumberMap.put(member.getDimension().getNumber(), member.getNumber());
            dimEntityNumbermap.put(member.getDimension().getNumber(), entitysign);
            if (!checkLable(dimMemberNumberMap, dimEntityNumbermap)) {
                clearData(cell);
            }
        }
        cacheSpreadModel();
    }
    
    
    /**
     * 处理输入维度事件
     */
    protected void handleUpdateDimensionValueEvent(Cell cell, String entitysign, String input) {
        // Resolves typed text into a member for one dimension cell and pushes the resulting
        // display value to the client. Row 0 is the header and is never resolved.
        if (cell.getRow() == 0)
            return;

        // Previous member data is dropped before resolution, so a failed lookup cannot leave a
        // stale member id behind.
        cell.getDimensions().clear();
        cell.getUserObject().clear();
        // Blank input clears the cell. An Entity column also clears the row's Entity and Currency
        // cells through deleteCellEntity, other columns reset their number value, and the cleared
        // value is sent to the client.
        if (kd.bos.util.StringUtils.isEmpty(input)) {
            if ("bcm_entitymembertree".equals(entitysign)) this.deleteCellEntity(cell.getRow());
            else AdjustModelUtil.setBigDecimalValue(cell, null);
            cell.setValue(null);
            cell.removeUserObject("entitysign");
            mergeInvokeUpdateValueCommands(Lists.newArrayList(AdjustModelUtil.packedUpdateCellMap(cell.getRow(), cell.getCol(), null)));
        } else {
            List<Map<String, Object>> cellValues = new ArrayList<>(10);
            // The dimension number comes from the header cell in row 0 of the same column.
            String dimNumber = this.getEffectiveSheet().getCell(0, cell.getCol()).getDimensions().get(0).getNumber();
            // The map-based resolver returns the first member that passes validity, storage,
            // permission and per-dimension checks, or null after recording a message for the row.
            Map<String, Object> memberMap = this.resolveMemberMsgByInput(input, entitysign, dimNumber, cell.getRow());
            // An unresolvable entry is cleared instead of being kept as free text, so the row
            // never holds a value without a member behind it.
            if (memberMap == null) {
                // 未解析到成员，清空单元格
                if ("bcm_entitymembertree".equals(entitysign)) this.deleteCellEntity(cell.getRow());
                
                cell.setValue(null);
                mergeInvokeUpdateValueCommands(Lists.newArrayList(AdjustModelUtil.packedUpdateCellMap(cell.getRow(), cell.getCol(), null)));
                cell.removeUserObject("entitysign");
            } else {
                kd.fi.bcm.spread.model.Dimension dim = (kd.fi.bcm.spread.model.Dimension) getHeader(cell.getCol()).getDimension(0);
                // Entity cells go through dealEntityCell, which also fills the row's merge node
                // and currency and adds those updates to cellValues.
                if ("bcm_entitymembertree".equals(entitysign)) dealEntityCell(cell, memberMap, cellValues);
                else{
                    updateDimCell2UserObject(cell, entitysign, dim, memberMap);
                    // Accounts keep their drcrdirect on the cell. Merge nodes keep their long
                    // number, which the relation-process entity check reads from the row. A
                    // merge-node change also clears the row's entity and currency, so the
                    // organization must be chosen again under the new node.
                    if ("bcm_accountmembertree".equals(entitysign))
                        cell.setUserObject("drcrdirect", memberMap.get("drcrdirect"));
                    else if ("bcm_mergenode".equals(entitysign)) {
                        cell.setUserObject("longnumber", memberMap.get("longnumber"));
                        this.deleteCellEntity(cell.getRow());
                    }
                }
                // The dimension's display flags come from bcm_spreadstyle and are cached in
                // ThreadCache per dimension and model, so a burst of edits on one thread queries
                // them once. A missing style row means neither flag is set.
                Pair<Boolean,Boolean> showPair = ThreadCache.get(dim.getNumber() + getModelId() + "adjustShowtype", () -> {
                    DynamicObject spreadStyle = QueryServiceHelper.queryOne("bcm_spreadstyle","isshownumber, isshowname",
                            new QFilter[]{new QFilter("model", "=", getModelId()), new QFilter("dimension.number", "=", dim.getNumber())});
                    boolean isshownumber = spreadStyle != null && spreadStyle.getBoolean("isshownumber");
                    boolean isshowname = spreadStyle != null && spreadStyle.getBoolean("isshowname");
                     return Pair.onePair(isshownumber,isshowname);
                });
                // 根据维度的展示样式设置单元格显示值
                if (showPair.p1 && !showPair.p2) cell.setValue(cell.getUserObject("membnumber") + " ");
                else if (showPair.p2 && !showPair.p1) cell.setValue(cell.getUserObject("membname") + " ");
                else if (showPair.p2 && showPair.p1)
                    cell.setValue(cell.getUserObject("membname") + "|" + cell.getUserObject("membnumber"));
                else
                    cell.setValue(cell.getUserObject("membname") + "|" + cell.getUserObject("membnumber"));
                // The display rule applied just above: number only shows "number " and name only
                // shows "name ", each with a trailing space; both or neither show "name|number".
                // The merged update batch then carries this cell and any cascade cells together.
                cellValues.add(AdjustModelUtil.packedUpdateCellMap(cell.getRow(), cell.getCol(), cell.getValue()));
                mergeInvokeUpdateValueCommands(cellValues);
                // pasteNum counts successful resolutions made through this path.
                pasteNum++;
            }
        }
    }

    /**
     * Entity-column branch of handleUpdateDimensionValueEvent. After storing the entity on the
     * cell, it fills an empty merge-node cell from the member's parent map. When Currency is a
     * sheet column, it then resolves the row currency and recursively updates that cell. In ADJ,
     * CADJ, EJE and CCADJ the currency comes from the merge node's member data, otherwise from the
     * entity. RAdj takes the parent's currency (pc); every other process takes the default
     * currency (ec).
     */
    private void dealEntityCell(Cell cell, Map<String, Object> memberMap, List<Map<String, Object>> cellValues) {
        // Refreshes the shared indexMap field before the index lookups below.
        indexMap=createOrGetIndexMap();
        kd.fi.bcm.spread.model.Dimension dim = (kd.fi.bcm.spread.model.Dimension) getHeader(cell.getCol()).getDimension(0);
        this.updateDimCell2UserObject(cell, "bcm_entitymembertree", dim, memberMap);
        // 获取实体维度是否显示代码
        DynamicObject spreadStyle = QueryServiceHelper.queryOne("bcm_spreadstyle", "isshownumber, isshowname",
                new QFilter[] { new QFilter("model", "=", getModelId()), new QFilter("dimension.number", "=", "Entity") });
        // Unlike the generic branch, the Entity display style is queried directly on every call
        // instead of through ThreadCache.
        boolean isshownumber = spreadStyle != null && spreadStyle.getBoolean("isshownumber");
        boolean isshowname = spreadStyle != null && spreadStyle.getBoolean("isshowname");
        // Without a merge node column, the merge number defaults to the header entity field.
        String mergeNum = ((DynamicObject) this.getValue("entity")).getString("number");
        if (this.getAdjustModel().isMergeinspread()) {
            Cell cellMerge = this.getEffectiveSheet().getCell(cell.getRow(), indexMap.get("bcm_mergenode"));
            // Only an empty merge cell is filled from the parent. A merge node already chosen is
            // kept, and its number is used from here on.
            if (kd.bos.util.StringUtils.isEmpty((String) cellMerge.getValue())) {
                updateDimCell2UserObject(cellMerge, "bcm_entitymembertree", dim, (Map<String, Object>) memberMap.get("parent"));
                if (isshownumber) cellMerge.setValue(cellMerge.getUserObject("membnumber"));
                else if (isshowname) cellMerge.setValue(cellMerge.getUserObject("membname"));
                cellValues.add(AdjustModelUtil.packedUpdateCellMap(cellMerge.getRow(), cellMerge.getCol(), cellMerge.getValue()));
            }
            // 取合并节点编码
            mergeNum = cellMerge.getUserObject("membnumber").toString();
        }
        if (this.isCurrInSpread()) {
            // adjust is the cached model field. These four processes take the currency from the
            // merge node's member data instead of the row's organization.
            boolean isAdj = "ADJ".equals(adjust.getProcess()) || "CADJ".equals(adjust.getProcess()) || "EJE".equals(adjust.getProcess()) || "CCADJ".equals(adjust.getProcess());
            if (isAdj) {
                // 调整类流程按合并节点获取币种信息
                memberMap = this.getMemberMsgByInput(mergeNum, "bcm_entitymembertree", "Entity");
            }
            Cell currCell = this.getEffectiveSheet().getCell(cell.getRow(), indexMap.get("Currency"));
            // ec is the member's own default currency map and pc is the parent's default currency
            // map; both carry id and number keys.
            Map<String, Object> ec = (Map<String, Object>) memberMap.get(DimTypesEnum.CURRENCY.getNumber());
            Map<String, Object> pc = (Map<String, Object>) ((Map<String, Object>) memberMap.get("parent")).get(DimTypesEnum.CURRENCY.getNumber());
            // The recursive call updates the Currency cell as if the currency number had been
            // typed, including its display style and client update.
            this.handleUpdateDimensionValueEvent(currCell, "bcm_currencymembertree",
                    (String) ("RAdj".equals(this.getAdjustModel().getProcess()) ? pc : ec).get("number"));
        }
    }

    
    /**
     * 更新单元格使用数据
     */
    protected void updateDimCell2UserObject(Cell cell, String entitysign, kd.fi.bcm.spread.model.Dimension dim, Map<String, Object> memberMap) {
        // Stores a resolved member map (keys id, name, number) on a dimension cell as a DimMember
        // plus membid, membname, membnumber and entitysign. The display is set to "name|number",
        // which callers may restyle. Entity and merge-node cells also get ec and pc as "id_number"
        // strings, taken from the member's Currency map and from its parent's. Only entity cells
        // get orgCurrency. A missing parent map is treated as empty, so pc is simply not set.
        String name = memberMap.get("name").toString();
        String number = memberMap.get("number").toString();
        IDimMember member = new DimMember(name, number, null, dim);
        member.setId(Long.parseLong(memberMap.get("id").toString()));
        cell.addDim2UserObject(member);
        cell.setUserObject("membid", member.getId());
        cell.setUserObject("membname", name);
        cell.setUserObject("membnumber", number);
        cell.setUserObject("entitysign", entitysign);
        cell.setValue(name + "|" + number);
        if ("bcm_entitymembertree".equals(entitysign) || "bcm_mergenode".equals(entitysign)) {
            Map<String, Object> ec = (Map<String, Object>) memberMap.get(DimTypesEnum.CURRENCY.getNumber());
            Map<String, Object> pc = (Map<String, Object>) ((Map<String, Object>) memberMap.getOrDefault("parent", Collections.emptyMap())).get(DimTypesEnum.CURRENCY.getNumber());
            if (ec != null) {
                cell.setUserObject("ec", ec.get("id") + "_" + ec.get("number"));
                if ("bcm_entitymembertree".equals(entitysign)) cell.setUserObject("orgCurrency",ec.get("id"));
            }
            if (pc != null) cell.setUserObject("pc", pc.get("id") + "_" + pc.get("number"));
        }
    }


    /**
     * 判断科目维度成员是否是汇总节点
     */
    private boolean checkAccountcaltype(String entitysign, String dimNumber, String input) {
        // Tells whether the number typed into a dimension names a calculation-type member. It is
        // used only to give a more specific message when normal resolution found nothing. The
        // member is read through the cached loader by model, dimension number and member number;
        // no match counts as not calculation-type.
        QFilter fmodelid = new QFilter("model", "=", getModelId());
        QFilter fdim = new QFilter("dimension.number", "=", dimNumber);
        fdim.and("number", "=", input).and("dimension.model", "=", getModelId());
        String selectStr = "id,number,iscaltype,";
        DynamicObject obj = BusinessDataServiceHelper.loadSingleFromCache(entitysign, selectStr, new QFilter[]{fmodelid, fdim});
        if (obj != null) {
            return obj.getBoolean("iscaltype");
        }
        return false;
    }


	/**
	 * Map-based member resolution used by single-cell edits. Unlike the DimMemberNode variant, it
	 * keeps going after a per-dimension rule fails (ischeck becomes false), so several messages
	 * can be collected for one row; any failure still returns null. Merge-node input is looked up
	 * in the entity tree. Candidate filters run in order: account validity, non-label storage,
	 * write permission. The per-sign rules then apply to the first survivor.
	 */
	private Map<String, Object> resolveMemberMsgByInput(String input, String entitysign, String dimNumber, int row) {
		boolean ischeck = true;
		List<Map<String, Object>> resultList = batchGetMsgByInput(input,
				entitysign.equals("bcm_mergenode") ? "bcm_entitymembertree" : entitysign, dimNumber);
		Map<String, Object> dimmember;
		if (resultList == null || resultList.isEmpty()) {
			// For Account, an empty lookup may mean the typed number is a calculation-type member.
			// That case gets its own message instead of the generic unresolvable one.
			if ("Account".equals(dimNumber) && kd.bos.util.StringUtils.isNotEmpty(input)) {
				boolean flag = checkAccountcaltype(entitysign, dimNumber, input);
				if (flag){
					this.getErrorCatcher().collectMsg(row, String.format(
							ResManager.loadKDString("%s为计算类成员，不可录入。", "AbstractRptAdjustDraftBasePlugin_4",
									"fi-bcm-formplugin", new Object[0]), input));
					return null;
				}
			}
			this.getErrorCatcher().collectMsg(row,
					String.format(ResManager.loadKDString("%1$s 下的维度成员 %2$s 无法解析。",
							"AbstractRptAdjustDraftBasePlugin_5", "fi-bcm-formplugin", new Object[0]), dimNumber, input));
			return null;
		} else {
			// first unfiltered match, used in the messages below
			dimmember = resultList.get(0);
			// Drops members outside the row account's allowed set. checkAccountDimVal allows
			// everything for the Account dimension itself and for the header row.
			resultList = resultList.stream().filter(member -> checkAccountDimVal(row, dimNumber, member.get("number") + ""))
					.collect(Collectors.toList());
			if (resultList.isEmpty()) {
				this.getErrorCatcher().collectMsg(row,
						String.format(ResManager.loadKDString("%1$s 下的维度成员 %2$s 不符合科目有效性设置。",
								"AbstractRptAdjustDraftBasePlugin_6", "fi-bcm-formplugin", new Object[0]), dimNumber,
								dimmember.get("number") + "|" + dimmember.get("name")));
				return null;
			} else {
				// checkDimMemberStoragetype treats members missing from the cache as passing, so
				// only known label members are removed.
				resultList = resultList.stream().filter(member -> checkDimMemberStoragetype(dimNumber, (String) member.get("number")))
						.collect(Collectors.toList());
				if (resultList.isEmpty()) {
					this.getErrorCatcher().collectMsg(row,
							String.format(ResManager.loadKDString("%1$s 下的维度成员 %2$s 不能为标签类成员。",
									"AbstractRptAdjustDraftBasePlugin_7", "fi-bcm-formplugin", new Object[0]), dimNumber,
									dimmember.get("number") + "|" + dimmember.get("name")));
					return null;
				} else {
					// When the model id is in getLimitedModelListByUser, the write-permission
					// filter is skipped. Otherwise members whose id is not in the user's writable
					// set for this dimension are removed.
					boolean modelManage = MemberPermHelper.getLimitedModelListByUser()
							.contains(this.getAdjustModel().getModelId());
					if (!modelManage) {
						Set<Long> writePermissionIds = MemberPermHelper.getWritePermissionIds(
								DimensionServiceHelper.getDimMembEntityNumByDimNum(dimNumber),
								MemberReader.getDimensionIdByNum(getAdjustModel().getModelId(), dimNumber),
								getAdjustModel().getModelId());
						resultList.removeIf(member -> !writePermissionIds.contains(LongUtil.toLong(member.get("id"))));
						if (resultList.isEmpty()) {
							this.getErrorCatcher().collectMsg(row,
									String.format(ResManager.loadKDString("%1$s 下的维度成员 %2$s 不能为无权或者只读成员。",
											"AbstractRptAdjustDraftBasePlugin_8", "fi-bcm-formplugin", new Object[0]),
											dimNumber, dimmember.get("number") + "|" + dimmember.get("name")));
							return null;
						}
					}

					// From here on, the first surviving candidate is the one validated and
					// returned. The exception is relation processes, where a candidate under the
					// parent node may be picked instead.
					dimmember = resultList.get(0);
					boolean isleaf = (Boolean) dimmember.get("isleaf");
					String number = dimmember.get("number").toString();
					if ("bcm_entitymembertree".equals(entitysign)) {
						dimmember = resultList.get(0);
						int orgScopeType = parseOrgScope();
						// Storage type "1" is rejected for organizations. A missing Currency map
						// or parent map means EC or PC cannot be derived. Either failure is
						// recorded, and the further entity checks are skipped.
						if ("1".equals(dimmember.get("storagetype"))) {
							this.getErrorCatcher().collectMsg(row, ResManager.loadKDString("不可选择存储类型为标签的成员。",
									"AbstractRptAdjustDraftBasePlugin_9", "fi-bcm-formplugin", new Object[0]));
							ischeck = false;
						}

						if (dimmember.get(DimTypesEnum.CURRENCY.getNumber()) == null
								|| dimmember.get("parent") == null) {
							this.getErrorCatcher().collectMsg(row,
									ResManager.loadKDString("组织成员的EC或PC无法解析。", "AbstractRptAdjustDraftBasePlugin_10",
											"fi-bcm-formplugin", new Object[0]));
							ischeck = false;
						}

						if (ischeck) {
							if (OrgRelaProcessMembPool.isRelaProcess(this.getAdjustModel().getProcess())) {
								String rowPlongnumber = null;
								if (this.getAdjustModel().isMergeinspread()) {
									Integer mergeIndex = createOrGetIndexMap().get("bcm_mergenode");
									Cell mergeCell = this.getEffectiveSheet().getCell(row, mergeIndex);
									rowPlongnumber = (String) mergeCell.getUserObject("longnumber");
								}

								// The parent long number comes from the row's merge cell when the
								// merge node is a sheet column and has been set, otherwise from
								// the header entity. Example: parent A!B picks the first candidate
								// whose long number starts with A!B!, so among A!C!X and A!B!Y the
								// second is returned.
								String plongnumber = kd.bos.util.StringUtils.isEmpty(rowPlongnumber)
										? ((DynamicObject) this.getModel().getValue("entity")).getString("longnumber")
										: rowPlongnumber;
								String plongnumberS = plongnumber + "!";
								Optional<Map<String, Object>> op = resultList.stream()
										.filter(p -> p.get("longnumber").toString().startsWith(plongnumberS)).findFirst();
								if (op.isPresent()) {
									dimmember = op.get();
									isleaf = (Boolean) dimmember.get("isleaf");
								} else {
									ischeck = false;
									this.getErrorCatcher().collectMsg(row, ResManager
											.loadKDString("组织节点需为合并节点下的节点。", "AbstractRptAdjustDraftBasePlugin_11",
													"fi-bcm-formplugin", new Object[0]));
								}
							} else if (orgScopeType == 1) {
								// orgScopeType 1 requires a non-leaf organization; a leaf is
								// reported and rejected.
								ischeck = !isleaf;
								if (!ischeck) {
									this.getErrorCatcher().collectMsg(row,
											ResManager.loadKDString("组织节点需为非明细节点",
													"AbstractRptAdjustDraftBasePlugin_12", "fi-bcm-formplugin",
													new Object[0]));
								}
							}
						}
					} else if ("bcm_processmembertree".equals(entitysign)) {
						// Process members must belong to the numbers of the adjust type given by
						// the opentype form parameter. For RPT, ifProcessOnlyIRpt chooses between
						// the RPTLEAF and RPTNOLEAF number lists, and a null answer skips that
						// extra test. A rejected process adds no message.
						String opentype = (String) this.getFormCustomParam("opentype");
						AdjustTypeEnum type = AdjustTypeEnum.getAdjustTypeByVal(opentype);
						if (type.getNumbers().contains(number)) {
							if (type == AdjustTypeEnum.RPT) {
								Boolean onlyirpt = this.ifProcessOnlyIRpt(row);
								if (onlyirpt != null) {
									ischeck = onlyirpt && AdjustTypeEnum.RPTLEAF.getNumbers().contains(number)
											|| !onlyirpt && AdjustTypeEnum.RPTNOLEAF.getNumbers().contains(number);
								}
							}
						} else {
							ischeck = false;
						}
					} else if (entitysign.equals("bcm_currencymembertree")) {
						// Currency needs a leaf that is neither DC nor EC (case-insensitive); this
						// rule fails without adding a message.
						ischeck = isleaf && !number.equalsIgnoreCase("DC") && !number.equalsIgnoreCase("EC");
					} else if (entitysign.equals("bcm_accountmembertree")) {
						// Account rules, each adding its own message: leaf only, a debit/credit
						// direction other than NONE, not a label (storage type 1), and not a text,
						// date or enum data type.
						if (!isleaf) {
							ischeck = false;
							this.getErrorCatcher()
									.collectMsg(row,
											String.format(
													ResManager.loadKDString("%s 维度请选择明细成员。",
															"AbstractRptAdjustDraftBasePlugin_13",
															"fi-bcm-formplugin", new Object[0]),
													dimNumber));
						}

						if (DrCRDirectEnum.NONE.getOIndex().equals(dimmember.get("drcrdirect"))) {
							ischeck = false;
							this.getErrorCatcher().collectMsg(row,
									AdjustCheckDimMemValidator.acctDirectTextmessage());
						}

						if ("1".equals(dimmember.get("storagetype"))) {
							ischeck = false;
							this.getErrorCatcher().collectMsg(row, String.format(
									ResManager.loadKDString("%s是标签类成员，不可编辑当前借贷方单元格。",
											"AbstractRptAdjustDraftBasePlugin_14", "fi-bcm-formplugin", new Object[0]),
									dimmember == null ? "" : dimmember.get("number")));
						}

						if (DataTypeEnum.TXT.index.equals(dimmember.get("datatype"))
								|| DataTypeEnum.DATETP.index.equals(dimmember.get("datatype"))
								|| DataTypeEnum.ENUMTP.index.equals(dimmember.get("datatype"))) {
							ischeck = false;
							this.getErrorCatcher().collectMsg(row,
									String.format(
											ResManager.loadKDString("%1$s是%2$s成员，不可生成数据。",
													"AbstractRptAdjustDraftBasePlugin_15", "fi-bcm-formplugin",
													new Object[0]),
											dimmember == null ? "" : dimmember.get("number"),
											DataTypeEnum.getDataTypeEnumByIndex(dimmember.get("datatype").toString())
													.getName()));
						}
					} else if (entitysign.equals("bcm_mergenode")) {
						// Merge nodes need EC/PC data and must be non-leaf organizations.
						if (dimmember.get(DimTypesEnum.CURRENCY.getNumber()) == null
								|| dimmember.get("parent") == null) {
							this.getErrorCatcher().collectMsg(row,
									ResManager.loadKDString("组织成员的EC或PC无法解析。", "AbstractRptAdjustDraftBasePlugin_10",
											"fi-bcm-formplugin", new Object[0]));
							ischeck = false;
						}

						if (isleaf) {
							ischeck = false;
							this.getErrorCatcher().collectMsg(row,
									ResManager.loadKDString("父级组织维度请选择非明细成员。",
											"AbstractRptAdjustDraftBasePlugin_16", "fi-bcm-formplugin", new Object[0]));
						}
					} else if (!isleaf) {
						// Any other dimension must be a leaf member.
						ischeck = false;
						this.getErrorCatcher().collectMsg(row,
								String.format(ResManager.loadKDString("%s 维度请选择明细成员。",
										"AbstractRptAdjustDraftBasePlugin_13", "fi-bcm-formplugin", new Object[0]), dimNumber));
					}

					// The member map is returned only when every rule passed; the caller then
					// writes it into the cell.
					return ischeck ? dimmember : null;
				}
			}
		}
	}

	/**
	 * Returns false only for members found in the model's cache with LABEL storage; a number
	 * missing from the cache passes.
	 */
	private boolean checkDimMemberStoragetype(String dimNumber, String number) {
		String modelNum = MemberReader.findModelNumberById(getAdjustModel().getModelId());
		IDNumberTreeNode tree = MemberReader.findMemberByNumber(modelNum, dimNumber, number);
		return ((Object) IDNumberTreeNode.NotFoundTreeNode).equals(tree) || tree.getStorageType() != StorageTypeEnum.LABEL;
	}

	/**
	 * An empty allowed set means the account places no rule on this dimension, so any member
	 * passes. Otherwise the member number must be listed.
	 */
	protected boolean checkAccountDimVal(int row, String dimNumber, String memeberNum) {
		Set<String> dimValList = this.getAccountDimValMapWithRowIndex(row, dimNumber);
		return dimValList.isEmpty() || dimValList.contains(memeberNum);
	}

	/**
	 * Handles typed values in non-dimension columns. A null value, and any value in the groupnum
	 * or dseq columns, takes the last branch and writes null, so group and sequence numbers can
	 * only be set by the grouping and numbering code. Amount columns are parsed and rounded, and
	 * entryrowtype accepts only 1 or 2. entrysource and ischanged are overwritten with their
	 * computed values whatever was typed.
	 */
	protected void handleUpdateNoDimensionValueEvent(Cell cell, String entitysign) {
		if (cell == null) {
			return;
		}
		if (cell.getValue() != null && !"groupnum".equals(entitysign) && !"dseq".equals(entitysign)) {
			Map<String, Integer> indexmap = this.createOrGetIndexMap();
			String input = cell.getValue().toString();
			// Typing the exchange-rate or conversion difference label into the description marks
			// the row type as 2; the description text itself is kept.
			if ("description".equals(entitysign)) {
				Cell entryRowTypeCell = this.getEffectiveSheet().getCell(cell.getRow(),
						indexmap.get("entryrowtype"));
				if (this.getRateDiffText().equals(input.trim())) {
					this.getAdjustSheetHandler().setCellValue(entryRowTypeCell.getRow(), entryRowTypeCell.getCol(),
							"2");
				} else if (this.getConvertDiffText().equals(input.trim())) {
					this.getAdjustSheetHandler().setCellValue(entryRowTypeCell.getRow(), entryRowTypeCell.getCol(),
							"2");
				}

				this.getAdjustSheetHandler().setCellValue(cell.getRow(), cell.getCol(), input);
			} else if (entitysign.startsWith("credit") || entitysign.startsWith("debit")
					|| entitysign.startsWith("summoney") || entitysign.startsWith("rate")
					|| entitysign.startsWith("cvtbeforecredit") || entitysign.startsWith("cvtbeforedebit")
					|| entitysign.startsWith("cvtbeforesummoney")) {
				boolean isValidity = true;
				if (cell.getValue() == null) {
					isValidity = false;
				} else {
					// InvestUtils returns null for text it cannot parse, which clears the cell and
					// shows a tip. Parsed values are written back as BigDecimal and then pass
					// through handleCurrencyScale for the range check and rounding.
					BigDecimal bic = InvestUtils.convertToBigDecimal(cell.getValue());
					if (bic != null) {
						this.getAdjustSheetHandler().setCellValue(cell.getRow(), cell.getCol(), bic);
						this.handleCurrencyScale(cell);
					} else {
						isValidity = false;
						this.getView().showTipNotification(ResManager.loadKDString("请填入合法的数值。",
								"AbstractRptAdjustDraftBasePlugin_17", "fi-bcm-formplugin", new Object[0]));
					}
				}

				if (!isValidity) {
					this.getAdjustSheetHandler().setCellValue(cell.getRow(), cell.getCol(), null);
				}
				
			} else if ("entryrowtype".equals(entitysign)) {
				// Row type accepts only the text 1 or 2; anything else is cleared.
				if (!input.equalsIgnoreCase("1") && !input.equalsIgnoreCase("2")) {
					this.getAdjustSheetHandler().setCellValue(cell.getRow(), cell.getCol(), null);
				}
			}else if ("entrysource".equals(entitysign)) {
				// Entry source cannot be edited by the user: any typed value is replaced by 4 on a
				// linkage page and 3 otherwise.
				this.getAdjustSheetHandler().setCellValue(cell.getRow(), cell.getCol(),
						Integer.toString(this.isLinkPage() ? 4 : 3));
			}else if ("ischanged".equals(entitysign)) {
				// Any edit to the changed flag sets it to 1.
				this.getAdjustSheetHandler().setCellValue(cell.getRow(), cell.getCol(),
						"1");
			}
		} else {
			this.getAdjustSheetHandler().setCellValue(cell.getRow(), cell.getCol(), null);
		}
	}

	/**
	 * Clears the row's Entity cell and, when present, its Currency cell: user objects, data-domain
	 * flag and value. Both updates go to the client in one call. An Entity column is required; a
	 * Currency column is optional.
	 */
	private void deleteCellEntity(int row) {
		List<Map<String, Object>> cellValues = new ArrayList<>(10);
		Map<String, Integer> indexmap = this.createOrGetIndexMap();
		int column = indexmap.get("Entity");
		Integer currcolumn = indexmap.get("Currency");
		Cell cell = this.getEffectiveSheet().getCell(row, column);
		cell.clearAllUserObject();
		cell.setMdDataDomain(false);
		cell.setValue((Object) null);
		cellValues.add(AdjustModelUtil.packedUpdateCellMap(row, column, null));
		if (currcolumn != null) {
			cell = this.getEffectiveSheet().getCell(row, currcolumn);
			cell.clearAllUserObject();
			cell.setMdDataDomain(false);
			cell.setValue((Object) null);
			cellValues.add(AdjustModelUtil.packedUpdateCellMap(row, currcolumn, null));
		}

		this.mergeInvokeUpdateValueCommands(cellValues);
	}

	/**
	 * Converts the account's allowed member ids for one dimension into member numbers through the
	 * global cache. An account without rules for the dimension yields an empty set, which
	 * checkAccountDimVal treats as no restriction.
	 */
	protected Set<String> getAccountDimValMapWithCache(Long accId, String dimnumber) {
		Set<String> result = new HashSet<>(10);
		Map<String, Set<Long>> accountDimValMap = AccountMemberUtil.getAccountDimValMapWithGlobalCache(accId,
				this.getModelId());
		if (accountDimValMap != null && accountDimValMap.size() > 0 && accountDimValMap.get(dimnumber) != null) {
			accountDimValMap.get(dimnumber).forEach(p -> {
				IDNumberTreeNode memNode = MemberReader.findMemberById(this.getModelId(),
						DimensionServiceHelper.getDimMembEntityNumByDimNum(dimnumber), p);
				result.add(memNode.getNumber());
			});
		}

		return result;
	}

	/**
	 * Looks up the allowed member numbers for a dimension from the account in the same row. The
	 * header row, the Account dimension itself, and rows whose account cell holds no member return
	 * an empty set, meaning unrestricted.
	 */
	protected Set<String> getAccountDimValMapWithRowIndex(int row, String dimnumber) {
		if (row != 0 && !"Account".equalsIgnoreCase(dimnumber)) {
			Map<String, Integer> indexMap = this.createOrGetIndexMap();
			int accountIndex = indexMap.get("Account");
			Cell accountCell = this.getEffectiveSheet().getCell(row, accountIndex);
			if (accountCell.getUserObject().getMemberFromUserObject() != null
					&& !accountCell.getUserObject().getMemberFromUserObject().isEmpty()) {
				Object membid = accountCell.getUserObject("membid");
				if (membid != null) {
					return this.getAccountDimValMapWithCache(Long.valueOf(membid.toString()), dimnumber);
				}
			}
		}

		return new HashSet<>(2);
	}

	/**
	 * Spread F7 click, lookup and lookup filter are no-ops here; F7 results arrive through
	 * setSpreadF7Item and closedCallBack.
	 */
	@Override
	public void spreadF7Click(int row, int col) {
	}

	public void spreadF7LookUpData(LookUpDataArgs args) {
	}

	protected void spreadF7LookUpDataFilter(QFilter filter, LookUpDataArgs args) {
	}

	/**
	 * An F7 pick is treated like typing the member number into the cell, so it gets the same
	 * resolution and cascades; destory runs afterwards.
	 */
	public void setSpreadF7Item(F7ItemFillBackArgs arg) {
		this.handleUpdateCellvalue(arg.getR(), arg.getC(), arg.getNumber());
		this.destory();
	}

	/**
	 * Drops the cached adjust model and spread before the base call so both are rebuilt for the
	 * new data, then caches the rebuilt spread. maxgroup is kept from the page cache when present,
	 * otherwise taken from the form parameter, and stored back. Statuses in interseq are shown
	 * with the audit text; other statuses use their own text.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		this.adjust = null;
		this.spread = null;
		super.afterCreateNewData(e);
		this.cacheSpreadModel();
		String maxgroup = this.getPageCache().get("maxgroup");
		if (maxgroup == null && this.getFormCustomParam("maxgroup") != null) {
			maxgroup = this.getFormCustomParam("maxgroup").toString();
		}

		this.getPageCache().put("maxgroup", maxgroup);
		if (this.getAdjustModel() != null) {
			if (interseq.contains(this.getAdjustModel().getStatus())) {
				this.setDisplayContent(RptAdjustStatusEnum.AUDIT.text());
			} else {
				this.setDisplayContent(RptAdjustStatusEnum.getStatusEnumBy(this.getAdjustModel().getStatus()).text());
			}
		}

	}

    /**
     * Sends the context-menu items to hide to the client. Paste variants, column insert and
     * delete, and rich text are always hidden. The toolbar call and two workbook options follow:
     * pasting beyond the selected range is allowed, and copying and pasting of external
     * spreadsheet styles is turned off.
     */
    protected void hideContextMenuItems() {
        List<Map<String, Object>> MenuItems = new ArrayList<>(10);
        // 隐藏选择性粘贴
        MenuItems.add(MapInitHelper.ofMap(
                SpreadProperties.HideContextMenuItemsMethod.NAME.k(),
                SpreadProperties.ContextMenuItemNamesEnum.pasteAll,
                SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(),
                SpreadProperties.ContextMenuItemNamesEnum.pasteFormatting,
                SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(),
                SpreadProperties.ContextMenuItemNamesEnum.pasteFormula,
                SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(),
                SpreadProperties.ContextMenuItemNamesEnum.pasteOptions,
                SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(),
                SpreadProperties.ContextMenuItemNamesEnum.pasteValues,
                SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(),
                SpreadProperties.ContextMenuItemNamesEnum.insertColumns,
                SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(),
                SpreadProperties.ContextMenuItemNamesEnum.deleteColumns,
                SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(),
                SpreadProperties.ContextMenuItemNamesEnum.pasteValuesFormatting,
                SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(),
                SpreadProperties.ContextMenuItemNamesEnum.pasteFormulaFormatting,
                SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(),
                SpreadProperties.ContextMenuItemNamesEnum.insertColMany,
                SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(),
                SpreadProperties.ContextMenuItemNamesEnum.richText,
                SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        // In commit, ratify and audit status, row insert, paste-all and row delete are hidden as
        // well. The status is read from the cached adjust model; with no model, only the
        // always-hidden items are sent.
        if (getAdjustModel() != null
                && (RptAdjustStatusEnum.COMMIT.status().equals(getAdjustModel().getStatus())
                || RptAdjustStatusEnum.RATIFY.status().equals(getAdjustModel().getStatus())
                || RptAdjustStatusEnum.AUDIT.status().equals(getAdjustModel().getStatus()))) {
            //提交，批准，审核状态，不可以插行，删行，复制
            MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(),
                    SpreadProperties.ContextMenuItemNamesEnum.insertRows,
                    SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
            MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(),
                    SpreadProperties.ContextMenuItemNamesEnum.pasteAll,
                    SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
            MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(),
                    SpreadProperties.ContextMenuItemNamesEnum.deleteRows,
                    SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));

        }
        SpreadClientInvoker.invokeHideContextMenuItems(this.getClientViewProxy(), this.getSpreadKey(), MenuItems);

        //隐藏按钮
        SpreadClientInvoker.invokeSpreadToolBarItems(this.getView().getService(IClientViewProxy.class), "adjustreport",
                true);

        // 设置是否支持粘贴超出选中区域的范围
        SpreadClientInvoker.invokeSetWorkbookOptions(this.getClientViewProxy(), this.getSpreadKey(),
                MapInitHelper.ofMap(SpreadProperties.SetWorkbookOptions.allowExtendPasteRange.k(), true));
        // 关闭电子表格和Excel文件样式的复制和粘贴。
        SpreadClientInvoker.invokeSetWorkbookOptions(this.getClientViewProxy(), this.getSpreadKey(),
                MapInitHelper.ofMap(SpreadProperties.SetWorkbookOptions.AllowCopyPasteExcelStyle.k(), false));
    }


    /**
     * Nothing is done beyond the base binding; the null check returns early for forms opened
     * without an adjust model.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        if (getAdjustModel() == null) {
            return;
        }
    }

    /**
     * Close guard. With unsaved edits, the user is asked whether to save when the page may save:
     * it is not a linkage page lacking a source, it has operation permission plus btn_save
     * permission, and its status is back, save or temp-save. The close is then cancelled, and the
     * answer is handled in confirmCallBack under save_comfirm. In every other case the edit mutex
     * is released and the close goes ahead, so unsaved edits on a page that may not save are
     * dropped without a prompt.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        if (getAdjustModel() == null) {
            return;
        }
        if (isModifyStatus()) {
            boolean linkPageWithoutSource = isLinkPage() && getAdjustModel().getLinkagelinksourceId() == 0;
            // getOrDefault treats a missing btn_save permission entry as allowed (1).
            boolean hasSavePerm = getOperationPerm() && (int) getButtonsPerm("btn_save").getOrDefault("btn_save", 1) == 1;
            boolean statusCanSave = Arrays.asList(RptAdjustStatusEnum.BACK.status(), RptAdjustStatusEnum.SAVE.status(),
                    RptAdjustStatusEnum.TEMPSAVE.status()).contains(getAdjustModel().getStatus());
            if (!linkPageWithoutSource && hasSavePerm && statusCanSave) { // 联动分录且修改但未来源同步时不提示
                getView().showConfirm(
                        ResManager.loadKDString("分录发生了变化，是否进行保存？", "AbstractRptAdjustDraftBasePlugin_20", "fi-bcm-formplugin", new Object[0]),
                        MessageBoxOptions.YesNo,
                        new ConfirmCallBackListener("save_comfirm", this));
                e.setCancel(true);
            } else {
                releaseMutexLock();
            }
        } else {
            releaseMutexLock();
        }
    }

    /**
     *  页面销毁是没有alert
     */
    @Override
    public void pageRelease(EventObject e) {
        // Releases the edit mutex when the page is destroyed without going through the close
        // prompt.
        releaseMutexLock();
    }

    /**
     * 释放互斥锁
     */
    public void releaseMutexLock() {
        // Releases the bcm_rptadjust adjustdata mutex, keyed by the entry id as text, only when
        // the lock record names the current request's user. A page that never obtained the lock
        // leaves another user's lock in place.
        String number = getAdjustModel().getId() + "";
        if (kd.bos.util.StringUtils.isNotEmpty(number)) {
            Map<String, String> lockInfo = MutexServiceHelper.getLockInfo(number, "bcm_rptadjust", "adjustdata");
            if (lockInfo != null && lockInfo.get("userid").equals(RequestContext.getOrCreate().getUserId())) {
                MutexServiceHelper.release(number, "bcm_rptadjust", "adjustdata");
            }
        }
    }

    /**
     * Registers for the toolbarap item clicks handled in itemClick.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("toolbarap");
    }

    /**
     * Toolbar dispatcher. beforeActionCheck may stop the action first and show collected errors;
     * otherwise the item key selects the business action. Save, submit and temp-save only start
     * the client round trip; the data is written when actionSave or actionTempSave receives the
     * spread JSON.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        OperationResult operationResult = new OperationResult();
        //前置校验
        if (!beforeActionCheck(key, operationResult)) {
            if (operationResult.getAllErrorInfo().size() > 0) {
                ShowOperationMsgUtil.showOperationResultMulti(operationResult, "", getView(), null);
            }
            return;
        }
        //按钮具体业务
        if ("btn_tempsave".equals(key)) {
            // Multi-currency temp-save goes through the full invokeSaveEvent preparation.
            // Single-currency temp-save skips numbering and balance checks and asks the client
            // directly for the spread JSON, which is delivered to actionTempSave.
            if (isMultiCurrencySave()) {
                invokeSaveEvent(RptAdjustStatusEnum.TEMPSAVE.number());
            } else {
                Map<String, String> params = new HashMap<>(16);
                params.put("callback", "invokeAction");
                params.put("invokemethod", "actionTempSave");
                SpreadClientInvoker.invokeGetSpreadJsonMethod(getClientViewProxy(), "adjustreport", params);
            }
        } else if ("btn_save".equals(key)) {
            // The model is cached right after the request; the actual write happens later in
            // actionSave.
            invokeSaveEvent(RptAdjustStatusEnum.SAVE.number());
            cacheAdjustModel(adjust);
        } else if ("btn_submit".equals(key)) {//提交
            invokeSaveEvent(RptAdjustStatusEnum.COMMIT.number());
        } else if ("btn_cancel_submit".equals(key)) {//撤销提交
            // Cancel actions pass true, so flowStatusOperation builds an
            // AdjustFlowCancelOperation. Cancel-ratify also refreshes enablement and visibility
            // here.
            this.flowStatusOperation(AdjustOperTypeEnum.CANCELCOMITOPERATION, RptAdjustStatusEnum.CANCEL_COMMIT, true);
        } else if ("btn_cancel_ratify".equals(key)) {
            this.flowStatusOperation(AdjustOperTypeEnum.CANCELRATIFYOPERATION, RptAdjustStatusEnum.CANCEL_RATIFY, true);
            setEnable();
            setVisible();
        } else if ("btn_ratify".equals(key)) {//批准
            this.flowStatusOperation(AdjustOperTypeEnum.RATIFYOPERATION, RptAdjustStatusEnum.RATIFY, false);
        } else if ("btn_audit".equals(key)) {//审核
            // Model parameter CM046 switches audit to the automatic-audit operation, which refuses
            // to run while the page has unsaved edits.
            if (ConfigServiceHelper.getBoolParam(getAdjustModel().getModelId(), "CM046")) {
                if (isModifyStatus()) {
                    getView().showTipNotification(ResManager.loadKDString("分录有了修改，请先保存。", "AbstractRptAdjustDraftBasePlugin_43", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                this.flowStatusOperation(AdjustOperTypeEnum.AUTOAUDITOPERATION, RptAdjustStatusEnum.AUDIT, false);
            } else {
                this.flowStatusOperation(AdjustOperTypeEnum.AUDITOPERATION, RptAdjustStatusEnum.AUDIT, false);
            }
        } else if ("btn_back".equals(key)) {
            // Back runs its operation without the table mutex. On success it updates status, back
            // user and time in the cached model, logs the action, relocks the sheet for the new
            // status and calls the afterBack hook. On failure it shows the result message followed
            // by the first error message.
            long id = getAdjustModel().getId();

            DynamicObject one = getRptAdjustById(id);
            if (one != null) {
                //打回调用公共的AdjustFlowOperation
                AdjustFlowOperation adSubOp = new AdjustFlowCancelOperation(getModelId(), Collections.singletonList(id), AdjustOperTypeEnum.BACKOPERATION);
                //打回不需要锁表操作
                adSubOp.setOpenMutex(false);
                adSubOp.excute();
                operationResult = adSubOp.getOperationResult();
                if (operationResult.isSuccess()) {//打回成功
                    //更新打回状态和其他信息
                    getAdjustModel().setStatus(RptAdjustStatusEnum.BACK.status());
                    getAdjustModel().setCallBackerId(getUserId());
                    getAdjustModel().setCallBackTime(TimeServiceHelper.now());
                    //缓存调整单
                    cacheAdjustModel(adjust);
                    writeOperationLogForConsole(AdjustOperTypeEnum.BACKOPERATION.getName(), true);
                    //更新显示状态
                    setDisplayContent(RptAdjustStatusEnum.BACK.text());
                    //修改模型状态并加锁
                    lockAuditedSheet();
                    //打回后的操作
                    afterBack();
                    getView().showSuccessNotification(ResManager.loadKDString("已打回。", "AbstractRptAdjustDraftBasePlugin_23", "fi-bcm-formplugin", new Object[0]));
                } else {
                    String error = operationResult.getMessage() == null ? "" : operationResult.getMessage();
                    if (!operationResult.getAllErrorInfo().isEmpty()) {
                        error += operationResult.getAllErrorInfo().get(0).getMessage();
                    }
                    writeOperationLogForConsole(AdjustOperTypeEnum.BACKOPERATION.getName(), false);
                    getView().showErrorNotification(ResManager.loadKDString("打回失败：", "AbstractRptAdjustDraftBasePlugin_25", "fi-bcm-formplugin", new Object[0]).concat(error));
                }
            }
        } else if ("btn_export".equals(key)) {//导出excel
            // Exports the sheet on the client as a spreadsheet file, named after the entry or
            // after a default label when the name is empty.
            Map<String, Object> map = new HashMap<>(16);
            String name = getAdjustModel().getName();
            if (kd.bos.util.StringUtils.isEmpty(name)) {
                name = ResManager.loadKDString("底稿式分录", "AbstractRptAdjustDraftBasePlugin_26", "fi-bcm-formplugin", new Object[0]);
            }
            map.put(SpreadProperties.ExportExcelFileMethod.FILENAME.k(), name);
            SpreadClientInvoker.invokeExportExcelFileMethod(this.getClientViewProxy(), "adjustreport", map);
            writeOperationLogForConsole(ResManager.loadKDString("导出", "AbstractRptAdjustDraftBasePlugin_27", "fi-bcm-formplugin", new Object[0]), true);
        } else if ("btn_viewlinkage".equals(key)) {//查看生成的联动流程
            actionViewLinkage();
        } else if ("btn_viewadjust".equals(key)) {//查看来源流程
            actionViewSourcePage();
        } else if ("btn_createlinkage".equals(key) || "btn_createlinkage2".equals(key)) {
            //生成联动
            if (isLinkPage() || hasLinkage()) {//已生成联动流程的,当次弹框提示是否生成
                // An entry that is a linkage page, or already has linkage, is asked first in a
                // modal dialog, whose answer comes back in closedCallBack under
                // confirm_creatlinkage. A first linkage is built straight away without keeping
                // manual changes.
                FormShowParameter parameter = new FormShowParameter();
                parameter.setCloseCallBack(new CloseCallBack(this, "confirm_creatlinkage"));
                parameter.setFormId("bcm_confirm_creatlinkage");//已关联分录,生成
                parameter.setCaption(isLinkPage()
                        ? ResManager.loadKDString("更新联动分录", "AbstractRptAdjustDraftBasePlugin_29", "fi-bcm-formplugin", new Object[0])
                        : ResManager.loadKDString("生成联动分录", "AbstractRptAdjustDraftBasePlugin_30", "fi-bcm-formplugin", new Object[0]));
                // 以模态窗样式打开。
                parameter.getOpenStyle().setShowType(ShowType.Modal);
                getView().showForm(parameter);
            } else {
                doRebuildLinkage(false);
            }
        } else if ("btn_group".equals(key)) {//分组
            //选择行
            List<Integer> rowList = getSelectRows().stream().filter(rowIndex -> rowIndex > 0).
                    filter(rowIndex -> !isEmptyRow(rowIndex)).collect(Collectors.toList());
            // Manual grouping: the selected rows below the header that hold data all receive the
            // next group number. Example: existing groups G1 and G3 give the selected rows G4.
            if (rowList.size() > 0) {
                int groupMaxNum = getMaxGroupNum();//分组序号最大值
                Map<String, Integer> indexmap = createOrGetIndexMap();
                int groupCol = indexmap.get("groupnum");//取得分组列Index
                //将gridnum G+最大数
                Sheet sheet = getEffectiveSheet();
                List<Map<String, Object>> cellValues = new ArrayList<>(10);
                setGroupCellValue(rowList, groupCol, sheet, cellValues, "G" + groupMaxNum);
                SpreadClientInvoker.invokeUpdataValueMethod(this.getClientViewProxy(), "adjustreport", cellValues);
                //缓存spread
                cacheSpreadModel();
                setModifyStatus(true);
                getView().showSuccessNotification(ResManager.loadKDString("分组设置完成。", "AbstractRptAdjustDraftBasePlugin_31", "fi-bcm-formplugin", new Object[0]));
            } else {
                getView().showTipNotification(ResManager.loadKDString("请选择数据。", "AbstractRptAdjustDraftBasePlugin_32", "fi-bcm-formplugin", new Object[0]));
            }
        } else if ("btn_autogroup".equals(key)) {//自动分组
            //保存取序号;先取序
            boolean setSeq = setSeq();
            // Auto grouping numbers the rows first, then checks the balance. In balanced mode that
            // check puts all rows still without a group into one new group. The page is marked
            // modified and collected errors are shown even when numbering fails.
            if (setSeq) {
                @SuppressWarnings("unchecked")
                List<Integer> effectRow = (List<Integer>) deSerializedBytes(getPageCache().get("effectRow"));
                boolean isSuccess = checkBalanceAndGroupingForSave(effectRow, Integer.toString(getAdjustModel().getBalancetype()));
                if (isSuccess) {
                    getView().showSuccessNotification(ResManager.loadKDString("分组完成。", "AbstractRptAdjustDraftBasePlugin_33", "fi-bcm-formplugin", new Object[0]));
                }
            }
            setModifyStatus(true);
            afterCollectError();
        } else if ("btn_cleargroup".equals(key)) {//取消分组
            // Clears the group numbers of the selected rows; clearGroupNum skips the header row.
            List<Integer> list = getSelectRows();
            clearGroupNum(list);
            setModifyStatus(true);
        } else if ("btn_clearallgroup".equals(key)) {//取消全部分组
            //先谨慎一点，取消全部组，使用所有的行数
            List<Integer> list = new ArrayList<>(this.getEffectiveSheet().getMaxRowCount());
            // Every row from 1 up to the sheet's maximum row count minus one is cleared, whether
            // or not it holds data.
            for (int i = 1; i < this.getEffectiveSheet().getMaxRowCount(); i++) {
                list.add(i);
            }
            clearGroupNum(list);
            setModifyStatus(true);
        } else if ("btn_normal_to_period".equals(key)||"btn_normal_to_year".equals(key)
                ||"btn_continue_to_normal".equals(key)) {//切换分录类型
            changeJournalType(key);
        } else if ("btn_checkbalance".equals(key)) {
            //分录平衡检查
            BalanceTypeEnum balanceTypeEnum = BalanceTypeEnum.getEnumByIndex(Integer.parseInt(getModel().getValue("balancetype").toString()));
            // Balance check using the balance type currently selected on the form, not the saved
            // one, over the cached effect rows. Unbalanced groups are listed with their details.
            AdjustBalanceCheckService adjustBalanceCheckService = new AdjustBalanceCheckService(getModelId());
            Map<String, AdjustBalanceCheckModel> adjustBalanceCheckResultMap =
                    adjustBalanceCheckService.checkAdjustBalance(this.isMultiCurrencySave(), balanceTypeEnum.getIndex(), getAdjustModel(), getEffectiveSheet(), getEffectRows());
            List<String> infos = adjustBalanceCheckService.getNonBalanceDataWithInfo(balanceTypeEnum, adjustBalanceCheckResultMap);

            if (infos.isEmpty()) {
                getView().showSuccessNotification(ResManager.loadKDString("校验通过。", "AbstractRptAdjustDraftBasePlugin_97", "fi-bcm-formplugin", new Object[0]));
            } else {
                String msg = ResManager.loadKDString("分录平衡检查", "AbstractRptAdjustDraftBasePlugin_99", "fi-bcm-formplugin", new Object[0]);
                ShowOperationMsgUtil.showOperationResultMulti(infos, msg, this.getView(), msg);
            }
        }
        // Runs after every action that did not return early; it does nothing in this class.
        setEnable();
    }

	/**
	 * 状态处理
	 *
	 * @param operTypeEnum 操作类型
	 * @param statusEnum   状态枚举
	 */
	private void flowStatusOperation(AdjustOperTypeEnum operTypeEnum, RptAdjustStatusEnum statusEnum,
			boolean isCancelOpertaion) {
		// Runs a workflow status change on this entry and mirrors the result into the cached model
		// and the status bar. AUTOAUDIT uses AdjustAutoAuditOperation, cancel actions use
		// AdjustFlowCancelOperation, and the rest use AdjustFlowOperation; all are executed
		// through the AdjustFlowOperation type. Success requires isSuccess and no error entries.
		// Failure collects the operation name, the first error and the result message as
		// page-level errors at row -1.
		Object operation;
		long id = getAdjustModel().getId();// 获取分录id
		DynamicObject one = getRptAdjustById(id);// 获取分录实体
		if (one != null) {// 实体校验
			if (AdjustOperTypeEnum.AUTOAUDITOPERATION == operTypeEnum) {
				operation = new AdjustAutoAuditOperation(getModelId(), Collections.singletonList(id));
			} else if (isCancelOpertaion) {
				operation = new AdjustFlowCancelOperation(getModelId(), Collections.singletonList(id), operTypeEnum);
			} else {
				operation = new AdjustFlowOperation(getModelId(), Collections.singletonList(id), operTypeEnum);// 创建操作
			}
			((AdjustFlowOperation) operation).excute();// 执行
			OperationResult operationResult = ((AdjustFlowOperation) operation).getOperationResult();// 获取结果
			// Only audit, cancel-submit and cancel-ratify set the model status here; ratify and
			// back update only their user and time fields. Every success then updates modifier and
			// time, caches the model, relocks the sheet and shows a tip.
			if (operationResult.isSuccess() && operationResult.getAllErrorInfo().size() <= 0) {// 执行成功
				setDisplayContent(statusEnum.text());
				if (operTypeEnum == AdjustOperTypeEnum.AUDITOPERATION
						|| operTypeEnum == AdjustOperTypeEnum.AUTOAUDITOPERATION) {
					getAdjustModel().setStatus(RptAdjustStatusEnum.AUDIT.status());
					getAdjustModel().setReviewerId(getUserId());
					getAdjustModel().setReviewTime(TimeServiceHelper.now());
					setDisplayContent(RptAdjustStatusEnum.AUDIT.text());
				} else if (operTypeEnum == AdjustOperTypeEnum.RATIFYOPERATION) {
					getAdjustModel().setRatifierId(getUserId());
					getAdjustModel().setRatifyTime(TimeServiceHelper.now());
					afterRatify();
				} else if (operTypeEnum == AdjustOperTypeEnum.BACKOPERATION) {
					getAdjustModel().setCallBackerId(getUserId());
					getAdjustModel().setCallBackTime(TimeServiceHelper.now());
					afterBack();
				} else if (operTypeEnum == AdjustOperTypeEnum.CANCELCOMITOPERATION) {
					getAdjustModel().setStatus(RptAdjustStatusEnum.SAVE.status());
					getAdjustModel().setCancelSubmitterId(getUserId());
					getAdjustModel().setCancelSubmitTime(TimeServiceHelper.now());
					setDisplayContent(RptAdjustStatusEnum.SAVE.text());
				} else if (operTypeEnum == AdjustOperTypeEnum.CANCELRATIFYOPERATION) {
					getAdjustModel().setStatus(RptAdjustStatusEnum.COMMIT.status());
					setDisplayContent(RptAdjustStatusEnum.COMMIT.text());
				}

				getAdjustModel().setModifierId(getUserId());
				getAdjustModel().setModifyTime(TimeServiceHelper.now());
				cacheAdjustModel(adjust);
				this.writeOperationLogForConsole(operTypeEnum.getName(), true);
				lockAuditedSheet();
				getView().showSuccessNotification(
						String.format(ResManager.loadKDString("%s成功。", "AbstractRptAdjustDraftBasePlugin_38", "fi-bcm-formplugin"),
								statusEnum.text()));
			} else {
				getErrorCatcher().collectErrorMsg(-1,
						String.format(ResManager.loadKDString("%s失败：", "AbstractRptAdjustDraftBasePlugin_39", "fi-bcm-formplugin"), operTypeEnum.getName()));
				getErrorCatcher().collectErrorMsg(-1,
						operationResult.getAllErrorInfo().get(0).getMessage());
				getErrorCatcher().collectErrorMsg(-1, operationResult.getMessage());
				this.writeOperationLogForConsole(operTypeEnum.getName(), false);
			}
		}
	}

	/**
	 * 获取cache中的受影响行
	 *
	 * @return cache中的受影响行
	 */
	protected java.util.List<Integer> getEffectRows() {
		// Rows holding entry data, stored serialized in the page cache under effectRow. An absent
		// or empty value yields a new empty list.
		String cache = getPageCache().get("effectRow");
		if (kd.bos.util.StringUtils.isEmpty(cache)) {
			return new ArrayList<>(10);
		}
		return (List<Integer>) deSerializedBytes(cache);
	}

	/**
	 * 操作前校验分录状态
	 *
	 * @return boolean 是否允许继续操作
	 */
	private boolean beforeActionCheck(String key, OperationResult operationResult) {
		// Gatekeeper for toolbar actions; a page without a model allows everything. Otherwise the
		// entry must still exist, except for btn_refresh_style and new pages. Linkage creation
		// needs a saved, unmodified entry whose linkage counterpart is neither committed nor
		// audited. btn_adddiffentry needs no unsaved edits. Failures show a tip and return false
		// without adding to operationResult.
		if (getAdjustModel() == null) {
			return true;
		}

		boolean isExist = QueryServiceHelper.exists("bcm_rptadjust", getAdjustModel().getId());

		if (!"btn_refresh_style".equals(key) && !isAddNew() && !isExist) {
			getView().showTipNotification(ResManager.loadKDString("该分录已经被删除或不存在，请退出或重新进入。", "AbstractRptAdjustDraftBasePlugin_40", "fi-bcm-formplugin"));
			return false;
		}
		if (!isExist && ("btn_createlinkage".equals(key) || "btn_createlinkage2".equals(key))) {
			getView().showTipNotification(ResManager.loadKDString("请先保存该分录。", "AbstractRptAdjustDraftBasePlugin_41", "fi-bcm-formplugin"));
			return false;
		} else if ("btn_createlinkage".equals(key) || "btn_createlinkage2".equals(key)) {// 生成联动分录要检测是否已提交本条数据
			if (this.checkLinkPageStatus(RptAdjustStatusEnum.COMMIT)
					|| this.checkLinkPageStatus(RptAdjustStatusEnum.AUDIT)) {
				getView().showTipNotification(ResManager.loadKDString("联动分录已提交/已审核，不能重新生成联动分录。",
						"AbstractRptAdjustDraftBasePlugin_42", "fi-bcm-formplugin"));
				return false;
			} else if (isModifyStatus()) {
				getView().showTipNotification(ResManager.loadKDString("分录有了修改，请先保存。", "AbstractRptAdjustDraftBasePlugin_43", "fi-bcm-formplugin"));
				return false;
			}
		} else if ("btn_adddiffentry".equals(key) && isModifyStatus()) {// 有修改要先保存
			getView().showTipNotification(ResManager.loadKDString("分录有了修改，请先保存。", "AbstractRptAdjustDraftBasePlugin_43", "fi-bcm-formplugin"));
			return false;
		}
		return true;
	}

	/**
	 * 联动分录是否处于指定状态
	 *
	 * @return boolean 是否处于指定状态
	 */
	private boolean checkLinkPageStatus(RptAdjustStatusEnum status) {
		// 获取当前页面的分录
		DynamicObject adjust = BusinessDataServiceHelper.loadSingle(getAdjustModel().getId(), "bcm_rptadjust");
		// Checks the status of the linkage counterpart. A linkage header (source or share linkage)
		// checks itself, and an ordinary entry with a linkage source checks that source entry.
		// Under CM017, an entry without a linkage source always reports false. The entry is loaded
		// fresh from bcm_rptadjust, so the stored status is compared, not the cached one.
		boolean isLinkageHeader = (adjust.getString("entrysource")
				.equals(ElimHeaderSourceEnum.SOURCE_LINKAGE.getValue())
				|| adjust.getString("entrysource").equals(ElimHeaderSourceEnum.SHARE_LINKAGE.getValue()));
		long sourceAdjustId = adjust.getLong("linkagelinksource");

		//如果是CM017并且sourceAdjustId等于0则返回false
		if (sourceAdjustId == 0 && isCM017()) {
			return false;
		}

		if (!isLinkageHeader && sourceAdjustId != 0L) {
			adjust = QueryServiceHelper.queryOne("bcm_rptadjust", "number,name,status",
					new QFBuilder("id", "=", sourceAdjustId).toArray());
		}
		return (adjust != null && adjust.getString("status").equals(status.status()));
	}

	/**
	 * 创建CTX
	 *
	 * @return AdjustOperationContext
	 */
	@Override
	public AdjustOperationContext getCtx() {
		// Adds the form's consolidation scheme, the model's scenario, year, period and merge node,
		// and the source page to the base operation context.
		AdjustOperationContext ctx = super.getCtx();
		ctx.setCslId((Long) this.getView().getFormShowParameter().getCustomParam("cslscheme"));// 合并方案
		ctx.setScenarioId(getAdjustModel().getScenarioId());// 情景
		ctx.setFyId(getAdjustModel().getYearId());// 年
		ctx.setPeriodId(getAdjustModel().getPeriodId());// 期间
		ctx.addUserObject("bcm_mergenode", getAdjustModel().getMergeId());// 主体
		ctx.addUserObject("src_page", "bcm_rptadjustdraft_adjust");// 来源界面
		return ctx;
	}

	/**
	 * A link-create type equal to COMMONADJUST marks an ordinary entry; doRebuildLinkage does
	 * nothing for such entries.
	 */
	protected boolean isCommonAdjust() {
		//根据页面生成联动分录的类型判断是否是普通分录
		return AdjustLinkCreateEnum.COMMONADJUST.getStatus().equals(getAdjustModel().getLinkCreateType());
	}

	/**
	 * Rebuilds this entry's linkage entries through LinkageMappingService; isKeepModified is
	 * passed to the service unchanged. Afterwards the model's modify status is reset to 0 and its
	 * linkage id is taken from the service (0 when none). The outcome is shown, for 5 seconds when
	 * members are incomplete. Then the model is cached, a linkage page is reloaded from storage,
	 * and the action is logged.
	 */
	private void doRebuildLinkage(boolean isKeepModified) {
		AdjustModel model = getAdjustModel();
		if (isCommonAdjust()) {
			return;
		}
		LinkageMappingService linkageMappingService = new LinkageMappingService(Long.valueOf(getModelId()), //
				Long.valueOf(model.getYearId()), //
				Long.valueOf(model.getScenarioId()), //
				Long.valueOf(model.getPeriodId()), //
				Sets.newHashSet(Long.valueOf(model.getId())), Boolean.valueOf(isKeepModified));
		LinkageDataCollector linkageDataCollector = linkageMappingService.rebuildLinkage();
		model.setModifyStatus("0");// 重设分录修改状态
		model.setLinkagelinksourceId(linkageDataCollector.getSourceId2LinkageIdMap().getOrDefault(model.getId(), 0L));

		if (!linkageDataCollector.createLinkageIsOk(model.getId())) {
			getView().showTipNotification(ResManager.loadKDString("生成的联动分录有维度成员不完整，请在联动分录界面查看。", "AbstractRptAdjustDraftBasePlugin_44", "fi-bcm-formplugin"),
					5000);
		} else {
			getView().showSuccessNotification(ResManager.loadKDString("执行生成联动分录完成。", "AbstractRptAdjustDraftBasePlugin_45", "fi-bcm-formplugin"));
		}
		cacheAdjustModel(model);// 缓存更新后的分录
		if (isLinkPage()) {
			this.refreshSpreadData();// 重新读取分录数据
		}
		this.writeLog(ResManager.loadKDString("生成联动分录", "AbstractRptAdjustDraftBasePlugin_30", "fi-bcm-formplugin"),
				ResManager.loadKDString("执行成功，已忽略提交、审核状态的分录。",
						"AbstractRptAdjustDraftBasePlugin_46", "fi-bcm-formplugin"));
	}

	/**
	 * 数据刷新，用于联动分录的数据刷新
	 */
	protected void refreshSpreadData() {

		// Reloads the sheet from storage after linkage changes. The client sheet and cached spread
		// are cleared, and status, spreadjson and data are read again. buildSpreadData rebuilds
		// the sheet, and the page becomes unmodified and unsorted. An entry missing from storage
		// only shows a tip.
		if (!QueryServiceHelper.exists("bcm_rptadjust", getAdjustModel().getId())) {
			getView().showTipNotification(ResManager.loadKDString("分录已经被删除或者还未保存，请检查状态。", "AbstractRptAdjustDraftBasePlugin_47", "fi-bcm-formplugin"));
			return;
		}

		SearchHelper.clearSheet(this.getEffectiveSheet(), "adjustreport", this.getClientViewProxy());
		getPageCache().remove(KEY_SPREAD_MODEL);
		spread = null;// 置空
		QFilter qfilter = new QFilter("model", "=", this.getModelId());
		qfilter.and("id", "=", getAdjustModel().getId());
		DynamicObject newAdjust = QueryServiceHelper.queryOne("bcm_rptadjust", "status,spreadjson,data",
				new QFilter[]{qfilter});// 查询新读取的Adjust的status
		String statusText = null;
		String status = newAdjust.getString("status");
		statusText = RptAdjustStatusEnum.getStatusEnumBy(newAdjust.getString("status")).text();
		setDisplayContent(statusText);
		this.getAdjustModel().setStatus(status);
		this.getAdjustModel().setSpreadJson(newAdjust.getString("spreadjson"));
		this.getAdjustModel().setData(newAdjust.getString("data"));
		buildSpreadData();
		setModifyStatus(false);// 重置修改状态
		getPageCache().remove("sortFlag"); // 清除排序
		cacheAdjustModel(adjust);// 将当前页面的adjust转载到page
		setEnable();// 设置字段的必录，可编辑性等
	}

	/**
	 * Row filter hook for calculations; every row counts in this class.
	 */
	protected boolean isCalcCurrentRow(Map<String, Integer> indexmap, Sheet effectiveSheet, int rowIndex) {
		return true;
	}

	/**
	 * Hooks run after a successful back or ratify; both are empty here.
	 */
	protected void afterBack() {

	}

	protected void afterRatify(){

	}

	/**
	 * Writes null into the group column of the listed rows, skipping header row 0. All updates go
	 * to the client in one call before the spread model is cached.
	 */
	private void clearGroupNum(List<Integer> list) {
		Map<String, Integer> indexmap = createOrGetIndexMap();
		int groupCol = indexmap.get("groupnum");
		Sheet sheet = this.getEffectiveSheet();
		List<java.util.Map<String, Object>> cellValues = new ArrayList<>(list.size());
		for (Integer i : list) {
			if (i == 0) {
				continue;
			}
			Cell cell = sheet.getCell(i, groupCol);
			cell.setValue(null);
			cellValues.add(AdjustModelUtil.packedUpdateCellMap(i, groupCol, null));
		}
		SpreadClientInvoker.invokeUpdataValueMethod(this.getClientViewProxy(), "adjustreport", cellValues);
		cacheSpreadModel();
		getView().showSuccessNotification(ResManager.loadKDString("清除分组完成。", "AbstractRptAdjustDraftBasePlugin_48", "fi-bcm-formplugin"));
	}

	/**
	 * Returns one more than the largest group number in the sheet. Only values of the form G
	 * followed by digits count. Example: G2, G10, X5 and Gx give 11; a sheet without groups gives
	 * 1.
	 */
	private int getMaxGroupNum() {
		Map<String, Integer> indexmap = createOrGetIndexMap();
		int groupCol = indexmap.get("groupnum");
		int maxGroupNum = 0;
		Sheet sheet = this.getEffectiveSheet();

		for (int i = 1; i < sheet.getMaxRowCount(); i++) {
			Cell cell = sheet.getCell(i, groupCol);
			if (cell.getValue() != null) {
				String groupNumStr = cell.getValue().toString();
				int groupNum = 0;
				if (groupNumStr.startsWith("G")) {
					String temp = groupNumStr.substring(1);
					groupNum = (temp.matches("^[0-9]+$") ? Integer.parseInt(temp) : 0);
					if (groupNum > maxGroupNum) {
						maxGroupNum = groupNum;
					}
				}
			}
		}
		return maxGroupNum + 1;
	}

	// 按分录状态和操作权限锁定或解锁表格
	protected void lockAuditedSheet() {
		// Locks or unlocks the sheet according to the current status and permission. Statuses 3,
		// 4, 5 and those in interseq lock the whole sheet. Otherwise a user with operation
		// permission gets the sheet unlocked, and a user without it only gets menu items hidden.
		// restAjustLockCell then re-applies the currency-column and header locks in every case.
		hideContextMenuItems();
		if (getAdjustModel() != null && RptAdjustStatusEnum.COMMIT.status().equals(getAdjustModel().getStatus())
				&& RptAdjustStatusEnum.RATIFY.status().equals(getAdjustModel().getStatus())
				&& RptAdjustStatusEnum.AUDIT.status().equals(getAdjustModel().getStatus())) {
			SpreadClientInvoker.invokeLockSheetMethod(getClientViewProxy(), "adjustreport",
					Collections.singletonList(getEffectiveSheet().getSheetName()));
		}
		AdjustModel adm = this.getAdjustModel();
		if (adm != null) {
			String status = adm.getStatus();
			if ("3".equals(status) || "4".equals(status)
					|| "5".equals(status) || interseq.contains(status)) {
				SpreadClientInvoker.invokeLockSheetMethod(getClientViewProxy(), "adjustreport",
						Collections.singletonList(getEffectiveSheet().getSheetName()));
			} else {
				// 判断是否有操作权限
				if (getOperationPerm()) {
					SpreadClientInvoker.invokeUnLockSheetMethod(getClientViewProxy(), "adjustreport",
							Collections.singletonList(getEffectiveSheet().getSheetName()));
					// After unlocking, row 0 across all columns is locked again, so the headers
					// stay read-only.
					SearchHelper.lockOrUnlockCell(this.getClientViewProxy(), "adjustreport", true, 0, 0, 1,
							getEffectiveSheet().getMaxColumnCount());
				} else {
					hideContextMenuItems();
				}

			}
		}
		restAjustLockCell();
	}

	/**
	 * Locks the Currency column except in RAdj, where the currency is editable per row, and locks
	 * the header row across all columns.
	 */
	protected void restAjustLockCell() {
		Map<String, Integer> indexMap = createOrGetIndexMap();
		Integer currIndex = indexMap.get("Currency");
		if (currIndex != null && !"RAdj".equals(getAdjustModel().getProcess())) {
			getAdjustSheetHandler().setColumnLock(currIndex, 1);
		}
		getAdjustSheetHandler().setCellLock(0, 1, 0, this.getEffectiveSheet().getMaxColumnCount());
	}

	/**
	 * Locks a block on the client starting at row r and column c and spanning rc rows and cc
	 * columns.
	 */
	protected void lockCell(int r, int c, int rc, int cc) {
		List<Map<String, Object>> cells = new ArrayList<>(10);
		Map<String, Object> cel = new HashMap<>(16);
		cel.put(SpreadProperties.LockCellMethod.R.k(), r);
		cel.put(SpreadProperties.LockCellMethod.C.k(), c);
		cel.put(SpreadProperties.LockCellMethod.RC.k(), rc);
		cel.put(SpreadProperties.LockCellMethod.CC.k(), cc);
		cells.add(cel);
		SpreadClientInvoker.invokeLockCellMethod(this.getClientViewProxy(), "adjustreport", cells);
	}

	/**
	 * 校验该分录是否已经被锁定编辑
	 *
	 * @return String 提示
	 */
	protected String isMutexLocked() {
		// Asks AdjustmentServiceHelper for this entry's edit mutex. The pair's second value is
		// returned as the message when the lock was not granted; otherwise the result is null. A
		// form without a number skips the request.
		String number = getModel().getValue("number").toString();
		if (kd.bos.util.StringUtils.isNotEmpty(number)) {
			Pair<String, String> mutexPair = AdjustmentServiceHelper.requestMutex(getAdjustModel().getId());
			if (mutexPair.p2 != null) {
				return mutexPair.p2;
			}
		}
		return null;
	}

	/**
	 * Operation permission is stored as 1/0 text in the page cache; getOperationPerm requires that
	 * flag and read-write data permission together.
	 */
	public void setOperationPerm(boolean hasPerm) {
		getPageCache().put("OperationPermControl", hasPerm ? "1" : "0");
	}

	public boolean getOperationPerm() {
		return PermEnum.READWRITE.getValue() == getDataPerm() &&
				"1".equals(getPageCache().get("OperationPermControl"));

	}

	public void setDataPerm(int dataPerm) {
		getPageCache().put("DataPermControl", Integer.toString(dataPerm));
	}

	/**
	 * Data permission defaults to read-write when nothing was stored.
	 */
	public int getDataPerm() {
		String dataPerm = getPageCache().get("DataPermControl");
		return dataPerm == null ? PermEnum.READWRITE.getValue() : Integer.parseInt(dataPerm);
	}

    /**
     * Dispatches message-box answers. save_comfirm Yes validates and saves, with close_window set
     * false until actionSave sets it true again; No discards the edits and closes. action_back Yes
     * deletes the linked entries found below, and the back tip appears whatever the answer.
     * rebuildlinkage_createlinkage Yes rebuilds linkage while keeping manual changes.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if ("save_comfirm".equals(callBackId)) {
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                getPageCache().put("canCloseWindow", "true");
                spreadValidate("btn_save");
                invokeSaveEvent(RptAdjustStatusEnum.SAVE.number());
                cacheTrueOrFalseFlag("close_window", false);
            } else {
                // Clearing the modified flag first lets beforeClosed release the mutex instead of
                // prompting again.
                setModifyStatus(false);
                getView().close();
            }
        } else if ("action_back".equals(callBackId)) {
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                long id = getAdjustModel().getId();
                // Entries whose extend field points to this entry and whose status is 1 or 0 are
                // removed through the bcm_rptadjust delete operation.
                QFilter[] filters = new QFilter("extend", "=", id)
                        .and(new QFilter("status", "in",
                                Lists.newArrayList("1", "0")))
                        .toArray();
                DynamicObjectCollection query = QueryServiceHelper.query("bcm_rptadjust", "id, extend", filters);
                if (query.size() > 0) {
                    Object[] array = query.stream().map(v -> v.getLong("id")).collect(Collectors.toSet()).toArray();
                    OperationServiceHelper.executeOperate("delete", "bcm_rptadjust", array, OperateOption.create());
                }
            }
            getView().showSuccessNotification(ResManager.loadKDString("已打回。", "AbstractRptAdjustDraftBasePlugin_23", "fi-bcm-formplugin", new Object[0]));
        } else if ("rebuildlinkage_createlinkage".equals(callBackId)) {
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                doRebuildLinkage(true);
            }
        }
    }

    /**
     * Adds an error to operationResult and returns null when the entry has no data rows; otherwise
     * returns those rows (ids only).
     */
    private List<DynamicObject> beforeStatusOperation(OperationResult operationResult, Long adjustId) {
        DynamicObjectCollection rptAdjustDatas = QueryServiceHelper.query("bcm_rptadjustdata", "id", new QFilter[]{new QFilter("adjust.id", "=", adjustId)});
        if (rptAdjustDatas.size() == 0) {
            OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
            operateErrorInfo.setMessage(ResManager.loadKDString("不存在分录记录，不允许进行状态相关操作。", "AbstractRptAdjustDraftBasePlugin_50", "fi-bcm-formplugin", new Object[0]));
            operateErrorInfo.setErrorLevel(ErrorLevel.Error.name());
            operationResult.addErrorInfo(operateErrorInfo);
            return null;
        }
        return rptAdjustDatas;
    }

    /**
     * Marks the entry as committed. The cached model and a freshly loaded entity both get status
     * COMMIT, the given check status, submitter and time, and cleared cancel-submit fields; then
     * the entity is saved. Returns the localized committed text on success. An entry without data
     * rows shows the first error and returns null.
     */
    private String actionSubmit(RptAdjustCheckStatusEnum checkStatus) {
        long id = getAdjustModel().getId();
        DynamicObject one = getRptAdjustById(id);
        if (one != null) {
            OperationResult operationResult = new OperationResult();
            List<DynamicObject> rptAdjustDatas = beforeStatusOperation(operationResult, id);
            if (rptAdjustDatas != null) {
                getAdjustModel().setStatus(RptAdjustStatusEnum.COMMIT.status());
                getAdjustModel().setCheckStatus(checkStatus.getStatus());
                getAdjustModel().setSubmitterId(getUserId());
                getAdjustModel().setSubmitTime(getCurrentSysTime());
                getAdjustModel().setCancelSubmitterId(0L);
                getAdjustModel().setCancelSubmitTime(null);
                one.set("submitter", Long.valueOf(getUserId()));
                one.set("submittime", getCurrentSysTime());
                one.set("cancelsubmitter", null);
                one.set("cancelsubmittime", null);
                one.set("status", RptAdjustStatusEnum.COMMIT.status());
                one.set("checkstatus", checkStatus.getStatus());
                SaveServiceHelper.save(new DynamicObject[]{one});
                afterSubmit();
                writeOperationLogForConsole(RptAdjustStatusEnum.COMMIT.text(), true);
                getView().showSuccessNotification(ResManager.loadKDString("提交成功。", "AbstractRptAdjustDraftBasePlugin_53", "fi-bcm-formplugin", new Object[0]));
                return ResManager.loadKDString("已提交", "AbstractRptAdjustDraftBasePlugin_54", "fi-bcm-formplugin", new Object[0]);
            }
            writeOperationLogForConsole(RptAdjustStatusEnum.COMMIT.text(), false);
            String error = ResManager.loadKDString("提交失败：", "AbstractRptAdjustDraftBasePlugin_55", "fi-bcm-formplugin", new Object[0]).concat(operationResult.getAllErrorInfo().get(0).getMessage());
            getView().showErrorNotification(error);
        }
        return null;
    }

    @Override
    public void writeSuccessLog(String opName, String objNumber) {
        writeLog(opName, objNumber);
    }

    /**
     * Hooks: afterSubmit runs after a successful submit, and setEnable handles field enablement;
     * both are empty here.
     */
    protected void afterSubmit() {
    }

    public void setEnable() {
    }

    /**
     * Loads the entry through the entity type named by the model's data entity number. A missing
     * entry throws a KDBizException naming the entry number, so callers receive either a loaded
     * object or an exception.
     */
    private DynamicObject getRptAdjustById(long id) {
        DynamicObject one = BusinessDataServiceHelper.newDynamicObject(getAdjustModel().getDataEntityNumber());
        if (QueryServiceHelper.exists(one.getDynamicObjectType().getExtendName(), id)) {
            return BusinessDataServiceHelper.loadSingle(id, one.getDynamicObjectType());
        } else {
            throw new KDBizException(String.format("%1$s%2$s%3$s",
                    ResManager.loadKDString("编码为", "AbstractRptAdjustDraftBasePlugin_57", "fi-bcm-formplugin", new Object[0]),
                    getAdjustModel().getNumber(), ResManager.loadKDString("的分录已不存在或者未保存，请先进行保存操作。",
                    "AbstractRptAdjustDraftBasePlugin_58", "fi-bcm-formplugin", new Object[0])));
        }
    }

    // ------------保存-------------

    protected void invokeSaveEvent(String saveStatus) {
        // First phase of save and submit. Rows must exist and be numbered by setSeq. For SAVE and
        // COMMIT the balance is checked; a failed check downgrades the request to TEMPSAVE, and
        // rows that pass but still lack a group number share one new group. saveStatus and
        // isSuccess go to the page cache for actionSave, and the client is asked for the spread
        // JSON with actionSave as the callback.
        IPageCache pageCache = getPageCache();
        List<Integer> effectRows = getEffectRows();
        if (effectRows.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("无分录明细数据，请先维护明细数据。", "AbstractRptAdjustDraftBasePlugin_98", "fi-bcm-formplugin", new Object[0]));
            return;
        } else if (!setSeq()) {
            afterCollectError();
            return;
        }
        // Read again because setSeq may have changed the sheet.
        effectRows = getEffectRows();
        boolean isSuccess = true;
        if (RptAdjustStatusEnum.SAVE.number().equals(saveStatus) || RptAdjustStatusEnum.COMMIT.number().equals(saveStatus)){
            String balanceType = getModel().getValue("balancetype").toString();
            // Precedence: (not CM017 and linkage page) OR balance check, so a linkage page without
            // CM017 passes without running the check.
            isSuccess = !isCM017() && isLinkPage() || checkBalanceAndGroupingForSave(effectRows, balanceType);
            if (isSuccess) {
                Sheet effectiveSheet = getEffectiveSheet();
                Map<String, Integer> indexMap = createOrGetIndexMap();
                int groupnumIndex = indexMap.get("groupnum");
                List<Integer> noGroupNumber = new ArrayList<>(10);

                for (int i = 0; i < effectRows.size(); i++) {
                    int rowIndex = effectRows.get(i);
                    Cell cell = effectiveSheet.getCell(rowIndex, groupnumIndex);
                    // 把没有组号的重新赋值，排在最后
                    if (cell.getValue() == null) {
                        noGroupNumber.add(rowIndex);
                    }
                }

                if (noGroupNumber.size() > 0) {
                    List<Map<String, Object>> cellValues = new ArrayList<>(10);
                    // Example: with groups up to G5, all ungrouped rows receive G6.
                    setGroupCellValue(noGroupNumber, groupnumIndex, effectiveSheet, cellValues, "G".concat("" + getMaxGroupNum()));
                    // update cache
                    SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), "adjustreport", cellValues);
                    cacheSpreadModel();
                }
            }

            if (!isSuccess) {
                // 根据平衡类型，不通过则表示暂存
                saveStatus = RptAdjustStatusEnum.TEMPSAVE.number();
                // The spread is cached so the downgraded save writes the sheet as the user sees
                // it.
                cacheSpreadModel();
            }
        }
        // saveStatus and isSuccess are the hand-over values that actionSave reads.
        pageCache.put("saveStatus", saveStatus);
        pageCache.put("isSuccess", String.valueOf(isSuccess));
        Map<String, String> params = new HashMap<>(16);
        params.put("callback", "invokeAction");
        params.put("invokemethod", "actionSave");
        getErrorCatcher().pull();
        SpreadClientInvoker.invokeGetSpreadJsonMethod(getClientViewProxy(), "adjustreport", params);
    }

    /**
     * Reads the isLinkPage form parameter; an absent parameter means an ordinary page.
     */
    public boolean isLinkPage() {
        return getFormCustomParam("isLinkPage") == null ?
                Boolean.FALSE : (Boolean) getFormCustomParam("isLinkPage");
    }

    /**
     * Model configuration flag CM017, read on every call. It changes how linkage pages save,
     * number rows and pass the balance check.
     */
    public boolean isCM017() {
        return ConfigServiceHelper.getBoolParam(Long.valueOf(getAdjustModel().getModelId()), "CM017");
    }

    /**
     * 校验是否折算
     */
    protected boolean isConvert() {
        // A non-zero before-conversion currency id means the entry converts amounts.
        return getAdjustModel().getCvtBeforeCurrencyId() != 0;
    }

    /**
     * 设置组号及序号
     */
    protected boolean setSeq() {
        // Assigns group and sequence numbers to the effect rows; if every row already has both,
        // nothing changes. Ordinary rows get the new-style group number and a per-group counter.
        // Linkage rows inherit the preceding source row's group and get sourceSeq-NN.
        // Rate-difference linkage rows keep their suffix but have their prefix remapped to the
        // renumbered linkage row. Returns false only for an empty row list.
        List<Integer> effectRowList = getEffectRows();
        if (effectRowList.isEmpty()) {
            return false;
        }
        int indexGroupNum = createOrGetIndexMap().get("groupnum");
        int indexSeq = createOrGetIndexMap().get("dseq");
        int indexEntryRowType = createOrGetIndexMap().get("entryrowtype");
        int indexEntrySource = createOrGetIndexMap().get("entrysource");

        // 判空
        if (effectRowList.stream().noneMatch(row -> kd.bos.util.StringUtils.isEmpty(getAdjustSheetHandler().getCellValue(row, indexGroupNum, String.class))
                || kd.bos.util.StringUtils.isEmpty(getAdjustSheetHandler().getCellValue(row, indexSeq, String.class)))) {
            return true;
        }

        // 获取组号最大值
        int maxGroupNum = getMaxGroupNum();
        // New-style group text built from the next free number and its digit count; it is the
        // default for rows without a group.
        String maxGroupNumStr = AdjustConvertUtil.createNewGroupNum(maxGroupNum, Integer.toString(maxGroupNum).length());

        // 按组生成序号
        String lastSrcRowGroupStr = "";
        String lastSrcRowSeqStr = "";
        String currentRowGroupStr = null;
        String currentRowSeqStr = null;
        // old2NewSeq maps group_oldSeq of renumbered linkage rows to their new seq. group2MaxSeq
        // holds the next counter, starting at 1, per group for ordinary rows and per
        // group_sourceSeq for linkage rows.
        Map<String, String> old2NewSeq = new HashMap<>(16);
        Map<String, AtomicInteger> group2MaxSeq = new HashMap<>(16);

        for (int row : effectRowList) {
            // 获取当前分录组号
            currentRowGroupStr = getAdjustSheetHandler().getCellValue(row, indexGroupNum, String.class);
            // 组号为空时取上一源分录行的组号，没有则取最大组号
            if (kd.bos.util.StringUtils.isEmpty(currentRowGroupStr)) {
                // lastSrcRowGroupStr is set only on linkage pages, so on other pages an empty
                // group always gets the new default group.
                currentRowGroupStr = kd.bos.util.StringUtils.isEmpty(lastSrcRowGroupStr) ? maxGroupNumStr : lastSrcRowGroupStr;
            }
            // 设置当前分录组号
            getAdjustSheetHandler().setCellValue(row, indexGroupNum, currentRowGroupStr);

            // 是否联动行
            boolean isLinkRow = EntrySourceEnum.getLinkList().contains(getAdjustSheetHandler().getCellValue(row, indexEntrySource, Integer.class));
            // 是否汇兑行
            boolean isRateDiffRow = AdjustEntryRowTypeEnum.RATE_DIFF.getValue().equals(getAdjustSheetHandler().getCellValue(row, indexEntryRowType, Integer.class));
            // 获取当前分录序号
            currentRowSeqStr = getAdjustSheetHandler().getCellValue(row, indexSeq, String.class);
            // Linkage rows are recognised by an entrysource value in EntrySourceEnum's link list;
            // they are numbered relative to the last source row above them.
            if (isLinkRow) {
                // 联动行
                if (kd.bos.util.StringUtils.isEmpty(currentRowSeqStr)) {
                    // 取上一源分录行的序号
                    currentRowSeqStr = lastSrcRowSeqStr;
                    // 数据错误校验
                    if (kd.bos.util.StringUtils.isEmpty(lastSrcRowSeqStr) || kd.bos.util.StringUtils.isEmpty(currentRowSeqStr)) {
                        // A linkage row with no seq and no preceding source row cannot be
                        // numbered; the error is recorded for the row and the row is left as it
                        // is.
                        getErrorCatcher().collectErrorMsg(row, ResManager.loadKDString("找不到对应的源分录序号，请检查数据的准确性。",
                                "AbstractRptAdjustDraftBasePlugin_59", "fi-bcm-formplugin", new Object[0]));
                        continue;
                    }
                }

                // Rate-difference linkage row: the part before the last '-' is replaced by the new
                // seq of the linkage row it belongs to, when that row was renumbered. Example:
                // linkage row 02-01 renumbered to 03-01 under source 03 maps G1_02-01 to 03-01, so
                // rate row 02-01-01 in group G1 becomes 03-01-01.
                if (isRateDiffRow) {
                    // 汇兑联动行
                    String linkSeqStr = currentRowSeqStr.substring(0, currentRowSeqStr.lastIndexOf("-"));
                    getAdjustSheetHandler().setCellValue(row, indexSeq, currentRowSeqStr.replaceFirst(linkSeqStr,
                            old2NewSeq.getOrDefault(currentRowGroupStr + "_" + linkSeqStr, linkSeqStr)));
                } else {
                    // 普通联动行
                    int linkSeq = group2MaxSeq.computeIfAbsent(currentRowGroupStr + "_" + lastSrcRowSeqStr, v -> new AtomicInteger(1)).getAndIncrement();
                    // Ordinary linkage row: the source seq plus a two-digit counter per group and
                    // source. Example: two linkage rows under source 03 in the same group become
                    // 03-01 and 03-02.
                    String newLinkSeqStr = lastSrcRowSeqStr.concat("-").concat(String.format("%02d", linkSeq));
                    old2NewSeq.put(currentRowGroupStr + "_" + currentRowSeqStr, newLinkSeqStr);
                    currentRowSeqStr = newLinkSeqStr;
                }
                getAdjustSheetHandler().setCellValue(row, indexSeq, currentRowSeqStr);
            } else if (isLinkPage()) {
                // 联动页面中记录源分录行的组号和序号
                lastSrcRowGroupStr = currentRowGroupStr;
                // On a linkage page, non-linkage rows are the source rows; their group and seq are
                // only remembered, never rewritten.
                lastSrcRowSeqStr = currentRowSeqStr;
            } else {
                // 普通非联动行业务分录
                // 重新读取当前组号
                currentRowGroupStr = getAdjustSheetHandler().getCellValue(row, indexGroupNum, String.class);
                // 组号为空时取最大组号
                if (kd.bos.util.StringUtils.isEmpty(currentRowGroupStr)) {
                    // An empty group gets the new default. Old-style G<digits> numbers are
                    // rewritten in the new format, padded to the digit count of the largest group
                    // number.
                    currentRowGroupStr = maxGroupNumStr;
                } else if (currentRowGroupStr.matches("^G[0-9]+$")) {
                    // 旧规则组号转换为新规则组号，按最大组号位数补0
                    currentRowGroupStr = AdjustConvertUtil.createNewGroupNum(
                            Integer.parseInt(currentRowGroupStr.substring(1)), Integer.toString(maxGroupNum).length());
                }
                // 设置当前分录组号
                getAdjustSheetHandler().setCellValue(row, indexGroupNum, currentRowGroupStr);
                // 添加当前序号，最少两位
                int currentRowSeq = group2MaxSeq.computeIfAbsent(currentRowGroupStr, v -> new AtomicInteger(1)).getAndIncrement();
                // Sequence width is the digit count of the row count, at least 2. Example: 9 rows
                // give 01 to 09 and 150 rows give 001 to 150; each group restarts at 1.
                int rowSeqLength = Integer.toString(effectRowList.size()).length();
                getAdjustSheetHandler().setCellValue(row, indexSeq, String.format("%0" + Math.max(2, rowSeqLength) + "d", currentRowSeq));
            }
        }
        // destory runs after numbering, before true is returned.
        destory();
        return true;
    }

    /**
     * A row is empty when no dimension cell holds a member and every amount column is blank.
     */
    protected boolean isEmptyRow(int rowIndex) {
        if (isEmpty4DimensionCol(rowIndex) && isEmpty4Value(rowIndex)) {
            return true;
        }
        return false;
    }

    /**
     * 是否分割行
     */
    protected boolean isSeparateRow(Sheet effectiveSheet, int row) {
        // A separator row has column 0 made only of '=', '|' and '-' characters, for example ====
        // or ---.
        Cell cell = effectiveSheet.getCell(row, 0);
        return cell.getValue() != null && cell.getValue().toString().matches("^[=|-]+$");
    }

    /**
     * 是否是维度列均为空
     */
    protected boolean isEmpty4DimensionCol(int rowIndex) {
        // True when no dimension column of the row holds a stored member; display text without a
        // member does not count.
        List<Integer> hasEntityCol = getDimensionCol(createOrGetIndexMap());
        Sheet effectiveSheet = getEffectiveSheet();

        for (int j = 0; j < hasEntityCol.size(); j++) {
            int col = hasEntityCol.get(j);
            Cell cell = effectiveSheet.getCell(rowIndex, col);
            if (cell.getMemberFromUserObject() != null && cell.getMemberFromUserObject().size() != 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * 本币/折算前金额为空
     */
    protected boolean isEmpty4Value(int rowIndex) {
        // True when the base amount columns, the before-conversion columns and the rate are all
        // null. In multi-currency mode, every extra currency's debit, credit, total and rate must
        // be null too. Currencies without a summoney column are skipped, and once any checked
        // column holds a value the result stays false.
        Boolean isCheck = true;
        Sheet effectiveSheet = getEffectiveSheet();
        Map<String, Integer> indexmap = createOrGetIndexMap();
        int indexDebit = indexmap.get("debit");
        int indexCredit = indexmap.get("credit");
        int indexSummoney = indexmap.get("summoney");
        int indexRate = indexmap.get("rate");

        int indexbeforeDebit = indexmap.get("cvtbeforedebit");
        int indexbeforeCredit = indexmap.get("cvtbeforecredit");
        int indexbeforeSummoney = indexmap.get("cvtbeforesummoney");

        Cell debit = effectiveSheet.getCell(rowIndex, indexDebit);
        Cell credit = effectiveSheet.getCell(rowIndex, indexCredit);
        Cell summeryCell = effectiveSheet.getCell(rowIndex, indexSummoney);
        Cell rateCell = effectiveSheet.getCell(rowIndex, indexRate);

        Cell beforeDebitCell = effectiveSheet.getCell(rowIndex, indexbeforeDebit);
        Cell beforeCreditCell = effectiveSheet.getCell(rowIndex, indexbeforeCredit);
        Cell beforeSummoneyCell = effectiveSheet.getCell(rowIndex, indexbeforeSummoney);
        //本位币
        if (isCheck
                && beforeDebitCell.getValue() == null
                && beforeCreditCell.getValue() == null
                && beforeSummoneyCell.getValue() == null
                && debit.getValue() == null
                && credit.getValue() == null
                && summeryCell.getValue() == null
                && rateCell.getValue() == null) {
            isCheck = true;
        } else {
            isCheck = false;
        }
        //多币种相关
        if (isMultiCurrencySave()) {
            List<DimMember> multipleCurrency = getMultipleCurrency(false);
            for (DimMember dimMember : multipleCurrency) {
                String key = "summoney" + "_" + dimMember.getNumber();
                if (!indexmap.containsKey(key)) {
                    //如果不包含该币别，则不处理
                    continue;
                }
                int colIndex = indexmap.get("summoney" + "_" + dimMember.getNumber());
                Cell debit4MulCur = effectiveSheet.getCell(rowIndex, colIndex);
                colIndex = indexmap.get("credit" + "_" + dimMember.getNumber());
                Cell credit4MulCur = effectiveSheet.getCell(rowIndex, colIndex);
                colIndex = indexmap.get("debit" + "_" + dimMember.getNumber());
                Cell summeryCell4MulCur = effectiveSheet.getCell(rowIndex, colIndex);
                colIndex = indexmap.get("rate" + "_" + dimMember.getNumber());
                Cell rateCell4MulCur = effectiveSheet.getCell(rowIndex, colIndex);
                if (isCheck
                        && credit4MulCur.getValue() == null
                        && debit4MulCur.getValue() == null
                        && summeryCell4MulCur.getValue() == null
                        && rateCell4MulCur.getValue() == null

                        && beforeDebitCell.getValue() == null
                        && beforeCreditCell.getValue() == null
                        && beforeSummoneyCell.getValue() == null
                        && debit.getValue() == null
                        && credit.getValue() == null
                        && summeryCell.getValue() == null
                        && rateCell.getValue() == null
                ) {
                    isCheck = true;
                } else {
                    isCheck = false;
                }
            }
        }

        return isCheck;
    }

    /**
     * Temp-save callback that receives the spread JSON from the client. It fills the model from
     * the form, builds data rows without validation, and replaces the stored header and data rows
     * in one transaction. The status is TEMPSAVE and the check status NOTCHECKED regardless of
     * content. A common dimension without a member records a message and stops before any write.
     */
    public void actionTempSave(String spreadJson) {

        AdjustModel model = getAdjustModel();
        // A new entry gets its global id here, so the header and the data rows share it.
        if (0 == model.getId())
            model.setId(GlobalIdUtil.genGlobalLongId());

        long adjustid = model.getId();
        // datetmp is a template row. model, adjust and the common dimension members set on it are
        // copied into every data row by copyDyObject.
        DynamicObject datetmp = BusinessDataServiceHelper.newDynamicObject("bcm_rptadjustdata");
        model.setModelId(((DynamicObject) getModel().getValue("model")).getLong("id"));
        datetmp.set("model", model.getModelId());
        datetmp.set("adjust", adjustid);

        String opentype = (String) getFormCustomParam("opentype");

        AdjustTypeEnum type = AdjustTypeEnum.getAdjustTypeByVal(opentype);

        for (CommDimensionEntry com : model.getCommDimensionEntries()) {
            if (com.getMember() == null) {
                // Message choice: the per-dimension message when an entity is chosen in the header
                // or the type is RPT, otherwise the merge-node message (key _60).
                if (getModel().getValue("entity") != null || type == AdjustTypeEnum.RPT)
                    getErrorCatcher().collectMsg(-1, String.format("%1$s%2$s%3$s",
                            ResManager.loadKDString("\u8bf7\u9009\u62e9", "AbstractRptAdjustDraftBasePlugin_61", "fi-bcm-formplugin", new Object[0]),
                            com.getDimension().getName(),
                            ResManager.loadKDString("\u6210\u5458", "AbstractRptAdjustDraftBasePlugin_62", "fi-bcm-formplugin", new Object[0])));
                else
                    getErrorCatcher().collectMsg(-1, ResManager.loadKDString("\u8bf7\u9009\u62e9\u5408\u5e76\u8282\u70b9", "AbstractRptAdjustDraftBasePlugin_60", "fi-bcm-formplugin", new Object[0]));
                afterCollectError();
                return;
            }
            if (com.getDimension().getNumber().equals(DimTypesEnum.YEAR.getNumber())) {
                model.setYearId(com.getMember().getId());
                datetmp.set("year", model.getYearId());
            } else if (com.getDimension().getNumber().equals(DimTypesEnum.PERIOD.getNumber())) {
                model.setPeriodId(com.getMember().getId());
                datetmp.set("period", model.getPeriodId());
            } else if (com.getDimension().getNumber().equals(DimTypesEnum.SCENARIO.getNumber())) {
                model.setScenarioId(com.getMember().getId());
                datetmp.set("scenario", model.getScenarioId());
            } else if (com.getDimension().getNumber().equals(DimTypesEnum.AUDITTRIAL.getNumber())) {
                model.setAudittrail(com.getMember().getId());
                datetmp.set("audittrail", model.getAudittrail());
            } else if (com.getDimension().getNumber().equals(DimTypesEnum.PROCESS.getNumber())) {
                // The process is stored by number in the model but by id in the data row.
                model.setProcess(com.getMember().getNumber());
                datetmp.set("process", com.getMember().getId());
            } else if (com.getDimension().getNumber().equals(DimTypesEnum.ENTITY.getNumber())) {
                // Entity and other standard dimensions use their number in lower case as the field
                // name; user-defined dimensions use the field mapped in bcm_dimension.
                datetmp.set(com.getDimension().getNumber().toLowerCase(Locale.ENGLISH), com.getMember().getId());
            } else if (com.getDimension().getMemberEntityNumber().equals("bcm_userdefinedmembertree")) {  //自定义维度
                String field = getFiledNameByNumber(model.getModelId(), com.getDimension().getNumber());
                datetmp.set(field, com.getMember().getId());

            } else {

                datetmp.set(com.getDimension().getNumber().toLowerCase(Locale.ENGLISH), com.getMember().getId());
            }

        }

        model.setNumber(getModel().getValue("number").toString());
        model.setName(getModel().getValue("name").toString());
        model.setBalancetype(Integer.parseInt(getModel().getValue("balancetype").toString()));
        model.setJournaltype(Integer.parseInt(getModel().getValue("journaltype").toString()));
        model.setInputMode(getModel().getValue("inputmode").toString());
        model.setDescription(getModel().getValue("description").toString());
        model.setStatus(RptAdjustStatusEnum.TEMPSAVE.status());
        model.setCheckStatus(RptAdjustCheckStatusEnum.NOTCHECKED.getStatus());
        model.setIsContinuous("");
        model.setBussnesstype(getModel().getValue("bussnesstype").toString());
        model.setUpdatecycle(getModel().getValue("updatecycle").toString());
        model.setEntrySource((String) getModel().getValue("entrysource"));
        // Entry ids are reset to 0 so genDynamicObject creates fresh entry rows for the re-saved
        // header.
        model.getSpreadDimensionEntries().forEach(p -> p.setId(0L));
        model.getCommDimensionEntries().forEach(p -> p.setId(0L));
        model.setMultiplecurrency("0");
        // On a linkage page, the sheet layout and JSON are not stored into the model.
        if (!isLinkPage()) {
            model.setData(getSpreadModelSerial());
            model.setSpreadJson(spreadJson);
        }

        cacheAdjustModel(model);

        List<DynamicObject> datalist = getData2SaveNoCheck(datetmp);

        DynamicObject t = model.genDynamicObject();

        boolean isExist = QueryServiceHelper.exists("bcm_rptadjust",adjustid);

        // An existing header supplies the fields the form does not own: continuity, extension,
        // source type and entry source, share organization entries and linkage source.
        DynamicObject adjust = isExist ? BusinessDataServiceHelper.loadSingle(adjustid, "bcm_rptadjust") : null;
        try (TXHandle tx = TX.required()) {
            try {
                if (adjust != null) {
                    // Check-record cleanup runs inside the transaction, so its updates roll back
                    // together with the save.
                    dealCheckRecordEntryList();

                    t.set("iscontinuous", adjust.get("iscontinuous"));
                    t.set("extend", adjust.get("extend"));
                    t.set("extendfrom", adjust.get("extendfrom"));
                    t.set("sourcetype", adjust.get("sourcetype"));
                    t.set("entrysource", adjust.get("entrysource"));
                    t.set("allshareorg", adjust.get("allshareorg"));
                    t.set("linkagelinksource", adjust.getLong("linkagelinksource"));

                    // add shareorg info
                    DynamicObjectCollection shareEntry = adjust.getDynamicObjectCollection("shareentry");
                    DynamicObjectCollection newEntry = t.getDynamicObjectCollection("shareentry");
                    shareEntry.forEach(s -> {
                        DynamicObject addNew = newEntry.addNew();
                        addNew.set("shareorg", s.get("shareorg.id"));
                        addNew.set("shareadjust", s.get("shareadjust.id"));
                    });
                }
                // add templatecatalog info
                t.set("templatecatalog", getModel().getValue("templatecatalog_id"));

                QFBuilder qf = new QFBuilder();
                qf.add("model", "=", model.getModelId());
                qf.add("adjust", "=", adjustid);
                // Linkage pages mark the header as linkage-sourced and delete only data rows with
                // entry source 2, 4 or 6. Other pages keep an existing source type (MANUAL if
                // none) and delete rows whose source is in EntrySourceEnum's list.
                if (isLinkPage()) {
                    t.set("sourcetype", ElimRptAdjSourceTypeEnum.LINK.getValue());
                    qf.add("entrysource", "in", new String[]{"2", "4", "6"});
                } else {
                    if (t.get("sourcetype") == null) {
                        t.set("sourcetype", ElimRptAdjSourceTypeEnum.MANUAL.getValue());
                    }
                    qf.add("entrysource", "in", EntrySourceEnum.getEntrySources());
                }
                // 先删除数据保存
                DeleteServiceHelper.delete(t.getDataEntityType(), new Object[]{adjustid});
                // Delete-then-save: the header and the matching data rows are removed and written
                // again, so rows deleted from the sheet disappear from storage.
                DeleteServiceHelper.delete("bcm_rptadjustdata", qf.toArray());
                // The modified flag is cleared before the writes and cleared again after the
                // transaction.
                setModifyStatus(false);
                SaveServiceHelper.save(t.getDataEntityType(), new DynamicObject[]{t});
                // The permission class is set after the header save and recorded with a log entry
                // by PermClassEntityHelper.
                t.set("permission", getModel().getValue("permclass"));
                PermClassEntityHelper.savePermClassAndLog(t, getModelId(), getBizAppId(), DataPermLogMultiLangEnum.PermCLASS_RPT_ADJUST, "permission");
                if (datalist != null && datalist.size() > 0) {
                    SaveServiceHelper.save(datetmp.getDataEntityType(), datalist.toArray());
                }
                // The showNumber cache entry is removed after a successful write.
                removeCache("showNumber");
            } catch (Exception e) {
                // Any failure rolls back the whole temp-save and is rethrown as a KDBizException
                // carrying the full exception text.
                tx.markRollback();
                throw new KDBizException(ThrowableHelper.toString(e));
            }
        }

        this.setModifyStatus(false);
        getView().showSuccessNotification(ResManager.loadKDString("\u6682\u5b58\u6210\u529f\u3002", "AbstractRptAdjustDraftBasePlugin_63", "fi-bcm-formplugin", new Object[0]));
    }

    /**
     * Builds temp-save data rows straight from the sheet, without the member-existence and process
     * checks of the save path. Every row from 1 to the maximum row count is scanned, and empty and
     * separator rows are skipped. A row with formula-like text (containing = or --) in any
     * dimension cell is left out completely.
     */
    private List<DynamicObject> getData2SaveNoCheck(DynamicObject datetmp) {
        Map<String, Integer> indexmap = createOrGetIndexMap();
        int indexSeq = indexmap.get("dseq");
        int indexEntryRowType = indexmap.get("entryrowtype"); //分录
        int indexEntrySource = indexmap.get("entrysource");
        List<DynamicObject> datalist = new ArrayList<>();

        Sheet effectiveSheet = getEffectiveSheet();
        int maxRow = effectiveSheet.getMaxRowCount();
        AdjustModel model = getAdjustModel();
        for (int row = 1; row <= maxRow; row++) {
            if (isEmptyRow(row) || isSeparateRow(effectiveSheet, row))
                continue;

            String entrySource = effectiveSheet.getCell(row,indexEntrySource).getValue()==null?"0": effectiveSheet.getCell(row,indexEntrySource).getValue().toString();
            String entryRowType = effectiveSheet.getCell(row,indexEntryRowType).getValue()==null?"0": effectiveSheet.getCell(row,indexEntryRowType).getValue().toString();
            // On a linkage page only linkage rows are saved: a row whose seq lacks '-' is skipped
            // unless it is a rate-difference row (type 2) with entry source 4.
            if (isLinkPage() && effectiveSheet.getCell(row, indexSeq).getValue() != null && !effectiveSheet.getCell(row, indexSeq).getValue().toString().contains("-") && !("2".equals(entryRowType) && "4".equals(entrySource))) {
                continue;
            }
            Cell cell = null;
            DynamicObject newDy = BusinessDataServiceHelper.newDynamicObject("bcm_rptadjustdata");
            copyDyObject(datetmp, newDy);
            boolean isUse = true;
            for (SpreadDimensionEntry sp : getAdjustModel().getSpreadDimensionEntries()) {
                String sign = sp.getDimension().getMemberEntityNumber();
                int col = indexmap.get(sp.getDimension().getNumber());
                cell = effectiveSheet.getCell(row, col);
                // 如果存在公式单元格
                if (cell.getValue() != null && !kd.bos.util.StringUtils.isEmpty(cell.getValue().toString()) && (cell.getValue().toString().contains("=") || cell.getValue().toString().contains("--"))) {
                    isUse = false;
                    break;
                }

                // A dimension cell without a stored member leaves that field unset on the row.
                if (cell.getMemberFromUserObject() == null) {
                    continue; // 点击添加 ---那一行
                }
                IDimMember mem = cell.getMemberFromUserObject().get(0);
                Long memId= (Long) cell.getUserObject("membid");
                if ("bcm_userdefinedmembertree".equals(sign)) {
                    newDy.set(sp.getDimension().getFieldmapped(), memId);

                } else if ("bcm_entitymembertree".equals(sign)) {
                    newDy.set(mem.getDimension().getNumber().toLowerCase(Locale.ENGLISH), memId);
                    Integer mergeNode = indexmap.get("bcm_mergenode");
                    if (mergeNode != null) {
                        Cell mergeCell = getEffectiveSheet().getCell(row, mergeNode);
                        newDy.set("merge", mergeCell.getUserObject("membid"));
                    } else {
                        newDy.set("merge", getAdjustModel().getMergeId());
                    }
                } else {
                    newDy.set(mem.getDimension().getNumber().toLowerCase(Locale.ENGLISH), memId);
                }
                // Each process member is appended to the model's process text, separated by ';',
                // unless it is already contained as a substring.
                if ("bcm_processmembertree".equals(sign)) {
                    if (kd.bos.util.StringUtils.isEmpty(model.getProcess())) {
                        model.setProcess(mem.getNumber());
                    } else if (!model.getProcess().contains(mem.getNumber())) {
                        model.setProcess(model.getProcess() + ";" + mem.getNumber());
                    }
                }
            }

            if (isUse) {
                Map<String, Object> defaultCurrMap = getDefaultCurrByRowIndex(row);
                // The row currency is resolved through resloveRowCurrency with the row's default
                // number; an empty id falls back to the default currency id.
                String currid = resloveRowCurrency(row, defaultCurrMap.get("number").toString()).p1;
                newDy.set(DimTypesEnum.CURRENCY.getNumber().toLowerCase(Locale.ENGLISH), kd.bos.util.StringUtils.isEmpty(currid) ? defaultCurrMap.get("id") : currid);
                newDy.set("isdefaultcurrency", "1");
                cell = effectiveSheet.getCell(row, indexmap.get("cvtbeforedebit"));
                newDy.set("cvtbeforedebit", cell.getValue() == null ? 0 : cell.getValue());
                cell = effectiveSheet.getCell(row, indexmap.get("cvtbeforecredit"));
                newDy.set("cvtbeforecredit", cell.getValue() == null ? 0 : cell.getValue());
                cell = effectiveSheet.getCell(row, indexmap.get("cvtbeforesummoney"));
                newDy.set("cvtbeforesummoney", cell.getValue() == null ? 0 : cell.getValue());
                // 处理本位币的金额和汇率
                dealDefaultCurrencyAmountAndRate(indexmap, effectiveSheet, newDy, row);

                // 分录序号
                cell = effectiveSheet.getCell(row, indexmap.get("dseq"));
                newDy.set("dseq", cell.getValue());

                cell = effectiveSheet.getCell(row, indexmap.get("description"));
                newDy.set("description", cell.getValue());
                cell = effectiveSheet.getCell(row, indexmap.get("groupnum"));
                // A groupnum cell may carry the id of the stored data row; reusing it keeps the
                // record id stable across re-saves.
                Map<String, Object> adjustDataFromGroupNumCell = AdjustModelUtil.getAdjustDataFromGroupNumCell(cell);
                if (adjustDataFromGroupNumCell != null) {
                    long id = (long)adjustDataFromGroupNumCell.getOrDefault("id", 0L);
                    if (id != 0) {
                        newDy.set("id", id);
                    }
                }
                newDy.set("groupnum", cell.getValue());
                //分录来源，为空时联动页填4，否则填3
                cell = effectiveSheet.getCell(row, indexmap.get("entrysource"));
                // A missing entry source defaults to 4 on a linkage page and 3 elsewhere, matching
                // addChangeDataSign.
                newDy.set("entrysource", cell.getValue() == null ? (isLinkPage() ? 4 : 3) : cell.getValue());

                //录入行类型（借、贷）
                cell = effectiveSheet.getCell(row, indexmap.get("entryrowtype"));
                newDy.set("entryrowtype", cell.getValue() == null ? null :cell.getValue());

                cell = effectiveSheet.getCell(row, indexmap.get("ischanged"));
                newDy.set("ischanged", cell.getValue() == null ? "0" : cell.getValue());

                // 取不到则默认为0
                cell = effectiveSheet.getCell(row, indexmap.get("linksource"));
                newDy.set("linksource", cell.getValue() == null ? 0L : cell.getValue());

                // Fills the OLAP organization fields for the process and replaces MyCompany
                // variables before the row is kept.
                AdjustOperationHelper.fillAdjustDataOfOlapOrg(MemberReader.findModelNumberById(model.getModelId()), model.getProcess(), newDy);
                AdjustOperationHelper.transformMyCompanyVars(MemberReader.findModelNumberById(model.getModelId()), newDy);

                datalist.add(newDy);
            }

        }
        return datalist;
    }

    /**
     * Hook for button visibility; empty here.
     */
    public void setVisible() {

    }

  /**
   * Second phase of save and submit, called with the spread JSON. It rebuilds the model from the
   * form, builds the data rows, and replaces the stored header and rows in one transaction. It
   * then resolves the source/linkage pair and finishes the status: commit via actionSubmit, save
   * with a check status, or temp-save. Errors collected while building rows end the method before
   * any write, with TEMPSAVE set only in the cached model.
   */
  public void actionSave(String spreadJson) {
    // Captured before model.setStatus below overwrites the status, so that createLink can compare the status
    // before this save with the one being saved.
    String oldStatus = getAdjustModel().getStatus();
    IPageCache pageCache = getPageCache();
    AdjustModel model = getAdjustModel();
    boolean isNewAdd = Boolean.FALSE;
    Long adjustid = null;
    // A new entry gets a global id here and is logged as a new save inside the transaction.
    if (model.getId() != 0) {
      adjustid = model.getId();
    } else {
      adjustid = GlobalIdUtil.genGlobalLongId();
      isNewAdd = Boolean.TRUE;
    }
    model.setId(adjustid);

    DynamicObject datetmp = BusinessDataServiceHelper.newDynamicObject("bcm_rptadjustdata");
    model.setModelId(((DynamicObject) getModel().getValue("model")).getLong("id"));
    datetmp.set("model", model.getModelId());
    datetmp.set("adjust", adjustid);

    String opentype = (String) this.getFormCustomParam("opentype");
    AdjustTypeEnum type = AdjustTypeEnum.getAdjustTypeByVal(opentype);

    // 设置维度
    for (CommDimensionEntry com1 : model.getCommDimensionEntries()) {
      if (com1.getMember() == null) {
        // A missing common member raises the collected message at once through throwError;
        // temp-save only shows it.
        if (getModel().getValue("entity") == null && type != AdjustTypeEnum.RPT)
          getErrorCatcher().collectMsg(-1, ResManager.loadKDString("请选择合并节点",
                  "AbstractRptAdjustDraftBasePlugin_60", "fi-bcm-formplugin", new Object[0]));
        else {
          getErrorCatcher().collectMsg(-1,
                  String.format("%1$s%2$s%3$s", ResManager.loadKDString("请选择",
                          "AbstractRptAdjustDraftBasePlugin_61", "fi-bcm-formplugin", new Object[0]),
                          com1.getDimension().getName(),
                          ResManager.loadKDString("成员", "AbstractRptAdjustDraftBasePlugin_62",
                                  "fi-bcm-formplugin", new Object[0])));
        }
        getErrorCatcher().throwError();
        return;
      }

      if (com1.getDimension().getNumber().equals(DimTypesEnum.YEAR.getNumber())) {
        model.setYearId(com1.getMember().getId());
        datetmp.set("year", model.getYearId());
      } else if (com1.getDimension().getNumber().equals(DimTypesEnum.PERIOD.getNumber())) {
        model.setPeriodId(com1.getMember().getId());
        datetmp.set("period", model.getPeriodId());
      } else if (com1.getDimension().getNumber().equals(DimTypesEnum.SCENARIO.getNumber())) {
        model.setScenarioId(com1.getMember().getId());
        datetmp.set("scenario", model.getScenarioId());
      } else if (com1.getDimension().getNumber().equals(DimTypesEnum.AUDITTRIAL.getNumber())) {
        model.setAudittrail(com1.getMember().getId());
        datetmp.set("audittrail", model.getAudittrail());
      } else if (com1.getDimension().getNumber().equals(DimTypesEnum.PROCESS.getNumber())) {
        model.setProcess(com1.getMember().getNumber());
        datetmp.set("process", com1.getMember().getId());
      } else if (com1.getDimension().getNumber().equals(DimTypesEnum.ENTITY.getNumber())) {
        datetmp.set(com1.getDimension().getNumber().toLowerCase(Locale.ENGLISH), com1.getMember().getId());
      } else if (com1.getDimension().getMemberEntityNumber().equals("bcm_userdefinedmembertree")) {
        String field = getFiledNameByNumber(model.getModelId(), com1.getDimension().getNumber());
        datetmp.set(field, com1.getMember().getId());
      } else {
        datetmp.set(com1.getDimension().getNumber().toLowerCase(Locale.ENGLISH), com1.getMember().getId());
      }
    }
    model.setNumber(getModel().getValue("number").toString());
    model.setName(getModel().getValue("name").toString());
    model.setBalancetype(Integer.parseInt(getModel().getValue("balancetype").toString()));
    model.setJournaltype(Integer.parseInt(getModel().getValue("journaltype").toString()));
    model.setInputMode(getModel().getValue("inputmode").toString());
    model.setDescription(getModel().getValue("description").toString());
    // Target status chosen in invokeSaveEvent, possibly already downgraded to TEMPSAVE there.
    RptAdjustStatusEnum saveStatus = RptAdjustStatusEnum.getStatusByNumber(pageCache.get("saveStatus"));
    model.setStatus(saveStatus.status());
    // Modifier fields are updated for every status except COMMIT; actionSubmit sets the submitter
    // fields instead.
    if (!RptAdjustStatusEnum.COMMIT.status().equals(saveStatus.status())) {
      model.setModifierId(getUserId());
      model.setModifyTime(getCurrentSysTime());
    }
    model.setCheckStatus(RptAdjustCheckStatusEnum.NOTCHECKED.getStatus());
    model.setIsContinuous("");
    // A missing link-create type defaults to automatic creation, which is what createLink requires
    // in order to run.
    String linkcreatetype = null == this.getValue("linkcreatetype") ? AdjustLinkCreateEnum.AUTOCREATEADJUST.getStatus() : this.getValue("linkcreatetype").toString();
    model.setLinkCreateType(linkcreatetype);
    model.setBussnesstype(getModel().getValue("bussnesstype").toString());
    model.setUpdatecycle(getModel().getValue("updatecycle").toString());
    model.setEntrySource((String) getModel().getValue("entrysource"));


    //转换成DynamicObject数组
    List<DynamicObject> datalist = null;
    // Single currency saves one row per effect row; multi-currency saves the default row plus one
    // row per extra currency.
    if (!isMultiCurrencySave()) { // 当前币种下保存数据
      datalist = getData2Save(datetmp);
    } else {// 多币种下保存数据
      List<DimMember> multipleCurrency = getMultipleCurrency(false);//非默认币种
      Map<String, Integer> muitlCurrencyIndexMap = getMuitlCurrencyIndexMap();
      datalist = getMultiCurrencyDataList(datetmp, multipleCurrency, muitlCurrencyIndexMap);
    }
    if (!this.isLinkPage()) {
      model.setData(getSpreadModelSerial());
      model.setSpreadJson(spreadJson);
    }
    model.getSpreadDimensionEntries().forEach(p -> p.setId(0L));
    model.getCommDimensionEntries().forEach(p -> p.setId(0L));
    DynamicObject t = model.genDynamicObject();

    t.set("id", adjustid);
    DynamicObject adjust = null;
    try {
      // An exception while loading leaves adjust null, the same as for an entry not yet stored.
      adjust = BusinessDataServiceHelper.loadSingle(adjustid, "bcm_rptadjust");
    } catch (Exception e) {
    }
    // Row errors collected by getData2Save stop the save before any write: the cached model is set
    // to TEMPSAVE and the errors are shown.
    if (getErrorCatcher().needThrow()) {
      getAdjustModel().setStatus(RptAdjustStatusEnum.TEMPSAVE.status());
      this.cacheAdjustModel(getAdjustModel());
      this.setEnable();
      this.setVisible();
      this.afterCollectError();
      return;
    }
    try (TXHandle tx = TX.required()) {
      // Check-record mappings of data rows no longer in the sheet are cleaned first, inside the
      // same transaction as the replacement.
      try {
        //处理 勾稽检查项
        this.dealCheckRecordEntryList();
        long linkagelinksourceId = 0L;
        if (adjust != null) {
          linkagelinksourceId = adjust.getLong("linkagelinksource");

          t.set("extend", adjust.get("extend"));
          t.set("extendfrom", adjust.get("extendfrom"));
          t.set("entrysource", adjust.get("entrysource"));
          t.set("allshareorg", adjust.get("allshareorg"));

          // Source types in NOCHANGESOURCETYPESET are kept; any other stored source type is reset
          // to MANUAL.
          if (AdjustSaveOperation.NOCHANGESOURCETYPESET.contains(adjust.getInt("sourcetype"))) {
            t.set("sourcetype", adjust.get("sourcetype"));
          } else {
            t.set("sourcetype", ElimRptAdjSourceTypeEnum.MANUAL.getValue());
          }
          DynamicObjectCollection shareEntry = adjust.getDynamicObjectCollection("shareentry");
          DynamicObjectCollection newEntry = t.getDynamicObjectCollection("shareentry");
          shareEntry.forEach(s1 -> {
            DynamicObject addNew = newEntry.addNew();
            addNew.set("shareorg", s1.get("shareorg.id"));
            addNew.set("shareadjust", s1.get("shareadjust.id"));
          });
        }
        t.set("templatecatalog", getModel().getValue("templatecatalog_id"));

        QFBuilder qf = new QFBuilder();
        qf.add("model", "=", model.getModelId());
        qf.add("adjust", "=", adjustid);
        if (isLinkPage()) {
          t.set("sourcetype", ElimRptAdjSourceTypeEnum.LINK.getValue());
          qf.add("entrysource", "in", new String[]{"2","4","6"});
        } else {
          if (t.get("sourcetype") == null) {
            t.set("sourcetype", ElimRptAdjSourceTypeEnum.MANUAL.getValue());
          }
          qf.add("entrysource", "in", EntrySourceEnum.getEntrySources());
        }
        // The header and matching data rows are deleted and re-inserted under the same id.
        DeleteServiceHelper.delete(t.getDataEntityType(), new Object[]{adjustid});
        DeleteServiceHelper.delete("bcm_rptadjustdata", qf.toArray());
        SaveServiceHelper.save(t.getDataEntityType(), new DynamicObject[]{t});
        t.set("permission", getModel().getValue("permclass"));
        PermClassEntityHelper.savePermClassAndLog(t, getModelId(),
                getBizAppId(), DataPermLogMultiLangEnum.PermCLASS_RPT_ADJUST, "permission");
        if (datalist != null && datalist.size() > 0) {
          SaveServiceHelper.save(datetmp.getDataEntityType(), datalist.toArray());
        }
        if (isNewAdd) {
          this.writeOperationLogForConsole(ResManager.loadKDString("新增保存",
                  "AbstractRptAdjustDraftBasePlugin_64", "fi-bcm-formplugin", new Object[0]), true);
        }
        //获取最新源调整表id
        //全附属组织修改保存后 变更叶子组织时候也 变更关联调整数据
        Map<Long, Long> sourceId2LinkageIdMap = LinkageMappingService.newObject(t, EntrySourceEnum.MANUALLINKAGECREATE).resetHistoryLinkageAdjustData();
        // resetHistoryLinkageAdjustData returns source id → linkage id. Only the first pair is
        // used, and an empty map throws at get().
        long newSourceid = sourceId2LinkageIdMap.keySet().stream().findFirst().get();
        long newLinkid = sourceId2LinkageIdMap.values().stream().findFirst().get();
        if (this.isLinkPage()) {
          // CM017 linkage page: the model becomes the linkage entry, and a linkage id of 0 aborts
          // the transaction. When the model has a LinkageJournal audit trail member, the linkage
          // entry and the model both take it. Otherwise the linkage entry takes the model's audit
          // trail and the model switches to the source entry's audit trail.
          if (this.isCM017()) {
            if (newLinkid == 0) {
              throw new KDBizException(ResManager.loadKDString("源分录和联动分录关系发生变化，请重新进入。",
                      "AbstractRptAdjustDraftBasePlugin_66", "fi-bcm-formplugin", new Object[0]));
            } else {
              model.setId(newLinkid);
              model.setLinkagelinksourceId(newSourceid);
              QFBuilder linkageTournalQF = new QFBuilder();
              linkageTournalQF.add("model", "=", adjust.getLong("model.id"));
              linkageTournalQF.and("number", "=", "LinkageJournal");
              DynamicObject atDy = BusinessDataServiceHelper.loadSingleFromCache("bcm_audittrialmembertree", "id", linkageTournalQF.toArray());
              if (atDy != null) {
                DynamicObject linkAdjust = BusinessDataServiceHelper.loadSingle(newLinkid, "bcm_rptadjust");
                linkAdjust.set("audittrail", atDy);
                SaveServiceHelper.update(linkAdjust);
                model.setAudittrail(atDy.getLong("id"));
              } else {
                DynamicObject linkAdjust = BusinessDataServiceHelper.loadSingle(newLinkid, "bcm_rptadjust");
                DynamicObject sourceAdjust = BusinessDataServiceHelper.loadSingle(newSourceid, "bcm_rptadjust");
                linkAdjust.set("audittrail", model.getAudittrail());
                SaveServiceHelper.update(linkAdjust);
                model.setAudittrail(sourceAdjust.getLong("audittrail.id"));
              }
            }
          } else {
            //目前为以前保存的受影响数据
            model.setId(newSourceid);
            // Linkage page without CM017: the model points back to the source entry. If the stored
            // header had a linkage source, the source header is reloaded into the model while the
            // sheet's spread dimension entries are kept.
            model.setLinkagelinksourceId(0L);
            if (linkagelinksourceId != 0L) {
              DynamicObject sourceAdjust = BusinessDataServiceHelper.loadSingle(newSourceid, "bcm_rptadjust");
              List<SpreadDimensionEntry> sdes = new ArrayList<>(model.getSpreadDimensionEntries());
              model.getSpreadDimensionEntries().clear();
              model.loadDynaObj2Model(sourceAdjust);
              model.getSpreadDimensionEntries().clear();
              model.getSpreadDimensionEntries().addAll(sdes);
            }
            // adjustid follows the model, so the status updates after the transaction address the
            // source entry.
            adjustid = newSourceid;
          }

        } else {
          //日记账全附属组织修改保存后 变更叶子组织时候也变更 联动的调整数据 最后确定 model和adjust两个点缓冲数据
          model.setId(newSourceid);
          // Ordinary page: the model keeps the source id and the linkage id. Without CM017,
          // createLink may rebuild linkage and downgrade the status to TEMPSAVE.
          model.setLinkagelinksourceId(newLinkid);
          if(!this.isCM017()) {
        	  saveStatus = createLink(oldStatus, saveStatus, newSourceid, pageCache, model, t);
          }
        }

        removeCache("showNumber");

      } catch (Exception e1) {
        // Rolls back the whole save. Business exceptions are rethrown with their message; other
        // exceptions are rethrown with their full text.
        tx.markRollback();
        throw new KDBizException(e1 instanceof KDBizException ? e1.getMessage() : ThrowableHelper.toString(e1));
      }
    }

    // Continuity history is saved after the transaction block has closed.
    AdjustmentServiceHelper.saveContinueHistory(Lists.newArrayList(t));

    // 提交时保存，检查结果是否通过 如果检查不通过 更新状态为保存 ，如果检查通过 提交
    RptAdjustCheckStatusEnum checkStatus = RptAdjustCheckStatusEnum.NOTCHECKED;
    Map<String, String> checkResultMap = null;
    if (RptAdjustStatusEnum.TEMPSAVE != saveStatus) {
      checkResultMap = null;

      if (checkResultMap != null) {
        if ("false".equals(checkResultMap.get("isPass"))) {
          // 检查不通过则 修改状态 仍为保存
          checkStatus = RptAdjustCheckStatusEnum.FAIL;
          this.getView().showMessage(ResManager.loadKDString("勾稽检查不通过，请点击“展示详情”",
                  "AbstractRptAdjustDraftBasePlugin_67", "fi-bcm-formplugin", new Object[0]), checkResultMap.get("msg"), MessageTypes.Default);
        } else if (checkResultMap.get("msg").length() > 0) {
          //检查不通过，但是存在警告框，可提交数据
          checkStatus = RptAdjustCheckStatusEnum.FAILCANCOMMIT;
          this.getView().showMessage(ResManager.loadKDString("勾稽检查不通过但可提交，请点击“展示详情”",
                  "AbstractRptAdjustDraftBasePlugin_68", "fi-bcm-formplugin", new Object[0]),checkResultMap.get("msg"), MessageTypes.Default);
        } else {
          // 检查成功
          checkStatus = RptAdjustCheckStatusEnum.SUCCESS;
        }
      } else {
        // 检查成功,或者 无需检查
        checkStatus = RptAdjustCheckStatusEnum.SUCCESS;
      }
    }

    // A commit whose check failed is saved as SAVE instead.
    if (RptAdjustStatusEnum.COMMIT == saveStatus && RptAdjustCheckStatusEnum.FAIL == checkStatus) {
      saveStatus = RptAdjustStatusEnum.SAVE;
    }
    // Commit goes through actionSubmit, which writes status and submitter. SAVE writes the check
    // status and status straight to the stored header.
    if (RptAdjustStatusEnum.COMMIT == saveStatus) {
      this.actionSubmit(checkStatus);
    } else {
      // 检查不通过，修改 状态
      if (RptAdjustStatusEnum.SAVE == saveStatus) {
        model.setCheckStatus(checkStatus.getStatus());
        DynamicObject one = getRptAdjustById(adjustid);
        one.set("status", RptAdjustStatusEnum.SAVE.status());
        one.set("checkstatus", checkStatus.getStatus());
        SaveServiceHelper.save(new DynamicObject[]{one});
      }
      model.setStatus(saveStatus.status());
      if (!isNewAdd) {
        this.writeOperationLogForConsole(RptAdjustStatusEnum.SAVE.text(), true);
      }
      // The success tip appears only when isSuccess is still true, so a save downgraded by
      // invokeSaveEvent or createLink shows no success tip.
      if ("true".equals(pageCache.get("isSuccess"))) {
        this.getView().showSuccessNotification(saveStatus.text().concat(ResManager.loadKDString("成功。", "AbstractRptAdjustDraftBasePlugin_69", "fi-bcm-formplugin", new Object[0])));
      }
    }
    this.setDisplayContent(saveStatus.text());
    // close_window is set back to true after the save; confirmCallBack set it false when it
    // started this save.
    cacheTrueOrFalseFlag("close_window", true);

    cacheAdjustModel(model);
    lockAuditedSheet();
    // 重新setEnable
    setEnable();
    // resetMoney parses debtorTo and lenderTo from the page cache; recalMoneyFromCache writes
    // those entries.
    resetMoney();
    this.setTitle();
    setModifyStatus(false);
    getErrorCatcher().throwError();
    // First save of a new entry: the edit mutex is requested on the new id and the form switches
    // to edit status, so isAddNew is false on later saves.
    if (isAddNew()) {
      // After the first save, the edit mutex is requested on the entry id, and the form
      // switches to edit status.
      String number = getAdjustModel().getId() + "";
      MutexServiceHelper.request(number, "bcm_rptadjust", "adjustdata");
      this.getView().getFormShowParameter().setStatus(OperationStatus.EDIT);
    }
    // 销毁
    destory();
  }

    /**
     * Keeps check-record links consistent with the sheet; linkage pages skip it. The ids of data
     * rows still present are read from each effect row's groupnum cell. Mappings of this entry
     * whose data row is gone are deleted. A check record is reset only when every entry of it
     * found by the query belongs to those removed mappings. Example: a record with entries e1 and
     * e2, where only e1's row was removed, keeps its state because e2 marks it FALSE.
     */
    private void dealCheckRecordEntryList() {
        if (isLinkPage()) {
            return;
        }
        Set<Long> adjustDataIds = new HashSet<>(16);
        for (Integer num : this.getEffectRows()) {
            Map<String, Object> adjustDataInfo = AdjustModelUtil.getAdjustDataFromGroupNumCell(getEffectiveSheet().getCell(num, createOrGetIndexMap().get("groupnum")));
            if (adjustDataInfo != null) {
                adjustDataIds.add(LongUtil.toLong(adjustDataInfo.get("id")));
            }
        }
        DynamicObjectCollection mappings = QueryServiceHelper.query("bcm_linkadjust_mapping", "id,elim.id,elimentry.id,linkid", new QFilter[]{new QFilter("model", "=", getModelId()),
                new QFilter("biztype", "=", LinkAdjustMappingEnum.CHECK_RECORD.getBizType()),
                new QFilter("elim.id", "=", this.getAdjustModel().getId())});
        List<Long> checkEntryIds = new ArrayList<>(16);
        List<Long> needDeleteMappingIds = new ArrayList<>(16);
        List<Long> allCheckEntryIds = new ArrayList<>(10);
        mappings.stream().forEach(e -> {
            // 必须双边都删除,才能删除对账记录的分录状态
            if (!adjustDataIds.contains(e.getLong("elimentry.id"))) {
                checkEntryIds.add(e.getLong("linkid"));
                needDeleteMappingIds.add(e.getLong("id"));
            }
            allCheckEntryIds.add(e.getLong("linkid"));
        });
        if (!checkEntryIds.isEmpty()) {
            Map<Long, Boolean> checkDataMap = new HashMap<>(16);
            QueryServiceHelper.queryDataSet("CheckConstant.FORM_CHECKRECORD", "bcm_checkrecord", "id,entryentity.id",
                            new QFilter[]{new QFilter("entryentity.id", "in", allCheckEntryIds)}, null, -1)
                    .forEachRemaining(e -> {
                        // computeIfAbsent never overwrites, so a FALSE from any remaining entry
                        // wins in whichever order the entries arrive.
                        if (checkEntryIds.contains(e.getLong("entryentity.id"))) {
                            checkDataMap.computeIfAbsent(e.getLong("id"), v -> Boolean.TRUE);
                        } else {
                            checkDataMap.put(e.getLong("id"), Boolean.FALSE);
                        }
                    });
            List<Long> deleteCheckIds = new ArrayList<>(10);
            checkDataMap.forEach((k, v) -> {
                if (v) {
                    deleteCheckIds.add(k);
                }
            });
            DeleteServiceHelper.delete("bcm_linkadjust_mapping", new QFilter[]{new QFilter("id", "in", needDeleteMappingIds)});
            // Resets the check-entry state of fully unlinked records to false.
            AdjustmentServiceHelper.updateCheckEntryState(deleteCheckIds, false);
        }
    }

    /**
     * 执行对账联动分录
     *
     * @param newSourceid
     */
    private RptAdjustStatusEnum createLink(String oldStatus, RptAdjustStatusEnum saveStatus, long newSourceid, IPageCache pageCache, AdjustModel model, DynamicObject t) {
        // Rebuilds linkage after a save when linkage creation is automatic or unset. If linkage
        // rows (manual, check or investment linkage sources) already exist on the source or its
        // linkage entry, the rebuild runs only when the status changed to something other than
        // COMMIT or the page has unsaved edits. Without such rows it always runs. An incomplete
        // rebuild downgrades the save to TEMPSAVE in storage and in the model and sets isSuccess
        // to false.
        String linkCreateType = this.getAdjustModel().getLinkCreateType();
        boolean mustCondition = kd.bos.util.StringUtils.isEmpty(linkCreateType) || linkCreateType.equals(AdjustLinkCreateEnum.AUTOCREATEADJUST.getStatus());
        if (!mustCondition) {
            return saveStatus;
        }
        //可能手工创建过联动的分录或者已经对账驱动创建过联动的分录
        QFBuilder sourceQF = new QFBuilder();
        sourceQF.add("adjust", "in", new Long[]{newSourceid, model.getLinkagelinksourceId()});
        sourceQF.add("entrysource", "in", new String[]{EntrySourceEnum.MANUALLINKAGECREATE.getValue() + "", EntrySourceEnum.CHECKLINKAGECREATE.getValue() + "", EntrySourceEnum.INVLINKAGECREATE.getValue() + ""});
        boolean flag = QueryServiceHelper.exists("bcm_rptadjustdata", sourceQF.toArray());
        if (flag) {
            //如果本张调整单据的状态没发生变化，同时本张单据没被修改，则直接return
            flag = !oldStatus.equals(saveStatus.status()) && RptAdjustStatusEnum.COMMIT != saveStatus;
            boolean isAutoCreateLink = flag || this.isModifyStatus();
            if (!isAutoCreateLink) {
                return saveStatus;
            }
        }
        LinkageMappingService linkageMappingService = new LinkageMappingService(getModelId(), this.getAdjustModel().getYearId(), this.getAdjustModel().getScenarioId(), this.getAdjustModel().getPeriodId(),
                Collections.singletonList(newSourceid), Boolean.TRUE);
        LinkageDataCollector linkageDataCollector = linkageMappingService.rebuildLinkage();
        if (!linkageDataCollector.createLinkageIsOk(newSourceid)) {
            this.getView().showTipNotification(ResManager.loadKDString("生成的联动分录有维度成员不完整，请在联动分录界面维护再重新保存或提交。", "AbstractRptAdjustDraftBasePlugin_70", "fi-bcm-formplugin", new Object[0]), 5000);
            pageCache.put("isSuccess", "false");
            saveStatus = RptAdjustStatusEnum.TEMPSAVE;
            DynamicObject sourceAdjust = BusinessDataServiceHelper.loadSingle(newSourceid, "bcm_rptadjust");
            sourceAdjust.set("status", RptAdjustStatusEnum.TEMPSAVE.status());
            SaveServiceHelper.update(new DynamicObject[]{sourceAdjust});
            model.setStatus(RptAdjustStatusEnum.TEMPSAVE.status());
        }
        return saveStatus;
    }

    /**
     * Writes an operation log line: entry number, the merge entity name in relation processes,
     * year and period names, then the operation and the success or failure text.
     */
    protected void writeOperationLogForConsole(String operation, boolean isSuc) {
        StringJoiner sj = new StringJoiner(" ");
        String modelnumber = MemberReader.findModelNumberById(this.getAdjustModel().getModelId());
        sj.add(this.getAdjustModel().getNumber());
        if (OrgRelaProcessMembPool.isRelaProcess(this.getAdjustModel().getProcess())) {
            sj.add(MemberReader.findEntityMemberById(this.getAdjustModel().getModelId(), this.getAdjustModel().getMergeId()).getName());
        }
        sj.add(MemberReader.findFyMemberById(modelnumber, this.getAdjustModel().getYearId()).getName()).add(MemberReader.findPeriodMemberById(modelnumber, this.getAdjustModel().getPeriodId()).getName());
        String txt = isSuc ? ResultStatusEnum.SUCCESS.getName() : ResultStatusEnum.FAIL.getName();
        this.writeLog(operation, String.format("%1$s ,%2$s%3$s ", sj.toString(), operation, txt));
    }

    /**
     * Business entity number that this page reports to the base class.
     */
    @Override
    public String getBizEntityNumber() {
        return "bcm_adjustoffset_entry";
    }

    /**
     * Extra currencies for multi-currency saving; null here, and read only on multi-currency
     * paths.
     */
    protected List<DimMember> getMultipleCurrency(boolean isIncludeDefaultCurrency) {
        return null;
    }

    /**
     * Wraps the per-currency rows and returns null when none were produced, which actionSave
     * treats as nothing to save.
     */
    private List<DynamicObject> getMultiCurrencyDataList(DynamicObject datetmp, List<DimMember> multipleCurrency, Map<String, Integer> muitlCurrencyIndexMap) {
        List<DynamicObject> datalist = null;
        List<DynamicObject> singleCurrcydatalist = this.getData2Save(datetmp, multipleCurrency, muitlCurrencyIndexMap);
        if (singleCurrcydatalist != null && !singleCurrcydatalist.isEmpty()) {
            datalist = new ArrayList<>(10);
            datalist.addAll(singleCurrcydatalist);
        }
        return datalist;
    }

    /**
     * Shows the totals cached by recalMoneyFromCache. Both page-cache entries must exist, because
     * they are parsed as BigDecimal.
     */
    public void resetMoney() {
        String debtor = getPageCache().get("debtorTo");
        String lender = getPageCache().get("lenderTo");
        setReportStausBar(new BigDecimal(debtor), new BigDecimal(lender));
    }

    protected void calMoney() {
        recalMoneyFromCache();
    }

    /**
     * Recomputes the status-bar totals over rows 1 to max-1 with AdjustBalanceCheckService.
     * UNBALANCE is treated as BALANCE so totals are still computed. The debit and credit sums of
     * all balance groups are added, cached as debtorTo and lenderTo, and shown. isCalcBefore
     * selects before-conversion amounts.
     */
    protected void recalMoneyFromCache() {
        int size = getEffectiveSheet().getMaxRowCount();
        List<Integer> effectRows = IntStream.range(1, size).boxed().collect(Collectors.toList());
        BalanceTypeEnum balanceTypeEnum = BalanceTypeEnum.getEnumByIndex(this.getAdjustModel().getBalancetype());
        if (balanceTypeEnum == BalanceTypeEnum.UNBALANCE) {
            balanceTypeEnum = BalanceTypeEnum.BALANCE;
        }
        Map<String, AdjustBalanceCheckModel> map = new AdjustBalanceCheckService(this.getModelId()).checkAdjustBalance(this.isCalcBefore(), balanceTypeEnum.getIndex(), this.getAdjustModel(), this.getEffectiveSheet(), effectRows);
        BigDecimal debtor = new BigDecimal(0);
        BigDecimal lender = new BigDecimal(0);
        for (AdjustBalanceCheckModel value : map.values()) {
            debtor = debtor.add(value.getDebitSum());
            lender = lender.add(value.getCreditSum());
        }
        getPageCache().put("debtorTo", debtor.toString());
        getPageCache().put("lenderTo", lender.toString());
        this.setReportStausBar(debtor, lender);
    }

    /**
     * Whether totals use before-conversion amounts; false here.
     */
    protected boolean isCalcBefore() {
        return false;
    }

    /**
     * Sends a status text to the status bar; null is ignored.
     */
    private void setDisplayContent(String status) {
        if (status != null) {
            StatusBarModel statusBarModel = new StatusBarModel();
            statusBarModel.setStatus(status);
            SpreadClientInvoker.invokeSetDisplayContent(getClientViewProxy(), "adjustreport", statusBarModel);
        }
    }

    /**
     * Selects the rows of an unbalanced group on the client and shows a tip matching the balance
     * type. The selection spans from the first to the last row of the group, gaps included.
     * Example: rows 3, 4 and 7 give rc 3 + 2 = 5, that is rows 3 to 7. The rows are stored under
     * spread_selectrows, closing is blocked through canCloseWindow, and with needSetGroupCellValue
     * the group numbers are cleared.
     */
    private void dealBanlanceError(int groupNumIndex, List<Integer> group, Sheet effectiveSheet, List<Map<String, Object>> cellValues, boolean needSetGroupCellValue, String balanceType) {

        //选中所有不平行分组的数据
        int rc = group.size();
        for (int z = 0; z < group.size(); z++) {
            if (z + 1 < group.size()) {
                int row = group.get(z);
                int nextRow = group.get(z + 1);
                if (nextRow - row > 1) {
                    rc = rc + nextRow - row - 1;
                }
            }
        }
        Map<String, Object> params = AdjustModelUtil.packedSelectCellMap(group.get(0), 0, rc, effectiveSheet.getMaxColumnCount());
        SpreadClientInvoker.invokeSetSelectionsMethod(getClientViewProxy(), "adjustreport", params);
        if ("3".equals(balanceType)) {
            this.getView().showTipNotification(ResManager.loadKDString("选中区域数据各组织借贷不平衡，请检查各组织的借贷是否平衡，或者修改平衡类型。", "AbstractRptAdjustDraftBasePlugin_71", "fi-bcm-formplugin", new Object[0]));
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("选中区域数据的借贷不平衡，请检查分组设置，或者重新指定分组，或者修改平衡类型。", "AbstractRptAdjustDraftBasePlugin_72", "fi-bcm-formplugin", new Object[0]));
        }
        this.getPageCache().put("spread_selectrows", ObjectSerialUtil.toByteSerialized(group));
        this.getPageCache().put("canCloseWindow", "false");
        //清除分组
        if (needSetGroupCellValue) {
            setGroupCellValue(group, groupNumIndex, effectiveSheet, cellValues, null);
        }
    }

    /**
     * Writes value into the group column of each row on the server copy and queues the matching
     * client updates; the caller sends cellValues.
     */
    private void setGroupCellValue(List<Integer> group, int groupNumIndex, Sheet effectiveSheet, List<Map<String, Object>> cellValues, String value) {
        for (Integer integer : group) {
            int row = integer;
            Cell groupCell = effectiveSheet.getCell(row, groupNumIndex);
            groupCell.setValue(value);
            cellValues.add(AdjustModelUtil.packedUpdateCellMap(row, groupNumIndex, value));
        }
    }

    private List<DynamicObject> getData2Save(DynamicObject datetmp) {
        return this.getData2Save(datetmp, null, null);
    }

    /**
     * Builds save rows for the effect rows; on linkage pages only rows whose entrysource is in the
     * link list are used. For each row the currency is resolved, falling back to the default
     * currency id. One default-currency row is built and, in multi-currency mode, one more per
     * extra currency. The loop index i is passed as the sequence, so showseq becomes i + 1.
     */
    private List<DynamicObject> getData2Save(DynamicObject datetmp, List<DimMember> multipleCurrency, Map<String, Integer> muitlCurrencyIndexMap) {
        Map<String, Integer> indexmap = this.createOrGetIndexMap();
        List<Integer> effectRow = this.getEffectRows();
        AdjustModel model = this.getAdjustModel();
        List<DynamicObject> datalist = null;
        if (!this.isMultiCurrencySave()) {
            datalist = new ArrayList<>(effectRow.size());
        } else if (effectRow != null && multipleCurrency != null) {
            datalist = new ArrayList<>(effectRow.size() * multipleCurrency.size());
        }
        Sheet effectiveSheet = getEffectiveSheet();
        String currrntOrgCurNumber = null;
        String orgid = Long.toString(this.getAdjustModel().getMergeId());
        if (effectRow != null) {
            for (int i = 0; i < effectRow.size(); i++) {
                int realRow = effectRow.get(i);
                //联动页面只处理来源为联动的分录
                if (!isLinkPage()
                        || EntrySourceEnum.getLinkList().contains(this.getAdjustSheetHandler().getCellValue(realRow, createOrGetIndexMap().get("entrysource"), Integer.class))) {
                    Map<String, Object> defaultCurrMap = getDefaultCurrByRowIndex(realRow);
                    Pair<String, String> currPair = resloveRowCurrency(realRow,defaultCurrMap.get("number").toString());
                    String curid = currPair.p1 == null ? defaultCurrMap.get("id").toString() : currPair.p1;
                    String curnumber = currPair.p2;
                    currrntOrgCurNumber = curnumber;
                    if (this.isMultiCurrencySave()) {
                        singleRptaAdjustData(datetmp, indexmap, null, effectRow, model, curnumber, curid, datalist, orgid, effectiveSheet, i, false, currrntOrgCurNumber, i, true);
                        for (DimMember currMember : multipleCurrency) {
                            curnumber = currMember.getNumber();
                            curid = String.valueOf(currMember.getId());
                            singleRptaAdjustData(datetmp, indexmap, muitlCurrencyIndexMap, effectRow, model, curnumber, curid, datalist, orgid, effectiveSheet, i, true, currrntOrgCurNumber, i, false);
                        }
                    } else {
                        singleRptaAdjustData(datetmp, indexmap, null, effectRow, model, curnumber, curid, datalist, orgid, effectiveSheet, i, false, currrntOrgCurNumber, i, true);
                    }
                }
            }
        }
        return datalist;
    }

    /**
     * 解析行币别，没有币别维度时，从币别F7取，没有F7根据类型默认DC or EC
     * 返回Pair：币别ID、币别编码
     *
     * @param row
     * @return
     */

    protected Pair<String, String> resloveRowCurrency(int row) {
        // Determines a row's currency number, then resolves DC and EC into concrete currencies.
        // Without a Currency column the header F7 value is used, or without F7 the placeholder DC
        // for RAdj and EC otherwise. With a column, the cell's stored member number is used, null
        // when the cell is empty.
        indexMap = this.createOrGetIndexMap();
        String currNum = null;
        Integer currIndex = indexMap.get(DimTypesEnum.CURRENCY.getNumber());
        if (currIndex == null) {
            // 有时根本没有币别维度
            DynamicObject curr = (DynamicObject) getValue(this.sugarF7Key("bcm_currencymembertree", "Currency"));
            if (curr != null) {// 有F7
                currNum = curr.getString("number");
            } else {// 无F7，默认DC或EC
                currNum = "RAdj".equals(getAdjustModel().getProcess()) ? "DC" : "EC";
            }
        } else {
            Cell currCell = getEffectiveSheet().getCell(row, currIndex);
            if (currCell.getUserObject("membnumber") != null) {
                currNum = (String) currCell.getUserObject("membnumber");
            }
        }
        return resloveRowCurrency(row, currNum);
    }

    /**
     * 将DC、EC币别解析为实际的币别ID和编码，其余币别原样返回
     *
     * @param row
     * @param cvtCurrencyNum
     * @return
     */
    protected Pair<String, String> resloveRowCurrency(int row, String cvtCurrencyNum) {
        // Resolves the DC and EC placeholders to an (id, number) pair; other numbers return with a
        // null id. DC in CCADJ, EJE, CADJ, ADJ and RAdj means the conversion currency (pc),
        // otherwise the default currency (ec). RAdj, ERAdj and NOT_MERGE processes read it from
        // the row's entity cell, sheets with a merge column from the merge cell, and others from
        // the model's merge entity. Example: ec 123_CNY gives id 123, number CNY. If nothing is
        // found, the id stays null and the placeholder is returned.
        boolean isRAdj = "ERAdj".equals(getAdjustModel().getProcess()) || "RAdj".equals(getAdjustModel().getProcess());
        boolean isDc = "DC".equals(cvtCurrencyNum);
        boolean isEc = "EC".equals(cvtCurrencyNum);
        boolean isPc = isDc &&
                ("CCADJ".equals(this.getAdjustModel().getProcess())
                        || "EJE".equals(this.getAdjustModel().getProcess())
                        || "CADJ".equals(this.getAdjustModel().getProcess())
                        || "ADJ".equals(this.getAdjustModel().getProcess())
                        || "RAdj".equals(this.getAdjustModel().getProcess()));
        String currid = null;
        String curr = null;
        if (isEc || isDc) {
            indexMap = this.createOrGetIndexMap();
            if (isRAdj || AdjustModelUtil.NOT_MERGE.contains(this.getAdjustModel().getProcess())) {
                Cell oegCell = getEffectiveSheet().getCell(row, indexMap.get(DimTypesEnum.ENTITY.getNumber()));
                curr = (String) oegCell.getUserObject(isPc ? "pc" : "ec");
                if (curr != null) {
                    cvtCurrencyNum = curr.split("_")[1];
                    currid = curr.split("_")[0];
                }
            } else {
                if (this.getAdjustModel().isMergeinspread()) {
                    Cell mergeCell = getEffectiveSheet().getCell(row, indexMap.get("bcm_mergenode"));
                    curr = (String) mergeCell.getUserObject(isPc ? "pc" : "ec");
                    if (curr != null) {
                        cvtCurrencyNum = curr.split("_")[1];
                        currid = curr.split("_")[0];
                    }
                } else {//取合并方的币别
                    Long mergeid = this.getAdjustModel().getMergeId();
                    DynamicObject currDy = ThreadCache.get("adjustMergeId" + mergeid + isPc, () -> OrgCurrencyServiceHelper.getAdjustCurrencyDynByDc(mergeid, getAdjustModel().getYearId(), getAdjustModel().getPeriodId(), isPc));
                    if (currDy != null) {
                        cvtCurrencyNum = currDy.getString("number");
                        currid = currDy.getString("id");
                    }
                }
            }
        }

        return Pair.onePair(currid, cvtCurrencyNum);
    }


    /**
     * 根据行号，获取默认币别信息
     * 获取顺序如下：
     * 1、如果币别维度在调整表中，则获取，当前行的币别成员；
     * 2、否则，取前端界面展现的默认币别
     *
     * @param row 当前行号
     * @return 当前行的默认币别信息
     */
    protected Map<String, Object> getDefaultCurrByRowIndex(int row) { // Map{id, number, name}
        // Returns the row's default currency as id, number and name. With a Currency column it is
        // the cell's stored member, with null values when the cell is empty. Otherwise it is the
        // header F7 currency, and a missing F7 value throws. isCurrInSpread refreshes indexMap
        // before it is read here.
        Map<String, Object> member = new HashMap<>(16);
        if (isCurrInSpread()) {
            //----------- 获取当前行的币别成员 -------------
            Integer currIndex = indexMap.get(DimTypesEnum.CURRENCY.getNumber());
            Cell currCell = getEffectiveSheet().getCell(row, currIndex);
            if (currCell != null) {
                member.put("id", currCell.getUserObject("membid"));
                member.put("number", currCell.getUserObject("membnumber"));
                member.put("name", currCell.getUserObject("membname"));
            }
        } else {
            //------------ 获取前端当前的默认币别 ---------
            DynamicObject currDy =
                    this.getModel().getDataEntity().getDynamicObject(
                            sugarF7Key("bcm_currencymembertree", DimTypesEnum.CURRENCY.getNumber()));
            if (currDy == null) {
                throw new KDBizException(ResManager.loadKDString("通用维输入币不能为空。","AbstractRptAdjustDraftBasePlugin_73", "fi-bcm-formplugin",new Object[0]));
            }
            member.put("id", currDy.getLong("id"));
            member.put("number", currDy.getString("number"));
            member.put("name", currDy.getString("name"));
        }
        return member;
    }


    /**
     * 判断币别维度是否在界面调整表中
     */
    protected boolean isCurrInSpread() {
        // Refreshes the shared indexMap field as a side effect, which getDefaultCurrByRowIndex and
        // dealEntityCell rely on.
        indexMap = createOrGetIndexMap();
        return indexMap.containsKey(DimTypesEnum.CURRENCY.getNumber());
    }

    /**
     * 一笔调整数据的正式数据
     *
     * @param datetmp          临时数据
     * @param indexmap         列头下标
     * @param muitlCurrencyIndexMap 多币别列头信息
     * @param effectRow        有效行
     * @param model            调整模板
     * @param curNumber        调整币别号码
     * @param curid            调整币ID
     * @param datalist         所有调整明细
     * @param orgid            组织id
     */
    private void singleRptaAdjustData(DynamicObject datetmp, Map<String, Integer> indexmap,
                                           Map<String, Integer> muitlCurrencyIndexMap, List<Integer> effectRow,
                                           AdjustModel model, String curNumber, String curid,
                                           List<DynamicObject> datalist, String orgid, Sheet effectiveSheet,
                                           int effectRowIndex, boolean isMultiCurrency, String currrntOrgCurNumber,
                                           Object seqNumber, boolean isDefaultCurr) {
        // Builds one bcm_rptadjustdata row for one effect row and one currency and appends it to
        // datalist. Dimension members are re-checked in the member cache; a deleted member, or a
        // leaf organization under DADJ/DEJE, records a row error and adds nothing. EC resolves to
        // the organization's currency for the year and period; other currencies use curid. Amounts
        // come from the default columns for the row's own currency and from the per-currency
        // columns otherwise.
        Cell cell = null;
        //新建一个调整对象
        DynamicObject newDy = BusinessDataServiceHelper.newDynamicObject("bcm_rptadjustdata");
        copyDyObject(datetmp, newDy);
        int row = effectRow.get(effectRowIndex).intValue();
        for (SpreadDimensionEntry sp : model.getSpreadDimensionEntries()) {
            String sign = sp.getDimension().getMemberEntityNumber();
            int col = indexmap.get(sp.getDimension().getNumber()).intValue();
            cell = effectiveSheet.getCell(row, col);
            if (CollectionUtils.isEmpty(cell.getMemberFromUserObject())) {
                continue;
            }
            IDimMember mem = cell.getMemberFromUserObject().get(0);
            // 成员id
            Long memId = (Long) cell.getUserObject("membid");
            IDNumberTreeNode tree = MemberReader.findMemberById(getAdjustModel().getModelId(), sp.getDimension().getMemberEntityNumber(), memId);
            //判断调整成员是否已经被删除
            if (tree.equals(IDNumberTreeNode.NotFoundTreeNode)) {
                getErrorCatcher().collectMsg(row, String.format(
                        ResManager.loadKDString(
                                "%1$s维度下%2$s成员不存在或者已删除",
                                "AbstractRptAdjustDraftBasePlugin_74", "fi-bcm-formplugin", new Object[0]),
                        new Object[]{sp.getDimension().getName(), cell.getUserObject("membname")}));
                return;
            }
            //多用户自定义
            if ("bcm_userdefinedmembertree".equals(sign)) {
                newDy.set(sp.getDimension().getFieldmapped(), memId);
            } else if ("bcm_entitymembertree".equals(sign)) {
                // orgid is replaced by the row's entity, so an EC lookup below uses the row
                // organization. Without an entity column, the model's merge id passed in is used.
                orgid = String.valueOf(memId);
                newDy.set(mem.getDimension().getNumber().toLowerCase(Locale.ENGLISH), memId);
                if (("DADJ".equals(getAdjustModel().getProcess()) || "DEJE".equals(getAdjustModel().getProcess())) && QueryServiceHelper.exists("bcm_entitymembertree", new QFilter[]{new QFilter("id", "=", memId), new QFilter("isleaf", "=", "1")})) {
                    getErrorCatcher().collectMsg(row,
                            ResManager.loadKDString(
                                    "DADJ和DEJE业务类型下不能存在明细组织，请检查。",
                                    "AbstractRptAdjustDraftBasePlugin_75", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                Integer mergeNode = indexmap.get("bcm_mergenode");
                //判断是否转合并节点
                if (mergeNode != null) {
                    Cell mergeCell = getEffectiveSheet().getCell(row, mergeNode.intValue());
                    newDy.set("merge", mergeCell.getUserObject("membid"));
                } else {
                    newDy.set("merge", Long.valueOf(getAdjustModel().getMergeId()));
                }
            } else {
                newDy.set(mem.getDimension().getNumber().toLowerCase(Locale.ENGLISH), memId);
            }
            //设置业务类型
            if ("bcm_processmembertree".equals(sign)) {
                // The first process member sets the model's process; later ones are appended with
                // ';' unless already contained as a substring.
                if (kd.bos.util.StringUtils.isEmpty(model.getProcess())) {
                    model.setProcess(mem.getNumber());
                    continue;
                }
                if (!model.getProcess().contains(mem.getNumber())) {
                    model.setProcess(model.getProcess() + ";" + mem.getNumber());
                }
            }
        }
        // EC is looked up per organization, year and period; a null result records an error and
        // skips the row.
        if ("EC".equals(curNumber)) {
            DynamicObject cur = OrgCurrencyServiceHelper.getCurrencyDynByIdThrow(Long.valueOf(Long.parseLong(orgid)), Long.valueOf(model.getYearId()), Long.valueOf(model.getPeriodId()));
            if (cur == null) {
                getErrorCatcher().collectMsg(row,
                        ResManager.loadKDString(
                                "合并层组织的默认币找不到。",
                                "AbstractRptAdjustDraftBasePlugin_76", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            newDy.set(DimTypesEnum.CURRENCY.getNumber().toLowerCase(Locale.ENGLISH), cur.get("id"));
            newDy.set("isdefaultcurrency", "1");
        } else {
            newDy.set(DimTypesEnum.CURRENCY.getNumber().toLowerCase(Locale.ENGLISH), curid);
            newDy.set("isdefaultcurrency", isDefaultCurr ? "1" : "0");
        }
        cell = effectiveSheet.getCell(row, indexmap.get("cvtbeforedebit").intValue());
        newDy.set("cvtbeforedebit", cell.getValue() == null ? Integer.valueOf(0) : cell.getValue());
        cell = effectiveSheet.getCell(row, indexmap.get("cvtbeforecredit").intValue());
        newDy.set("cvtbeforecredit", cell.getValue() == null ? Integer.valueOf(0) : cell.getValue());
        cell = effectiveSheet.getCell(row, indexmap.get("cvtbeforesummoney").intValue());
        newDy.set("cvtbeforesummoney", cell.getValue() == null ? Integer.valueOf(0) : cell.getValue());

        // Single currency and the row's own currency read the base columns; other currencies read
        // their suffixed columns.
        if (!isMultiCurrency) {
            //单币别从默认币别列获取汇率金额信息
            dealDefaultCurrencyAmountAndRate(indexmap, effectiveSheet, newDy, row);
        } else if (currrntOrgCurNumber.equals(curNumber)) {
            //多币别时，如果当前币别是默认币别，则从默认列获取汇率金额信息
            dealDefaultCurrencyAmountAndRate(indexmap, effectiveSheet, newDy, row);
        } else {
            //多币别，当前币别不是默认币别时，从该币别的多币别列获取汇率金额信息
            multiCurrencyAmountRate(muitlCurrencyIndexMap, curNumber, effectiveSheet, newDy, row);
        }
        cell = effectiveSheet.getCell(row, indexmap.get("dseq").intValue());
        // dseq is copied on both kinds of page; only non-linkage pages also set showseq from the
        // effect-row position.
        if (isLinkPage()) {
            newDy.set("dseq", cell.getValue());
        } else {
            newDy.set("dseq", cell.getValue());
            newDy.set("showseq", Integer.valueOf(((Integer) seqNumber).intValue() + 1));
        }
        cell = effectiveSheet.getCell(row, indexmap.get("description").intValue());
        newDy.set("description", cell.getValue());
        cell = effectiveSheet.getCell(row, indexmap.get("groupnum").intValue());
        newDy.set("groupnum", cell.getValue());

        // Only the default-currency row takes over the stored id from the groupnum cell, so
        // extra-currency rows are always inserted as new records.
        if ("1".equals(newDy.getString("isdefaultcurrency"))) {
            Map<String, Object> adjustDataInfo = AdjustModelUtil.getAdjustDataFromGroupNumCell(cell);
            if (adjustDataInfo != null) {
                long id = (long) adjustDataInfo.getOrDefault("id", 0L);
                if (id != 0) {
                    // 沿用分组号单元格中记录的已有数据id
                    newDy.set("id", id);
                }

            }
        }

        cell = effectiveSheet.getCell(row, indexmap.get("entrysource").intValue());
        // A one-character entry source is kept; empty or longer values fall back to 4 on linkage
        // pages and 3 otherwise.
        newDy.set("entrysource", !ObjectUtils.isEmpty(cell.getValue()) && cell.getValue().toString().length() <= 1 ? cell.getValue() : (isLinkPage() ? 4 : 3));
        cell = effectiveSheet.getCell(row, indexmap.get("entryrowtype").intValue());
        newDy.set("entryrowtype", cell.getValue());
        cell = effectiveSheet.getCell(row, indexmap.get("ischanged").intValue());
        newDy.set("ischanged", cell.getValue() == null ? "0" : cell.getValue());
        cell = effectiveSheet.getCell(row, indexmap.get("linksource").intValue());
        newDy.set("linksource", cell.getValue() == null ? Long.valueOf(0L) : cell.getValue());
        cell = effectiveSheet.getCell(row, indexmap.get("calculatecontent").intValue());

        newDy.set("calculatecontent", cell.getValue());
        AdjustOperationHelper.fillAdjustDataOfOlapOrg(MemberReader.findModelNumberById(Long.valueOf(model.getModelId())),
                adjust.getProcess(), newDy);
        AdjustOperationHelper.transformMyCompanyVars(MemberReader.findModelNumberById(model.getModelId()), newDy);
        datalist.add(newDy);
    }

    /**
     * Copies rate, debit, credit and total of one extra currency from its suffixed columns; a
     * currency without a rate_ column sets no amounts. Empty cells become 0.
     */
    private void multiCurrencyAmountRate(Map<String, Integer> muitlCurrencyIndexMap, String curNumber, Sheet effectiveSheet, DynamicObject newDy, int row) {
        if (muitlCurrencyIndexMap.containsKey("rate_" + curNumber)) {
            Cell cell = effectiveSheet.getCell(row, muitlCurrencyIndexMap.get("rate_" + curNumber).intValue());
            newDy.set("rate", cell.getValue() == null ? Integer.valueOf(0) : cell.getValue());
            cell = effectiveSheet.getCell(row, muitlCurrencyIndexMap.get("debit_" + curNumber).intValue());
            newDy.set("debit", cell.getValue() == null ? Integer.valueOf(0) : cell.getValue());
            cell = effectiveSheet.getCell(row, muitlCurrencyIndexMap.get("credit_" + curNumber).intValue());
            newDy.set("credit", cell.getValue() == null ? Integer.valueOf(0) : cell.getValue());
            cell = effectiveSheet.getCell(row, muitlCurrencyIndexMap.get("summoney_" + curNumber).intValue());
            newDy.set("summoney", cell.getValue() == null ? Integer.valueOf(0) : cell.getValue());
        }
    }

    /**
     * Copies rate and amounts from the base columns, parsing each text into BigDecimal; empty
     * cells become 0.
     */
    private void dealDefaultCurrencyAmountAndRate(Map<String, Integer> indexmap, Sheet effectiveSheet, DynamicObject newDy, int row) {
        Cell cell = effectiveSheet.getCell(row, indexmap.get("rate").intValue());
        newDy.set("rate", cell.getValue() == null ? Integer.valueOf(0) : new BigDecimal(cell.getValue().toString()));
        cell = effectiveSheet.getCell(row, indexmap.get("debit").intValue());
        newDy.set("debit", cell.getValue() == null ? Integer.valueOf(0) : new BigDecimal(cell.getValue().toString()));
        cell = effectiveSheet.getCell(row, indexmap.get("credit").intValue());
        newDy.set("credit", cell.getValue() == null ? Integer.valueOf(0) : new BigDecimal(cell.getValue().toString()));
        cell = effectiveSheet.getCell(row, indexmap.get("summoney").intValue());
        newDy.set("summoney", cell.getValue() == null ? Integer.valueOf(0) : new BigDecimal(cell.getValue().toString()));
    }

    /**
     * Copies the non-null template fields listed in pro onto a new data row.
     */
    private void copyDyObject(DynamicObject temp, DynamicObject obj) {
        for (String string : pro) {
            if (temp.get(string) != null) {
                obj.set(string, temp.get(string));
            }
        }
    }


    /**
     * Handles popups closing; checkPerm runs before the base handling. A layout-editor result
     * replaces the cached model and, when data came back, reloads the page from scratch. The
     * linkage dialog returns 2 to keep manual changes. A cell F7 pick is written through
     * handleUpdateCellvalue into the first cell of the current selection. action_audit shows the
     * audit tip on every path that got return data.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String opkey = closedCallBackEvent.getActionId();
        //check useperm
        checkPerm(opkey);
        super.closedCallBack(closedCallBackEvent);

        String actionId = closedCallBackEvent.getActionId();

        if ("bcm_adjust_layout".equalsIgnoreCase(closedCallBackEvent.getActionId())) {
            cacheReturnAdjustSerial(closedCallBackEvent);
            //reload page
            if (closedCallBackEvent.getReturnData() != null) {
                // The cached spread, data and spread JSON are dropped first, so initPage starts
                // from the returned model only.
                getPageCache().remove(KEY_SPREAD_MODEL);
                getAdjustModel().setData(null);
                getAdjustModel().setSpreadJson(null);
                spread = null;
                initPage();
            }
        } else if ("confirm_creatlinkage".equals(actionId)) {
            if (closedCallBackEvent.getReturnData() != null) {
                String result = (String) closedCallBackEvent.getReturnData();
                doRebuildLinkage("2".equals(result));
            }
        } else if ("cellF7".equals(actionId)) {
            if (closedCallBackEvent.getReturnData() == null) {
                return;
            }
            int row = getSpreadSelector().getStartRow();
            int col = getSpreadSelector().getStartCol();
            String entitysign = getHeader(col).getUserObject().get("entitysign").toString();
            DynamicObject result = (DynamicObject) closedCallBackEvent.getReturnData();
            // Columns signed Entity or bcm_mergenode receive the picked id; all others receive the
            // picked number.
            String input = !"Entity".equalsIgnoreCase(entitysign) && !"bcm_mergenode".equalsIgnoreCase(entitysign) ? result.get("number").toString() : result.get("id").toString();
            handleUpdateCellvalue(row, col, input);
        } else if ("action_audit".equals(actionId)) {
            Map<String, Long> yearPeriod = null;
            Map<String, Long> returnData = (Map<String, Long>) closedCallBackEvent.getReturnData();
            if (returnData == null) {
                return;
            }
            yearPeriod = returnData;
            if (yearPeriod != null) {
                QFilter[] filters = QFilter.of("iscontinuous = ?", "1")
                        .and(new QFilter("extend", "=", getAdjustModel().getId()))
                        .toArray();
                DynamicObjectCollection query = QueryServiceHelper.query("bcm_rptadjust", "id, extend", filters);
                if (query != null && query.size() > 0) {
                    getView().showSuccessNotification(ResManager.loadKDString(
                            "审核成功。",
                            "AbstractRptAdjustDraftBasePlugin_77", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
            }
            getView().showSuccessNotification(ResManager.loadKDString(
                    "审核成功。",
                    "AbstractRptAdjustDraftBasePlugin_77", "fi-bcm-formplugin", new Object[0]));
        }
    }


    /**
     * Hook run after a dimension cell changed during a batch update; empty here.
     */
    protected void afterF7ValueChanged(Cell newCell) {
    }

    /**
     * New-entry mode is read from the form's operation status.
     */
    protected boolean isAddNew() {
        return OperationStatus.ADDNEW.equals(getView().getFormShowParameter().getStatus());
    }

    /**
     * Replaces the cached and the current adjust model with the one returned by the layout editor;
     * no return data leaves both unchanged.
     */
    private void cacheReturnAdjustSerial(ClosedCallBackEvent closedCallBackEvent) {
        if (closedCallBackEvent.getReturnData() == null) {
            return;
        }
        AdjustModel model = (AdjustModel) getReturnData(closedCallBackEvent);
        if (model != null) {
            cacheAdjustModel(model);
            adjust = model;
        }
    }

    /**
     * Hooks for rebuilding the page and the sheet; empty here.
     */
    protected void initPage() {
    }


    protected void buildSpreadData() {
    }



    /**
     * Single-member F7 events need no extra handling; the regular F7 event is passed to the base
     * class.
     */
    @Override
    public void beforeSingleMemberF7Select(BeforeF7SelectEvent event) {
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        super.beforeF7Select(event);
    }

    /**
     * 根据编号获取相关字段
     */
    private String getFiledNameByNumber(long modelid, String number) {
        // Returns the field name mapped to a dimension in bcm_dimension for this model. A missing
        // dimension row throws when its field is read.
        String selectFields = "fieldmapped";
        //这里获取的是对应通用维度的单据体字段
        QFilter fmodelid = new QFilter("model", "=", Long.valueOf(modelid));
        QFilter fmodelid2 = new QFilter("number", "=", number);
        return QueryServiceHelper.queryOne("bcm_dimension", selectFields, new QFilter[]{fmodelid, fmodelid2}).getString("fieldmapped");
    }

    /**
     * 根据维度标志及行获取相应的列信息
     *
     * @param sign 维度标志代码
     * @param row  当前行
     */
    protected Cell getHeaderBySignAndRow(String sign, int row) {
        // Scans one row for the first cell whose entitysign equals sign; returns null when none
        // matches.
        Sheet sheet = getEffectiveSheet();
        int maxcol = sheet.getMaxColumnCount();
        for (int col = 0; col < maxcol; col++) {
            Cell cell = sheet.getCell(row, col);
            if (sign.equals(cell.getUserObject("entitysign")))
                return cell;
        }
        return null;
    }

    /**
     * 判断是否存在联动
     */
    private boolean hasLinkage() {
        // Reports whether linkage rows (entry source 2, 4 or 6, default currency) exist for this
        // entry or its linkage entry. When they exist and the entry is temp-saved, saved or sent
        // back, the linkage history is reset and the linkage id is refreshed in the cached model,
        // so the check has a write side effect.
        boolean hasLinkPage = false;
        AdjustModel adjust = getAdjustModel();
        Long linkageAdjustId = adjust.getLinkagelinksourceId();
        QFBuilder linkBuilder = new QFBuilder();
        linkBuilder.add("model", "=", Long.valueOf(adjust.getModelId()));
        if (linkageAdjustId.longValue() != 0L) {
            linkBuilder.add("adjust", "in", Arrays.asList(new Long[]{Long.valueOf(adjust.getId()), linkageAdjustId}));
        } else {
            linkBuilder.add("adjust", "=", Long.valueOf(adjust.getId()));
        }
        linkBuilder.add("entrysource", "in", new String[]{"2", "4", "6"});
        linkBuilder.add("isdefaultcurrency", "=", "1");
        if (QueryServiceHelper.exists("bcm_rptadjustdata", linkBuilder.toArray())) {
            if (RptAdjustStatusEnum.TEMPSAVE.status().equals(getAdjustModel().getStatus()) || RptAdjustStatusEnum.SAVE.status().equals(getAdjustModel().getStatus()) || RptAdjustStatusEnum.BACK.status().equals(getAdjustModel().getStatus())) {
                // 重置联动调整分录流水
                Map<Long, Long> source2LinkageMap = new LinkageMappingService(
                        Long.valueOf(getModelId())
                        , Long.valueOf(adjust.getYearId())
                        , Long.valueOf(adjust.getScenarioId())
                        , Long.valueOf(adjust.getPeriodId())
                        , Collections.singletonList(Long.valueOf(adjust.getId()))).resetHistoryLinkageAdjustData();
                // No linkage pair returned sets the linkage id to 0.
                Long linkPageId = source2LinkageMap.values().stream().findFirst().orElseGet(() -> 0L);
                adjust.setLinkagelinksourceId(linkPageId);
                cacheAdjustModel(adjust);
            }
            hasLinkPage = true;
        }
        return hasLinkPage;
    }

    @Override
    protected ISpreadAction getSpreadDataModelService() {
        return new SpreadDataModel(this);
    }

    /**
     * Opens or activates this entry's linkage entry; without linkage it only shows a tip. A known
     * linkage id is loaded into a separate model, and a load failure keeps the current model. The
     * page id is the first part of the current page id plus the entry id and link, so a second
     * click activates the open tab. Example: page abc-1 and entry 42 give abc-42link.
     */
    private void actionViewLinkage() {
        if(!hasLinkage()) {
            getView().showTipNotification(
                ResManager.loadKDString("\u5f53\u524d\u5206\u5f55\u4e0d\u5b58\u5728\u8054\u52a8\u5206\u5f55\u3002", "AbstractRptAdjustDraftBasePlugin_78", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        AdjustModel adjustModel = getAdjustModel();
        if(adjustModel.getLinkagelinksourceId() != 0l) {
            AdjustModel linkageAdjust = new AdjustModel();
            try {
                DynamicObject dy = BusinessDataServiceHelper.loadSingle(adjustModel.getLinkagelinksourceId(),
                    EntityMetadataCache.getDataEntityType("bcm_rptadjust"));
                linkageAdjust.loadDynaObj2Model(dy);
                adjustModel = linkageAdjust;
            } catch(Exception e) {

            }
        }
        adjustModel.put("isIncludeLinkage", "true");
        IFormView mainPageView = getView().getMainView();
        IFormView parentView = this.getView().getParentView();//查到父视图也就是目标视图。
        String pageId = this.getView().getPageId().split("-")[0] + "-" + adjustModel.getId() + "link";
        if(mainPageView != null && mainPageView.getView(pageId) != null) {
            IFormView childFormView = mainPageView.getView(pageId);
            childFormView.activate();
            // 传递消息到子页面
            getView().sendFormAction(childFormView);
        } else {
            FormShowParameter param = new FormShowParameter();
            param.setFormId("bcm_adjustoffset_entry");//调整单编辑页面
            param.setCustomParam("isLinkPage", true);
            param.setStatus(OperationStatus.EDIT);
            param.setCaption(
                ResManager.loadKDString("\u8054\u52a8\u5206\u5f55", "AbstractRptAdjustDraftBasePlugin_79", "fi-bcm-formplugin", new Object[0]));
            param.setPageId(pageId);
            param.setCustomParam("templatecatalog", getValue("templatecatalog_id"));
            param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            param.getOpenStyle().setTargetKey("_submaintab_");
            param.setCustomParam("model", Long.valueOf(getPageCache().get("KEY_MODEL_ID")));//模型id
            param.setCustomParam("KEY_MODEL_ID", getPageCache().get("KEY_MODEL_ID"));
            DynamicObject scenario = (DynamicObject) getModel().getValue("bcm_scenemembertree_scenario");
            if(scenario != null && scenario.get("id") != null) {
                param.setCustomParam("KEY_SCENARIO_ID", String.valueOf(scenario.getLong("id")));//场景id
            }
            param.setCustomParam("adjust_model",
                ObjectSerialUtil.toByteSerialized(adjustModel));
            param.setCustomParam("inputMode", getModel().getValue("inputmode").toString());
            param.setCustomParam("frompage", "editpage");
            param.setCustomParam("mergeid", getFormCustomParam("mergeid"));
            param.setCustomParam("opentype", getFormCustomParam("opentype"));
            param.setCustomParam("cslscheme", getFormCustomParam("cslscheme"));
            // 设置年期间参数
            param.setCustomParam("yearNum",
                ((DynamicObject) getModel().getValue("bcm_fymembertree_year")).getString("number"));
            param.setCustomParam("periodId", getAdjustModel().getPeriodId());
            param.setCustomParam("pageNumber", getView().getFormShowParameter().getFormId());
            param.setCustomParam("multiplecurrency", adjustModel != null ? adjustModel.getMultiplecurrency() : null);
            // With a parent view, the form is shown there and a form action is sent to that
            // parent; otherwise this view shows it.
            if(parentView == null) {
                // 显示子页面
                getView().showForm(param);
            } else {
                // 显示子页面
                parentView.showForm(param);
                getView().sendFormAction(parentView);
            }
        }
    }

    /**
     * 查看来源分录
     */
    private void actionViewSourcePage() {
        // Opens or activates the source entry of a linkage entry, or the entry itself when no
        // linkage source is set, in a new main tab with page id prefix-<id>source. The open type
        // is derived from the source process. The source model, maxgroup and form parameters are
        // passed as custom parameters.
        long linkagelinksourceId = getAdjustModel().getLinkagelinksourceId();
        AdjustModel soruceAdjust = new AdjustModel();
        IFormView mainPageView = getView().getMainView();
        IFormView parentView = this.getView().getParentView();
        String pageId = this.getView().getPageId().split("-")[0] + "-"
            + (linkagelinksourceId == 0l ? getAdjustModel().getId() : linkagelinksourceId) + "source";
        if(mainPageView != null && mainPageView.getView(pageId) != null) {
            IFormView childFormView = mainPageView.getView(pageId);
            childFormView.activate();
            // 传递消息到子页面
            getView().sendFormAction(childFormView);
        } else {
            DynamicObject dy = BusinessDataServiceHelper.loadSingle(
                linkagelinksourceId == 0l ? getAdjustModel().getId() : linkagelinksourceId,
                EntityMetadataCache.getDataEntityType("bcm_rptadjust"));
            soruceAdjust.loadDynaObj2Model(dy);
            String opentype = new RptAdjustdListPlugin().getOpenTypeByProcess(soruceAdjust.getProcess());
            long modelId = getModelId();
            FormShowParameter param = new FormShowParameter();
            param.setPageId(pageId);
            // 打开编辑页面
            param.setStatus(OperationStatus.EDIT);
            param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            param.getOpenStyle().setTargetKey("_submaintab_");
            param.setCustomParam("KEY_MODEL_ID", modelId);// 设置模型id
            param.setCustomParam("KEY_SCENARIO_ID", getScenarioId());// 设置场景
            param.setCustomParam("isLinkPage", false); // 状态不再是联动分录页面
            param.setCustomParam("opentype", opentype);
            param.setCustomParam("model", modelId);
            param.setCustomParam("mergeid", getFormCustomParam("mergeid"));
            param.setCustomParam("process", soruceAdjust.getProcess());
            param.setCustomParam("multiplecurrency", soruceAdjust.getMultiplecurrency());
            param.setCustomParam("templatecatalog", soruceAdjust.getTemplatecatalog());
            param.setFormId("bcm_adjustoffset_entry");
            int maxgroup = AdjustModelUtil.getMaxGroupIndex(linkagelinksourceId);
            param.setCustomParam("maxgroup", maxgroup);
            param.setCustomParam("adjust_model",
                ObjectSerialUtil.toByteSerialized(soruceAdjust));
            if(parentView == null) {
                // 显示子页面
                getView().showForm(param);
            } else {
                // 显示子页面
                parentView.showForm(param);
                getView().sendFormAction(parentView);
            }
        }
    }

    /**
     * 保存或暂存检查借贷平，组织成员。借贷平衡时对组织进行编号。
     */
    private boolean checkBalanceAndGroupingForSave(List<Integer> effectRow, String balanceType) {
        // Balance check used by save and auto grouping; an empty row list throws. In BALANCE mode,
        // rows without a group number (map key "") all receive one new group, the client and cache
        // are updated, totals are recomputed, and closing is blocked through canCloseWindow.
        // Unbalanced groups are shown in one tip joined by newlines. The result is true only when
        // there are none.
        if(effectRow.size() < 1) {
            throw new KDBizException(
                ResManager.loadKDString("\u65e0\u7ec4\u7ec7\u6210\u5458\uff0c\u4e0d\u80fd\u4fdd\u5b58\u6216\u6682\u5b58\u3002", "AbstractRptAdjustDraftBasePlugin_80", "fi-bcm-formplugin", new Object[0]));
        }

        BalanceTypeEnum enumByIndex = BalanceTypeEnum.getEnumByIndex(Integer.parseInt(balanceType));
        AdjustBalanceCheckService adjustBalanceCheckService = new AdjustBalanceCheckService(getModelId());
        Map<String, AdjustBalanceCheckModel> adjustBalanceCheckModelMap = adjustBalanceCheckService
            .checkAdjustBalance(isMultiCurrencySave(), getAdjustModel(), getEffectiveSheet(), effectRow);
        if(enumByIndex == BalanceTypeEnum.BALANCE && adjustBalanceCheckModelMap.containsKey("")) {
            String maxGroupNum = "G" + this.getMaxGroupNum();
            List<Map<String, Object>> cellValues = new ArrayList<>(10);
            setGroupCellValue(adjustBalanceCheckModelMap.get("").getRows(), createOrGetIndexMap().get("groupnum"),
                getEffectiveSheet(), cellValues, maxGroupNum);
            cacheSpreadModel();
            SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), "adjustreport", cellValues);
            // 重算金额
            calMoney();
            getPageCache().put("canCloseWindow", "false");
        }

        List<String> nonBalanceDataWithInfo = adjustBalanceCheckService.getNonBalanceDataWithInfo(enumByIndex,
            adjustBalanceCheckModelMap);

        if(!nonBalanceDataWithInfo.isEmpty()) {
            getView().showTipNotification(String.join("\n", nonBalanceDataWithInfo));
        }
        return nonBalanceDataWithInfo.isEmpty();

    }

    /**
     * 设置状态栏
     * 
     * @param debit_total
     *            借方合计
     * @param credit_total
     *            贷方合计
     */
    protected void setReportStausBar(BigDecimal debit_total, BigDecimal credit_total) {
        // Builds the status bar: status text, debit and credit totals (labelled as
        // before-conversion when isCalcBefore) and their difference. Without data permission every
        // figure is masked as ***. The formatter groups thousands and shows up to 15 decimals
        // without trailing zeros; for example 1234567.50 shows as 1,234,567.5. The three values
        // are also cached as text.
        StatusBarModel statusBarModel = new StatusBarModel();
        String reportStatus = RptAdjustStatusEnum.getStatusEnumBy(getAdjustModel().getStatus()).text();
        statusBarModel.setStatus(reportStatus);
        StringBuilder info = new StringBuilder();
        DecimalFormat decimalFormat = new DecimalFormat("#,###.###############");
        int dataPerm = getDataPerm();
        if(!isCalcBefore()) {
            info.append(
                ResManager.loadKDString("\u501f\u65b9\u5408\u8ba1\uff1a", "AbstractRptAdjustDraftBasePlugin_81", "fi-bcm-formplugin", new Object[0]));
            info.append(
                dataPerm == PermEnum.NOPERM.getValue() ? "***" : decimalFormat.format((debit_total)));
            info.append("\t\t");
            info.append(
                ResManager.loadKDString("\u8d37\u65b9\u5408\u8ba1\uff1a", "AbstractRptAdjustDraftBasePlugin_82", "fi-bcm-formplugin", new Object[0]));
            info.append(
                dataPerm == PermEnum.NOPERM.getValue() ? "***" : decimalFormat.format((credit_total)));
            info.append("\t\t");
        } else {
            info.append(
                ResManager.loadKDString("\u6298\u7b97\u524d\u501f\u65b9\u5408\u8ba1\uff1a", "AbstractRptAdjustDraftBasePlugin_83", "fi-bcm-formplugin", new Object[0]));
            info.append(
                dataPerm == PermEnum.NOPERM.getValue() ? "***" : decimalFormat.format((debit_total)));
            info.append("\t\t");
            info.append(
                ResManager.loadKDString("\u6298\u7b97\u524d\u8d37\u65b9\u5408\u8ba1\uff1a", "AbstractRptAdjustDraftBasePlugin_84", "fi-bcm-formplugin", new Object[0]));
            info.append(
                dataPerm == PermEnum.NOPERM.getValue() ? "***" : decimalFormat.format((credit_total)));
            info.append("\t\t");
        }
        info.append(ResManager.loadKDString("\u501f\u8d37\u5dee\u989d\uff1a", "AbstractRptAdjustDraftBasePlugin_85", "fi-bcm-formplugin", new Object[0]));
        info.append(
            dataPerm == PermEnum.NOPERM.getValue() ? "***"
                : decimalFormat.format((debit_total.subtract(credit_total))));
        statusBarModel.setCellNameStr(info.toString());
        getPageCache().put("debit_total", String.valueOf(debit_total));
        getPageCache().put("credit_total", String.valueOf(credit_total));
        getPageCache().put("debit_credit_sub", String.valueOf((debit_total.subtract(credit_total))));
        invokeSetDisplayContentMethod(statusBarModel);
    }

    /**
     * 切换底部显示
     * 
     * @param statusBarModel
     *            状态栏内容
     */
    protected void invokeSetDisplayContentMethod(StatusBarModel statusBarModel) {
        // Sends a status-bar model to the adjustreport client control.
        SpreadClientInvoker.invokeSetDisplayContent(getClientViewProxy(), "adjustreport", statusBarModel);
    }

    /**
     * Switches the stored journal type directly in storage and on the form, and flips the three
     * switch buttons so only the way back stays visible. Example: btn_normal_to_year hides the
     * to-period and to-year buttons and shows continue-to-normal. An unsaved entry throws in
     * getRptAdjustById; an unknown key saves nothing.
     */
    private void changeJournalType(final String itemKey) {
        final AdjustModel adjustModel = getAdjustModel();
        DynamicObject rptAadjust = getRptAdjustById(adjustModel.getId());
        String toJournalType = "";
        switch(itemKey) {
            case "btn_normal_to_period":
                toJournalType = JournalTypeEnum.PERIOD.getKey();
                getView().setVisible(Boolean.FALSE, "btn_normal_to_period", "btn_normal_to_year");
                getView().setVisible(Boolean.TRUE, "btn_continue_to_normal");
                break;
            case "btn_normal_to_year":
                toJournalType = JournalTypeEnum.YEAR.getKey();
                getView().setVisible(Boolean.FALSE, "btn_normal_to_period", "btn_normal_to_year");
                getView().setVisible(Boolean.TRUE, "btn_continue_to_normal");
                break;
            case "btn_continue_to_normal":
                toJournalType = JournalTypeEnum.NORMAL.getKey();
                getView().setVisible(Boolean.TRUE, "btn_normal_to_period", "btn_normal_to_year");
                getView().setVisible(Boolean.FALSE, "btn_continue_to_normal");
                break;
        }
        if(rptAadjust != null && !"".equals(toJournalType)) {
            rptAadjust.set("journaltype", toJournalType);
            rptAadjust.set("modifier", getUserId());
            rptAadjust.set("modifytime", TimeServiceHelper.now());
            SaveServiceHelper.save(new DynamicObject[] {rptAadjust});
            getModel().setValue("journaltype", toJournalType);
            adjustModel.setJournaltype(Integer.parseInt(toJournalType));
            cacheAdjustModel(adjust);
            getView().showSuccessNotification(
                ResManager.loadKDString("\u53d8\u66f4\u6210\u529f", "AbstractRptAdjustDraftBasePlugin_86", "fi-bcm-formplugin", new Object[0]));
        }
    }

    /**
     * 是否多币种录入
     */
    protected boolean isMultiCurrencySave() {
        // Multi-currency entry is off in this class; every multi-currency branch depends on an
        // override.
        return false;
    }

    /**
     * 获取非当前维度 对应的列索引
     */
    protected Map<String, Integer> getMuitlCurrencyIndexMap() {
        // Column index of every header sign that is neither a bcm_ dimension nor in NOT_DIMENSION,
        // for example debit_X or rate_X. The map is built once and kept serialized in the page
        // cache under otherCurrencyMap, so a later column change is seen only after that entry is
        // removed.
        Map<String, Integer> muitlCurrencyIndexMap = null;
        if(getPageCache().get("otherCurrencyMap") != null) {
            muitlCurrencyIndexMap = (Map<String, Integer>) ObjectSerialUtil
                .deSerializedBytes(getPageCache().get("otherCurrencyMap"));
        }
        if(muitlCurrencyIndexMap == null) {
            muitlCurrencyIndexMap = new HashMap<String, Integer>(16);
            Sheet effectiveSheet = getEffectiveSheet();
            String sign = null;
            for(int i = 0; i < effectiveSheet.getMaxColumnCount(); i++) {
                Cell cell = this.getHeader(i);
                if(cell != null) {
                    sign = (String) cell.getUserObject("entitysign");
                    if(kd.bos.util.StringUtils.isNotEmpty(sign) && !sign.startsWith("bcm_")
                        && !AdjustModelUtil.NOT_DIMENSION.contains(sign)) {
                        muitlCurrencyIndexMap.put(sign, i);
                    }
                }
            }
            getPageCache().put("otherCurrencyMap", ObjectSerialUtil.toByteSerialized(muitlCurrencyIndexMap));
        }
        return muitlCurrencyIndexMap;
    }

    /**
     * 标题
     */
    protected void setTitle() {
        // Sets the title label to name, year, period and business type, separated by " | ". A
        // common dimension without a member shows a placeholder text, and an unknown business type
        // shows an empty string.
        Map<String, String> dim = new HashMap<>(16);
        for(CommDimensionEntry comm : getAdjustModel().getCommDimensionEntries()) {
            if(comm.getDimension() == null) {
                continue;
            }
            String dimNumber = comm.getDimension().getNumber();
            if(comm.getMember() == null) {
                dim.put(dimNumber, ResManager.loadKDString("\u65e0", "AbstractRptAdjustDraftBasePlugin_103", "fi-bcm-formplugin", new Object[0]));
                continue;
            }
            dim.put(dimNumber, comm.getMember().getName());
        }
        StringJoiner sj = new StringJoiner(" | ");
        sj.add(
            ResManager.loadKDString("\u540d\u79f0\uff1a", "AbstractRptAdjustDraftBasePlugin_87", "fi-bcm-formplugin", new Object[0]).concat(getAdjustModel().getName()));
        sj.add(ResManager.loadKDString("\u8d22\u5e74\uff1a", "AbstractRptAdjustDraftBasePlugin_88", "fi-bcm-formplugin", new Object[0]).concat(dim.getOrDefault("Year", "")));
        sj.add(
            ResManager.loadKDString("\u671f\u95f4\uff1a", "AbstractRptAdjustDraftBasePlugin_89", "fi-bcm-formplugin", new Object[0]).concat(dim.getOrDefault("Period", "")));
        sj.add(ResManager.loadKDString("\u4e1a\u52a1\u7c7b\u578b\uff1a", "AbstractRptAdjustDraftBasePlugin_90", "fi-bcm-formplugin", new Object[0])
            .concat(AdjustBusinessTypeUtil.getBizType(getModelId()).getOrDefault(getAdjustModel().getBussnesstype(), "")));
        Label control = getControl("title");
        control.setText(sj.toString());
    }

    /**
     * 执行审核
     * 
     * @param operationResult
     *            返回结果
     */
    private void audit(OperationResult operationResult, List<Long> pks) {
        // Audits the first entry in pks through AdjustFlowOperation without the table mutex,
        // provided operationResult holds no errors yet. Success requires no errors and at least
        // one successful pk, and then updateAuditStatus updates status, reviewer and sheet lock.
        // Failure writes a log with number and name and shows the first error or the result
        // message.
        long id = pks.get(0);
        DynamicObject one = getRptAdjustById(id);
        if(one != null) {
            if(operationResult.getAllErrorInfo().size() == 0) {
                pks.add(id);
                AdjustFlowOperation adjustFlowOperation = new AdjustFlowOperation(getModelId(), pks,
                    AdjustOperTypeEnum.AUDITOPERATION);
                adjustFlowOperation.setOpenMutex(false);
                adjustFlowOperation.excute();
                operationResult = adjustFlowOperation.getOperationResult();
            }
            // 审核成功
            if(operationResult.getAllErrorInfo().size() == 0 && !operationResult.getSuccessPkIds().isEmpty()) {
                updateAuditStatus(one, RptAdjustStatusEnum.AUDIT.status(), RptAdjustStatusEnum.AUDIT.text());
                getView().showSuccessNotification(
                    ResManager.loadKDString("\u5ba1\u6838\u6210\u529f\u3002", "AbstractRptAdjustDraftBasePlugin_77", "fi-bcm-formplugin", new Object[0]));
            } else {
                // 审核失败
                Object number = getModel().getValue("number");
                Object name = getModel().getValue("name");
                String error = operationResult.getAllErrorInfo().isEmpty() ? operationResult.getMessage()
                    : operationResult.getAllErrorInfo().get(0).getMessage();
                writeSuccessLog(ResManager.loadKDString("\u5ba1\u6838", "AbstractRptAdjustDraftBasePlugin_91", "fi-bcm-formplugin", new Object[0]),
                    String.format("%1$s %2$s,%3$s", number.toString(), name.toString(),
                        ResManager.loadKDString("\u5ba1\u6838\u5931\u8d25", "AbstractRptAdjustDraftBasePlugin_92", "fi-bcm-formplugin", new Object[0])));
                getView().showErrorNotification(String.format("%1$s %2$s",
                    ResManager.loadKDString("\u5ba1\u6838\u5931\u8d25\uff1a", "AbstractRptAdjustDraftBasePlugin_93", "fi-bcm-formplugin", new Object[0]), error));
            }
        }
    }

    /**
     * 更新审核状态
     *
     * @param auditStatus
     *            审核状态
     * @param auditStatusText
     *            审核状态文本
     */
    private void updateAuditStatus(DynamicObject one, String auditStatus, String auditStatusText) {
        // Applies a successful audit to the cached model: status, reviewer and time. It then
        // caches the model, logs the action, updates the status bar and relocks the sheet.
        getAdjustModel().setStatus(auditStatus);
        getAdjustModel().setReviewerId(getUserId());
        getAdjustModel().setReviewTime(TimeServiceHelper.now());
        cacheAdjustModel(adjust);
        writeOperationLogForConsole(auditStatusText, true);
        setDisplayContent(auditStatusText);
        lockAuditedSheet();
    }
}
