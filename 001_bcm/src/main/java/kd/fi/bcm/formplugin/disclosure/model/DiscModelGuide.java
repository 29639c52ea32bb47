/*
 * Runs a three-step wizard that creates a fidm_model record from an existing source model chosen
 * in one of two bill lists. Pressing next first runs processNext for the tab being left. On step
 * one that switches list visibility; on step two it loads the selected source row and saves or
 * extends the fidm_model. Then next moves the tab forward or, on the last tab, asks to close.
 * Which list is active and how it is filtered both follow the existmodel value, read on each call.
 * Saving runs the model, its admin record and catalog roots in one transaction, and grants the
 * app-level admin permission after it.
 */
package kd.fi.bcm.formplugin.disclosure.model;

import com.google.common.collect.Lists;

import java.util.EventObject;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.form.container.TabPage;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.disclosure.enums.DisModelTypeEnum;
import kd.fi.bcm.business.permission.BcmFunPermissionHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.Permission.UserTypeEnum;
import kd.fi.bcm.formplugin.AbstractBaseDMListPlugin;
import kd.fi.bcm.formplugin.dimension.util.ModelUtil;
import kd.fi.bcm.formplugin.disclosure.module.ModuleServiceHelper;

/**
 * 披露模型向导界面插件
 */
public class DiscModelGuide extends AbstractBaseDMListPlugin implements ClickListener, IConfirmCallBack {
    /**
     * Key of the wizard Tab whose items are the step pages below, in order; next and previous walk
     * these items by position.
     */
    private static final String TAB_KEY = "guidecontent";
    private static final String REPORTTYPE = "ReportType";
    private static final String STEP1 = "tabpageap";
    private static final String STEP2 = "tabpageap1";
    private static final String STEP3 = "tabpageap2";
    private static final String NEXT = "btnnext";
    private static final String PRE = "btnprev";
    /**
     * Value "1" means building from an existing model; "2" is refused by next when leaving step
     * one.
     */
    private static final String MODELFROM = "modelfrom";
    /**
     * Holds a DisModelTypeEnum type: EB selects RPTBILLSTAP and the budget permission filter, any
     * other value selects BCMBILLSTAP.
     */
    private static final String EXISTMODEL = "existmodel";
    private static final String BCMBILLSTAP = "billlistap1";
    private static final String RPTBILLSTAP = "billlistap2";
    /**
     * Step-three panels, set while leaving step two: EASYPAGE when modelfrom is not "1", INFOPAGE
     * when it is.
     */
    private static final String EASYPAGE = "flexpanelap22";
    private static final String INFOPAGE = "flexpanelap3";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(MODELFROM, EXISTMODEL, NEXT, PRE);

        // Both lists register the same setFilter, which picks its filter from existmodel rather
        // than from the list raising the event.
        BillList bcmbillList = this.getControl(BCMBILLSTAP);
        bcmbillList.addSetFilterListener(this::setFilter);
        BillList epmbillList = this.getControl(RPTBILLSTAP);
        epmbillList.addSetFilterListener(this::setFilter);
        //监听分页事件
        bcmbillList.addPagerClickListener(pagerClickEvent -> refreshBillList(BCMBILLSTAP, RPTBILLSTAP));
        epmbillList.addPagerClickListener(pagerClickEvent -> refreshBillList(RPTBILLSTAP, BCMBILLSTAP));
    }

    private String getCurrentTab() {
        Tab tab = getControl(TAB_KEY);
        return tab.getCurrentTab();
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            // processNext runs before next, so it handles the tab the user leaves, and a step
            // that fails keeps the user on it.
            case NEXT:
                processNext();
                next();
                break;
            case PRE:
                previous();
                break;
            default:
                break;
        }
    }

    private void processNext() {
        switch (getCurrentTab()) {
            case STEP1:
                //新建模型分支（从bcm模型新建）
                if ("1".equals(getModel().getValue(MODELFROM))) {
                    // Only the "1" path prepares step two here; for "2" next throws right after,
                    // so nothing is shown.
                    getView().setVisible(false, RPTBILLSTAP);
                    getView().setVisible(true, BCMBILLSTAP);
                    refreshBillList(BCMBILLSTAP, RPTBILLSTAP);
                }
                if (Objects.equals(getView().getFormShowParameter().getAppId(), ApplicationTypeEnum.FIDM.appnum)) {//披露模型不需要选择预算模型
                    getView().setVisible(Boolean.FALSE, "budgetmodel");
                }
                break;
            case STEP2:
                BillList billList = getActiveBillstap();
                ListSelectedRowCollection selectedRows = billList.getSelectedRows();
                // An empty selection throws before any save, so the wizard stays on step two.
                if (selectedRows.size() == 0) {
                    throw new KDBizException(ResManager.loadKDString("请选择体系。", "DiscModelGuide_1", "fi-bcm-formplugin", new Object[0]));
                }
                // Only the first selected row is used; its primary key is loaded from whichever
                // entity the active list shows.
                DynamicObject sourceobj = BusinessDataServiceHelper.loadSingle(selectedRows.getPrimaryKeyValues()[0], billList.getEntityType().getName(), "id,shownumber,name");
                //保存模型，并设置后续界面显示状态
                saveDMModel(sourceobj);
                if ("1".equals(getModel().getValue(MODELFROM))) {
                    getView().setVisible(Boolean.FALSE, EASYPAGE);
                    getView().setVisible(Boolean.TRUE, INFOPAGE);
                } else {
                    getView().setVisible(Boolean.TRUE, EASYPAGE);
                    getView().setVisible(Boolean.FALSE, INFOPAGE);
                }
                break;
            case STEP3:
            default:
                break;
        }
    }

    /**
     * 保存模型以及其管理员
     */
    public void saveModel(DynamicObject model, boolean needInitModule) {
        // Model save, admin record and catalog roots share one transaction; any failure marks it
        // for rollback and surfaces as a generic creation error, with the cause only in the log.
        try (TXHandle tx = TX.required()) {
            try {
                SaveServiceHelper.save(new DynamicObject[]{model});
                //保存模型管理员
                saveModelAdmin(model.getLong("id"));
                // 模型添加成功后，初始化模块根节点
                if (needInitModule) {
                    ModuleServiceHelper.addCatalogRoot(model.getLong("id"), "1");
                    ModuleServiceHelper.addCatalogRoot(model.getLong("id"), "2");
                }
            } catch (Exception e) {
                tx.markRollback();
                log.error("create model failed : " + e.getMessage(), e);
                throw new KDBizException(ResManager.loadKDString("创建体系失败。", "DiscModelGuide_6", "fi-bcm-formplugin", new Object[0]));
            }
        }
        // 新增模型后，默认给当前用户一个管理权限
        String appId = getView().getFormShowParameter().getAppId();
        if (ApplicationTypeEnum.FIDM.getAppnum().equals(appId))
            BcmFunPermissionHelper.addFidmAdminPermission(model.getLong("id"), RequestContext.get().getCurrUserId());
        else if (ApplicationTypeEnum.FAR.getAppnum().equals(appId))
            BcmFunPermissionHelper.addFarAdminPermission(model.getLong("id"), RequestContext.get().getCurrUserId());

    }

    /**
     * Writes one bcm_modelperm header for the model with a single USER entry (seq 1) for the
     * current user, tagged with the form's app id; saveModel calls it inside its transaction.
     */
    private void saveModelAdmin(Long id) {
        RequestContext context = RequestContext.get();
        DynamicObject modelPerm = BusinessDataServiceHelper.newDynamicObject("bcm_modelperm");
        modelPerm.set("id", DBServiceHelper.genGlobalLongId());// 主键ID
        modelPerm.set("fidmmodel", id);
        modelPerm.set("createtime", TimeServiceHelper.now());
        modelPerm.set("modifytime", TimeServiceHelper.now());
        modelPerm.set("creator", context.getCurrUserId());
        modelPerm.set("modifier", context.getCurrUserId());
        modelPerm.set("username", context.getUserName());
        String appid = getView().getFormShowParameter().getAppId();
        modelPerm.set("app", appid);
        DynamicObjectCollection permEntrys = modelPerm.getDynamicObjectCollection("modelpermentry");
        DynamicObject permEntryItem = new DynamicObject(permEntrys.getDynamicObjectType());
        permEntryItem.set("id", DBServiceHelper.genGlobalLongId());// 主键ID
        permEntryItem.set("seq", 1);
        permEntryItem.set("etype", UserTypeEnum.USER.getName());
        permEntryItem.set("eusers", context.getCurrUserId());
        permEntrys.add(permEntryItem);
        SaveServiceHelper.save(new DynamicObject[]{modelPerm});
    }

    /**
     * Counts and reloads the list under the current existmodel filter, and clears its selection so
     * rows picked earlier are not carried into step two.
     */
    private void refreshBillList(String activebill, String noshowbill) {
        BillList activebillList = this.getControl(activebill);
        activebillList.addSetFilterListener(this::setFilter);
        activebillList.getRealCount();
        activebillList.refresh();
        activebillList.clearSelection();
        getView().setVisible(Boolean.TRUE, activebill);
        getView().setVisible(Boolean.FALSE, noshowbill);
    }

    private BillList getActiveBillstap() {
        // EB picks the RPTBILLSTAP list; any other value, null included, falls back to the bcm
        // list.
        String modelType = (String) getModel().getValue(EXISTMODEL);
        if (DisModelTypeEnum.EB.getType().equals(modelType))
            return this.getControl(RPTBILLSTAP);
        return this.getControl(BCMBILLSTAP);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        // Only the first change entry is inspected.
        ChangeData changeData = e.getChangeSet()[0];
        Object newValue = changeData.getNewValue();
        switch (key) {
            case MODELFROM://新建模型选择
                // Relabels the step-two tab page (same key as STEP2) to match the chosen source.
                TabPage tab = this.getControl("tabpageap1");
                if ("1".equals(newValue)) {
                    tab.setText(new LocaleString(ResManager.loadKDString("已有模型", "DiscModelGuide_3", "fi-bcm-formplugin", new Object[0])));
                } else {
                    tab.setText(new LocaleString(ResManager.loadKDString("简易模型", "DiscModelGuide_4", "fi-bcm-formplugin", new Object[0])));
                    getView().setVisible(Boolean.FALSE, BCMBILLSTAP);
                    getView().setVisible(Boolean.TRUE, RPTBILLSTAP);
                }
                break;
            case EXISTMODEL://模型选择
                if (DisModelTypeEnum.EB.getType().equals(newValue)) {
                    getView().setVisible(Boolean.FALSE, RPTBILLSTAP);
                    getView().setVisible(Boolean.TRUE, BCMBILLSTAP);
                    // refreshBillList overrides the visibility set just above, ending with its
                    // first argument shown and the second hidden; for EB that leaves RPTBILLSTAP
                    // visible.
                    refreshBillList(RPTBILLSTAP, BCMBILLSTAP);
                } else {
                    getView().setVisible(Boolean.FALSE, RPTBILLSTAP);
                    getView().setVisible(Boolean.TRUE, BCMBILLSTAP);
                    refreshBillList(BCMBILLSTAP, RPTBILLSTAP);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        if (DisModelTypeEnum.EB.getType().equals(getModel().getValue(EXISTMODEL))) {
            //预算体系
            changeEBFilter(e);
        } else if (DisModelTypeEnum.RPT.getType().equals(getModel().getValue(EXISTMODEL))) {
            //报表体系
            changeRPTFilter(e);
        } else {
            //BCM体系
            changeCMFilter(e);
        }
    }

    /**
     * Admits apptype "3" (linked to both analysis types by saveDMModel) plus the current app's own
     * value, "2" for FAR or "1" otherwise.
     */
    private QFilter getAppFilter() {
        ApplicationTypeEnum app = ModelUtil.queryApp(this.getView());
        if (app == ApplicationTypeEnum.FAR) {
            return new QFilter("apptype", "in", Lists.newArrayList("3", "2"));
        } else {
            return new QFilter("apptype", "in", Lists.newArrayList("3", "1"));
        }
    }

    private void saveDMModel(DynamicObject source) {
        String number = source.getString("shownumber");
        ApplicationTypeEnum app = ModelUtil.queryApp(this.getView());
        // FAR writes apptype "2" and every other app "1"; "3" marks a model linked to both.
        String apptype = (app == ApplicationTypeEnum.FAR) ? "2" : "1";


        QFilter qf = new QFilter("number", "=", number);
        // Looks up by the source's show number and loads every fidm_model field, since the else
        // branch saves this same record back.
        DynamicObject obj = BusinessDataServiceHelper.loadSingle("fidm_model", String.join(",", EntityMetadataCache.getDataEntityType("fidm_model").getAllFields().keySet()), qf.toArray());
        //披露管理体系中不存在该模型，新建一个模型
        if (Objects.isNull(obj)) {
            DynamicObject dmmodel = BusinessDataServiceHelper.newDynamicObject("fidm_model");
            // The new record reuses the source model's id, and also stores it in model, with
            // modelsourcetype naming the source entity.
            dmmodel.set("id", source.getLong("id"));
            dmmodel.set("number", number);
            dmmodel.set("name", source.getString("name"));
            dmmodel.set("creator", getUserId());
            dmmodel.set("createtime", TimeServiceHelper.now());
            // Status starts at "0", or "1" when the app is FAR.
            dmmodel.set("status", "0");
            if (Objects.equals(app, ApplicationTypeEnum.FAR)) {
                dmmodel.set("status", "1");
            }
            dmmodel.set("modeltype", getModel().getValue(EXISTMODEL));
            // 预算模型和财务云数据来源关联字段处理
            if (DisModelTypeEnum.EB.getType().equals(dmmodel.getString("modeltype"))) {
                dmmodel.set("modelsourcetype", "epm_model");
                dmmodel.set("model", source.getLong("id"));
            } else {
                dmmodel.set("modelsourcetype", "bcm_model");
                dmmodel.set("model", source.getLong("id"));
            }
            dmmodel.set("apptype", apptype);
            saveModel(dmmodel, true);
        } else {
            // 披露本身的模型或者同分析类型的模型已经存在
            if (Objects.equals(obj.getString("apptype"), "3") || Objects.equals(apptype, obj.getString("apptype"))) {
                throw new KDBizException(ResManager.loadKDString("您选择的体系已经存在分析体系，同一个体系只能关联生成一个分析体系。"
                        , "DiscModelGuide_2", "fi-bcm-formplugin", new Object[0]));
            }
            // 已存在另一分析类型的模型时，同时关联两种分析体系
            obj.set("apptype", "3");
            // The upgraded record goes through saveModel again with catalog initialisation, which
            // also writes another admin record and app permission for the current user.
            saveModel(obj, true);
        }

    }

    // 过滤出CM模型
    private void changeCMFilter(SetFilterEvent e) {
        e.getQFilters().add(MemberPermHelper.getModelPermFilter("id", "bcm_modelperm_manager", ApplicationTypeEnum.CM));
    }

    // 过滤出报表模型
    private void changeRPTFilter(SetFilterEvent e) {
        e.getQFilters().add(MemberPermHelper.getModelPermFilter("id", "bcm_modelperm_manager", ApplicationTypeEnum.RPT));
        // Excludes models whose reporttype equals the CM index.
        e.getQFilters().add(new QFilter("reporttype", "!=", ApplicationTypeEnum.CM.index));
    }

    // 过滤出EB模型
    private void changeEBFilter(SetFilterEvent e) {
        e.getQFilters().add(MemberPermHelper.getModelPermFilter("id", "epm_modelperm", ApplicationTypeEnum.BGMD));
    }

    private void next() {
        Tab tab = this.getControl(TAB_KEY);
        String currentTab = tab.getCurrentTab();
        //导航栏
        for (int i = 0; i < tab.getItems().size(); i++) {
            // Checked on every iteration, so on the last tab the confirm opens at once and the tab
            // never advances.
            if (currentTab.equals(tab.getItems().get(tab.getItems().size() - 1).getKey())) {
                this.getView().showConfirm(ResManager.loadKDString("向导已完成，是否退出本页?", "DiscModelGuide_8", "fi-bcm-formplugin", new Object[0]), MessageBoxOptions.YesNo, new ConfirmCallBackListener("exitGuideCallBack"));
                break;
            } else if (STEP1.equals(currentTab) && "2".equals(getModel().getValue(MODELFROM))) {
                throw new KDBizException(ResManager.loadKDString("该功能目前不支持，敬请期待。", "DiscModelGuide_5", "fi-bcm-formplugin", new Object[0]));
            }
            Control control = tab.getItems().get(i);
            if (control.getKey().equals(currentTab)) {
                // The last-tab check above keeps i+1 within the items.
                tab.activeTab(tab.getItems().get(i + 1).getKey());
                break;
            }
        }
    }

    private void previous() {
        Tab tab = this.getControl(TAB_KEY);
        String currentTab = tab.getCurrentTab();
        //导航栏
        for (int i = 0; i < tab.getItems().size(); i++) {
            // On the first tab there is nothing before it, so the method returns unchanged; this
            // also keeps i-1 within range below.
            if (currentTab.equals(tab.getItems().get(0).getKey())) {
                return;
            }
            Control control = tab.getItems().get(i);
            if (control.getKey().equals(currentTab)) {
                tab.activeTab(tab.getItems().get(i - 1).getKey());
                break;
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        // Closes only on Yes to the exit prompt raised by next; No leaves the wizard on its last
        // tab.
        if ("exitGuideCallBack".equals(e.getCallBackId()) && MessageBoxResult.Yes.equals(e.getResult())) {
            this.getView().close();
        }
    }
}
