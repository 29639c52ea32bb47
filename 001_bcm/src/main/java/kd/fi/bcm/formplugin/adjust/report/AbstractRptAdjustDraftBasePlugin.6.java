package kd.fi.bcm.formplugin.adjust.report;

import com.google.common.collect.Sets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.adjust.link.LinkageMappingService;
import kd.fi.bcm.business.adjust.model.AdjustModel;
import kd.fi.bcm.business.adjust.model.LinkageDataCollector;
import kd.fi.bcm.business.adjust.operation.AdjustAutoAuditOperation;
import kd.fi.bcm.business.adjust.operation.AdjustFlowCancelOperation;
import kd.fi.bcm.business.adjust.operation.AdjustFlowOperation;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.ElimHeaderSourceEnum;
import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.enums.adjust.AdjustLinkCreateEnum;
import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.analytics.SearchHelper;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.util.AdjustModelUtil;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.event.IAfterEventHandle;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;

@SuppressWarnings("unchecked")
public class AbstractRptAdjustDraftBasePlugin
		extends AbstractAdjustBasePlugin implements SingleMemberF7Util.ISingleMemberF7Handle, BeforeF7SelectListener, IAfterEventHandle {

	/**
	 * 需要锁定表格的其他分录状态
	 */
	protected final static List<String> interseq = Arrays.asList("a", "b", "c", "d", "e", "f", "g", "h", "i");

	/**
	 * 状态处理
	 *
	 * @param operTypeEnum 操作类型
	 * @param statusEnum   状态枚举
	 */
	private void flowStatusOperation(AdjustOperTypeEnum operTypeEnum, RptAdjustStatusEnum statusEnum,
			boolean isCancelOpertaion) {
		Object operation;
		long id = getAdjustModel().getId();// 获取分录id
		DynamicObject one = getRptAdjustById(id);// 获取分录实体
		if (one != null) {// 实体校验
			// Auto-audit takes precedence over the cancel flag; isCancelOpertaion is only
			// consulted for the other operation types.
			if (AdjustOperTypeEnum.AUTOAUDITOPERATION == operTypeEnum) {
				operation = new AdjustAutoAuditOperation(getModelId(), Collections.singletonList(id));
			} else if (isCancelOpertaion) {
				operation = new AdjustFlowCancelOperation(getModelId(), Collections.singletonList(id), operTypeEnum);
			} else {
				operation = new AdjustFlowOperation(getModelId(), Collections.singletonList(id), operTypeEnum);// 创建操作
			}
			((AdjustFlowOperation) operation).excute();// 执行
			OperationResult operationResult = ((AdjustFlowOperation) operation).getOperationResult();// 获取结果
			// Success needs both the flag and an empty error list; a result marked successful but
			// carrying errors takes the failure branch.
			if (operationResult.isSuccess() && operationResult.getAllErrorInfo().size() <= 0) {// 执行成功
				// This generic text is overwritten below for audit, cancel-submit and
				// cancel-ratify, which display the resulting status rather than the operation
				// name.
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

				// Modifier and time are stamped for every successful operation, after the
				// branch-specific fields.
				getAdjustModel().setModifierId(getUserId());
				getAdjustModel().setModifyTime(TimeServiceHelper.now());
				cacheAdjustModel(adjust);
				this.writeOperationLogForConsole(operTypeEnum.getName(), true);
				// Relock after the status change so that editability matches the new status.
				lockAuditedSheet();
				getView().showSuccessNotification(
						String.format(ResManager.loadKDString("%s成功。", "AbstractRptAdjustDraftBasePlugin_38", "fi-bcm-formplugin"),
								statusEnum.text()));
			} else {
				getErrorCatcher().collectErrorMsg(-1,
						String.format(ResManager.loadKDString("%s失败：", "AbstractRptAdjustDraftBasePlugin_39", "fi-bcm-formplugin"), operTypeEnum.getName()));
				// Only the first error entry's message is collected, followed by the overall
				// result message.
				getErrorCatcher().collectErrorMsg(-1,
						((OperateErrorInfo) operationResult.getAllErrorInfo().get(0)).getMessage());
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
		String cache = getPageCache().get("effectRow");
		if (kd.bos.util.StringUtils.isEmpty(cache)) {
			return new ArrayList<>(10);
		}
		// The page cache holds the serialized list; an empty cache yields a new mutable list
		// instead of null.
		return (List<Integer>) deSerializedBytes(cache);
	}

	/**
	 * 操作前校验分录状态
	 *
	 * @return boolean 是否允许继续操作
	 */
	private boolean beforeActionCheck(String key, OperationResult operationResult) {
		// Without a loaded model there is nothing to check, so the action proceeds.
		if (getAdjustModel() == null) {
			return true;
		}

		boolean isExist = QueryServiceHelper.exists("bcm_rptadjust", getAdjustModel().getId());

		// Refreshing style is allowed even if the record is gone, and new unsaved entries skip
		// this check.
		if (!"btn_refresh_style".equals(key) && !isAddNew() && !isExist) {
			getView().showTipNotification(ResManager.loadKDString("该分录已经被删除或不存在，请退出或重新进入。", "AbstractRptAdjustDraftBasePlugin_40", "fi-bcm-formplugin"));
			return false;
		}
		// Linkage generation needs a saved record, even for a new entry that passed the check
		// above.
		if (!isExist && ("btn_createlinkage".equals(key) || "btn_createlinkage2".equals(key))) {
			getView().showTipNotification(ResManager.loadKDString("请先保存该分录。", "AbstractRptAdjustDraftBasePlugin_41", "fi-bcm-formplugin"));
			return false;
		} else if ("btn_createlinkage".equals(key) || "btn_createlinkage2".equals(key)) {// 生成联动分录要检测是否已提交本条数据
			// The linkage entry, or the source it links to, must not be committed or audited;
			// after that, unsaved edits also block generation.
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
		// A linkage header is checked against its own status; a non-linkage entry with a nonzero
		// link source is checked against that source record instead.
		boolean isLinkageHeader = (adjust.getString("entrysource")
				.equals(ElimHeaderSourceEnum.SOURCE_LINKAGE.getValue())
				|| adjust.getString("entrysource").equals(ElimHeaderSourceEnum.SHARE_LINKAGE.getValue()));
		long sourceAdjustId = adjust.getLong("linkagelinksource");

		//如果是CM017并且sourceAdjustId等于0则返回false
		if (sourceAdjustId == 0 && isCM017()) {
			// Under CM017 an entry with no link source never counts as being in the given status.
			return false;
		}

		if (!isLinkageHeader && sourceAdjustId != 0L) {
			adjust = QueryServiceHelper.queryOne("bcm_rptadjust", "number,name,status",
					new QFBuilder("id", "=", sourceAdjustId).toArray());
		}
		// A missing source record counts as not being in the status.
		return (adjust != null && adjust.getString("status").equals(status.status()));
	}

	/**
	 * 创建CTX
	 *
	 * @return AdjustOperationContext
	 */
	@Override
	public AdjustOperationContext getCtx() {
		AdjustOperationContext ctx = super.getCtx();
		// The cslscheme custom parameter is cast directly, so a missing parameter sets a null
		// scheme id.
		ctx.setCslId((Long) this.getView().getFormShowParameter().getCustomParam("cslscheme"));// 合并方案
		ctx.setScenarioId(getAdjustModel().getScenarioId());// 情景
		ctx.setFyId(getAdjustModel().getYearId());// 年
		ctx.setPeriodId(getAdjustModel().getPeriodId());// 期间
		ctx.addUserObject("bcm_mergenode", getAdjustModel().getMergeId());// 主体
		ctx.addUserObject("src_page", "bcm_rptadjustdraft_adjust");// 来源界面
		return ctx;
	}

	protected boolean isCommonAdjust() {
		//根据页面生成联动分录的类型判断是否是普通分录
		return AdjustLinkCreateEnum.COMMONADJUST.getStatus().equals(getAdjustModel().getLinkCreateType());
	}

	private void doRebuildLinkage(boolean isKeepModified) {
		AdjustModel model = getAdjustModel();
		// Common entries have no linkage, so there is nothing to rebuild.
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
		// An entry missing from the map gets link source 0, meaning no link.
		model.setLinkagelinksourceId((Long) linkageDataCollector.getSourceId2LinkageIdMap().getOrDefault(model.getId(), 0L));

		if (!linkageDataCollector.createLinkageIsOk(model.getId())) {
			getView().showTipNotification(ResManager.loadKDString("生成的联动分录有维度成员不完整，请在联动分录界面查看。", "AbstractRptAdjustDraftBasePlugin_44", "fi-bcm-formplugin"),
					5000);
		} else {
			getView().showSuccessNotification(ResManager.loadKDString("执行生成联动分录完成。", "AbstractRptAdjustDraftBasePlugin_45", "fi-bcm-formplugin"));
		}
		cacheAdjustModel(model);// 缓存更新后的分录
		// Only the link page reloads its sheet; other pages keep their current display.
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

		// Existence is checked before the sheet is cleared, so a deleted or unsaved entry leaves
		// the display untouched.
		if (!QueryServiceHelper.exists("bcm_rptadjust", getAdjustModel().getId())) {
			getView().showTipNotification(ResManager.loadKDString("分录已经被删除或者还未保存，请检查状态。", "AbstractRptAdjustDraftBasePlugin_47", "fi-bcm-formplugin"));
			return;
		}

		SearchHelper.clearSheet(this.getEffectiveSheet(), "adjustreport", this.getClientViewProxy());
		// Dropping both the cached and the in-memory spread model forces buildSpreadData to
		// rebuild from the reloaded spreadjson and data.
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
		// Status, spreadjson and data must be set on the model before buildSpreadData reads them.
		this.getAdjustModel().setStatus(status);
		this.getAdjustModel().setSpreadJson(newAdjust.getString("spreadjson"));
		this.getAdjustModel().setData(newAdjust.getString("data"));
		buildSpreadData();
		setModifyStatus(false);// 重置修改状态
		getPageCache().remove("sortFlag"); // 清除排序
		cacheAdjustModel(adjust);// 将当前页面的adjust转载到page
		setEnable();// 设置字段的必录，可编辑性等
	}

	protected boolean isCalcCurrentRow(Map<String, Integer> indexmap, Sheet effectiveSheet, int rowIndex) {
		return true;
	}

	protected void afterBack() {

	}

	protected void afterRatify(){

	}

	private void clearGroupNum(List<Integer> list) {
		Map<String, Integer> indexmap = createOrGetIndexMap();
		int groupCol = indexmap.get("groupnum");
		Sheet sheet = this.getEffectiveSheet();
		List<java.util.Map<String, Object>> cellValues = new ArrayList<>(list.size());
		for (Integer i : list) {
			// Row 0 is skipped, matching getMaxGroupNum, which scans from row 1.
			if (i == 0) {
				continue;
			}
			Cell cell = sheet.getCell(i, groupCol);
			cell.setValue(null);
			cellValues.add(AdjustModelUtil.packedUpdateCellMap(i, groupCol, null));
		}
		// The server-side cells are already cleared; this pushes the same nulls to the client, and
		// the next line persists the model.
		SpreadClientInvoker.invokeUpdataValueMethod(this.getClientViewProxy(), "adjustreport", cellValues);
		cacheSpreadModel();
		getView().showSuccessNotification(ResManager.loadKDString("清除分组完成。", "AbstractRptAdjustDraftBasePlugin_48", "fi-bcm-formplugin"));
	}

	private int getMaxGroupNum() {
		Map<String, Integer> indexmap = createOrGetIndexMap();
		int groupCol = indexmap.get("groupnum");
		int maxGroupNum = 0;
		Sheet sheet = this.getEffectiveSheet();

		// Only values of the form "G" followed by digits count; others, such as "Gx" or "12", are
		// ignored. For example, G3 and G12 give 13, and an empty column gives 1.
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
			// Statuses 3, 4, 5 and the letter statuses in interseq always lock the sheet.
			if ("3".equals(status) || "4".equals(status)
					|| "5".equals(status) || interseq.contains(status)) {
				SpreadClientInvoker.invokeLockSheetMethod(getClientViewProxy(), "adjustreport",
						Collections.singletonList(getEffectiveSheet().getSheetName()));
			} else {
				// 判断是否有操作权限
				if (getOperationPerm()) {
					SpreadClientInvoker.invokeUnLockSheetMethod(getClientViewProxy(), "adjustreport",
							Collections.singletonList(getEffectiveSheet().getSheetName()));
					SearchHelper.lockOrUnlockCell(this.getClientViewProxy(), "adjustreport", true, 0, 0, 1,
							getEffectiveSheet().getMaxColumnCount());
				} else {
					hideContextMenuItems();
				}

			}
		}
		// Runs on every path, so the currency column and row 0 end up locked even after an unlock.
		restAjustLockCell();
	}

	protected void restAjustLockCell() {
		Map<String, Integer> indexMap = createOrGetIndexMap();
		Integer currIndex = indexMap.get("Currency");
		// The currency column stays editable only when the process is "RAdj".
		if (currIndex != null && !"RAdj".equals(getAdjustModel().getProcess())) {
			getAdjustSheetHandler().setColumnLock(currIndex, 1);
		}
		// Locks row 0 across every column.
		getAdjustSheetHandler().setCellLock(0, 1, 0, this.getEffectiveSheet().getMaxColumnCount());
	}

	/**
	 * Locks one block starting at row r and column c, spanning rc rows and cc columns.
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
		String number = getModel().getValue("number").toString();
		// Only entries with a number request the mutex; a non-null p2 is returned as the prompt,
		// and null lets the edit proceed.
		if (kd.bos.util.StringUtils.isNotEmpty(number)) {
			Pair<String, String> mutexPair = AdjustmentServiceHelper.requestMutex(getAdjustModel().getId());
			if (mutexPair.p2 != null) {
				return mutexPair.p2;
			}
		}
		return null;
	}

	public void setOperationPerm(boolean hasPerm) {
		getPageCache().put("OperationPermControl", hasPerm ? "1" : "0");
	}

	public boolean getOperationPerm() {
		// A missing OperationPermControl entry counts as no permission, while a missing
		// DataPermControl entry counts as read-write, per getDataPerm.
		return PermEnum.READWRITE.getValue() == getDataPerm() &&
				"1".equals(getPageCache().get("OperationPermControl"));

	}

	public void setDataPerm(int dataPerm) {
		getPageCache().put("DataPermControl", Integer.toString(dataPerm));
	}

	public int getDataPerm() {
		String dataPerm = getPageCache().get("DataPermControl");
		return dataPerm == null ? PermEnum.READWRITE.getValue() : Integer.parseInt(dataPerm);
	}
}
