package kd.fi.bcm.formplugin.adjust.report;
import com.google.common.collect.Lists;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.adjust.util.AdjustConvertUtil;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.enums.EntrySourceEnum;
import kd.fi.bcm.common.enums.RptAdjustCheckStatusEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.enums.adjust.AdjustEntryRowTypeEnum;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.event.IAfterEventHandle;
import kd.fi.bcm.spread.model.DimMember;

public class AbstractRptAdjustDraftBasePlugin extends AbstractAdjustBasePlugin
        implements SingleMemberF7Util.ISingleMemberF7Handle, BeforeF7SelectListener, IAfterEventHandle {

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if ("save_comfirm".equals(callBackId)) {
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                // The close flag is set before saving so that the window can close once the
                // asynchronous save finishes.
                getPageCache().put("canCloseWindow", "true");
                spreadValidate("btn_save");
                invokeSaveEvent(RptAdjustStatusEnum.SAVE.number());
                cacheTrueOrFalseFlag("close_window", false);
            } else {
                // The modified flag is cleared before closing, so unsaved edits are dropped
                // without another prompt.
                setModifyStatus(false);
                getView().close();
            }
        } else if ("action_back".equals(callBackId)) {
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                long id = getAdjustModel().getId();
                // This finds records whose extend points to this adjustment and whose status is
                // "1" or "0", and deletes them as a batch. Duplicate ids are dropped by collecting
                // into a set.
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
     * Returns null and adds one Error-level entry when the adjustment has no entry rows. Callers
     * treat null as a refusal and read that first error.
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
     * Returns the status text on success and null when the record is missing or has no entries. A
     * record that does not exist throws from getRptAdjustById instead.
     */
    private String actionSubmit(RptAdjustCheckStatusEnum checkStatus) {
        long id = getAdjustModel().getId();
        DynamicObject one = getRptAdjustById(id);
        if (one != null) {
            OperationResult operationResult = new OperationResult();
            List<DynamicObject> rptAdjustDatas = beforeStatusOperation(operationResult, id);
            if (rptAdjustDatas != null) {
                // The in-memory model and the stored record are both moved to COMMIT, and any
                // earlier cancel-submit user and time are cleared.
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
            String error = ResManager.loadKDString("提交失败：", "AbstractRptAdjustDraftBasePlugin_55", "fi-bcm-formplugin", new Object[0]).concat(((OperateErrorInfo) operationResult.getAllErrorInfo().get(0)).getMessage());
            getView().showErrorNotification(error);
        }
        return null;
    }

    @Override
    public void writeSuccessLog(String opName, String objNumber) {
        writeLog(opName, objNumber);
    }

    protected void afterSubmit() {
    }

    public void setEnable() {
    }

    private DynamicObject getRptAdjustById(long id) {
        // A blank object is created only to obtain the entity type. Existence is checked first, so
        // a record that is missing or unsaved is reported as a business error naming its number.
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
        IPageCache pageCache = getPageCache();
        List<Integer> effectRows = getEffectRows();
        if (effectRows.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("无分录明细数据，请先维护明细数据。", "AbstractRptAdjustDraftBasePlugin_98", "fi-bcm-formplugin", new Object[0]));
            return;
        } else if (!setSeq()) {
            afterCollectError();
            return;
        }
        // The rows are read again because setSeq has just rewritten the group and seq cells.
        effectRows = getEffectRows();
        boolean isSuccess = true;
        if (RptAdjustStatusEnum.SAVE.number().equals(saveStatus) || RptAdjustStatusEnum.COMMIT.number().equals(saveStatus)){
            String balanceType = getModel().getValue("balancetype").toString();
            // Operator precedence makes this (!isCM017() && isLinkPage()) || check, so on a link
            // page with CM017 off the balance and grouping check never runs and the save counts as
            // successful.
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
                    // Rows still without a group all share one group, written as "G" followed by
                    // the unpadded maximum group number.
                    setGroupCellValue(noGroupNumber, groupnumIndex, effectiveSheet, cellValues, "G".concat("" + getMaxGroupNum()));
                    // update cache
                    SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), "adjustreport", cellValues);
                    cacheSpreadModel();
                }
            }

            if (!isSuccess) {
                // 根据平衡类型，不通过则表示暂存
                saveStatus = RptAdjustStatusEnum.TEMPSAVE.number();
                cacheSpreadModel();
            }
        }
        // The real save runs later in actionSave, after the client returns the spread JSON. Status
        // and outcome are passed to it through the page cache.
        pageCache.put("saveStatus", saveStatus);
        pageCache.put("isSuccess", String.valueOf(isSuccess));
        Map<String, String> params = new HashMap<>(16);
        params.put("callback", "invokeAction");
        params.put("invokemethod", "actionSave");
        // Pending row errors are pulled before the client round trip starts.
        getErrorCatcher().pull();
        SpreadClientInvoker.invokeGetSpreadJsonMethod(getClientViewProxy(), "adjustreport", params);
    }

    public boolean isLinkPage() {
        // An absent custom parameter means this is not a link page.
        return getFormCustomParam("isLinkPage") == null ?
                Boolean.FALSE : (Boolean) getFormCustomParam("isLinkPage");
    }

    public boolean isCM017() {
        return ConfigServiceHelper.getBoolParam(Long.valueOf(getAdjustModel().getModelId()), "CM017");
    }

    /**
     * 校验是否折算
     */
    protected boolean isConvert() {
        // A non-zero pre-conversion currency id marks the adjustment as converted.
        return getAdjustModel().getCvtBeforeCurrencyId() != 0;
    }

    /**
     * 设置组号及序号
     */
    protected boolean setSeq() {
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
            // When every row already has both a group and a seq, nothing is renumbered.
            return true;
        }

        // 获取组号最大值
        int maxGroupNum = getMaxGroupNum();
        // The new-rule group number is padded to the digit count of the current maximum, and the
        // same width is used when converting old "G<digits>" groups below.
        String maxGroupNumStr = AdjustConvertUtil.createNewGroupNum(maxGroupNum, Integer.toString(maxGroupNum).length());

        // 按组生成序号
        String lastSrcRowGroupStr = "";
        String lastSrcRowSeqStr = "";
        String currentRowGroupStr = null;
        String currentRowSeqStr = null;
        Map<String, String> old2NewSeq = new HashMap<>(16);
        Map<String, AtomicInteger> group2MaxSeq = new HashMap<>(16);

        for (int row : effectRowList) {
            // 获取当前分录组号
            currentRowGroupStr = getAdjustSheetHandler().getCellValue(row, indexGroupNum, String.class);
            // 组号为空时取上一源分录行的组号，没有则取最大组号
            if (kd.bos.util.StringUtils.isEmpty(currentRowGroupStr)) {
                // On a non-link page lastSrcRowGroupStr stays empty, so an empty group always
                // falls back to the maximum group.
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
            if (isLinkRow) {
                // 联动行
                if (kd.bos.util.StringUtils.isEmpty(currentRowSeqStr)) {
                    // 取上一源分录行的序号
                    currentRowSeqStr = lastSrcRowSeqStr;
                    // 数据错误校验
                    if (kd.bos.util.StringUtils.isEmpty(lastSrcRowSeqStr) || kd.bos.util.StringUtils.isEmpty(currentRowSeqStr)) {
                        getErrorCatcher().collectErrorMsg(row, ResManager.loadKDString("找不到对应的源分录序号，请检查数据的准确性。",
                                "AbstractRptAdjustDraftBasePlugin_59", "fi-bcm-formplugin", new Object[0]));
                        // The group cell for this row has already been written. Skipping here
                        // leaves its seq empty, and the collected error is reported instead.
                        continue;
                    }
                }

                if (isRateDiffRow) {
                    // 汇兑联动行
                    String linkSeqStr = currentRowSeqStr.substring(0, currentRowSeqStr.lastIndexOf("-"));
                    getAdjustSheetHandler().setCellValue(row, indexSeq, currentRowSeqStr.replaceFirst(linkSeqStr,
                            old2NewSeq.getOrDefault(currentRowGroupStr + "_" + linkSeqStr, linkSeqStr)));
                } else {
                    // 普通联动行
                    int linkSeq = group2MaxSeq.computeIfAbsent(currentRowGroupStr + "_" + lastSrcRowSeqStr, v -> new AtomicInteger(1)).getAndIncrement();
                    String newLinkSeqStr = lastSrcRowSeqStr.concat("-").concat(String.format("%02d", linkSeq));
                    // Records the old seq to new seq mapping, keyed by group and old seq, for
                    // rate-difference link rows that come later in the same group.
                    old2NewSeq.put(currentRowGroupStr + "_" + currentRowSeqStr, newLinkSeqStr);
                    currentRowSeqStr = newLinkSeqStr;
                }
                getAdjustSheetHandler().setCellValue(row, indexSeq, currentRowSeqStr);
            } else if (isLinkPage()) {
                // 联动页面中记录源分录行的组号和序号
                lastSrcRowGroupStr = currentRowGroupStr;
                lastSrcRowSeqStr = currentRowSeqStr;
            } else {
                // 普通非联动行业务分录
                // 重新读取当前组号
                currentRowGroupStr = getAdjustSheetHandler().getCellValue(row, indexGroupNum, String.class);
                // 组号为空时取最大组号
                if (kd.bos.util.StringUtils.isEmpty(currentRowGroupStr)) {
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
                // The seq width is the digit count of the row total, but never less than 2. With 9
                // rows the first seq is "01", and with 150 rows it is "001".
                int rowSeqLength = Integer.toString(effectRowList.size()).length();
                getAdjustSheetHandler().setCellValue(row, indexSeq, String.format("%0" + Math.max(2, rowSeqLength) + "d", currentRowSeq));
            }
        }
        destory();
        return true;
    }

    protected boolean isEmptyRow(int rowIndex) {
        // A row is empty only when both its dimension columns and its amount columns are empty.
        if (isEmpty4DimensionCol(rowIndex) && isEmpty4Value(rowIndex)) {
            return true;
        }
        return false;
    }

    /**
     * 是否分割行
     */
    protected boolean isSeparateRow(Sheet effectiveSheet, int row) {
        Cell cell = effectiveSheet.getCell(row, 0);
        // A separator row has first-column text made only of '=', '|' or '-'. The character class
        // includes '|'.
        return cell.getValue() != null && cell.getValue().toString().matches("^[=|-]+$");
    }

    /**
     * 是否是维度列均为空
     */
    protected boolean isEmpty4DimensionCol(int rowIndex) {
        // A row counts as dimensionally empty only when none of its dimension columns holds a
        // member.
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

}
