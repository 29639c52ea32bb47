/*
 * Creates a theme analysis board record from a template's view data and lets the user pick a
 * default member for each template dimension. When a new form opens, afterCreateNewData parses the
 * template's dimension list and builds the dimension maps. It stores the model type, the model id
 * and those maps in the page cache, then builds one dynamic control per dimension in the flex
 * panel. Each time the view asks for one of these controls, onGetControl builds its F7 again from
 * the cached dimension-to-F7 map, and beforeF7Select narrows every F7 list. The save click
 * validates the number, checks that each dimension has a member, and inserts the board and a
 * publish log in one transaction. It then returns the new id to the parent and closes the form.
 */
package kd.fi.bcm.formplugin.faranalysis.themeanalysis;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.form.control.Control;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.faranalysis.enums.DynamicControlSourceEnum;
import kd.fi.bcm.business.page.model.BaseEditElement;
import kd.fi.bcm.business.page.model.Element;
import kd.fi.bcm.business.page.model.TextEditElement;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.AbstractBaseDMFormPlugin;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;
import kd.fi.bcm.formplugin.faranalysis.AnalysisSingleF7ServiceHelper;
import kd.fi.bcm.formplugin.faranalysis.uitls.AnalysisCommonOperateHelper;
import kd.fi.bcm.formplugin.faranalysis.uitls.AnalysisPublishLogServiceHelper;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;

/**
 * 新增主题分析图板
 */
public class ThemeAnalysisBoardPlugin extends AbstractBaseDMFormPlugin implements DynamicPage, BeforeF7SelectListener {
    /**
     * Keys used both as model field names and as custom-parameter or page-cache keys; the last two
     * are page-cache keys that onGetControl, beforeF7Select and click read back.
     */
    private static final String MODEL = "model";
    private static final String THEMEANALYSIS = "themeanalysis";
    private static final String VIEWDATA = "viewdata";
    private static final String BTN_SAVE = "btn_save";
    private static final String FLEXPANELAP = "flexpanelapdefault";
    private static final String MODELTYPE = "modeltype";
    private static final String TEMPLATEDIMMAP = "templatedimmap";
    private static final String DIMF7MAP = "dimf7map";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit datasetBasedata = this.getControl(THEMEANALYSIS);
        datasetBasedata.addBeforeF7SelectListener(this);
        this.addClickListeners(BTN_SAVE);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        //获取模型
        Long dmModelId = this.getDmModelId();
        this.getModel().setValue(MODEL, dmModelId);
        //获取模板内数据
        String eventArgs = (String) this.getView().getFormShowParameter().getCustomParam(VIEWDATA);
        this.getModel().setValue(VIEWDATA, eventArgs);
        // The view data must contain queryConfig.dimList. Only that array is used from here on,
        // and it is parsed again below.
        String previewData = JSON.parseObject(eventArgs).getJSONObject("queryConfig").getJSONArray("dimList").toJSONString();
        //获取模型类型和财务模型id
        DynamicObject dmmodel = BusinessDataServiceHelper.loadSingleFromCache(dmModelId, "fidm_model");
        String modelType = dmmodel.getString(MODELTYPE);
        Long modelId = dmmodel.getLong("model.id");
        // Under the page-cache key "dmmodelid" this stores the id of the model linked to the DM
        // model, not the DM model id. onGetControl and beforeF7Select read this linked id.
        this.getPageCache().put("dmmodelid", modelId.toString());
        this.getPageCache().put(MODELTYPE, modelType);
        Map<String, Long> dimF7Map = new HashMap<>(10);
        Set<String> filterDimIdList = Sets.newHashSetWithExpectedSize(10);
        JSONArray dimListObject = JSON.parseArray(previewData);
        List<Long> dimIdList = Lists.newArrayListWithExpectedSize(10);
        Set<String> filterVarDimIdList = Sets.newHashSetWithExpectedSize(10);
        List<JSONObject> varList = Lists.newArrayListWithExpectedSize(5);
        JSONArray dimVariableObject = new JSONArray();
        // The empty sets, lists, map and array are passed in for getVarInfo to fill; all of them
        // are used in the following steps.
        AnalysisCommonOperateHelper.getVarInfo(dimListObject, filterDimIdList, filterVarDimIdList,
                dimIdList, dimVariableObject, dimF7Map, varList);
        Map<String, Set<Long>> templateDimMap = AnalysisSingleF7ServiceHelper.getDimDataMap(dmModelId, modelId, filterDimIdList);
        Map<String, Set<Long>> templateVarDimMap = AnalysisSingleF7ServiceHelper.getVarDimDataMap(dmModelId, dimIdList, dimVariableObject, filterVarDimIdList);
        // Variable-dimension entries go into the same map as the plain ones. For an equal key, the
        // variable entry replaces the plain entry, as putAll does.
        templateDimMap.putAll(templateVarDimMap);
        // The maps are put in the page cache before the controls are created, because later
        // onGetControl, beforeF7Select and save calls depend on them.
        AnalysisCommonOperateHelper.setPageCache(this.getPageCache(), modelType, modelId, templateDimMap, dimF7Map, dimVariableObject);
        AnalysisCommonOperateHelper.createDynamicControl(FLEXPANELAP, templateDimMap, varList, this.getPageCache(),
                this.getView(), this, DynamicControlSourceEnum.THEMEANALYSIS.getSourceName());
        AnalysisCommonOperateHelper.setDynamicControlValue(dimListObject, dimVariableObject, varList, this.getModel());
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        if (getPage(this.getView()) != null) {
            Element c = getPage(this.getView()).findElementBySign(e.getKey());
            if (c instanceof BaseEditElement) {
                //维度成员，动态创建对应的F7
                Map<String, Long> f7DimMap = SerializationUtils.fromJsonString(this.getPageCache().get(DIMF7MAP), Map.class);
                Long dimId = f7DimMap.get(e.getKey());
                // Edit elements with no entry in the dimension-to-F7 map get no custom control.
                if (dimId == null) {
                    return;
                }
                String modelType = this.getPageCache().get(MODELTYPE);
                BasedataEditSingleMemberF7 f7 = SingleMemberF7Util.createBaseDataEditSingleMemberF7Dm(this.getView(),
                        this.getModel(), LongUtil.toLong(this.getPageCache().get("dmmodelid")), dimId, e.getKey(), null, false, SingleF7TypeEnum.DM, false, Integer.parseInt(modelType));
                f7.setDisplayProp("name");
                // With this listener, opening a member F7 lands in the else branch of
                // beforeF7Select.
                f7.addBeforeF7SelectListener(this);
                e.setControl(f7);
            } else if (c != null && TextEditElement.class.isAssignableFrom(c.getClass())) {
                //文本框
                TextEdit edit = new TextEdit();
                edit.setKey(e.getKey());
                edit.setModel(this.getModel());
                edit.setView(this.getView());
                // The text box reports its clicks to this plugin's click method; only the save key
                // acts there.
                edit.addClickListener(this);
                e.setControl(edit);
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String key = evt.getProperty().getName();
        // The theme analysis F7 gets the model and permission filter. Every other F7 here is a
        // dimension member F7 and goes to the shared helper.
        if (key.equals(THEMEANALYSIS)) {
            this.setCatalogQfilter(evt);
        } else {
            Long modelId = LongUtil.toLong(this.getPageCache().get("dmmodelid"));
            Map<String, Set<Long>> templateDimMap = SerializationUtils.fromJsonString(this.getPageCache().get(TEMPLATEDIMMAP), Map.class);
            Map<String, Long> f7DimMap = SerializationUtils.fromJsonString(this.getPageCache().get(DIMF7MAP), Map.class);
            String dimKey = ((BasedataEdit) evt.getSource()).getKey();
            // The current scenario value is passed only when the template has a scenario F7;
            // otherwise the helper gets null.
            Object scenario = f7DimMap.containsKey("scenario") ? this.getModel().getValue("scenario") : null;
            AnalysisSingleF7ServiceHelper.beforeF7Select(evt, modelId, templateDimMap, f7DimMap, scenario, dimKey);
        }
    }

    /**
     * 设置主题分析F7过滤
     */
    private void setCatalogQfilter(BeforeF7SelectEvent evt) {
        // The theme analysis list is restricted to the current DM model and has the entries the
        // user lacks permission for removed.
        ListShowParameter fsp = (ListShowParameter) evt.getFormShowParameter();
        fsp.setCaption(ResManager.loadKDString("主题分析列表", "ThemeAnalysisListPlugin_12", "fi-bcm-formplugin"));
        QFilter qFilter = new QFilter(MODEL, "=", getDmModelId());
        List<QFilter> qFilters = new ArrayList<>();
        // and() changes qFilter itself, so the list filter and the tree filter below both get the
        // combined condition.
        qFilter.and(addNoPermAnalysisPackage(this.getDmModelId(), getUserId()));
        qFilters.add(qFilter);
        // 设置列表数据过滤
        fsp.getListFilterParameter().getQFilters().add(qFilter);
        // 设置树过滤
        fsp.getTreeFilterParameter().setQFilters(qFilters);

    }

    public Long getDmModelId() {
        Long modelId = null;
        // The custom parameter may arrive as an Integer or a Long. An Integer such as 1024 becomes
        // 1024L, a Long is returned as it is, and a missing parameter gives null.
        Object temp = this.getFormCustomParam("dmmodelid");

        if (temp instanceof Integer) {
            modelId = (long) Integer.valueOf((Integer) temp).intValue();
        } else {
            // Any type other than Integer or Long fails this cast with a ClassCastException.
            modelId = (Long) temp;
        }
        return modelId;

    }

    /**
     * 校验编码
     * 规则：不可包含半角数字、半角字母、半角小数点、半角横线和半角下划线以外的字符，不可以半角小数点、半角横线和半角下划线开头，小数点之间必须有其他字符。
     *
     * @return 校验是否通过
     */
    private boolean validateNumber() {
        // An empty number skips the format checks but still goes through the uniqueness query
        // below. Each failed check shows an error and returns false.
        String number = (String) this.getValue("number");
        // 校验规则
        if (StringUtils.isNotEmpty(number)) {
            // The regex allows only letters, digits, '-', '_' and '.', and bans a leading
            // underscore. For example, "_ab" and "a b" fail here.
            String regEx = "^(?!_)[-a-zA-Z0-9_.]+$";
            Pattern pattern = Pattern.compile(regEx);
            Matcher matcher = pattern.matcher(number);
            // 提示语
            String showMsg = String.format(ResManager.loadKDString("%s: “编码” 不可包含半角数字、半角字母、半角小数点、半角横线和半角下划线以外的字符，不可以半角小数点、半角横线和半角下划线开头，小数点之间必须有其他字符，请修改后重试。", "ThemeAnalysisBoardPlugin_0", "fi-bcm-formplugin"), number);

            // 校验
            if (!matcher.matches()) {
                this.getView().showErrorNotification(showMsg);
                return false;
            }
            // These cases pass the regex: "a..b" is rejected for the double dot, ".ab" and "-ab"
            // for their first character.
            if (number.contains("..") || number.startsWith(".") || number.startsWith("-")) {
                this.getView().showErrorNotification(showMsg);
                return false;
            }
        }
        // 获取当前主键
        Long pkId = null;
        // A primary key exists only when the form is opened as a bill. Excluding that record keeps
        // a board that already exists from clashing with its own number.
        if (this.getView().getFormShowParameter() instanceof BillShowParameter) {
            pkId = (Long) ((BillShowParameter) this.getView().getFormShowParameter()).getPkId();
        }
        // 获取当前模型id
        Long modelId = ((DynamicObject) this.getModel().getValue("model")).getLong("id");
        // 当前模型下是否已存在该编码
        QFilter filter = new QFilter(MODEL, "=", Objects.nonNull(modelId) ? modelId : 0L);
        filter.and("number", "=", number);
        // 排除自身
        if (Objects.nonNull(pkId)) {
            filter.and("id", "!=", pkId);
        }
        int count = QueryServiceHelper.queryOne("far_themeanalysisboard", "count(id) num", new QFilter[]{filter}).getInt("num");
        if (count > 0) {
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("%s: “编码” 已存在。", "ThemeAnalysisBoardPlugin_1", "fi-bcm-formplugin"), number));
            return false;
        }
        return true;
    }

    @Override
    public void click(EventObject evt) {
        // A save first validates the number, then collects one default member per template
        // dimension, then writes the record.
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if (BTN_SAVE.equals(key)) {
            if (!this.validateNumber()) {
                return;
            }
            // 模型
            Long modelId = ((DynamicObject) this.getModel().getValue(MODEL)).getLong("id");
            Map<String, Set<Long>> templateDimMap = SerializationUtils.fromJsonString(this.getPageCache().get(TEMPLATEDIMMAP), Map.class);
            Map<String, Object> keyValue = new HashMap<>(12);
            for (String F7Key : templateDimMap.keySet()) {
                // 维度信息
                String[] F7Split = F7Key.split("/");
                // 维度编码
                String F7Number = F7Split[1];
                // 维度名称
                String F7Name = F7Split[2];
                // 维度短编码
                String F7ShortNumber = F7Split[4];
                // Each dimension's member field is named after its lower-cased number. The first
                // empty one stops the save with a tip, and nothing is written.
                if (this.getModel().getValue(F7Number.toLowerCase()) == null) {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("%s不能为空。", "ThemeAnalysisBoardPlugin_2", "fi-bcm-formplugin"), F7Name));
                    return;
                }
                DynamicObject memberDy = (DynamicObject) this.getModel().getValue(F7Number.toLowerCase());
                Map<String, Object> member = new HashMap<>(3);
                member.put("id", memberDy.getString("id"));
                member.put("number", memberDy.getString("number"));
                member.put("name", memberDy.getString("name"));
                // Each default member is stored as id, number and name under the dimension's short
                // number, and the map is saved as the defaultparam JSON.
                keyValue.put(F7ShortNumber, member);
            }
            // 当前模型下查询当前主题分析的最大序号
            QFilter filter = new QFilter(MODEL, "=", Objects.nonNull(modelId) ? modelId : 0L);
            // An empty theme analysis choice is matched as id 0.
            DynamicObject themeAnalysisDy = (DynamicObject) this.getValue(THEMEANALYSIS);
            filter.and(THEMEANALYSIS, "=", Objects.nonNull(themeAnalysisDy) ? themeAnalysisDy.getLong("id") : 0L);
            // The new board takes the current maximum plus one; with boards numbered 1 to 3 under
            // the same theme analysis, the new one gets 4.
            int sequence = QueryServiceHelper.queryOne("far_themeanalysisboard", "max(sequence) num", new QFilter[]{filter}).getInt("num");
            boolean isSuccess = false;
            long id = 0;
            // TX.required makes the board save and the log insert commit or roll back together.
            // Any exception shows its message and marks the transaction for rollback instead of
            // being thrown on.
            try (TXHandle tx = TX.required()) {
                try {
                    DynamicObject newMyAnalysis = BusinessDataServiceHelper.newDynamicObject("far_themeanalysisboard");
                    newMyAnalysis.set("number", this.getValue("number"));
                    newMyAnalysis.set("name", this.getValue("name"));
                    newMyAnalysis.set("description", this.getValue("description"));
                    newMyAnalysis.set(THEMEANALYSIS, this.getValue(THEMEANALYSIS));
                    newMyAnalysis.set(VIEWDATA, this.getView().getFormShowParameter().getCustomParam(VIEWDATA));
                    newMyAnalysis.set("defaultparam", SerializationUtils.toJsonString(keyValue));
                    newMyAnalysis.set(MODEL, this.getValue(MODEL));
                    newMyAnalysis.set("status", this.getValue("status"));
                    newMyAnalysis.set("enable", this.getValue("enable"));
                    // Each new board gets a freshly generated global id as its master id.
                    newMyAnalysis.set("masterid", GlobalIdUtil.genGlobalLongId());
                    newMyAnalysis.set("createtime", TimeServiceHelper.now());
                    newMyAnalysis.set("creator", RequestContext.get().getCurrUserId());
                    newMyAnalysis.set("modifier", RequestContext.get().getCurrUserId());
                    newMyAnalysis.set("modifytime", TimeServiceHelper.now());
                    newMyAnalysis.set("sequence", sequence + 1);
                    List<DynamicObject> logs = new ArrayList<>();
                    // The templateID custom parameter must be a Long or null, or this cast fails.
                    Long templateID = (Long) this.getView().getFormShowParameter().getCustomParam("templateID");
                    DynamicObject dy = (DynamicObject) this.getValue(THEMEANALYSIS);
                    // The publish log records the theme analysis name as its path, or an empty
                    // string when none is chosen.
                    String path = Objects.nonNull(dy) ? dy.getLocaleString("name").getLocaleValue() : "";
                    // The log entry uses the template id, the board name and the fixed code "2".
                    // Because of toString, the name must not be null.
                    DynamicObject dylog = AnalysisPublishLogServiceHelper.newAnalysisPublishLog(templateID, this.getValue("name").toString(), path, "2");
                    logs.add(dylog);
                    SaveServiceHelper.save(new DynamicObject[]{newMyAnalysis});
                    AnalysisPublishLogServiceHelper.batchInsertAnalysisPublishLog(logs);
                    // The id is read only after the save, which fills it in.
                    id = newMyAnalysis.getLong("id");
                    isSuccess = true;
                } catch (Exception e1) {
                    this.getView().showErrorNotification(e1.getMessage());
                    tx.markRollback();
                }
            }
            // The id goes to the parent and the form closes only after the transaction ends
            // without an exception. After a failure the form stays open and the user can retry.
            if (isSuccess) {
                this.returnDataToParent(id);
                this.getView().close();
            }
        }
    }

    /**
     * 【目录】过滤出有权限的数据
     *
     * @param modelId 模型ID
     * @param userId  操作用户ID
     * @return QFilter
     */
    private static QFilter addNoPermAnalysisPackage(Long modelId, Long userId) {
        Set<Long> noPermsDataSet = new HashSet<>(16);
        // 获取无权限的分析包id
        noPermsDataSet.addAll(PermClassEntityHelper.getDiscPermissionMap("far_themeanalysis", modelId, userId, ApplicationTypeEnum.FAR.getAppnum()).get("1"));
        return new QFilter("id", "not in", noPermsDataSet);
    }
}
