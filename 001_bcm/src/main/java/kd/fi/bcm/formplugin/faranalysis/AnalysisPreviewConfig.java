/*
 * A preview dialog that builds input fields for the parameters of an analysis query and, on
 * confirmation, writes the chosen values back into the preview JSON. After new data, the JSON
 * passed as "previewData" is parsed into ParamData entries. Two areas of dynamic fields are built
 * from them, and defaults are filled in. The page cache holds a map from lowercase field key to
 * dimension id. onGetControl, beforeF7Select and the filter helpers use that map, so the page must
 * be built before any F7 opens. Clicking "btnok" collects the field values, merges them into the
 * JSON and returns it with the preview source to the parent.
 */
package kd.fi.bcm.formplugin.faranalysis;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collections;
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
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.disclosure.enums.DmDimMemberEntityEnum;
import kd.fi.bcm.business.faranalysis.enums.DynamicControlSourceEnum;
import kd.fi.bcm.business.faranalysis.enums.VariableTypeEnum;
import kd.fi.bcm.business.faranalysis.model.Enums;
import kd.fi.bcm.business.faranalysis.model.MemberData;
import kd.fi.bcm.business.faranalysis.model.ParamData;
import kd.fi.bcm.business.faranalysis.model.QueryData;
import kd.fi.bcm.business.page.model.Area;
import kd.fi.bcm.business.page.model.BaseEditElement;
import kd.fi.bcm.business.page.model.ComboEditElement;
import kd.fi.bcm.business.page.model.Element;
import kd.fi.bcm.business.page.model.Page;
import kd.fi.bcm.business.page.model.TextEditElement;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.formplugin.AbstractBaseDMFormPlugin;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;

/**
 * Analysis designer preview page.
 * According to the specified parameter, preview the page, get the dynamic control, and update the page in real time.
 */
public class AnalysisPreviewConfig extends AbstractBaseDMFormPlugin implements DynamicPage {

    /**
     * Key of the custom show parameter that carries the whole preview JSON, with "queryConfig" and
     * "itemList" or "item".
     */
    private static final String PREVIEWDATA = "previewData";
    /**
     * Page-cache key for the JSON map of lowercase field key to dimension id, written by
     * addDimensionPage.
     */
    private static final String DIMF7INFO = "dimf7info";
    /**
     * Key in the collected-values map for text, number and enum variable values, keyed by
     * parameter number.
     */
    private static final String VARINFO = "varinfo";
    /**
     * Key in the collected-values map for dimension-bound variables, holding ParamData keyed by
     * parameter number.
     */
    private static final String DIMVARINFO = "dimvarinfo";
    private static final String DIMPANEL = "dimpanel";
    private static final String VARPANEL = "varpanel";
    /**
     * Custom parameter naming the caller; also sent back under this key in the data returned to
     * the parent.
     */
    private static final String PREVIEWSOURCE = "previewsource";
    /**
     * p1 marks query dimension F7s, whose entity comes from getEntityName; p2 marks variable F7s,
     * whose entity comes from getDimentity.
     */
    private static final Pair<String, String> DYNF7TYPE = Pair.onePair("DIMF7", "VARF7");

    /**
     * Registers the confirm button so click receives it. The text edits created in onGetControl
     * also route clicks here, but only "btnok" is handled.
     */
    @Override
    public void registerListener(EventObject eventObject) {
        this.addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The order matters: the fields must exist on the page before setDefaultValue writes model
        // values into them.
        List<ParamData> initializedData = getInitializedData();
        createDynamicControl(initializedData);
        setDefaultValue(initializedData);
    }

    private List<ParamData> getInitializedData() {
        //get dimList
        List<ParamData> dimList = getDimList();
        return dimList;
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        // Builds a real control for each dynamic element as the form asks for it, picked by the
        // element's model class.
        if (getPage(getView()) != null) {
            Element c = getPage(getView()).findElementBySign(e.getKey());
            if (c != null && BaseEditElement.class.isAssignableFrom(c.getClass())) {
                //realizeing the f7 interaction function
                String dimF7InfoCache = getPageCache().get(DIMF7INFO);
                // Without the cached key map no dimension is known, so no F7 control is supplied.
                if (Objects.isNull(dimF7InfoCache)) {
                    return;
                }
                Map<String, Long> f7DimInfo = (Map<String, Long>) SerializationUtils.fromJsonString(dimF7InfoCache, Map.class);
                // Keys were stored lowercased in addDimensionPage, so the lookup lowercases too.
                // Text and enum parameters have no entry and return here if their element takes
                // this branch.
                String f7KeyNum = e.getKey().toLowerCase();
                Long dimensionId = f7DimInfo.get(f7KeyNum);
                if (Objects.isNull(dimensionId)) {
                    return;
                }
                // The model type of the "fidm_model" record for the passed model id is handed to
                // the member F7 builder.
                Long dmModelId = (Long) getView().getFormShowParameter().getCustomParam("modelId");
                DynamicObject dmmodel = BusinessDataServiceHelper.loadSingleFromCache(dmModelId, "fidm_model");
                int modelType = dmmodel.getInt("modeltype");
                BasedataEditSingleMemberF7 f7 = SingleMemberF7Util.createBaseDataEditSingleMemberF7Dm(this.getView(),
                        this.getModel(), dmModelId, dimensionId, e.getKey(), null, false, SingleF7TypeEnum.DM,
                        false, modelType);
                f7.setDisplayProp("name");
                // Registering this plugin routes the F7 open through beforeF7Select, which adds
                // the model, dimension and permission filters.
                f7.addBeforeF7SelectListener(this);
                e.setControl(f7);
            } else if (c != null && TextEditElement.class.isAssignableFrom(c.getClass())) {
                TextEdit edit = new TextEdit();
                edit.setKey(e.getKey());
                edit.setModel(getModel());
                edit.setView(getView());
                edit.addClickListener(this);
                e.setControl(edit);
            } else if (c != null && ComboEditElement.class.isAssignableFrom(c.getClass())) {
                ComboEdit comboEdit = new ComboEdit();
                comboEdit.setKey(e.getKey());
                comboEdit.setModel(getModel());
                comboEdit.setView(getView());
                e.setControl(comboEdit);
            }
        }
    }

    @Override
    public void  click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if ("btnok".equals(key)) {
            Map<String, Object> customControlInfo = putCustomControlInfo();
            String eventArgs = (String) getView().getFormShowParameter().getCustomParam(PREVIEWDATA);
            String previewSource = (String) getView().getFormShowParameter().getCustomParam(PREVIEWSOURCE);
            // For the module-analysis source the JSON is first passed through moduleStyleRest and
            // the merge works on that result.
            if (DynamicControlSourceEnum.MODULEANALYSIS.getSourceName().equals(previewSource)) {
                eventArgs = AnalysisServiceHelper.moduleStyleRest(eventArgs);
            }
            String previewResult = changeToPreviewResult(eventArgs, customControlInfo);
            // The parent receives two entries: "previewresult", the merged JSON string, and
            // "previewsource", echoed unchanged.
            Map<String, String> retuanData = Maps.newHashMapWithExpectedSize(2);
            retuanData.put("previewresult", previewResult);
            retuanData.put(PREVIEWSOURCE, previewSource);
            this.returnDataToParent(retuanData);
            getView().close();
        }
    }

    /**
     * Get the result of analysis preview.
     *
     * @param eventArgs queryConfig parameter
     * @param memberSource member source
     * @return the preview result as a JSON string
     */
    public String changeToPreviewResult(String eventArgs, Map<String, Object> memberSource) {
        // The input JSON is parsed and edited in place, then serialised again as the result.
        JSONObject jsonObject = JSON.parseObject(eventArgs);
        JSONArray itemListObject = jsonObject.getJSONArray("itemList");
        boolean notSelectDefaultParam = false;
        //validate param
        for (Map.Entry<String, Object> entry : memberSource.entrySet()) {
            Map<String, Object> memberMap = (Map<String, Object>) entry.getValue();
            if (Objects.isNull(memberMap)) {
                notSelectDefaultParam = true;
            }
        }
        // set the default value of the parameter
        if (Objects.nonNull(memberSource.get(VARINFO)) || Objects.nonNull(memberSource.get(DIMVARINFO))) {
            Map<String, String> varInfo = (Map<String, String>) memberSource.get(VARINFO);
            Map<String, ParamData> dimVarInfo = (Map<String, ParamData>) memberSource.get(DIMVARINFO);
            if (Objects.nonNull(varInfo) || Objects.nonNull(dimVarInfo)) {
                JSONArray dimList = jsonObject.getJSONObject("queryConfig").getJSONArray("dimList");
                if (Objects.nonNull(dimList)) {
                    dimList.forEach(globalVar -> {
                        JSONObject globalVarObject = (JSONObject) globalVar;
                        String globalNum = globalVarObject.getString("number");
                        if (Objects.nonNull(varInfo) && Objects.nonNull(varInfo.get(globalNum))) {
                            globalVarObject.put("defaultvalue", varInfo.get(globalNum));
                        }
                        // A dimension-bound variable overwrites defaultvalue (the member id) plus
                        // membername and membernum, and attaches a member object.
                        if (Objects.nonNull(dimVarInfo) && Objects.nonNull(dimVarInfo.get(globalNum))) {
                            ParamData paremData = dimVarInfo.get(globalNum);
                            String memberNumber = paremData.getMembernum();
                            String memeberName = paremData.getMembername();
                            String defaultValue = paremData.getDefaultvalue();
                            globalVarObject.put("membername", memeberName);
                            globalVarObject.put("defaultvalue", defaultValue);
                            globalVarObject.put("membernum", memberNumber);
                            JSONObject member = new JSONObject();
                            MemberData memberData = paremData.getMember();
                            // With no MemberData the member object is built from the ParamData's
                            // own fields. putCustomControlInfo has already set these to the
                            // selected member, so the result is the same member either way.
                            if (Objects.isNull(memberData)) {
                                member.put("id", paremData.getDefaultvalue());
                                member.put("name", paremData.getMembername());
                                member.put("number", paremData.getMembernum());
                            } else {
                                member.put("id", memberData.getId());
                                member.put("name", memberData.getName());
                                member.put("number", memberData.getNumber());
                            }
                            globalVarObject.put("member", member);
                        }
                    });
                }
            }
        }
        // judge whether can query.
        if (Objects.nonNull(itemListObject)) {
            for (Object item : itemListObject) {
                JSONObject itemObject = (JSONObject) item;
                JSONObject datasetObject = itemObject.getJSONObject("dataset");
                if (Objects.nonNull(datasetObject)) {
                    if (notSelectDefaultParam) {
                        Map<String, Object> error = new HashMap<>();
                        error.put("msg",
                                ResManager.loadKDString("请设置默认的维度成员", "AnalysisServiceHelper_6",
                                        "fi-bcm-formplugin",
                                        new Object[0]));
                        itemObject.put("error", error);
                    } else {
                        itemObject.remove("data");
                    }
                }
            }
        }
        // setting the parameter information
        JSONArray dimListObject = jsonObject.getJSONObject("queryConfig").getJSONArray("dimList");
        if (dimListObject.size() > 0) {
            for (Object dim : dimListObject) {
                JSONObject dimObject = (JSONObject) dim;
                String shortNumber = dimObject.getString("shortNumber");
                if (Objects.nonNull(memberSource.get(shortNumber))) {
                    dimObject.put("member", memberSource.get(shortNumber));
                }
            }
        }
        // Attaches the texts from AnalysisServiceHelper.getI18n to the result, and rewrites
        // primaryKey with the value it already holds.
        jsonObject.put("i18n", AnalysisServiceHelper.getI18n());
        jsonObject.put("primaryKey", jsonObject.getString("primaryKey"));
        return jsonObject.toJSONString();
    }

    /**
     * Builds a combo field whose options are the numbers of the parameter's enums, in their listed
     * order.
     */
    private void setEnumEditElement(Area varArea, ParamData paramData, Integer index, String sourceName) {
        String varName = paramData.getName();
        String varNum = paramData.getNumber();
        List<Enums> enums = paramData.getEnums();
        List<String> enumInfos = Lists.newArrayListWithCapacity(enums.size());
        for (Enums enumInfo : enums) {
            String enumNumber = enumInfo.getNumber();
            enumInfos.add(enumNumber);
        }
        ComboEditElement comboEditElement = AnalysisDesignHelper.createComboEditElement(varName, varNum, index, enumInfos, sourceName);
        varArea.addElement(comboEditElement);
    }

    /**
     * Creates the F7 element with the lowercased parameter number as its key. That is the form
     * onGetControl, beforeF7Select and putCustomControlInfo expect. Any type other than p1 or p2
     * leaves the entity name empty.
     */
    private void setF7BaseEditElement(Area varArea, String f7Type, ParamData paramData, Integer index, String sourceName) {
        String dimNumber = paramData.getNumber();
        String dimName = paramData.getName();
        String entityName = "";
        if (DYNF7TYPE.p1.equals(f7Type)) {
            entityName = paramData.getEntityName();
        } else if (DYNF7TYPE.p2.equals(f7Type)) {
            entityName = paramData.getDimentity();
        }
        BaseEditElement baseEdit = new BaseEditElement(dimName, dimNumber.toLowerCase(), entityName);
        AnalysisSingleF7ServiceHelper.BuildF7StyleForPreview(baseEdit, index, f7Type, sourceName);
        varArea.addElement(baseEdit);
    }
    
    /**
     * Builds a text field for a TEXT or NUMBER variable, keyed by the parameter number.
     */
    private void setTextEditElement(Area varArea, ParamData paramData, Integer index, String sourceName) {
        String varName = paramData.getName();
        String varNum = paramData.getNumber();
        TextEditElement textEditElement = AnalysisDesignHelper.createTextEditElement(varName, varNum, index, sourceName);
        varArea.addElement(textEditElement);
    }
    
    /**
     * Sorts each parameter into a field and records in the page cache which F7 key belongs to
     * which dimension id. Query dimensions go to the dimension area; F7, text and enum variables
     * go to the variable area.
     */
    public void  addDimensionPage(Area f7DimArea, Area varArea, List<ParamData> dimList, String sourceName) {
        // Each area numbers its elements from 1 on its own. For [DIM without dimid, TEXT, DIM with
        // dimid "5"], the dimension area gets index 1 and the variable area gets the text at 1 and
        // the F7 at 2.
        Integer dimIndex = 1;
        Integer varIndex = 1;
        Map<String, Long> dimListInfo = Maps.newHashMapWithExpectedSize(7);
        Boolean f7Exist = Boolean.FALSE;
        Boolean varExist = Boolean.FALSE;
        // The checks run in a fixed order and each parameter lands in the first branch that
        // matches. A parameter of any other value type gets no field.
        for (ParamData paramData : dimList) {
            if (isDimQueryConfig(paramData)) {
                f7Exist = Boolean.TRUE;
                setF7BaseEditElement(f7DimArea, DYNF7TYPE.p1, paramData, dimIndex, sourceName);
                dimIndex++;
                String paramNumber = paramData.getNumber();
                // A query dimension's own id is used as its dimension id; a bound variable uses
                // its dimid. Both strings must parse as a long.
                Long paramId = Long.valueOf(paramData.getId());
                dimListInfo.put(paramNumber.toLowerCase(), paramId);
            } else if (isF7VarQueryConfig(paramData)) {
                varExist = Boolean.TRUE;
                setF7BaseEditElement(varArea, DYNF7TYPE.p2, paramData, varIndex, sourceName);
                varIndex++;
                Long dimId = Long.valueOf(paramData.getDimid());
                String paramNumber = paramData.getNumber();
                dimListInfo.put(paramNumber.toLowerCase(), dimId);
            } else if (isTextVarQueryConfig(paramData)) {
                varExist = Boolean.TRUE;
                setTextEditElement(varArea, paramData, varIndex, sourceName);
                varIndex++;
            } else if (isEnumVarQueryConfig(paramData)) {
                varExist = Boolean.TRUE;
                setEnumEditElement(varArea, paramData, varIndex, sourceName);
                varIndex++;
            }
        }
        // A panel that ended up with no fields is hidden.
        if (!f7Exist) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"dimflexpanel"});
        }
        if (!varExist) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"varflexpanela"});
        }
        // The map is written once per build and replaces any earlier one. Text and enum parameters
        // are never in it.
        getPageCache().put(DIMF7INFO, SerializationUtils.toJsonString(dimListInfo));
    }
    
    /**
     * A DIM-typed parameter without a dimid is a dimension of the query itself.
     */
    private boolean isDimQueryConfig(ParamData paramData) {
        Integer valueType = paramData.getValuetype();
        String dimId = paramData.getDimid();
        if (VariableTypeEnum.DIM.getCode() == valueType.intValue() && Objects.isNull(dimId)) {
            return true;
        }
        return false;
    }
    
    /**
     * A DIM-typed parameter that carries a dimid is a variable bound to that dimension.
     */
    private boolean isF7VarQueryConfig(ParamData paramData) {
        Integer valueType = paramData.getValuetype();
        String dimId = paramData.getDimid();
        if (VariableTypeEnum.DIM.getCode() == valueType.intValue() && dimId != null) {
            return true;
        }
        return false;
    }
    
    /**
     * Enum variables are shown as combo fields.
     */
    private boolean isEnumVarQueryConfig(ParamData paramData) {
        Integer valueType = paramData.getValuetype();
        if (VariableTypeEnum.ENUM.getCode() == valueType.intValue()) {
            return true;
        }
        return false;
    }
    
    /**
     * TEXT and NUMBER variables share the same plain text field.
     */
    private boolean isTextVarQueryConfig(ParamData paramData) {
        Integer valueType = paramData.getValuetype();
        if (VariableTypeEnum.TEXT.getCode() == valueType.intValue() || VariableTypeEnum.NUMBER.getCode() == valueType.intValue()) {
            return true;
        }
        return false;
    }
    
    /**
     * get the dim list from analysis
     *
     * @return the parameters of the query config
     */
    private List<ParamData> getDimList() {
        // Each call parses the preview JSON afresh, so every caller gets its own ParamData
        // objects.
        String eventArgs = (String) getView().getFormShowParameter().getCustomParam(PREVIEWDATA);
        ObjectMapper objectMapper = new ObjectMapper();
        // Extra properties in queryConfig are ignored instead of making deserialisation fail.
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        List<ParamData> dimList = Collections.EMPTY_LIST;
        try {
            JSONObject queryConfig = JSON.parseObject(eventArgs).getJSONObject("queryConfig");
            QueryData queryData = objectMapper.readValue(queryConfig.toJSONString(), QueryData.class);
            dimList = queryData.getDimList();
        } catch (Exception exception) {
            log.error(exception);
            throw new KDBizException(exception.getMessage());
        }
        return dimList;
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        super.beforeF7Select(beforeF7SelectEvent);
        String dimKey = ((BasedataEdit) beforeF7SelectEvent.getSource()).getKey();
        Control scenarioControl = getView().getControl(DimTypesEnum.SCENARIO.getNumber().toLowerCase());
        if (DimTypesEnum.PERIOD.getNumber().toLowerCase().equals(dimKey) && Objects.nonNull(scenarioControl)) {
            if (getModel().getValue(DimTypesEnum.SCENARIO.getNumber().toLowerCase()) == null) {
                throw new KDBizException(ResManager.loadKDString("请先选择情景。", "AnalysisSingleF7ServiceHelper_0",
                        "fi-bcm-formplugin", new Object[0]));
            }
        }
        // The filters are added only after the scenario check has passed.
        addF7Filter(beforeF7SelectEvent, dimKey);
    }
    
    /**
     * The dimension is taken from the member already in the field, or from the cached key map when
     * the field is empty. If the map is missing, no filter is set.
     */
    private void addF7Filter(BeforeF7SelectEvent beforeF7SelectEvent, String dimKey) {
        Long dimId = 0L;
        DynamicObject dynamicObject = (DynamicObject) getModel().getValue(dimKey);
        if (Objects.nonNull(dynamicObject)) {
            dimId = (Long) dynamicObject.getDynamicObject("dimension").getPkValue();
        } else {
            String dimF7InfoCache = getPageCache().get(DIMF7INFO);
            if (Objects.isNull(dimF7InfoCache)) {
                return;
            }
            Map<String, Long> f7DimInfo = (Map<String, Long>) SerializationUtils.fromJsonString(dimF7InfoCache, Map.class);
            dimId = f7DimInfo.get(dimKey);
        }
        Long dmModelId = (Long) getView().getFormShowParameter().getCustomParam("modelId");
        DynamicObject dmmodel = BusinessDataServiceHelper.loadSingleFromCache(dmModelId, "fidm_model");
        // Members are restricted to the model linked to the "fidm_model" record and to the
        // resolved dimension.
        Long modeId = dmmodel.getLong("model.id");
        QFilter qFilter = new QFilter("model", "=", modeId);
        qFilter.and(new QFilter("dimension", "=", dimId));
        ((BasedataEditSingleMemberF7) beforeF7SelectEvent.getSource()).setCustomFilter(qFilter);
        addBeforeF7SelectFilter(qFilter, dimKey, beforeF7SelectEvent, dimId, modeId);
    }
    
    /**
     * Starts from the model and dimension filter and adds extra filters, passed to the event as a
     * list.
     */
    private void addBeforeF7SelectFilter(QFilter qFilter, String dimKey, BeforeF7SelectEvent beforeF7SelectEvent, Long dimId, Long modeId) {
        List<QFilter> filterList = Lists.newArrayListWithCapacity(1);
        filterList.add(qFilter);
        // Keys are compared ignoring case because field keys are lowercase. For year and period
        // the relative members LastYear and CurrentYear, or LastPeriod and CurrentPeriod, are
        // excluded.
        if (DmDimMemberEntityEnum.BCM_YEAR.getNumber().equalsIgnoreCase(dimKey)) {
            filterList.add(new QFilter("number", "!=", "LastYear").and(new QFilter("number", "!=", "CurrentYear")));
        } else if (DmDimMemberEntityEnum.BCM_PERIOD.getNumber().equalsIgnoreCase(dimKey)) {
            filterList.add(new QFilter("number", "!=", "LastPeriod").and(new QFilter("number", "!=", "CurrentPeriod")));
        }
        // The dimension's "memberform" names the member entity, used to look up the member ids the
        // user may both read and write. Only those ids are offered.
        DynamicObject dim = BusinessDataServiceHelper.loadSingleFromCache(dimId, "bcm_dimension");
        String oriEntity = dim.getString("memberform");
        Set<Long> hasPermIds = MemberPermHelper.getReadAndWritePermissionIds(oriEntity, dimId, modeId);
        filterList.add(new QFilter("id", "in", hasPermIds));
        beforeF7SelectEvent.setCustomQFilters(filterList);
    }
    
    /**
     * Collects the current field values into the map that changeToPreviewResult merges. Query
     * dimensions go under their shortNumber, then VARINFO and DIMVARINFO are added only when
     * non-empty.
     */
    private Map<String, Object> putCustomControlInfo() {
        Map<String, Object> customControlInfo = Maps.newHashMapWithExpectedSize(8);
        Map<String, String> varInfo = Maps.newHashMapWithExpectedSize(8);
        Map<String, ParamData> dimVarInfo = Maps.newHashMapWithExpectedSize(6);
        // The ParamData objects come from a fresh parse, so changing them below does not affect
        // the ones used to build the page.
        List<ParamData> dimList = getDimList();
        for (ParamData paramData : dimList) {
            String paramNumber = paramData.getNumber();
            if (isDimQueryConfig(paramData)) {
                // F7 fields are read by the lowercased number, matching their element keys; empty
                // F7 fields are left out.
                DynamicObject memberDynamicObject = (DynamicObject) getModel().getValue(paramNumber.toLowerCase());
                if (Objects.nonNull(memberDynamicObject)) {
                    Map<String, Object> member = Maps.newHashMapWithExpectedSize(3);
                    member.put("id", memberDynamicObject.getString("id"));
                    member.put("number", memberDynamicObject.getString("number"));
                    member.put("name", memberDynamicObject.getString("name"));

                    String shortNum = paramData.getShortNumber();
                    customControlInfo.put(shortNum, member);
                }
            } else if (isF7VarQueryConfig(paramData)) {
                // The selected member's primary key, localized name and number are copied into the
                // ParamData, which is then stored by its plain number.
                DynamicObject modelObject = (DynamicObject) getModel().getValue(paramNumber.toLowerCase());
                if (Objects.nonNull(modelObject)) {
                    String id = String.valueOf(modelObject.getPkValue());
                    String modelName = modelObject.getLocaleString("name").getLocaleValue();
                    String modelNumber = modelObject.getString("number");
                    paramData.setDefaultvalue(id);
                    paramData.setMembernum(modelNumber);
                    paramData.setMembername(modelName);
                    MemberData memberData = paramData.getMember();
                    if (Objects.isNull(memberData)) {
                        memberData = new MemberData();
                    }
                    memberData.setId(id);
                    memberData.setName(modelName);
                    memberData.setNumber(modelNumber);
                    dimVarInfo.put(paramNumber, paramData);
                }
            } else if (isTextVarQueryConfig(paramData) || isEnumVarQueryConfig(paramData)) {
                // Text and enum values are read with the number exactly as given, and a null value
                // is still recorded.
                String modelName = (String) getModel().getValue(paramNumber);
                varInfo.put(paramNumber, modelName);
            }
        }
        if (varInfo.size() > 0) {
            customControlInfo.put(VARINFO, varInfo);
        }
        if (dimVarInfo.size() > 0) {
            customControlInfo.put(DIMVARINFO, dimVarInfo);
        }
        return customControlInfo;
    }
    
    /**
     * Fills each field from the parameter's default. For the module-analysis and icon-parameter
     * sources, a value preset in the dataset takes its place and the field is locked.
     */
    private void setDefaultValue(List<ParamData> dimList) {
        String previewSource = (String) getView().getFormShowParameter().getCustomParam(PREVIEWSOURCE);
        Map<String, String> varAssignValue = Maps.newHashMapWithExpectedSize(1);
        // Any other source gets an empty map, so no field is locked.
        if (DynamicControlSourceEnum.MODULEANALYSIS.getSourceName().equals(previewSource) || DynamicControlSourceEnum.ICONPARAMETERS.getSourceName().equals(previewSource)) {
            varAssignValue = getDataSetModifyValue();
        }
        for (ParamData paramData : dimList) {
            String paramNumber = paramData.getNumber();
            if (isDimQueryConfig(paramData)) {
                MemberData memberData = paramData.getMember();
                if (Objects.nonNull(memberData)) {
                    String memberId = memberData.getId();
                    if (Objects.nonNull(memberId)) {
                        // The preset value is applied only when the parameter has a member id. A
                        // query dimension without a default member stays empty even if a preset
                        // exists.
                        if (varAssignValue.containsKey(paramNumber)) {
                            getModel().setValue(paramNumber, varAssignValue.get(paramNumber));
                            getView().setEnable(Boolean.FALSE, new String[]{paramNumber.toLowerCase()});
                        } else {
                            getModel().setValue(paramNumber, memberId);
                        }
                    }
                }
            } else if (isF7VarQueryConfig(paramData) || isTextVarQueryConfig(paramData) || isEnumVarQueryConfig(paramData)) {
                // Variables without a default are skipped entirely, including any preset value for
                // them.
                String defaultValue = paramData.getDefaultvalue();
                if (Objects.nonNull(defaultValue)) {
                    if (varAssignValue.containsKey(paramNumber)) {
                        getModel().setValue(paramNumber, varAssignValue.get(paramNumber));
                        // The lock uses the plain number here, while query dimensions above use
                        // the lowercased one.
                        getView().setEnable(Boolean.FALSE, new String[]{paramNumber});
                    } else {
                        getModel().setValue(paramNumber, defaultValue);
                    }
                }
            }
        }
    }
    
    /**
     * Reads preset values from the first entry of "itemList", or from "item" when there is no
     * list. The result maps parameter number to value.
     */
    private Map<String, String> getDataSetModifyValue() {
        String eventArgs = (String) getView().getFormShowParameter().getCustomParam(PREVIEWDATA);
        JSONObject jsonObject = JSON.parseObject(eventArgs);
        JSONArray itemListInfo = jsonObject.getJSONArray("itemList");
        JSONObject itemList = null;
        if (Objects.nonNull(itemListInfo)) {
            itemList = (JSONObject) itemListInfo.get(0);
        }
        if (Objects.isNull(itemList)) {
            itemList = jsonObject.getJSONObject("item");
        }
        JSONObject dataSet = itemList.getJSONObject("dataset");
        JSONArray dimParams = dataSet.getJSONArray("dimParams");
        JSONArray varParams = dataSet.getJSONArray("varParams");
        // The "variablelist" parameter is only used to size the result map and must be present.
        List<Map<String, Object>> variableList = (List<Map<String, Object>>) getView().getFormShowParameter().getCustomParam("variablelist");
        Map<String, String> varAssignValue = Maps.newHashMapWithExpectedSize(variableList.size());
        if (Objects.nonNull(varParams) && varParams.size() > 0) {
            varParams.forEach(varItem -> {
                JSONObject varParam = (JSONObject) varItem;
                String modifVvalue = varParam.getString("modifyvalue");
                // A variable counts only when its "modifyvalue" is non-empty. DIM variables then
                // store "modifyvalueid", and a null id drops the entry; other types store the
                // modify value itself.
                if (StringUtils.isNotEmpty(modifVvalue)) {
                    String valueType = varParam.getString("valuetype");
                    String varNum = varParam.getString("number");
                    if (VariableTypeEnum.DIM.getStringCode().equals(valueType)) {
                        String modifyValueId = varParam.getString("modifyvalueid");
                        if (Objects.nonNull(modifyValueId)) {
                            varAssignValue.put(varNum, modifyValueId);
                        }
                    } else {
                        varAssignValue.put(varNum, modifVvalue);
                    }
                }
            });
        }
        // A dimension parameter counts only when it has a non-empty member object, and then stores
        // its "modifyvalueid". It is put after the variables, so for the same number it wins.
        if (Objects.nonNull(dimParams) && dimParams.size() > 0) {
            dimParams.forEach(dim -> {
                JSONObject dimParam = (JSONObject) dim;
                String number = dimParam.getString("number");
                JSONObject member =dimParam.getJSONObject("member");
                if (Objects.nonNull(member) && member.size()> 0) {
                    String modifyValueId = dimParam.getString("modifyvalueid");
                    if (Objects.nonNull(modifyValueId)) {
                        varAssignValue.put(number, modifyValueId);
                    }
                }
            });
        }
        return varAssignValue;
    }
    
    /**
     * Builds the page fresh with both areas, registers it for the view so onGetControl can find
     * its elements, then pushes it to the client.
     */
    private void createDynamicControl(List<ParamData> dimList) {
        Page page = new Page();
        Area f7DimArea = new Area(DIMPANEL);
        Area varArea = new Area(VARPANEL);
        // The source name passed to the element builders is empty in this preview.
        addDimensionPage(f7DimArea,  varArea, dimList, "");
        page.addArea(f7DimArea);
        page.addArea(varArea);
        setPage(getView(), page);
        page.updatePage(getView());
    }
}
