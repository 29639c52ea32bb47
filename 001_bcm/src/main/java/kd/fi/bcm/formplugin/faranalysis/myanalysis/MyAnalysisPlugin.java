/*
 * Backs the pop-up that turns a previewed analysis layout into a new far_myanalysis record.
 * afterCreateNewData reads the opener's viewdata JSON, builds one member F7 per dimension or
 * variable in the flex panel, and puts the dimension maps, model type and model id into the page
 * cache. onGetControl and beforeF7Select read those cache entries back to wire and filter the
 * dynamic F7s, so they rely on afterCreateNewData having run first. btn_save checks the number,
 * requires each dynamic F7 to hold a member, then saves the record, a publish log and permission
 * data in one transaction and returns the new id.
 */
package kd.fi.bcm.formplugin.faranalysis.myanalysis;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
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
 * 描述：‘我的分析表’新建弹出界面插件
 */
public class MyAnalysisPlugin extends AbstractBaseDMFormPlugin implements DynamicPage, BeforeF7SelectListener {

    private static final String MODEL = "model";
    private static final String CATALOG = "catalog";
    private static final String PERMCLASS = "permclass";
    private static final String FIDMMODEL = "fidmmodel";
    private static final String BTN_SAVE = "btn_save";
    private static final String FLEXPANELAP = "flexpanelapdefault";
    private static final String MODELTYPE = "modeltype";
    /**
     * Page-cache keys read by onGetControl, beforeF7Select and click; in this class the maps under
     * them are only handed to the cache through AnalysisCommonOperateHelper.setPageCache in
     * afterCreateNewData.
     */
    private static final String TEMPLATEDIMMAP = "templatedimmap";
    private static final String DIMF7MAP = "dimf7map";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit datasetBasedata = (BasedataEdit) getControl(CATALOG);
        datasetBasedata.addBeforeF7SelectListener(this);
        // Restricts the permission-class F7 to the current dm model and business app.
        PermClassEntityHelper.setPermClassFilter((BasedataEdit) getControl(PERMCLASS), getDMModelId(), FIDMMODEL, getBizAppId());
        addClickListeners(BTN_SAVE);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        Long dmModelId = this.getDmModelId();
        // The dm model id from the form parameter becomes the record's model field, which
        // validateNumber later reads to scope the duplicate check.
        this.getModel().setValue(MODEL, dmModelId);

        String eventArgs = (String) getView().getFormShowParameter().getCustomParam("viewdata");
        // The viewdata parameter must be JSON holding queryConfig.dimList; if queryConfig is
        // absent, getJSONObject returns null and this chain throws.
        String previewData = JSON.parseObject(eventArgs).getJSONObject("queryConfig").getJSONArray("dimList").toJSONString();

        //以下为参考模型界面控件布局逻辑;
        DynamicObject dmmodel = BusinessDataServiceHelper.loadSingleFromCache(dmModelId, "fidm_model");
        String modelType = dmmodel.getString(MODELTYPE);
        Long modelId = dmmodel.getLong("model.id");
        // The cache entry "dmmodelid" holds the model id referenced by the fidm_model row, not the
        // form parameter of the same name; the F7 builder and filters read this cached value.
        this.getPageCache().put("dmmodelid", modelId.toString());
        this.getPageCache().put(MODELTYPE, modelType);

        Map<String, Long> dimF7Map = new HashMap<>(10);
        Set<String> filterDimIdList = Sets.newHashSetWithExpectedSize(10);
        Set<String> filterVarDimIdList = Sets.newHashSetWithExpectedSize(10);
        JSONArray dimListObject = JSON.parseArray(previewData);

        List<Long> dimIdList = Lists.newArrayListWithExpectedSize(10);
        JSONArray dimVariableObject = new JSONArray();
        List<JSONObject> varList = Lists.newArrayListWithExpectedSize(5);

        //收集维度成员,变量等相关信息;
        AnalysisCommonOperateHelper.getVarInfo(dimListObject, filterDimIdList, filterVarDimIdList, dimIdList, dimVariableObject, dimF7Map, varList);

        //参考模型模板界面,需要根据过滤维度成员设置过滤结果集;
        Map<String, Set<Long>> templateDimMap = AnalysisSingleF7ServiceHelper.getDimDataMap(dmModelId, modelId, filterDimIdList);
        Map<String, Set<Long>> templateVarDimMap = AnalysisSingleF7ServiceHelper.getVarDimDataMap(dmModelId, dimIdList, dimVariableObject, filterVarDimIdList);
        // Variable-dimension entries overwrite plain-dimension entries that share a key.
        templateDimMap.putAll(templateVarDimMap);

        // Runs before the controls are created so the maps are already cached when the dynamic F7s
        // are resolved and filtered later.
        AnalysisCommonOperateHelper.setPageCache(getPageCache(), modelType, modelId, templateDimMap, dimF7Map, dimVariableObject);

        AnalysisCommonOperateHelper.createDynamicControl(FLEXPANELAP, templateDimMap, varList, getPageCache(), getView(), this, DynamicControlSourceEnum.MYANALYSIS.getSourceName());

        // Values are filled only after the controls exist, using the members and variables
        // collected from dimList.
        AnalysisCommonOperateHelper.setDynamicControlValue(dimListObject, dimVariableObject, varList, this.getModel());

    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        // Gives dynamic page elements real controls: edit elements mapped to a dimension become
        // single-member F7s, text elements become text edits.
        if (getPage(getView()) != null) {
            Element element = getPage(getView()).findElementBySign(e.getKey());
            if (element instanceof BaseEditElement) {
                Map<String, Long> f7DimMap = (Map<String, Long>) SerializationUtils.fromJsonString(this.getPageCache().get(DIMF7MAP), Map.class);
                Long dimId = f7DimMap.get(e.getKey());
                // Keys missing from the cached F7 map keep the platform's default control.
                if (dimId == null) {
                    return;
                }

                //处理重新成员F7过滤逻辑;
                String modelType = this.getPageCache().get(MODELTYPE);
                // The cached model type must be a numeric string, or parseInt throws.
                BasedataEditSingleMemberF7 f7 = SingleMemberF7Util.createBaseDataEditSingleMemberF7Dm(getView(), getModel(), LongUtil.toLong(this.getPageCache().get("dmmodelid")), dimId, e.getKey(), null, false, SingleF7TypeEnum.DM, false, Integer.parseInt(modelType));
                f7.setDisplayProp("name");
                // Registering this plugin routes the F7's selection through beforeF7Select below.
                f7.addBeforeF7SelectListener(this);
                e.setControl(f7);
            } else if (element != null && TextEditElement.class.isAssignableFrom(element.getClass())) {
                TextEdit edit = new TextEdit();
                edit.setKey(e.getKey());
                edit.setModel(this.getModel());
                edit.setView(this.getView());
                edit.addClickListener(this);
                e.setControl(edit);
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String key = evt.getProperty().getName();
        // The catalog F7 gets a model filter; every other F7 is a dynamic member F7 and is
        // filtered by the helper from the cached maps.
        if (key.equals(CATALOG)) {
            setCatalogQfilter(evt);
        } else {
            Long modelId = LongUtil.toLong(getPageCache().get("dmmodelid"));
            Map<String, Set<Long>> templateDimMap = (Map<String, Set<Long>>) SerializationUtils.fromJsonString(this.getPageCache().get(TEMPLATEDIMMAP), Map.class);
            Map<String, Long> f7DimMap = (Map<String, Long>) SerializationUtils.fromJsonString(this.getPageCache().get(DIMF7MAP), Map.class);
            String dimKey = ((BasedataEdit) evt.getSource()).getKey();
            // The current scenario value is passed only when a scenario F7 is among the dynamic
            // controls; otherwise null.
            Object scenario = f7DimMap.containsKey("scenario") ? getModel().getValue("scenario") : null;
            AnalysisSingleF7ServiceHelper.beforeF7Select(evt, modelId, templateDimMap, f7DimMap, scenario, dimKey);
        }
    }

    /**
     * Applies the same model filter to the catalog list and its tree: appended to the list
     * filters, but replacing the tree filters.
     */
    private void setCatalogQfilter(BeforeF7SelectEvent evt) {
        ListShowParameter fsp = (ListShowParameter) evt.getFormShowParameter();
        QFilter qFilter = new QFilter(MODEL, "=", getDmModelId());
        List<QFilter> qFilters = new ArrayList<QFilter>();
        qFilters.add(qFilter);
        fsp.getListFilterParameter().getQFilters().add(qFilter);
        fsp.getTreeFilterParameter().setQFilters(qFilters);
    }

    /**
     * The form parameter may arrive as Integer or Long; an Integer is widened, and a missing
     * parameter yields null.
     */
    public Long getDmModelId() {
        Long modelId = null;
        Object temp = this.getFormCustomParam("dmmodelid");
        if (temp instanceof Integer) {
            modelId = ((Integer) temp).longValue();
        } else {
            modelId = (Long) temp;
        }
        return modelId;
    }

    //编码校验
    private boolean validateNumber() {
        String number = (String) getValue("number");
        if (StringUtils.isNotEmpty(number)) {
            // The pattern allows letters, digits, "-", "_" and "." and its lookahead rejects a
            // leading "_"; e.g. "_a" fails here, while ".a" passes here and is caught by the next
            // check.
            String regEx = "^(?!_)[-a-zA-Z0-9_.]+$";
            Pattern pattern = Pattern.compile(regEx);
            Matcher matcher = pattern.matcher(number);
            String showMsg = String.format(
                    ResManager.loadKDString("%s: “编码” 不可包含半角数字、半角字母、半角小数点、半角横线和半角下划线以外的字符，不可以半角小数点、半角横线和半角下划线开头，小数点之间必须有其他字符，请修改后重试。",
                            "MyAnalysisPlugin_0", "fi-bcm-formplugin"), number);
            if (!matcher.matches()) {
                getView().showErrorNotification(showMsg);
                return false;
            } else {
                // Covers what the pattern lets through: "a..b", ".a" and "-a" are rejected, while
                // "a.b-1" passes.
                if (number.contains("..") || number.startsWith(".") || number.startsWith("-")) {
                    getView().showErrorNotification(showMsg);
                    return false;
                }
            }
        }
        // When the form edits an existing bill, its own id is excluded so keeping the same number
        // is not counted as a duplicate.
        Long pkId = null;
        if (getView().getFormShowParameter() instanceof BillShowParameter) {
            pkId = (Long) ((BillShowParameter) getView().getFormShowParameter()).getPkId();
        }
        Long modelId = ((DynamicObject) getModel().getValue(MODEL)).getLong("id");
        QFilter filter = new QFilter(MODEL, "=", Objects.nonNull(modelId) ? modelId : 0L);
        // An empty number skips the format rules but still goes through the duplicate query.
        filter.and("number", "=", number);
        if (Objects.nonNull(pkId)) {
            filter.and("id", "!=", pkId);
        }
        int count = QueryServiceHelper.queryOne("far_myanalysis", "count(id) num", new QFilter[]{filter}).getInt("num");
        // Any other record under the same model with this number blocks saving.
        if (count > 0) {
            getView().showErrorNotification(String.format(
                    ResManager.loadKDString("%s: “编码” 已存在。", "MyAnalysisPlugin_3", "fi-bcm-formplugin"), number));
            return false;
        }

        return true;
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        // Nothing is saved unless the number passes and every dynamic F7 has a value.
        if (BTN_SAVE.equals(key)) {
            if (!validateNumber()) {
                return;
            }
            Map<String, Set<Long>> templateDimMap = (Map<String, Set<Long>>) SerializationUtils.fromJsonString(this.getPageCache().get(TEMPLATEDIMMAP), Map.class);
            Map<String, Object> keyValue = new HashMap<>(12);
            for (String f7Key : templateDimMap.keySet()) {
                // Keys are "/"-separated with at least five parts: part 1 is the field number
                // (lowercased as the model property), part 2 the display name, part 4 the short
                // number.
                String[] f7Split = f7Key.split("/");
                String f7Number = f7Split[1];
                String f7Name = f7Split[2];
                String f7ShortNumber = f7Split[4];
                if (this.getModel().getValue(f7Number.toLowerCase()) == null) {
                    // The first empty F7 stops the save with a tip naming that dimension.
                    getView().showTipNotification(String.format(ResManager.loadKDString("%s不能为空。", "MyAnalysisPlugin_4", "fi-bcm-formplugin"), f7Name));
                    return;
                }
                DynamicObject memberDy = (DynamicObject) this.getModel().getValue(f7Number.toLowerCase());
                Map<String, Object> member = new HashMap<>(3);
                member.put("id", memberDy.getString("id"));
                member.put("number", memberDy.getString("number"));
                member.put("name", memberDy.getString("name"));
                // The members are stored as JSON in defaultparam, keyed by dimension short number,
                // each with id, number and name.
                keyValue.put(f7ShortNumber, member);
            }

            boolean isSuccess = false;
            long id = 0L;
            // Record, publish log and permission data are written in one transaction; an exception
            // in any step marks the whole transaction for rollback.
            try (TXHandle tx = TX.required()) {
                try {
                    DynamicObject newMyAnalysis = BusinessDataServiceHelper.newDynamicObject("far_myanalysis");
                    newMyAnalysis.set("number", this.getValue("number"));
                    newMyAnalysis.set("name", this.getValue("name"));
                    newMyAnalysis.set("description", this.getValue("description"));
                    newMyAnalysis.set("catalog", this.getValue(CATALOG));
                    newMyAnalysis.set("viewdata", this.getView().getFormShowParameter().getCustomParam("viewdata"));
                    newMyAnalysis.set("defaultparam", SerializationUtils.toJsonString(keyValue));
                    newMyAnalysis.set(MODEL, this.getValue(MODEL));
                    newMyAnalysis.set("status", this.getValue("status"));
                    newMyAnalysis.set("enable", this.getValue("enable"));
                    // Each new record gets a freshly generated global id as its master id.
                    newMyAnalysis.set("masterid", GlobalIdUtil.genGlobalLongId());
                    newMyAnalysis.set("createtime", TimeServiceHelper.now());
                    newMyAnalysis.set("creator", RequestContext.get().getCurrUserId());
                    newMyAnalysis.set("modifier", RequestContext.get().getCurrUserId());
                    newMyAnalysis.set("modifytime", TimeServiceHelper.now());
                    newMyAnalysis.set(PERMCLASS, this.getModel().getValue(PERMCLASS));
                    List<DynamicObject> logs = new ArrayList<>();
                    Long templateID = (Long) this.getView().getFormShowParameter().getCustomParam("templateID");
                    DynamicObject dy = (DynamicObject) this.getValue(CATALOG);
                    // The log path is the catalog's localized name, or empty when no catalog is
                    // chosen.
                    String path = Objects.nonNull(dy) ? dy.getLocaleString("name").getLocaleValue() : "";
                    // Logs the publish against the templateID form parameter with the entered
                    // name.
                    DynamicObject dylog = AnalysisPublishLogServiceHelper.newAnalysisPublishLog(templateID, this.getValue("name").toString(), path, "1");
                    logs.add(dylog);
                    SaveServiceHelper.save(new DynamicObject[]{newMyAnalysis});
                    //将记录保存到分析表发布日志表
                    AnalysisPublishLogServiceHelper.batchInsertAnalysisPublishLog(logs);
                    //授权设置
                    PermClassEntityHelper.saveDiscPermClass(newMyAnalysis, FIDMMODEL, getBizAppId());
                    // Read after the save call; this is the id passed back to the parent.
                    id = newMyAnalysis.getLong("id");
                    isSuccess = true;
                } catch (Exception e) {
                    // The error is shown and isSuccess stays false, so the dialog stays open for
                    // correction.
                    this.getView().showErrorNotification(e.getMessage());
                    tx.markRollback();
                }
            }
            if (isSuccess) {
                // Returns the new id to the caller before closing, only after the transaction
                // block has finished without an exception.
                returnDataToParent(id);
                this.getView().close();
            }
        }
    }
}
