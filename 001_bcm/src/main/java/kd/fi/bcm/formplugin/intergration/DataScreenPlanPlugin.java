/*
 * Lets a user edit their own data-collection filter plans for one model in an entry grid. When new
 * data is created, the user's saved plans are loaded into grid rows, with their JSON id lists and
 * status lists decoded. When OK is clicked, each row is checked, rebuilt as a plan object, and the
 * stored set is replaced. The F7 pickers for organization, template catalog and template are
 * limited by model and permissions. Page-cache flags decide whether closing the form asks for
 * confirmation. The grid shows execution status as text joined by semicolons, and the database
 * stores it as a JSON list of each enum index minus 48.
 */
package kd.fi.bcm.formplugin.intergration;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.ArrayListMultimap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.integrationnew.output.MiddleLibOutPut;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.util.TemplateRangeService;
import kd.fi.bcm.common.enums.DataCollectRecordEnum;
import kd.fi.bcm.common.enums.Permission.DataTypeEnum;
import kd.fi.bcm.common.enums.TemplateCatalogTypeEnum;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;

import org.apache.commons.collections.CollectionUtils;

/**
 * 数据采集-筛选方案
 */

public class DataScreenPlanPlugin extends AbstractBaseListPlugin implements BeforeF7SelectListener {

    private static WatchLogger log = BcmLogFactory.getWatchLogInstance(MiddleLibOutPut.class);
    /**
     * These keys serve as page-cache flags and as callback ids; only whether a flag is present
     * matters, and its value is just the key again.
     */
    private static final String ROWCOUNT = "rowcount";
    private static final String CLOSE = "close";
    private static final String SAVE = "save";
    private static final String EXECSTATUS = "execstatus";
    //分录实体
    public static final String ENTRYENTITY = "entryentity";

    /**
     * Registers this plugin as the F7 listener on the three basedata fields so beforeF7Select can
     * add filters, and routes clicks on the two buttons and the execstatus control to click().
     */
    @Override
    public void initialize() {
        super.initialize();
        BasedataEdit organization = this.getControl("entity");
        BasedataEdit catalog = this.getControl("catalog");
        BasedataEdit template = this.getControl("template");
        organization.addBeforeF7SelectListener(this);
        catalog.addBeforeF7SelectListener(this);
        template.addBeforeF7SelectListener(this);
        this.addClickListeners("btn_ok", "btn_cancel", EXECSTATUS);

    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        EntryGrid entryGrid = this.getControl("entryentity");
        // The grid's row count comes from its entry data; it is non-zero after bulidEntry has
        // loaded saved plans.
        int rowcount = (int) entryGrid.getEntryData().getData().get(ROWCOUNT);
        if (rowcount != 0) {
            // Remembering that rows existed at load makes beforeClosed ask for confirmation even
            // if the user later deletes every row.
            this.getView().getPageCache().put(ROWCOUNT, ROWCOUNT);
        }

    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control)evt.getSource()).getKey();
        switch (key){
            case "btn_ok":
                operaPlans();
                break;
            case "btn_cancel":
                this.getView().close();
                break;
            // Opens the status picker as a modal; the EXECSTATUS callback id lets closedCallBack
            // recognise its result.
            case EXECSTATUS:
                FormShowParameter formShowParameter = new FormShowParameter();
                formShowParameter.setFormId("bcm_execstatus");
                formShowParameter.getOpenStyle().setShowType(ShowType.Modal);//form以模态打开模式显示
                formShowParameter.setCloseCallBack(new CloseCallBack(this, EXECSTATUS));
                this.getView().showForm(formShowParameter);
                break;
            default:
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        EntryGrid entryGrid = this.getControl("entryentity");
        // No prompt once a save or a confirmed close has set its flag, since both paths call
        // close() themselves.
        if(this.getView().getPageCache().get(SAVE)==null&&this.getView().getPageCache().get(CLOSE)==null){
            // The prompt appears if rows existed at load or exist now; cancelling the event keeps
            // the window open until confirmCallBack answers.
            if(this.getView().getPageCache().get(ROWCOUNT)!=null||((int) entryGrid.getEntryData().getData().get(ROWCOUNT))!=0){
                this.getView().showConfirm(ResManager.loadKDString("修改不会保存，确认关闭窗口。", "DataScreenPlanPlugin_3", "fi-bcm-formplugin", new Object[0])
                        ,  MessageBoxOptions.YesNo, new ConfirmCallBackListener(CLOSE, this));
                e.setCancel(true);
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // On Yes, ROWCOUNT is dropped and CLOSE is set before close(), so the second pass through
        // beforeClosed does not prompt again.
        if (CLOSE.equals(callBackId)&& "Yes".equals(messageBoxClosedEvent.getResultValue())) {
            this.getView().getPageCache().remove(ROWCOUNT);
            this.getView().getPageCache().put(CLOSE, CLOSE);
            this.getView().close();
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        // The status text returned by the picker goes into the row that is current when the dialog
        // closes.
        int currentRowIndex = this.getModel().getEntryCurrentRowIndex(ENTRYENTITY);
        if (returnData != null) {
            if (EXECSTATUS.equals(actionId)) {
                // The picker returns a JSON list of integers in the same stored form; an empty
                // list leaves the cell unchanged.
                List<Integer> execStatus = (List<Integer>) JSON.parseObject(returnData.toString(), List.class);
                StringBuilder stringBuilder = new StringBuilder();
                if(execStatus.size()>0){
                    getExecStatus(execStatus, stringBuilder);
                    this.getModel().setValue(EXECSTATUS, stringBuilder.toString(), currentRowIndex);
                }

            }
        }
    }

    /**
     * Validates every row before any write. The first failing row shows a notification and
     * returns, so stored plans stay untouched unless every row passes.
     */
    private void operaPlans(){
        DynamicObjectCollection datas = this.getModel().getEntryEntity(ENTRYENTITY);
        List<DynamicObject> planDatas = new ArrayList<>(16);
        List<String> nameList = new ArrayList<>(16);
        //方案名称重复校验
        QFilter qFilter = new QFilter("model", "=", 0);
        // Plans with model 0 are loaded only for their names, which are seeded into nameList so
        // rows cannot reuse them.
        Map<Object, DynamicObject> systemPlan = BusinessDataServiceHelper.loadFromCache("bcm_datacollectplan", "planname", qFilter.toArray());
        if(systemPlan.size() != 0){
            for (DynamicObject plan : systemPlan.values()) {
                nameList.add(plan.getLocaleString("planname").getLocaleValue());
            }
        }
        // Rows are checked in grid order.
        for (DynamicObject data : datas) {
            String planName = data.getLocaleString("planname").getLocaleValue();
            if (StringUtils.isEmpty(planName)) {
                this.getView().showErrorNotification(ResManager.loadKDString("方案名称不能为空。", "DataScreenPlanPlugin_1", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            if(nameList.contains(planName)){
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("%s方案名称重复。", "DataScreenPlanPlugin_4", "fi-bcm-formplugin", new Object[0]),planName));
                return;
            }
            // Each accepted name is added to the list, so duplicates between rows are caught too:
            // rows named A, B, A fail on the third.
            nameList.add(planName);
            // A row needs at least one criterion: an organization, a catalog, a template or a
            // status.
            if (data.getDynamicObjectCollection("entity").size() == 0
                    &&data.getDynamicObjectCollection("catalog").size() == 0
                    &&data.getDynamicObjectCollection("template").size() == 0
                    &&StringUtils.isEmpty(data.getString("execstatus"))) {
                this.getView().showErrorNotification(ResManager.loadKDString("组织、模板分类、模板和执行状态不能全为空。", "DataScreenPlanPlugin_2", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            // Ids are gathered into sets, so repeats collapse, and each set is serialised as a
            // JSON array such as [101,102].
            Set<Long> entitySet = data.getDynamicObjectCollection("entity").stream().map(entry -> entry.getLong("fbasedataid.id")).collect(Collectors.toSet());
            Set<Long> catalogSet = data.getDynamicObjectCollection("catalog").stream().map(entry -> entry.getLong("fbasedataid.id")).collect(Collectors.toSet());
            Set<Long> templateSet = data.getDynamicObjectCollection("template").stream().map(entry -> entry.getLong("fbasedataid.id")).collect(Collectors.toSet());
            String entityIds  = JSON.toJSONString(entitySet);
            String catalogIds  = JSON.toJSONString(catalogSet);
            String templateIds  = JSON.toJSONString(templateSet);
            String execStatusStr = data.getString(EXECSTATUS);
            // An empty status text is stored as an empty string; bulidEntry skips such values.
            String execStatus = "";
            if(StringUtils.isNotEmpty(execStatusStr)){
                // The text is split on ";" and each enum constant whose getValue() appears is
                // kept, in enum declaration order rather than text order; parts matching no
                // constant are dropped.
                List<String> statusList = Arrays.asList(execStatusStr.split(";"));
                List<Integer> status = new ArrayList<>();
                for (DataCollectRecordEnum value : DataCollectRecordEnum.values()

                ) {
                    if(statusList.contains(value.getValue())){
                        // Storing index minus 48 is undone by the same offset in getExecStatus; a
                        // constant with index 50 is stored as 2.
                        status.add(value.index- 48);
                    }
                }
               execStatus = JSON.toJSONString(status);
            }
            planDatas.add(collectPlan(planName, entityIds, templateIds, catalogIds,execStatus));
        }
        // The current user's plans for this model are deleted and the entry rows saved in one
        // transaction, so the old set is replaced as a whole. On an exception it is rolled back,
        // logged and reported, and the view stays open.
        try  (TXHandle tx = TX.required()) {
            try {
                DeleteServiceHelper.delete("bcm_datacollectplan", new QFilter("model", "=", this.getmodelId()).and("creator", "=", LongUtil.toLong(RequestContext.get().getUserId())).toArray());
                SaveServiceHelper.save(planDatas.toArray(new DynamicObject[planDatas.size()]));
            } catch (Exception ex) {
                tx.markRollback();
                log.error(ThrowableHelper.toString(ex));
                this.getView().showErrorNotification(ResManager.loadKDString("保存失败。", "DataScreenPlanPlugin_5", "fi-bcm-formplugin", new Object[0]));
                return;
            }
        }
        // Reached only after the transaction completes. The parent receives true, and the SAVE
        // flag lets the following close() skip the unsaved-changes prompt.
        this.getView().returnDataToParent(true);
        this.getView().getPageCache().put(SAVE, SAVE);
        this.getView().close();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        bulidEntry();
    }

    /**
     * Builds an unsaved plan tied to the current model and user, the same two keys operaPlans
     * deletes by, so the next save replaces it. The id and status arguments are already JSON
     * strings.
     */
    private DynamicObject collectPlan(String planName, String mulentity, String multemplate, String mulcatalog,String execStatus){
        DynamicObject dy = BusinessDataServiceHelper.newDynamicObject("bcm_datacollectplan");
        dy.set("model", this.getmodelId());
        dy.set("planname", new LocaleString(planName));
        dy.set("mulentity", mulentity);
        dy.set("multemplate", multemplate);
        dy.set("mulcatalog", mulcatalog);
        dy.set(EXECSTATUS, execStatus);
        dy.set("creator", LongUtil.toLong(RequestContext.get().getUserId()));
        return dy;
    }

    /**
     * Loads only the current user's plans for this model and creates all their rows in one batch;
     * rows[i] is the row made for plan i.
     */
    private void bulidEntry() {
        IDataModel model = this.getModel();
        DynamicObjectCollection plans = QueryServiceHelper.query("bcm_datacollectplan",
                "planname, mulentity, multemplate, mulcatalog,execstatus",
                new QFilter[]{new QFilter("model", "=", this.getmodelId()).and("creator", "=",
                        LongUtil.toLong(RequestContext.get().getUserId()))});
        if (CollectionUtils.isEmpty(plans)) {
            // With no saved plans the grid stays empty, and afterBindData sees a row count of 0.
            return;
        }
        int[] rows = model.batchCreateNewEntryRow(ENTRYENTITY, plans.size());
        for(int i = 0; i < plans.size(); i++){
            int rowNum = rows[i];
            DynamicObject plan = plans.get(i);
            model.setValue("planname", plan.get("planname"), rowNum);
            if(StringUtils.isNotEmpty(plan.getString("mulentity"))){
                // The stored JSON array of ids becomes the multi-select basedata value; a blank
                // string or an empty array leaves the field unset.
                List<Long> mulentity = (List<Long>)JSON.parseObject(plan.getString("mulentity"), List.class);
                if(mulentity.size() > 0){
                    model.setValue("entity", mulentity.toArray(), rowNum);
                }
            }

            if(StringUtils.isNotEmpty(plan.getString("multemplate"))){
                List<Long> multemplate = (List<Long>)JSON.parseObject(plan.getString("multemplate"), List.class);
                if(multemplate.size() > 0){
                    model.setValue("template", multemplate.toArray(), rowNum);
                }
            }

            if(StringUtils.isNotEmpty(plan.getString("mulcatalog"))){
                List<Long> mulcatalog = (List<Long>)JSON.parseObject(plan.getString("mulcatalog"), List.class);
                if(mulcatalog.size() > 0){
                    model.setValue("catalog", mulcatalog.toArray(), rowNum);
                }
            }
            if(StringUtils.isNotEmpty(plan.getString(EXECSTATUS))){
                // The stored integer list is turned back into display text through getExecStatus,
                // the same conversion closedCallBack uses.
                List<Integer> execStatus = (List<Integer>)JSON.parseObject(plan.getString(EXECSTATUS), List.class);
                StringBuilder stringBuilder = new StringBuilder();
                if(execStatus.size()>0){
                    getExecStatus(execStatus, stringBuilder);
                    model.setValue(EXECSTATUS, stringBuilder.toString(), rowNum);
                }

            }

        }


    }

    /**
     * Appends getValue() and ";" for each enum constant whose index minus 48 is in the list,
     * following enum order, so the text ends with ";" (for example "V1;V2;"). Integers matching no
     * constant are ignored.
     */
    private void getExecStatus(List<Integer> execStatus, StringBuilder stringBuilder) {
        DataCollectRecordEnum[] values = DataCollectRecordEnum.values();
        for (DataCollectRecordEnum value : values

        ) {
            if (execStatus.contains(value.index-48)) {
                stringBuilder.append(value.getValue()).append(";");

            }
        }
    }

    /**
     * Adds filters to the picker about to open, according to which of the three fields raised the
     * event.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        super.beforeF7Select(beforeF7SelectEvent);
        Long modelId = getmodelId();
        ListShowParameter parameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        ListFilterParameter listParameter = parameter.getListFilterParameter();
        parameter.setShowApproved(false);
        FormShowParameter formShowParameter = beforeF7SelectEvent.getFormShowParameter();
        // The catalog field opens the generic list F7 form with its own caption.
        if(((BasedataEdit) beforeF7SelectEvent.getSource()).getKey().equals("catalog")){
            formShowParameter.setCaption(ResManager.loadKDString("模板分类", "FormulaParamListPlugin_0", "fi-bcm-formplugin", new Object[0]));
            formShowParameter.setFormId("bos_listf7");
        }
        // Without a model id, the picker is filtered to model = null and no other filters are
        // added.
        if (modelId == null) {
            modelFilterNull(listParameter);
            return;
        }
        // This model filter is added for all three fields; the same filter also selects the
        // model's catalogs below.
        QFilter qFilter = new QFilter("model", "=", modelId);
        List<QFilter> qFilterList = listParameter.getQFilters();
        qFilterList.add(qFilter);
        // The permitted organizations and the model's catalog ids are computed for every field,
        // though each branch uses only its own set.
        DynamicObjectCollection havePermOrgSet = TemplateRangeService.getHavePermOrgSet(modelId);
        Set<Long> orgIds = havePermOrgSet.stream().map(org -> org.getLong("id")).collect(Collectors.toSet());
        Map<Object, DynamicObject> catalogs = BusinessDataServiceHelper.loadFromCache("bcm_templatecatalog", "id", qFilter.toArray());
        Set<Long> catalogIds = catalogs.values().stream().map(catalog -> catalog.getLong("id")).collect(Collectors.toSet());

        if(((BasedataEdit) beforeF7SelectEvent.getSource()).getKey().equals("entity")){
            // Organizations are limited to those for which the current model grants permission.
            listParameter.getQFilters().add(new QFilter("id", "in", orgIds));
        }else if(((BasedataEdit) beforeF7SelectEvent.getSource()).getKey().equals("catalog")){
            QFilter filter = new QFilter("id", "in", catalogIds);
            // Catalogs must be of template-catalog type and belong to this model.
            qFilterList.add(new QFilter("catalogtype","=", TemplateCatalogTypeEnum.TEMPLATECATALOG.getType() + ""));
            qFilterList.add(filter);
        }else if(((BasedataEdit) beforeF7SelectEvent.getSource()).getKey().equals("template")){
            // Templates the user is denied are excluded, only common template types are allowed,
            // and the list is sorted by sequence.
            Set<Long> perm = getPerm();
            qFilterList.add(new QFilter("id", "not in", perm));
            qFilterList.add(new QFilter("templatetype","in", TemplateTypeEnum.getCommonTemplateType()));
            listParameter.setOrderBy("sequence");
        }

    }

    /**
     * Reads the model id from the "model" custom parameter's JSON object. It returns null when the
     * object has no id, and throws NullPointerException when the parameter is absent.
     */
    private Long getmodelId() {
        JSONObject model = (JSONObject)this.getView().getFormShowParameter().getCustomParams().get("model");
        return model.getLong("id");
    }
    /**
     * Adds a filter matching model = null to the list's filters.
     */
    private void modelFilterNull(ListFilterParameter listParameter) {
        List<QFilter> qFilterList = listParameter.getQFilters();
        QFilter filter = new QFilter("model","=",null);
        qFilterList.add(filter);
    }
    /**
     * Model managers get an empty set, so no templates are excluded. For other users, it collects
     * the template ids whose permission key in this model equals DataTypeEnum.NO's index.
     */
    private Set<Long> getPerm() {
        boolean modelManager = MemberPermHelper.isModelManager(getModelId());
        Set<Long> set = new HashSet<>();
        if(modelManager){
            return set;
        }
        ArrayListMultimap<String, Long> map = PermClassEntityHelper.getPermissionMap("bcm_templateentity",String.valueOf(getModelId()),String.valueOf(getUserId()));
        Collection<Map.Entry<String, Long>> entries = map.entries();
        for(Map.Entry<String, Long> entry : entries){
            if(DataTypeEnum.NO.getIndex().equals(entry.getKey())){
                set.add(entry.getValue());
            }
        }
        return set;
    }
}
