/*
 * Builds the parameter dialog shown before a module preview and returns the preview result. It
 * reads the preview query JSON and the variable list passed by the opener, renders a dynamic page
 * with one member F7 per query dimension and one field per custom variable, and prefills those
 * fields. afterCreateNewData fills the page cache (model id, model type, DIMF7MAP,
 * TEMPLATEDIMMAP); onGetControl, beforeF7Select and invokeOperation read that cache back.
 * Dimension-type variables add their own entries to both cached maps as their controls are
 * created. On confirm, invokeOperation checks that every cached dimension has a member and writes
 * the selected short numbers and variable values into the query JSON. It then hands the preview
 * service's result to the parent and closes the dialog.
 */
package kd.fi.bcm.formplugin.faranalysis.moudle;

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
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.Control;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.faranalysis.enums.DynamicControlSourceEnum;
import kd.fi.bcm.business.faranalysis.enums.VariableTypeEnum;
import kd.fi.bcm.business.page.model.Area;
import kd.fi.bcm.business.page.model.BaseEditElement;
import kd.fi.bcm.business.page.model.ComboEditElement;
import kd.fi.bcm.business.page.model.Element;
import kd.fi.bcm.business.page.model.Page;
import kd.fi.bcm.business.page.model.TextEditElement;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.AbstractBaseDMFormPlugin;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;
import kd.fi.bcm.formplugin.faranalysis.AnalysisDesignHelper;
import kd.fi.bcm.formplugin.faranalysis.AnalysisServiceHelper;
import kd.fi.bcm.formplugin.faranalysis.AnalysisSingleF7ServiceHelper;
import kd.fi.bcm.formplugin.faranalysis.uitls.AnalysisDesignVarsHelper;
import kd.fi.bcm.formplugin.faranalysis.uitls.AnalysisVariableHelper;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;

import org.apache.commons.collections.CollectionUtils;

/**
 * 模组设计-点击预览-参数设置
 *
 */
public class ModulePreviewParamPlugin extends AbstractBaseDMFormPlugin implements DynamicPage {
    /**
     * Custom-parameter key whose value is the fidm_model record id, cast to Long here, in
     * createVarDynamicControl and in invokeOperation, so the opener must pass a Long.
     */
    private static final String DMMODEL= "dmmodelId";
    /**
     * 核心：入参-> 预览时的参数数据
     */
    public static final String PreviewData = "previewData";

    /**
     * Page-cache key for the model type text, which onGetControl parses with Integer.parseInt, so
     * it must hold a numeric string.
     */
    private static final String MODELTYPE = "modeltype";
    //存放需要复写F7的维度：维度编码 -> 维度id
    public static final String DIMF7MAP = "dimf7map";
    //model下的所有模板维度
    public static final String TEMPLATEDIMMAP = "templatedimmap";


    /**
     * Key of the container that receives the dimension F7 area; the same key is passed to
     * CreateDimensionF7Page.
     */
    private static final String FLEXPANELAP = "flexpanelap";

    @Override
    public void registerListener(EventObject e) {
        // Only the confirm button is registered here; generated text fields get their click
        // listener in onGetControl, and click ignores every key but btnok.
        addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Both values come from the opener: the preview JSON as a string and the fidm_model id as
        // a Long.
        String eventArgs = (String) this.getView().getFormShowParameter().getCustomParam(PreviewData);
        Long dmModelId = (Long) this.getView().getFormShowParameter().getCustomParam(DMMODEL);
        // 模型
        DynamicObject dmmodel = BusinessDataServiceHelper.loadSingleFromCache(dmModelId, "fidm_model");
        String modelType = dmmodel.getString("modeltype");
        Long modelId = dmmodel.getLong("model.id");
        // The cache key dmmodelid holds the referenced model.id, not dmModelId; onGetControl and
        // beforeF7Select pass it to the F7 helpers as the model id.
        getPageCache().put("dmmodelid", modelId.toString());
        getPageCache().put(MODELTYPE, modelType);
        // dimF7Map: {company:35, scenario: 32}
        Map<String, Long> dimF7Map = new HashMap<>(10);
        Set<String> filterDimIdList = Sets.newHashSetWithExpectedSize(10);
        // A missing queryConfig or dimList makes this chain throw NullPointerException.
        String dimlistData = JSON.parseObject(eventArgs).getJSONObject("queryConfig").getJSONArray("dimList").toJSONString();
        // {id,name,number}
        JSONArray dimList = JSON.parseArray(dimlistData);
        // templateDimMap: {1224179826034384896/COMPANY/编制单位/dimension: [1224179826063745024,123]}
        Map<String, Set<Long>> templateDimMap = Maps.newHashMapWithExpectedSize(6);
        Page page = new Page();
        // dimensions
        if(dimList.size() > 0){
            for (Object o : dimList) {
                JSONObject members = (JSONObject) o;
                filterDimIdList.add(members.getString("id"));
                // Keys are lowercased dimension numbers, e.g. number COMPANY with id 35 gives
                // company -> 35. onGetControl looks these up by control key, so they must equal
                // the keys of the generated F7 controls.
                dimF7Map.put(members.getString("number").toLowerCase(), members.getLong("id"));
            }
            // 参数面板
            if(CollectionUtils.isEmpty(filterDimIdList)){
                // 隐藏维度
                this.getView().setVisible(true, "labelap");
                getPageCache().put(TEMPLATEDIMMAP,SerializationUtils.toJsonString(new HashMap<>()));
                getPageCache().put(DIMF7MAP,SerializationUtils.toJsonString(dimF7Map));
            }else{
                // 显示维度
                this.getView().setVisible(false, "labelap");
                // 根据外部模型获取维度信息：{维度id，(number,name)}
                templateDimMap = AnalysisSingleF7ServiceHelper.getDimDataMap(dmModelId, modelId, filterDimIdList);
                // These cached copies are what onGetControl, beforeF7Select and invokeOperation
                // read back; createVarDynamicControl later overwrites them with versions that also
                // hold dimension variables.
                getPageCache().put(TEMPLATEDIMMAP,SerializationUtils.toJsonString(templateDimMap));
                getPageCache().put(DIMF7MAP,SerializationUtils.toJsonString(dimF7Map));
                // dimensions
                Area dimF7Area = new Area(FLEXPANELAP);
                page.addArea(dimF7Area);
                AnalysisSingleF7ServiceHelper.CreateDimensionF7Page(dimF7Area, this, this, FLEXPANELAP, templateDimMap, "");
            }
        }
        // variables
        Area varArea = new Area("varflexpanel");
        // variablelist must be present: it is iterated here and in invokeOperation without a null
        // check.
        List<Map<String, Object>> variableList= (List<Map<String, Object>>) this.getView().getFormShowParameter().getCustomParam("variablelist");
        // The same templateDimMap and dimF7Map are passed in, so dimension variables are merged
        // into them and re-cached. When dimList is empty, templateDimMap is still the empty map
        // created above.
        createVarDynamicControl(templateDimMap, dimF7Map, varArea, variableList, DynamicControlSourceEnum.MODULEANALYSIS.getSourceName());
        page.addArea(varArea);
        // 渲染dimension&variable
        this.setPage(this.getView(), page);
        // The variable values below are assigned only after the page holding their fields has been
        // set and updated.
        page.updatePage(this.getView());
        // 赋值本次查询中的变量值
        JSONObject jsonObject = JSON.parseObject(eventArgs);
        // Only the dataset of the first itemList entry is consulted; an empty itemList throws
        // here.
        JSONObject itemJSONObject = (JSONObject) jsonObject.getJSONArray("itemList").get(0);
        JSONObject dataSet = itemJSONObject.getJSONObject("dataset");
        // [{"name":"年份","number":"variable_year","valuetype":"DIM_VALUE","modifyvalue":"BCM2023"}]
        JSONArray varParams = dataSet.getJSONArray("varParams");
        Map<String ,String> varAssignValue = Maps.newHashMapWithExpectedSize(variableList.size());
        // Only parameters with a non-empty modifyvalue become overrides, keyed by variable number;
        // e.g. number variable_year with modifyvalue BCM2023 gives variable_year -> BCM2023.
        if(Objects.nonNull(varParams) && varParams.size() > 0){
            varParams.forEach(varParam -> {
                String modifVvalue = ((JSONObject) varParam).getString("modifyvalue");
                if (StringUtils.isNotEmpty(modifVvalue)){
                    String varNum = ((JSONObject) varParam).getString("number");
                    varAssignValue.put(varNum, modifVvalue);
                }
            });
        }
        variableList.stream().forEach(i -> {
            String variableNumber = (String) i.get("number");
            String valueType = (String) i.get("valuetype");
            // Text, number and enum variables start from defaultvalue; a matching override
            // replaces it and disables the field.
            if ( VariableTypeEnum.TEXT.getStringCode().equals(valueType)
                    || VariableTypeEnum.NUMBER.getStringCode().equals(valueType)
                    || VariableTypeEnum.ENUM.getStringCode().equals(valueType)) {
                String devaulteValue = (String) i.get("defaultvalue");
                // 如果本次查询使用模型中的变量接口中同名变量，则不允许修改（预览时不可修改）
                if (varAssignValue.containsKey(variableNumber)){
                    devaulteValue = varAssignValue.get(variableNumber);
                    this.getView().setEnable(Boolean.FALSE, variableNumber);
                }
                getModel().setValue(variableNumber, devaulteValue);
            } else if (VariableTypeEnum.DIM.getStringCode().equals(valueType)) {
                // Dimension variables use defaultvalueid instead, with the same
                // override-and-disable rule.
                String devaulteValueId = (String) i.get("defaultvalueid");
                if (varAssignValue.containsKey(variableNumber)){
                    devaulteValueId = varAssignValue.get(variableNumber);
                    this.getView().setEnable(Boolean.FALSE, variableNumber);
                }
                getModel().setValue(variableNumber, devaulteValueId);
            }
        });
    }

    /**
     * Adds one F7 element for a dimension variable, keyed by the lowercased variable number.
     * invokeOperation reads its value through the second segment of the template key, also
     * lowercased.
     */
    public void careteDimension(Area area, Map<String, Object> item, String sourceName){
        String dimName = (String) item.get("name");
        String dimNumber = (String) item.get("number");
        String entityName = (String) item.get("dimmembertype");
        String varViewFlag = dimNumber.toLowerCase();
        // 添加F7类型控件
        BaseEditElement baseEdit = new BaseEditElement(dimName, varViewFlag, entityName);
        AnalysisSingleF7ServiceHelper.BuildF7StyleForPreview(baseEdit, 1, "", sourceName);
        area.addElement(baseEdit);
    }

    /*
     * 自定义变量的创建
     */
    public void createVarDynamicControl(Map<String, Set<Long>> templateDimMap, Map<String,Long> dimF7Map, Area area, List<Map<String, Object>> variableList, String sourceName){
        // Each variable adds elements according to its valuetype; variableList.size() is passed to
        // the element builders as the total count.
        for (Map<String, Object> i : variableList){
            String variableName = (String) i.get("name");
            String variableNumber = (String) i.get("number");
            String valueType = (String) i.get("valuetype");
            if (VariableTypeEnum.TEXT.getStringCode().equals(valueType)
                    || VariableTypeEnum.NUMBER.getStringCode().equals(valueType)) {
                TextEditElement textEditElement = AnalysisDesignHelper.createTextEditElement(variableName, variableNumber, variableList.size(), sourceName);
                area.addElement(textEditElement);
            }
            if (VariableTypeEnum.ENUM.getStringCode().equals(valueType)){
                List<String> items = Lists.newArrayListWithCapacity(6);
                // Combo items are the enum_number values of entryentity, in order; entryentity
                // must be a JSONArray of JSONObjects or the casts fail.
                JSONArray jsonArray = (JSONArray) i.get("entryentity");
                for (Object enumInfo : jsonArray){
                    String enumNum = ((JSONObject) enumInfo).getString("enum_number");
                    items.add(enumNum);
                }
                ComboEditElement comboEditElement = AnalysisDesignHelper.createComboEditElement(variableName, variableNumber, variableList.size(), items, sourceName);
                area.addElement(comboEditElement);
            }
            if (VariableTypeEnum.DIM.getStringCode().equals(valueType)){
                // disc_dim holds the dimension id as a string; a non-numeric value throws
                // NumberFormatException.
                Long dimId = Long.valueOf((String) i.get("disc_dim"));
                // 记录变量对应的维度id
                dimF7Map.put(variableNumber, dimId);
                careteDimension(area, i, sourceName);
                // Re-cached after each dimension variable, so the cache always holds the map built
                // so far.
                getPageCache().put(DIMF7MAP,SerializationUtils.toJsonString(dimF7Map));
                List<Long> dimIdList = Lists.newArrayListWithExpectedSize(10);
                dimIdList.add(dimId);
                Long dmModelId = (Long) this.getView().getFormShowParameter().getCustomParam(DMMODEL);
                // 未使用数据联动的解析，只使用自定义变量中配置的维度
                Set<String> filterVarDimIdList = Sets.newHashSetWithExpectedSize(10);
                filterVarDimIdList.add((String) i.get("disc_dim"));
                // 根据变量追加维度+成员
                Map<String, Set<Long>> templateVarDimMap = getVarDimDataMap(dmModelId, dimIdList, i, filterVarDimIdList);
                templateDimMap.putAll(templateVarDimMap);
                // Cached after DIMF7MAP, so whenever TEMPLATEDIMMAP is present DIMF7MAP is too.
                getPageCache().put(TEMPLATEDIMMAP,SerializationUtils.toJsonString(templateDimMap));
            }
        }
    }

    /**
     * 获取维度和对应下的成员
     * @param dimensionIds
     * @return "dimId+"/"+number+"/"+name+"/"+entityName+"/"+shortNumber+"/globaldim":[dimemberId,dimemberId]
     */
    public static Map<String, Set<Long>> getVarDimDataMap(Long dmModelId,List<Long> dimensionIds, Map<String, Object> item, Set<String> filterDimIdList) {
        // Fetches info for the given dimension ids; a null or empty filter keeps every entry,
        // otherwise ids are matched as strings.
        List<Map<String, Object>> varDimList = AnalysisSingleF7ServiceHelper.getVarDimList(dmModelId, dimensionIds);
        Map<String, Set<Long>> dimMap = new HashMap<>(16);
        for (Map<String, Object> dimInfo : varDimList) {
            if(Objects.nonNull(filterDimIdList) && filterDimIdList.size() > 0) {
                if (!filterDimIdList.contains(dimInfo.get("id").toString())) {
                    continue;
                }
            }
            // dimId, dimNumber, dimName,
            String dimId = dimInfo.get("id").toString();
            String dimNumber = dimInfo.get("number").toString().toLowerCase();
            String dimName = dimInfo.get("name").toString();
            String entityName = dimInfo.get("entityName").toString();
            String showrtNumber = dimInfo.get("shortNumber").toString();
            String objectDimId = (String) item.get("disc_dim");
            // The dimension's own name and number are replaced by the variable's, so dim 35,
            // variable var_co named 单位, entityName E, shortNumber CO gives the key
            // 35/var_co/单位/E/CO/globaldim.
            dimName = (String) item.get("name");
            dimNumber = (String) item.get("number");
            String dimKey = dimId + "/" + dimNumber + "/" + dimName + "/" + entityName + "/" + showrtNumber + "/globaldim";
            // 成员id集合
            Set<Long> allMemberIds = Sets.newLinkedHashSetWithExpectedSize(1); // 有序
            if (dimMap.get(dimKey) == null) {
                dimMap.put(dimKey, allMemberIds);
            } else {
                Set<Long> hasMemberIds = dimMap.get(dimKey);
                hasMemberIds.addAll(allMemberIds);
            }
        }
        return dimMap;
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        // No control is supplied when no page is stored or the key is not one of its elements.
        if(getPage(this.getView())==null){
            return;
        }
        Element element = getPage(this.getView()).findElementBySign(e.getKey());
        if(element == null){
            return;
        }
        if(BaseEditElement.class.isAssignableFrom(element.getClass())){
            // Every place in this class that adds an F7 element also caches DIMF7MAP, so the map
            // exists here. The dimension id is looked up by control key and the model type comes
            // from MODELTYPE.
            Map<String, Long> f7DimMap = SerializationUtils.fromJsonString(getPageCache().get(DIMF7MAP),Map.class);
            Long dimId = f7DimMap.get(e.getKey());
            String modelType = getPageCache().get(MODELTYPE);
            BasedataEditSingleMemberF7 f7 = SingleMemberF7Util.createBaseDataEditSingleMemberF7Dm(this.getView(), this.getModel(), LongUtil.toLong(this.getPageCache().get("dmmodelid")),
                    dimId, e.getKey(), null,false, SingleF7TypeEnum.DM, false, Integer.parseInt(modelType));
            f7.setDisplayProp("name");
            // Registers this plugin for beforeF7Select on every generated F7, so the template
            // filter applies to each of them.
            f7.addBeforeF7SelectListener(this);
            e.setControl(f7);
        }else if(TextEditElement.class.isAssignableFrom(element.getClass())){
            TextEdit edit = new TextEdit();
            edit.setKey(e.getKey());
            edit.setModel(this.getModel());
            edit.setView(this.getView());
            // Clicks on text fields also reach click, which acts only on btnok.
            edit.addClickListener(this);
            e.setControl(edit);
        } else if (ComboEditElement.class.isAssignableFrom(element.getClass())){
            ComboEdit comboEdit = new ComboEdit();
            comboEdit.setKey(e.getKey());
            comboEdit.setModel(this.getModel());
            comboEdit.setView(this.getView());
            e.setControl(comboEdit);
        }
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if("btnok".equals(key)){
            this.invokeOperation();
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Runs only when TEMPLATEDIMMAP is cached, and DIMF7MAP is cached alongside it, so
        // f7DimMap is non-null here.
        super.beforeF7Select(beforeF7SelectEvent);
        Long modelId = LongUtil.toLong(getPageCache().get("dmmodelid"));
        // templateDimMap 维度集合
        if(Objects.nonNull(getPageCache().get(TEMPLATEDIMMAP))) {
            Map<String, Set<Long>> templateDimMap = SerializationUtils.fromJsonString(getPageCache().get(TEMPLATEDIMMAP), Map.class);
            Map<String, Long> f7DimMap = SerializationUtils.fromJsonString(getPageCache().get(DIMF7MAP), Map.class);
            String dimKey = ((BasedataEdit) beforeF7SelectEvent.getSource()).getKey();
            // The current scenario value is passed only when a scenario F7 is registered in
            // DIMF7MAP; otherwise null.
            Object scenario = f7DimMap.containsKey("scenario") ? this.getModel().getValue("scenario") : null;
            AnalysisSingleF7ServiceHelper.beforeF7Select(beforeF7SelectEvent,modelId,templateDimMap,f7DimMap,scenario,dimKey);
        }
    }

    private void invokeOperation(){
        String newEventArgs = (String) this.getView().getFormShowParameter().getCustomParam(PreviewData);
        Map<String,Object> keyValue = Maps.newHashMapWithExpectedSize(4);
        if(Objects.nonNull(getPageCache().get(TEMPLATEDIMMAP))) {
            Map<String, Set<Long>> templateDimMap = SerializationUtils.fromJsonString(getPageCache().get(TEMPLATEDIMMAP), Map.class);
            for (String F7Key : templateDimMap.keySet()) {
                String[] F7Split = F7Key.split("/");
                // Keys are expected to have at least five slash-separated segments: id, number,
                // name, entity, short number.
                String F7Id = F7Split[0];
                // company
                String F7Number = F7Split[1];
                // 编制单位
                String F7Name = F7Split[2];
                // COMPANY
                String F7ShortNumber = F7Split[4];
                // Any empty member aborts the whole operation: the tip names the dimension,
                // nothing is returned and the dialog stays open.
                if(this.getModel().getValue(F7Number.toLowerCase()) == null){
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("%s不能为空。", "AnalysisPreviewParamsPlugin_0", "fi-bcm-formplugin",
                            new Object[0]), F7Name));
                    return;
                }
                DynamicObject memberDy = (DynamicObject) this.getModel().getValue(F7Number.toLowerCase());
                Map<String, Object> member = new HashMap<>(3);
                member.put("id", memberDy.getString("id"));
                member.put("number", memberDy.getString("number"));
                member.put("name", memberDy.getString("name"));
                // Selected members are keyed by short number; key
                // 35/company/编制单位/E/COMPANY/globaldim gives keyValue COMPANY -> {id, number, name}
                // of the chosen member.
                keyValue.put(F7ShortNumber, member);
                // 获取模型的Json
                JSONObject jsonObject = JSONObject.parseObject(newEventArgs);
                JSONObject queryConfig = jsonObject.getJSONObject("queryConfig");
                JSONArray dimList = queryConfig.getJSONArray("dimList");
                // {"dimList":[{"id":"1224179826313678848","name":"期间维度","number":"period","disc_dim":"20250632","shortNumber":"PERIOD"
                for (Object dim : dimList) {
                    JSONObject dim1 = (JSONObject) dim;
                    if (Objects.nonNull(dim1)) {
                        // dimList ids are compared as strings with the first key segment;
                        // unmatched entries keep their shortNumber.
                        if (StringUtils.equals(F7Id, dim1.getString("id"))) {
                            dim1.put("shortNumber", F7ShortNumber);
                        }
                    }
                }
                newEventArgs = JSONObject.toJSONString(jsonObject);
            }
        }
        // moduleStyleRest runs after all shortNumber edits, so it receives the updated JSON.
        newEventArgs = AnalysisServiceHelper.moduleStyleRest(newEventArgs);
        List<Map<String, Object>> variableList = (List<Map<String, Object>>) this.getView().getFormShowParameter().getCustomParam("variablelist");
        Map<String, String> varInfo = Maps.newHashMapWithExpectedSize(variableList.size());
        Map<String, String> dimVarInfo = Maps.newHashMapWithExpectedSize(variableList.size());
        variableList.stream().forEach(variable -> {
            String varNumber = (String) variable.get("number");
            Object object = this.getModel().getValue(varNumber);
            // String values go to varInfo and member objects are collected by primary key; null
            // and other types are skipped.
            if(object instanceof String){
                String inputValue = (String) this.getModel().getValue(varNumber);
                String varDefaultVal = (String) variable.get("defaultvalue");
                varInfo.put(varNumber, inputValue);
            }else if(object instanceof DynamicObject){
                dimVarInfo.put(varNumber, String.valueOf(((DynamicObject) object).getPkValue()));
            }
        });
        keyValue.put("varinfo", varInfo);
        Long dmModelId = (Long) this.getView().getFormShowParameter().getCustomParam(DMMODEL);

        // 全局变量数据初始化
        List<Map<String, String>> gbVarList = AnalysisVariableHelper.getGlobalVariableList(dmModelId);
        List<Map<String, Object>> gbNewVarList = AnalysisDesignVarsHelper.buildCommonVarParams(gbVarList, dmModelId);

        JSONObject jsonObject = JSON.parseObject(newEventArgs);
        JSONArray  dimListObject = jsonObject.getJSONObject("queryConfig").getJSONArray("dimList");
        Map<String, JSONObject> dimVarMap = Maps.newHashMapWithExpectedSize(6);
        // A global variable is applied only when varInfo has a string value under its number. With
        // a dimid it goes into dimvarinfo; without one it is appended to queryConfig.dimList.
        gbNewVarList.forEach(globalInfo -> {
            String globalNumber = (String) globalInfo.get("number");
            String dimId = (String) globalInfo.get("dimid");
            if(varInfo.containsKey(globalNumber)) {
                if(Objects.nonNull(dimId)) {
                    dimVarMap.put(globalNumber, (JSONObject) globalInfo);
                    // dimvarinfo is present in keyValue only when at least one matching global has
                    // a dimid; the same map instance is put again each time.
                    keyValue.put("dimvarinfo", dimVarMap);
                } else {
                    dimListObject.add(globalInfo);
                }
            }
        });
        // 可以获取布局Json
        String finalModuleInfo = jsonObject.toJSONString();
        // keyValue carries the selected members under their short numbers, plus varinfo and, when
        // set, dimvarinfo.
        String previewResult = AnalysisServiceHelper.previewResult(finalModuleInfo, keyValue);
        // The result string is returned to the opener before the dialog closes.
        this.returnDataToParent(previewResult);
        this.getView().close();
    }
}
