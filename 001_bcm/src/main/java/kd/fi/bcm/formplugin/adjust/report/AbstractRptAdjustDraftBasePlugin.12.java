package kd.fi.bcm.formplugin.adjust.report;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Label;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.adjust.check.AdjustBalanceCheckService;
import kd.fi.bcm.business.adjust.model.AdjustBalanceCheckModel;
import kd.fi.bcm.business.adjust.model.AdjustModel;
import kd.fi.bcm.business.adjust.model.CommDimensionEntry;
import kd.fi.bcm.business.adjust.operation.AdjustFlowOperation;
import kd.fi.bcm.business.adjust.util.AdjustBusinessTypeUtil;
import kd.fi.bcm.common.enums.BalanceTypeEnum;
import kd.fi.bcm.common.enums.JournalTypeEnum;
import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.util.AdjustModelUtil;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.event.IAfterEventHandle;
import kd.fi.bcm.spread.model.StatusBarModel;

/**
 * Form plugin for editing a report adjustment draft. It also acts as the single-member F7 handler,
 * the before-F7 listener and the spreadsheet after-event handler for this form.
 */
public class AbstractRptAdjustDraftBasePlugin extends AbstractAdjustBasePlugin
    implements SingleMemberF7Util.ISingleMemberF7Handle, BeforeF7SelectListener, IAfterEventHandle {

    private void actionViewLinkage() {
        if(!hasLinkage()) {
            getView().showTipNotification(
                ResManager.loadKDString("\u5f53\u524d\u5206\u5f55\u4e0d\u5b58\u5728\u8054\u52a8\u5206\u5f55\u3002", "AbstractRptAdjustDraftBasePlugin_78", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        AdjustModel adjustModel = getAdjustModel();
        // A linkage source id of 0 means there is no separate source record. Otherwise that record
        // is loaded, and the page is built from it rather than from the current adjustment.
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
        // This flag must be set before the model is serialized into the "adjust_model" parameter,
        // so that the opened page receives it.
        adjustModel.put("isIncludeLinkage", "true");
        IFormView mainPageView = getView().getMainView();
        IFormView parentView = this.getView().getParentView();//查到父视图也就是目标视图。
        // Page id is the first dash-separated segment of this page's id, then the adjustment id,
        // then "link". For example, "abc-123" with id 456 gives "abc-456link", so asking again for
        // the same linkage reuses one tab.
        String pageId = this.getView().getPageId().split("-")[0] + "-" + adjustModel.getId() + "link";
        // If that tab is already open under the main view, it is activated instead of a second
        // copy being opened.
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
            // Assumes "inputmode" has a value; a null here throws on toString.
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
            // Without a parent view, the page is shown from this view. Otherwise it is shown
            // through the parent, and the parent's pending actions are sent along with this view's
            // response.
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
        // When the linkage source id is 0, this adjustment is its own source. Its id is then used
        // both for the page id and for loading.
        long linkagelinksourceId = getAdjustModel().getLinkagelinksourceId();
        AdjustModel soruceAdjust = new AdjustModel();
        IFormView mainPageView = getView().getMainView();
        IFormView parentView = this.getView().getParentView();
        // Same scheme as the linkage page, with suffix "source". For example, "abc-123" with
        // source 789 gives "abc-789source".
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
            // The open type follows the source record's process, not this page's.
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
        // Empty effect rows stop save and temporary save with a business exception.
        if(effectRow.size() < 1) {
            throw new KDBizException(
                ResManager.loadKDString("\u65e0\u7ec4\u7ec7\u6210\u5458\uff0c\u4e0d\u80fd\u4fdd\u5b58\u6216\u6682\u5b58\u3002", "AbstractRptAdjustDraftBasePlugin_80", "fi-bcm-formplugin", new Object[0]));
        }

        // balanceType is the numeric index of a BalanceTypeEnum value as a string. Non-numeric
        // text throws NumberFormatException.
        BalanceTypeEnum enumByIndex = BalanceTypeEnum.getEnumByIndex(Integer.parseInt(balanceType));
        AdjustBalanceCheckService adjustBalanceCheckService = new AdjustBalanceCheckService(getModelId());
        Map<String, AdjustBalanceCheckModel> adjustBalanceCheckModelMap = adjustBalanceCheckService
            .checkAdjustBalance(isMultiCurrencySave(), getAdjustModel(), getEffectiveSheet(), effectRow);
        // Only for BALANCE: rows listed under the empty key get a new group number. For example,
        // "G" + 3 gives "G3" when getMaxGroupNum returns 3.
        if(enumByIndex == BalanceTypeEnum.BALANCE && adjustBalanceCheckModelMap.containsKey("")) {
            String maxGroupNum = "G" + this.getMaxGroupNum();
            List<Map<String, Object>> cellValues = new ArrayList<>(10);
            setGroupCellValue(adjustBalanceCheckModelMap.get("").getRows(), (Integer) createOrGetIndexMap().get("groupnum"),
                getEffectiveSheet(), cellValues, maxGroupNum);
            // The server-side spread model is cached before the client update so that both hold
            // the same group cells. Amounts are then recalculated, because grouping changes the
            // totals.
            cacheSpreadModel();
            SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), "adjustreport", cellValues);
            // 重算金额
            calMoney();
            // Records in the page cache that the window should not close freely, since cells were
            // changed.
            getPageCache().put("canCloseWindow", "false");
        }

        List<String> nonBalanceDataWithInfo = adjustBalanceCheckService.getNonBalanceDataWithInfo(enumByIndex,
            adjustBalanceCheckModelMap);

        // Messages are shown one per line. The method returns true only when there is none.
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
        StatusBarModel statusBarModel = new StatusBarModel();
        String reportStatus = RptAdjustStatusEnum.getStatusEnumBy(getAdjustModel().getStatus()).text();
        statusBarModel.setStatus(reportStatus);
        StringBuilder info = new StringBuilder();
        // Groups thousands and keeps up to 15 decimals without trailing zeros. For example,
        // 1234.50 shows as "1,234.5".
        DecimalFormat decimalFormat = new DecimalFormat("#,###.###############");
        int dataPerm = getDataPerm();
        // Only the label wording differs between the two branches; the values shown are the same.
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
        // The page cache keeps the raw BigDecimal strings, e.g. "1234.50", not the formatted text.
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
        SpreadClientInvoker.invokeSetDisplayContent(getClientViewProxy(), "adjustreport", statusBarModel);
    }

    /**
     * Changes the journal type from the toolbar key. Period and year hide both of their buttons
     * and show the return button; the return button reverses this.
     */
    private void changeJournalType(final String itemKey) {
        final AdjustModel adjustModel = getAdjustModel();
        DynamicObject rptAadjust = getRptAdjustById(adjustModel.getId());
        String toJournalType = "";
        // The button visibility is changed even if the record is then not found. Any other key
        // leaves the type empty, so nothing is saved.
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
            // The stored record is saved first. Only then are the form value and the cached model
            // updated to match. The type key must parse as an integer.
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
        return false;
    }

    /**
     * 获取非当前维度 对应的列索引
     */
    protected Map<String, Integer> getMuitlCurrencyIndexMap() {
        Map<String, Integer> muitlCurrencyIndexMap = null;
        // The map is built once per page and then read back from the serialized page cache. Later
        // column changes are not picked up.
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
        Map<String, String> dim = new HashMap<>(16);
        for(CommDimensionEntry comm : getAdjustModel().getCommDimensionEntries()) {
            // Entries without a dimension are skipped. Entries without a member show a placeholder
            // text instead of a name.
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
        // Year and period are looked up by the dimension numbers "Year" and "Period". Each is
        // empty when absent.
        sj.add(ResManager.loadKDString("\u8d22\u5e74\uff1a", "AbstractRptAdjustDraftBasePlugin_88", "fi-bcm-formplugin", new Object[0]).concat(dim.getOrDefault("Year", "")));
        sj.add(
            ResManager.loadKDString("\u671f\u95f4\uff1a", "AbstractRptAdjustDraftBasePlugin_89", "fi-bcm-formplugin", new Object[0]).concat(dim.getOrDefault("Period", "")));
        sj.add(ResManager.loadKDString("\u4e1a\u52a1\u7c7b\u578b\uff1a", "AbstractRptAdjustDraftBasePlugin_90", "fi-bcm-formplugin", new Object[0])
            .concat((String) AdjustBusinessTypeUtil.getBizType(getModelId()).getOrDefault(getAdjustModel().getBussnesstype(), "")));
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
        long id = pks.get(0);
        DynamicObject one = getRptAdjustById(id);
        if(one != null) {
            if(operationResult.getAllErrorInfo().size() == 0) {
                pks.add(id);
                AdjustFlowOperation adjustFlowOperation = new AdjustFlowOperation(getModelId(), pks,
                    AdjustOperTypeEnum.AUDITOPERATION);
                // The flow operation runs with its mutex turned off.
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
                // Uses the first error's message, or the overall message when there are no error
                // entries.
                String error = operationResult.getAllErrorInfo().isEmpty() ? operationResult.getMessage()
                    : ((OperateErrorInfo) operationResult.getAllErrorInfo().get(0)).getMessage();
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
        getAdjustModel().setStatus(auditStatus);
        getAdjustModel().setReviewerId(getUserId());
        getAdjustModel().setReviewTime(TimeServiceHelper.now());
        cacheAdjustModel(adjust);
        writeOperationLogForConsole(auditStatusText, true);
        setDisplayContent(auditStatusText);
        lockAuditedSheet();
    }
}
