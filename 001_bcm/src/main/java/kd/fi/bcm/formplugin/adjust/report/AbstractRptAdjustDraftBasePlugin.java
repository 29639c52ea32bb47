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

/**
 * 调整报告表草稿基类
 *
 */
public class AbstractRptAdjustDraftBasePlugin extends AbstractAdjustBasePlugin implements SingleMemberF7Util.ISingleMemberF7Handle, BeforeF7SelectListener, IAfterEventHandle {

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
	private static final String[] pro = { "adjust", "model", "scenario", "year", "period", "process", "audittrail", "entity", "internalcompany",
			"account", "changetype", "currency", "multigaap", "datasort", "mycompany", "dim1", "dim2", "dim3", "dim4", "dim5", "dim6" };
	private static final String ACTION_NORMAL_TO_PERIOD = "btn_normal_to_period";
	private static final String ACTION_NORMAL_TO_YEAR = "btn_normal_to_year";
	private static final String ACTION_CONTINUE_TO_NORMAL = "btn_continue_to_normal";
	public static final String OTHERCURRENCYMAP = "otherCurrencyMap";
	public static final String FOREIGN_CONVERT_DIFF = "1";
	public static final String RATE_CONVERT_DIFF = "2";
	private String getConvertDiffText() {
		return ResManager.loadKDString("折算差","AbstractRptAdjustDraftBasePlugin_1","fi-bcm-formplugin",new Object[0]);
	}

	private String getRateDiffText() {
		return ResManager.loadKDString("汇率差","AbstractRptAdjustDraftBasePlugin_2","fi-bcm-formplugin",new Object[0]);
	}
	public static final String CACHE_SORT_FLAG = "sortFlag";
	protected static final List<String> interseq = Arrays.asList("a", "b", "c", "d", "e", "f", "g", "h", "i");

	/**
	 * These columns are excluded from manual-change tracking.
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

	@Override
	protected Set<String> getNoNeedManualChangedColNumSet() {
		return noNeedManualChangedColNumSet;
	}

	protected void handleUpdateCellvalue(int row, int col, Object input) {
		// A single cell edit takes the same path as a batch paste.
		handleUpdateMulvalueAfterEvent(Collections.singletonList(MapInitHelper.ofCvMap(row, col, input)));
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void handleUpdateMulvalueAfterEvent(List<LinkedHashMap<String, Object>> data) {
		if (data == null || data.isEmpty())
			return;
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
		for (LinkedHashMap<String, Object> dMap : data) {
			row = Integer.parseInt(dMap.get("r").toString());
			col = Integer.parseInt(dMap.get("c").toString());
			sign = signMap.get(col);
			// Columns without a sign are ignored, and their row is not marked as changed.
			if (sign == null)
				continue;
			// A null input becomes an empty string, which the dimension and amount handlers treat
			// as clearing the cell.
			value = Objects.isNull(dMap.get("v")) ? "" : dMap.get("v");
			if (sctx.getNumberMap().containsKey(sign)) {
				dimMemDataTable.put(row, col, value);
				// These dimensions also go to the amount table, so that changing them recomputes
				// the amounts of the row.
				if ("Account".equals(sign) || "ChangeType".equals(sign) || "Entity".equals(sign) || "Currency".equals(sign)) {
					summoryDataTable.put(row, col, value);
				}
			} else {
				// Prefix match, so per-currency columns such as "debit_" plus a currency number
				// and the "cvtbefore" columns also count as amount columns.
				if (sign.startsWith("credit") || sign.startsWith("debit") || sign.startsWith("summoney") || sign.startsWith("cvtbefore")
						|| sign.startsWith("rate")) {
					summoryDataTable.put(row, col, value);
				} else {
					otherDataTable.put(row, col, value);
				}
			}
			rows.add(row);
		}
		// Insertion order is the processing order. Account goes first because its linkage can fill
		// or clear other dimension cells of the same row. Dimensions pasted in the same batch are
		// applied afterwards, so pasted values win over account-derived ones. The set also drops a
		// scheme dimension that repeats a fixed entry.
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
			// Dimensions with no column on the sheet are skipped.
			if ((dimIndex = (Integer) createOrGetIndexMap().get(dimNum)) == null)
				continue;
			//币别维度仅在RAdj流程下更新
			if ("RAdj".equals(getAdjustModel().getProcess()) || !"Currency".equals(dimNum)) {
				handleMutiUpdateDimensionValue(dimNum, dimMemDataTable.column(dimIndex));
			}
		}
		//重新计算汇总字段
		handleMutiUpdateSummuryValue(summoryDataTable);
		otherDataTable.cellSet().forEach(p -> {
			getAdjustSheetHandler().setCellValueCheckSame(p.getRowKey(), p.getColumnKey(), p.getValue());
		});
		// Only rows holding at least one column with a sign are marked as changed.
		addChangeDataSign(rows.toArray(new Integer[0]));
		setModifyStatus(true);
	}

	/**
	 * 重新计算选择的行的汇总金额，如果是分录的汇总内容（折算前汇总、折算汇率、各个币别汇总金额），则按维度组合来计算
	 *
	 * @param groupDataTable 需要计算的汇总行号，含各个汇总列以及参数行号列
	 */
	protected void handleMutiUpdateSummuryValue(Table<Integer, Integer, Object> groupDataTable) {
		if(CollectionUtils.isEmpty(createOrGetIndexMap().keySet())) {
			return ;
		}
		Integer debitIndex = (Integer) createOrGetIndexMap().get("debit"), creditIndex = (Integer) createOrGetIndexMap().get("credit"),
				summoneyIndex = (Integer) createOrGetIndexMap().get("summoney"), rateIndex = (Integer) createOrGetIndexMap().get("rate");
		//公共维度
		Map<String, Long> dimComb = createCommonDimComb();
		List<DimMember> mutiCurrList = null;
		// One node is reused for every row and cleared at the end of each iteration, so no amounts
		// carry over between rows.
		ConvertMoneyNode moneyNode = new ConvertMoneyNode();
		for (Integer row : groupDataTable.rowKeySet()) {
			Map<Integer, Object> rowData = groupDataTable.row(row);
			//默认币别金额
			fillCurrencyMoneyNodeSummoney(row, null, rowData, moneyNode);
			if (isMultiCurrencySave()) {
				//折算前
				CurrencyMoneyNode cvtBeforeNode = moneyNode.getCvtBeforMoneyNode();
				fillCurrencyMoneyNodeSummoney(row, "cvtbefore", rowData, cvtBeforeNode);
				//币别金额
				if (mutiCurrList == null) {
					mutiCurrList = getMultipleCurrency(false);
				}
				for (DimMember curMem : mutiCurrList) {
					CurrencyMoneyNode cvtAfterNode = moneyNode.getOtherMoneyNode(curMem.getNumber());
					fillCurrencyMoneyNodeSummoney(row, curMem.getNumber(), rowData, cvtAfterNode);
				}
				//维度合并
				moneyNode.getDimComb().putAll(dimComb);
				for (SpreadDimensionEntry spread : getAdjustModel().getSpreadDimensionEntries()) {
					Integer dimIndex = (Integer) createOrGetIndexMap().get(spread.getDimension().getNumber());
					moneyNode.getDimComb().put(spread.getDimension().getNumber(),
							(Long) getEffectiveSheet().getCell(row, dimIndex).getUserObject("membid"));
				}
				// The resolver returns the node that is read from here on, and its error message
				// is recorded against this row.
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
				// Without multi-currency saving, the pre-conversion columns and the rate are
				// blanked so that no stale values remain.
				getAdjustSheetHandler().setCellValue(row, (Integer) createOrGetIndexMap().get("cvtbeforedebit"), null);
				getAdjustSheetHandler().setCellValue(row, (Integer) createOrGetIndexMap().get("cvtbeforecredit"), null);
				getAdjustSheetHandler().setCellValue(row, (Integer) createOrGetIndexMap().get("cvtbeforesummoney"), null);
				getAdjustSheetHandler().setCellValue(row, (Integer) createOrGetIndexMap().get("rate"), null);
				getInputMemberReader().resolveInputMoney(moneyNode);
				getAdjustSheetHandler().setCellValue(row, debitIndex, moneyNode.getRealDebit());
				getAdjustSheetHandler().setCellValue(row, creditIndex, moneyNode.getRealCredit());
				getAdjustSheetHandler().setCellValue(row, summoneyIndex, moneyNode.getRealSummoney());
			}
			moneyNode.clear();
		}
		// The totals are recalculated once, after all rows are written.
		calMoney();
	}

	private Map<String, Long> createCommonDimComb() {
		Map<String, Long> commonMemMap = new HashMap<>(16);
		for (CommDimensionEntry com : getAdjustModel().getCommDimensionEntries()) {
			// A common dimension without a member is recorded as 0.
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
		Integer debitIndex = null, creditIndex = null, summoneyIndex = null, rateIndex = null;
		// Pre-conversion amounts use the model's pre-conversion currency and have no rate column.
		// A named currency uses its suffixed columns. With null, the base columns and the row's
		// own currency are used.
		if ("cvtbefore".equals(curNum)) {
			debitIndex = (Integer) createOrGetIndexMap().get("cvtbeforedebit");
			creditIndex = (Integer) createOrGetIndexMap().get("cvtbeforecredit");
			summoneyIndex = (Integer) createOrGetIndexMap().get("cvtbeforesummoney");
			curNum = MemberReader.findCurrencyMemberById(MemberReader.findModelNumberById(getModelId()), getAdjustModel().getCvtBeforeCurrencyId())
					.getNumber();
		} else if (StringUtils.isNotEmpty(curNum)) {
			debitIndex = (Integer) createOrGetIndexMap().get("debit_" + curNum);
			creditIndex = (Integer) createOrGetIndexMap().get("credit_" + curNum);
			summoneyIndex = (Integer) createOrGetIndexMap().get("summoney_" + curNum);
			rateIndex = (Integer) createOrGetIndexMap().get("rate_" + curNum);
		} else {
			debitIndex = (Integer) createOrGetIndexMap().get("debit");
			creditIndex = (Integer) createOrGetIndexMap().get("credit");
			summoneyIndex = (Integer) createOrGetIndexMap().get("summoney");
			rateIndex = (Integer) createOrGetIndexMap().get("rate");
			curNum = resloveRowCurrency(row).p2;
		}
		moneyNode.setAccNum(
				(String) getEffectiveSheet().getCell(row, (Integer) createOrGetIndexMap().get("Account")).getUserObject("membnumber"));
		DimMemberNode accNode = getInputMemberReader().resolveSingleDimMemInputValue("Account", moneyNode.getAccNum());
		// Rows whose account can't be resolved, or whose direction is NONE, are left unfilled, so
		// the node keeps its cleared values.
		if (accNode != null && !DrCRDirectEnum.NONE.getOIndex().equals(accNode.getProperty("drcrdirect"))) {
			moneyNode.setCurrencyNumber(curNum);
			// The current cell values are the starting point, and pasted values in rowData
			// override them.
			moneyNode.setDebit(getAdjustSheetHandler().getCellValue(row, debitIndex, BigDecimal.class));
			moneyNode.setCredit(getAdjustSheetHandler().getCellValue(row, creditIndex, BigDecimal.class));
			//粘贴时存入数据判断
			//是否含有值
			if (rowData.containsKey(debitIndex)) {
				Object value = rowData.get(debitIndex);
				if (value != null && kd.bos.util.StringUtils.isNotEmpty(value.toString())) {
					moneyNode.setIschanged(true);
					moneyNode.setDebit(InvestUtils.convertToBigDecimal(value));
					moneyNode.setCredit(null);
				} else {
					moneyNode.setDebit(null);
				}
			}
			// Credit is checked after debit. If both are pasted non-empty, credit wins and debit
			// ends up null: pasting debit 100 and credit 30 leaves credit 30 only.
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
			// The balance follows the account direction. With debit 100 and credit 30 it is 70 for
			// a debit-direction account and -70 otherwise.
			moneyNode.setSummoney(moneyNode.isDebitDirect(getModelId()) ?
					moneyNode.getDebit().add(moneyNode.getCredit().negate()) :
					moneyNode.getCredit().add(moneyNode.getDebit().negate()));
			// A pasted balance replaces the one derived from debit and credit.
			if (rowData.containsKey(summoneyIndex)) {
				Object value = rowData.get(summoneyIndex);
				BigDecimal summory = InvestUtils.convertToBigDecimal(rowData.get(summoneyIndex));
				if (value != null || summory != null) {
					moneyNode.setSummoney(summory);
				}
			}
			if (rateIndex != null) {
				moneyNode.setRate(getAdjustSheetHandler().getCellValue(row, rateIndex, BigDecimal.class));
				// A pasted rate overrides the rate read from the cell.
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
		handleMutiUpdateDimensionValue(dimNum, MapInitHelper.ofMap(row, inputValue));
	}

	/**
	 * 粘贴时，批量赋值对应维度的值
	 *
	 * @param dimNum    维度编码
	 * @param dimMemMap 行号 -> 输入值
	 */
	private void handleMutiUpdateDimensionValue(String dimNum, Map<Integer, Object> dimMemMap) {
		Integer dimIndex = (Integer) createOrGetIndexMap().get(dimNum);
		if (dimIndex == null || dimMemMap == null || dimMemMap.isEmpty())
			return;
		// The header's entity sign selects which linkage runs after the value is set.
		String entitySign = getHeader(dimIndex).getUserObject("entitysign").toString();
		for (Map.Entry<Integer, Object> entry : dimMemMap.entrySet()) {
			int row = entry.getKey();
			// A null or empty input yields no member node, which clears the cell.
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
			// Runs for every row, including cleared ones.
			afterF7ValueChanged(dimCell);
		}
	}

	public Cell setDimensionCellValue(int row, int dimIndex, DimMemberNode dimMemNode) {
		Cell dimCell = null;
		// Both branches drop all user objects and dimensions first, so no stale membid or number
		// stays on a changed or cleared cell.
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
		if (dimMemNode != null) {
			Map<String, Set<Long>> accountDimValMap = AccountMemberUtil.getAccountDimValMapWithGlobalCache(dimMemNode.getId(), this.getModelId());
			accountDimValMap.forEach((otherDimNum, memIds) -> {
				// A single allowed member is filled in directly by id, which can in turn trigger
				// that dimension's own linkage.
				if (memIds.size() == 1) {
					handleUpdateDimensionValue(otherDimNum, accCell.getRow(), memIds.iterator().next());
				} else if (memIds.size() > 0) {
					Integer index = (Integer) createOrGetIndexMap().get(otherDimNum);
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

}
