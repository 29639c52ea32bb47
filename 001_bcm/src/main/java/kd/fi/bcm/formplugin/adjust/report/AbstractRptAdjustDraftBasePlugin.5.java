package kd.fi.bcm.formplugin.adjust.report;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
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
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.adjust.check.AdjustBalanceCheckService;
import kd.fi.bcm.business.adjust.model.AdjustBalanceCheckModel;
import kd.fi.bcm.business.adjust.operation.AdjustFlowCancelOperation;
import kd.fi.bcm.business.adjust.operation.AdjustFlowOperation;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MutexServiceHelper;
import kd.fi.bcm.common.enums.BalanceTypeEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.util.ShowOperationMsgUtil;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.event.IAfterEventHandle;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;

/**
 * Base plugin for draft-style report adjustment entries. It sets up the spreadsheet menus, runs
 * the toolbar actions, prompts to save on close and releases the entry's mutex lock.
 */
public class AbstractRptAdjustDraftBasePlugin extends AbstractAdjustBasePlugin
        implements SingleMemberF7Util.ISingleMemberF7Handle, BeforeF7SelectListener, IAfterEventHandle {

    /**
     * Paste variants, column insert/delete and rich text are always hidden. In committed, ratified
     * or audited status, row insert/delete and paste-all are also hidden.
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
        // With no adjustment model, only the base set of menu items is hidden.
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
        // All collected entries are sent to the client in one call, so new items must be added
        // above this line.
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


    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        if (getAdjustModel() == null) {
            return;
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        if (getAdjustModel() == null) {
            return;
        }
        // An unsaved modified entry that can be saved gets a Yes/No prompt, and closing is
        // cancelled. Every other path releases the lock right away.
        if (isModifyStatus()) {
            // A linkage page whose source id is 0 closes without a prompt even when modified.
            boolean linkPageWithoutSource = isLinkPage() && getAdjustModel().getLinkagelinksourceId() == 0;
            // A missing "btn_save" entry in the permission map counts as permitted, because the
            // default is 1.
            boolean hasSavePerm = getOperationPerm() && (int) getButtonsPerm("btn_save").getOrDefault("btn_save", 1) == 1;
            boolean statusCanSave = Arrays.asList(RptAdjustStatusEnum.BACK.status(), RptAdjustStatusEnum.SAVE.status(),
                    RptAdjustStatusEnum.TEMPSAVE.status()).contains(getAdjustModel().getStatus());
            if (!linkPageWithoutSource && hasSavePerm && statusCanSave) { // 联动分录且修改但未来源同步时不提示
                getView().showConfirm(
                        ResManager.loadKDString("分录发生了变化，是否进行保存？", "AbstractRptAdjustDraftBasePlugin_20", "fi-bcm-formplugin", new Object[0]),
                        MessageBoxOptions.YesNo,
                        new ConfirmCallBackListener("save_comfirm", this));
                // The page stays open and the lock is not released here. The "save_comfirm"
                // callback receives the user's answer.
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
        // Page release shows no prompt, so the lock is released directly.
        releaseMutexLock();
    }

    /**
     * 释放互斥锁
     */
    public void releaseMutexLock() {
        // The lock key is the entry id as text; for example, id 1024 gives "1024".
        String number = getAdjustModel().getId() + "";
        if (StringUtils.isNotEmpty(number)) {
            Map<String, String> lockInfo = MutexServiceHelper.getLockInfo(number, "bcm_rptadjust", "adjustdata");
            // Only a lock held by the current user is released. A lock on the same entry held by
            // another user is left in place.
            if (lockInfo != null && lockInfo.get("userid").equals(RequestContext.getOrCreate().getUserId())) {
                MutexServiceHelper.release(number, "bcm_rptadjust", "adjustdata");
            }
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("toolbarap");
    }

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
            // Multi-currency entries save directly. Otherwise the spread JSON is requested from
            // the client, and actionTempSave runs later through the "invokeAction" callback.
            if (isMultiCurrencySave()) {
                invokeSaveEvent(RptAdjustStatusEnum.TEMPSAVE.number());
            } else {
                Map<String, String> params = new HashMap<>(16);
                params.put("callback", "invokeAction");
                params.put("invokemethod", "actionTempSave");
                SpreadClientInvoker.invokeGetSpreadJsonMethod(getClientViewProxy(), "adjustreport", params);
            }
        } else if ("btn_save".equals(key)) {
            invokeSaveEvent(RptAdjustStatusEnum.SAVE.number());
            cacheAdjustModel(adjust);
        } else if ("btn_submit".equals(key)) {//提交
            invokeSaveEvent(RptAdjustStatusEnum.COMMIT.number());
        } else if ("btn_cancel_submit".equals(key)) {//撤销提交
            this.flowStatusOperation(AdjustOperTypeEnum.CANCELCOMITOPERATION, RptAdjustStatusEnum.CANCEL_COMMIT, true);
        } else if ("btn_cancel_ratify".equals(key)) {
            this.flowStatusOperation(AdjustOperTypeEnum.CANCELRATIFYOPERATION, RptAdjustStatusEnum.CANCEL_RATIFY, true);
            setEnable();
            setVisible();
        } else if ("btn_ratify".equals(key)) {//批准
            this.flowStatusOperation(AdjustOperTypeEnum.RATIFYOPERATION, RptAdjustStatusEnum.RATIFY, false);
        } else if ("btn_audit".equals(key)) {//审核
            // With parameter CM046 on, unsaved changes block auditing and the auto-audit operation
            // is used. Without it, the plain audit operation runs.
            if (ConfigServiceHelper.getBoolParam(getAdjustModel().getModelId(), "CM046")) {
                if (isModifyStatus()) {
                    getView().showTipNotification(ResManager.loadKDString("分录有了修改，请先保存。", "AbstractRptAdjustDraftBasePlugin_43", "fi-bcm-formplugin", new Object[0]));
                    // This return skips the final setEnable call.
                    return;
                }
                this.flowStatusOperation(AdjustOperTypeEnum.AUTOAUDITOPERATION, RptAdjustStatusEnum.AUDIT, false);
            } else {
                this.flowStatusOperation(AdjustOperTypeEnum.AUDITOPERATION, RptAdjustStatusEnum.AUDIT, false);
            }
        } else if ("btn_back".equals(key)) {
            long id = getAdjustModel().getId();

            DynamicObject one = getRptAdjustById(id);
            // If no entry is found for the id, nothing happens and no message is shown.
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
                    // The message is the result message (null becomes "") followed by the first
                    // error detail, if there is one.
                    String error = operationResult.getMessage() == null ? "" : operationResult.getMessage();
                    if (!operationResult.getAllErrorInfo().isEmpty()) {
                        error += ((OperateErrorInfo) operationResult.getAllErrorInfo().get(0)).getMessage();
                    }
                    writeOperationLogForConsole(AdjustOperTypeEnum.BACKOPERATION.getName(), false);
                    getView().showErrorNotification(ResManager.loadKDString("打回失败：", "AbstractRptAdjustDraftBasePlugin_25", "fi-bcm-formplugin", new Object[0]).concat(error));
                }
            }
        } else if ("btn_export".equals(key)) {//导出excel
            Map<String, Object> map = new HashMap<>(16);
            String name = getAdjustModel().getName();
            // An empty entry name falls back to a default export file name.
            if (StringUtils.isEmpty(name)) {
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
            if (rowList.size() > 0) {
                // The selected rows are labelled "G" plus this number; for example, 3 gives "G3".
                int groupMaxNum = getMaxGroupNum();//分组序号最大值
                Map<String, Integer> indexmap = createOrGetIndexMap();
                // The index map must contain "groupnum", because unboxing a missing value throws.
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
            List<Integer> list = getSelectRows();
            clearGroupNum(list);
            setModifyStatus(true);
        } else if ("btn_clearallgroup".equals(key)) {//取消全部分组
            //先谨慎一点，取消全部组，使用所有的行数
            List<Integer> list = new ArrayList<>(this.getEffectiveSheet().getMaxRowCount());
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
        // This runs after every branch except the early returns for a failed pre-check and for the
        // blocked audit.
        setEnable();
    }



}
