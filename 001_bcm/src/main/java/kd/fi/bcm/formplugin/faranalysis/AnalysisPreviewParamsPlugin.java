/*
 * Builds and handles the parameter dialog used to preview analysis data. When the form is created
 * it reads the preview request JSON, splits its dimension list into fixed and variable dimensions,
 * loads the allowed members of each and stores them in the page cache, then creates input controls
 * for them in a panel and fills in their defaults. onGetControl turns those dynamic elements into
 * real controls, and dimension keys get a single-member F7 whose choices beforeF7Select narrows.
 * On OK, click gathers the chosen members and variable values into one map, sends it with the
 * original request to the backend preview, hands the result to the parent and closes. The later
 * handlers read their data from the page cache, so they depend on it having been filled during
 * creation.
 */
package kd.fi.bcm.formplugin.faranalysis;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.faranalysis.enums.DynamicControlSourceEnum;
import kd.fi.bcm.business.page.model.BaseEditElement;
import kd.fi.bcm.business.page.model.ComboEditElement;
import kd.fi.bcm.business.page.model.Element;
import kd.fi.bcm.business.page.model.TextEditElement;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.AbstractBaseDMFormPlugin;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;
import kd.fi.bcm.formplugin.faranalysis.uitls.AnalysisCommonOperateHelper;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;

/**
 * @Description 查看数据-参数维度表单插件
 * 
 */
public class AnalysisPreviewParamsPlugin extends AbstractBaseDMFormPlugin implements DynamicPage {

    private static final String MODEL = "modelId";
    /**
     * Custom parameter key for the preview request JSON, which is parsed when the form is created
     * and sent again unchanged when OK is clicked.
     */
    public static final String PreviewData = "previewData";
    private static final String MODELTYPE = "modeltype";
    /**
     * Page cache key for the map from lowercase control key to dimension id; only keys found in it
     * get a single-member F7.
     */
    public static final String DIMF7MAP = "dimf7map";
    /**
     * Page cache key for the member map; its keys are slash-separated strings that putF7DimInfo
     * splits into number, display name and short number.
     */
    public static final String TEMPLATEDIMMAP = "templatedimmap";
    private static final String FLEXPANELAP = "flexpanelap";

    @Override
    public void registerListener(EventObject e) {
        // Only btnok is registered here, and click ignores every other key.
        this.addClickListeners("btnok");
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        String eventArgs = (String)this.getView().getFormShowParameter().getCustomParam(PreviewData);
        // The request must contain queryConfig.dimList; if either is missing, getJSONObject or
        // getJSONArray returns null and the chained call throws a NullPointerException.
        String previewData = JSON.parseObject(eventArgs).getJSONObject("queryConfig").getJSONArray("dimList").toJSONString();
        // 所有维度信息
        JSONArray dimListObject = JSON.parseArray(previewData);
        // 所有变量维度信息
        JSONArray dimVariableObject = new JSONArray();
        // 非变量维度成员集合
        Set<String> filterDimIdList = Sets.newHashSetWithExpectedSize(10);
        // 变量维度成员集合
        Set<String> filterVarDimIdList = Sets.newHashSetWithExpectedSize(10);
        // 所有变量信息集合
        List<JSONObject> varList = Lists.newArrayListWithExpectedSize(5);
        // 变量维度Ids集合
        List<Long> dimIdList = Lists.newArrayListWithExpectedSize(10);
        // 所有维度名称与Id对应的Map
        Map<String, Long> dimF7Map = new HashMap<>(10);
        // 获取变量信息
        AnalysisCommonOperateHelper.getVarInfo(dimListObject, filterDimIdList, filterVarDimIdList, dimIdList, dimVariableObject, dimF7Map, varList);
        // 获取数据模型及类型
        Long dmModelId = (Long)this.getView().getFormShowParameter().getCustomParam(MODEL);
        // The data model's type and its linked model id decide which members are loaded for each
        // dimension.
        DynamicObject dmmodel = BusinessDataServiceHelper.loadSingleFromCache(dmModelId, "fidm_model");
        String modelType = dmmodel.getString(MODELTYPE);
        Long modelId = dmmodel.getLong("model.id");
        // 获取所有维度成员集合(非变量维度)
        Map<String, Set<Long>> templateDimMap = AnalysisSingleF7ServiceHelper.getDimDataMap(dmModelId, modelId, filterDimIdList);
        // 获取变量维度成员集合
        Map<String, Set<Long>> templateVarDimMap = AnalysisSingleF7ServiceHelper.getVarDimDataMap(dmModelId, dimIdList, dimVariableObject, filterVarDimIdList);
        // Variable-dimension entries are merged into the fixed map, so on a duplicate key the
        // variable entry replaces the fixed one.
        templateDimMap.putAll(templateVarDimMap);
        // 缓存查询维度、变量、变量维度单据类型生成的维度成员
        AnalysisCommonOperateHelper.setPageCache(this.getPageCache(), modelType, modelId, templateDimMap, dimF7Map, dimVariableObject);
        // 生成变量、变量维度单据类型成员面板
        AnalysisCommonOperateHelper.createDynamicControl(FLEXPANELAP, templateDimMap, varList, this.getPageCache(), this.getView(), this, DynamicControlSourceEnum.DESIGNANALYSIS.getSourceName());
        // 默认值处理
        AnalysisCommonOperateHelper.setDynamicControlValue(dimListObject, dimVariableObject, varList, this.getModel());
    }

    @Override
    public void onGetControl(OnGetControlArgs args) {
        // 处理成员单选F7
        if (getPage(this.getView()) != null) {
            // Elements are matched by sign, which is the same as the control key requested by the
            // framework.
            Element c = getPage(this.getView()).findElementBySign(args.getKey());
            if (c != null && (BaseEditElement.class).isAssignableFrom(c.getClass())) {
                Map<String, Long> f7DimMap = SerializationUtils.fromJsonString(this.getPageCache().get(DIMF7MAP), Map.class);
                // Lookups use the lowercase key, so a key that was stored in a different case
                // finds no dimension id.
                Long dimId = f7DimMap.get((args.getKey().toLowerCase()));
                if (dimId != null) {
                    String modelType = this.getPageCache().get(MODELTYPE);
                    // The cached model type is parsed with Integer.parseInt, so a missing or
                    // non-numeric cached value throws here.
                    BasedataEditSingleMemberF7 f7 = SingleMemberF7Util.createBaseDataEditSingleMemberF7Dm(this.getView(), this.getModel(), LongUtil.toLong(this.getPageCache().get("dmmodelid")), dimId, args.getKey(), null, false, SingleF7TypeEnum.DM,
                            false, Integer.parseInt(modelType));
                    f7.setDisplayProp("name");
                    // Registering this plugin routes each selection through beforeF7Select, which
                    // limits the member list.
                    f7.addBeforeF7SelectListener(this);
                    args.setControl(f7);
                } else {
                    // With no dimension id no control is set, and the framework's own handling
                    // applies.
                    return;
                }
            } else if (c != null && ((TextEditElement.class).isAssignableFrom(c.getClass()))) {
                TextEdit edit = new TextEdit();
                edit.setKey(args.getKey());
                edit.setModel(this.getModel());
                edit.setView(this.getView());
                // Text edits are given this plugin as their click listener, but click reacts only
                // to btnok.
                edit.addClickListener(this);
                args.setControl(edit);
            } else if (c != null && ((ComboEditElement.class).isAssignableFrom(c.getClass()))) {
                ComboEdit comboEdit = new ComboEdit();
                comboEdit.setKey(args.getKey());
                comboEdit.setModel(this.getModel());
                comboEdit.setView(this.getView());
                args.setControl(comboEdit);
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if ("btnok".equals(key)) {
            // 当前查询参数
            Map<String, Object> keyValue = Maps.newHashMapWithExpectedSize(8);
            // F7参数维度信息
            putF7DimInfo(keyValue);
            // 所有变量
            putVariableInfo(keyValue);
            // 变量维度信息
            putDimVarInfo(keyValue);
            // 后台查询
            String eventArgs = (String)this.getView().getFormShowParameter().getCustomParam(PreviewData);
            // The original request and the collected values are sent together; the result goes
            // back to the parent before the dialog closes.
            String previewResult = AnalysisServiceHelper.previewResult(eventArgs, keyValue);
            returnDataToParent(previewResult);
            // 关闭弹窗
            this.getView().close();
        }
    }

    private void putF7DimInfo(Map<String, Object> keyValue) {
        Map<String, Set<Long>> templateDimMap = SerializationUtils.fromJsonString(this.getPageCache().get(TEMPLATEDIMMAP), Map.class);
        // Each key needs at least five slash-separated parts, or the index reads throw. For
        // example, the key "a/ENTITY/Entity/b/ENT" reads the field "entity", shows "Entity" in the
        // error and stores the member under "ENT".
        for (String F7Key : templateDimMap.keySet()) {
            String[] F7Split = F7Key.split("/");
            String F7Number = F7Split[1];
            String F7Name = F7Split[2];
            String F7ShortNumber = F7Split[4];
            // An empty dimension throws a business exception that names it, so the click stops
            // before the backend call and the dialog stays open.
            if (this.getModel().getValue(F7Number.toLowerCase()) == null) {
                throw new KDBizException(String.format(ResManager.loadKDString("%s不能为空。", "AnalysisPreviewParamsPlugin_0", "fi-bcm-formplugin", new Object[0]), F7Name));
            }
            DynamicObject memberDy = (DynamicObject)this.getModel().getValue(F7Number.toLowerCase());
            Map<String, Object> member = new HashMap<>(3);
            member.put("id", memberDy.getString("id"));
            member.put("number", memberDy.getString("number"));
            member.put("name", memberDy.getString("name"));
            // Each member is stored as id, number and name strings under the dimension's short
            // number.
            keyValue.put(F7ShortNumber, member);
        }

    }

    private void putVariableInfo(Map<String, Object> keyValue) {
        String varInfoCache = this.getPageCache().get("varinfo");
        if (Objects.nonNull(varInfoCache)) {
            Map<String, String> varInfo = SerializationUtils.fromJsonString(varInfoCache, Map.class);
            // Replacing values of keys that already exist does not change the map's structure, so
            // writing inside forEach does not fail. Fields are read with the cached key as it
            // stands, not in lowercase, and an empty field stores null.
            varInfo.forEach((num, name) -> {
                String modelName = (String)this.getModel().getValue(num);
                varInfo.put(num, modelName);
            });
            // When the variable cache is absent the varinfo key is left out entirely rather than
            // sent empty.
            keyValue.put("varinfo", varInfo);
        }
    }

    private void putDimVarInfo(Map<String, Object> keyValue) {
        Map<String, JSONObject> dimVarMap = Maps.newHashMapWithExpectedSize(6);
        String dimVarInfo = this.getPageCache().get("dimvarinfo");
        if (Objects.nonNull(dimVarInfo)) {
            JSONArray dimVarArray = (JSONArray)JSONArray.parse(dimVarInfo);
            for (Object dimVarObj : dimVarArray) {
                JSONObject jsonObject = (JSONObject)dimVarObj;
                String number = jsonObject.getString("number");
                DynamicObject modelObject = (DynamicObject)this.getModel().getValue(number.toLowerCase());
                // A variable dimension with no selected member is skipped without an error, unlike
                // the fixed dimensions, which are required.
                if (Objects.nonNull(modelObject)) {
                    Long id = (Long)modelObject.getPkValue();
                    String modelName = modelObject.getLocaleString("name").getLocaleValue();
                    String modelNumber = modelObject.getString("number");
                    // defaultvalue keeps the id as a Long, while member.id below stores it as a
                    // string.
                    jsonObject.put("defaultvalue", id);
                    jsonObject.put("membernum", modelNumber);
                    jsonObject.put("membername", modelName);
                    JSONObject member = (JSONObject)jsonObject.get("member");
                    // Both branches set the same three fields: an existing member object is
                    // updated in place, otherwise a new one is created.
                    if (Objects.nonNull(member)) {
                        member.put("id", String.valueOf(id));
                        member.put("name", modelName);
                        member.put("number", modelNumber);
                        jsonObject.put("member", member);
                    } else {
                        member = new JSONObject();
                        member.put("id", String.valueOf(id));
                        member.put("name", modelName);
                        member.put("number", modelNumber);
                        jsonObject.put("member", member);
                    }
                    dimVarMap.put(number, jsonObject);
                }
            }
            // When the cache exists, dimvarinfo is added even if every variable dimension was
            // skipped, and in that case it is an empty map.
            keyValue.put("dimvarinfo", dimVarMap);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // The base class handling runs first, and the member filtering follows.
        super.beforeF7Select(beforeF7SelectEvent);
        // 读取页面缓存中的模型及维度信息
        Long modelId = LongUtil.toLong(this.getPageCache().get("dmmodelid"));
        Map<String, Set<Long>> templateDimMap =
                SerializationUtils.fromJsonString(this.getPageCache().get(TEMPLATEDIMMAP), Map.class);
        Map<String, Long> f7DimMap =
                SerializationUtils.fromJsonString(this.getPageCache().get(DIMF7MAP), Map.class);
        // 当前更改维度成员的F7控件
        String dimKey = ((BasedataEdit)beforeF7SelectEvent.getSource()).getKey();
        // 存在场景维度时传入当前场景成员
        Object scenario = f7DimMap.containsKey("scenario") ? this.getModel().getValue("scenario") : null;
        // The helper receives the cached member sets and the key of the F7 being opened, so it can
        // restrict the choices to that dimension's members.
        AnalysisSingleF7ServiceHelper.beforeF7Select(beforeF7SelectEvent, modelId, templateDimMap, f7DimMap, scenario, dimKey);
    }
}
