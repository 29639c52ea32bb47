/*
 * Drives a dialog where the user picks dimension members and variable values before a preview is
 * run, then hands the completed query back to the caller. On creation it reads the preview JSON
 * from the show parameter and builds one area of editors for the query's variables and one for its
 * dimensions. It then prefills them with dataset settings first, top-level query settings second,
 * and each entry's own stored value last. The underlying model id, the model type, the dimension
 * and variable lists, and a map from lower-case dimension number to dimension id are kept in the
 * page cache. Later events, such as control creation, F7 filtering and the OK click, read these
 * back instead of parsing again. On OK every editor is checked for a value, the choices are
 * written into the preview JSON, the dataset expression is checked, and the JSON string is
 * returned to the parent before the dialog closes.
 */
package kd.fi.bcm.formplugin.faranalysis.designanalysis;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.disclosure.enums.DisModelTypeEnum;
import kd.fi.bcm.business.disclosure.enums.DmDimMemberEntityEnum;
import kd.fi.bcm.business.page.model.Area;
import kd.fi.bcm.business.page.model.BaseEditElement;
import kd.fi.bcm.business.page.model.ComboEditElement;
import kd.fi.bcm.business.page.model.DecimalEditElement;
import kd.fi.bcm.business.page.model.Element;
import kd.fi.bcm.business.page.model.Page;
import kd.fi.bcm.business.page.model.TextEditElement;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.AbstractBaseDMFormPlugin;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;
import kd.fi.bcm.formplugin.disclosure.dataconfig.DatasetExpressionHelper;
import kd.fi.bcm.formplugin.disclosure.report.DmSingleF7ServiceHelper;
import kd.fi.bcm.formplugin.faranalysis.AnalysisCalcHelper;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;
import kd.fi.bcm.spread.common.util.StringUtil;

/**
 * The Page built in initPanel is stored with setPage and fetched with getPage, which lets
 * onGetControl turn a control key back into its Element.
 */
public class DataIndividualizedSettingPlugin extends AbstractBaseDMFormPlugin implements DynamicPage {

    /**
     * Custom parameter key holding the fidm_model id as a Long; afterCreateNewData and
     * buildParameters both cast it to Long.
     */
    private static final String MODEL = "modelId";
    /**
     * Custom parameter key whose value is the preview JSON string; initPanel, parameterCache and
     * buildParameters each parse it again and read their own paths from it.
     */
    public static final String PreviewData = "previewData";
    /**
     * Used both as the field read from fidm_model and as the page cache key for that value, which
     * onGetControl parses as an int.
     */
    private static final String MODELTYPE = "modeltype";
    /**
     * Page cache key for a map from lower-case dimension number to dimension id, written by
     * getDimMap and read to decide which controls get a member F7.
     */
    public static final String DIMF7MAP = "dimf7map";
    /**
     * Page cache key for the serialized varList, which is written only when that list has entries.
     */
    private static final String VARIABLE_LIST_CACHE = "variableList";
    /**
     * Key of the area holding one editor per query variable; DIM_PANEL holds one editor per
     * distinct query dimension.
     */
    private static final String VAR_PANEL = "varpanel";
    private static final String DIM_PANEL = "dimpanel";
    /**
     * Page cache key for the top-level queryConfig.dimList entries keyed by shortNumber, written
     * by parameterCache.
     */
    private static final String QUERYVARDIMLIST = "queryVarDimList";
    /**
     * Page cache key for dataset dimParams keyed by shortNumber, merged with varParams keyed by
     * number.
     */
    private static final String DATASETVARDIMLIST = "dataSetVarDimList";
    /**
     * Page cache key for the dimension numbers that already have an editor in the dimension area,
     * used to skip repeats.
     */
    private static final String DIMENSION_NUMBER_MAP_CACHE = "dimension_number_map_cache";

    @Override
    public void registerListener(EventObject e) {
        // Only the OK button gets a click listener; the F7 listener is attached per control in
        // onGetControl.
        addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The custom parameter is the fidm_model id; the dmmodelid cached below is the underlying
        // model id read from that row, and the F7 code filters by that one.
        Long dmModelId = (Long) this.getView().getFormShowParameter().getCustomParam(MODEL);
        DynamicObject dmmodel = BusinessDataServiceHelper.loadSingleFromCache(dmModelId, "fidm_model");
        String modelType = dmmodel.getString(MODELTYPE);
        Long modelId = dmmodel.getLong("model.id");
        this.getPageCache().put("dmmodelid", modelId.toString());
        this.getPageCache().put(MODELTYPE, modelType);
        // initPanel must run first: it caches dimListObject and variableList and registers the
        // editors that SetParamterValue then fills in.
        initPanel();
        SetParamterValue();
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
    }


    @Override
    public void onGetControl(OnGetControlArgs e) {
        // Only controls that match a page element are handled; dimension editors use the
        // lower-case dimension number as sign, which is also the DIMF7MAP key.
        if (getPage(this.getView()) != null) {
            Element element = getPage(this.getView()).findElementBySign(e.getKey());
            if (element == null) {
                return;
            }
            Map<String, Long> f7DimMap = (Map<String, Long>) deSerializedBytes(this.getPageCache().get(DIMF7MAP));
            if (f7DimMap == null || f7DimMap.isEmpty()) {
                return;
            }
            Long dimId = f7DimMap.get(e.getKey());
            String modelType = this.getPageCache().get(MODELTYPE);
            // Elements whose key is not a dimension number, such as text, decimal and combo
            // variables, fall back to the base handling.
            if (dimId == null || modelType == null) {
                super.onGetControl(e);
                return;
            }
            // Builds a single-member F7 of DM type against the underlying model id cached as
            // dmmodelid; the model type was cached as a string and is parsed to an int here.
            BasedataEditSingleMemberF7 f7 = SingleMemberF7Util.createBaseDataEditSingleMemberF7Dm(getView(), getModel(), LongUtil.toLong(this.getPageCache().get("dmmodelid")), dimId, e.getKey(), null, false, SingleF7TypeEnum.DM, false, Integer.parseInt(modelType));
            f7.setDisplayProp("name");
            // Registering this plugin routes the F7's selection event to beforeF7Select below,
            // which narrows the member list.
            f7.addBeforeF7SelectListener(this);
            e.setControl(f7);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        super.beforeF7Select(beforeF7SelectEvent);
        // The event source is the control created in onGetControl, so its key is the lower-case
        // dimension number.
        String dimKey = ((BasedataEdit) beforeF7SelectEvent.getSource()).getKey();
        Map<String, Long> f7DimMap = (Map<String, Long>) deSerializedBytes(this.getPageCache().get(DIMF7MAP));
        if (f7DimMap == null || f7DimMap.isEmpty()) {
            return;
        }
        Long dimId = f7DimMap.get(dimKey);
        String realModelId = this.getPageCache().get("dmmodelid");
        // Without a dimension id or a model id, the F7 keeps its default filter.
        if (dimId == null || realModelId == null) return;
        Long modelId = LongUtil.toLong(realModelId);
        // Members are limited to the current underlying model and this dimension; the same filter
        // is set as the custom filter and again as the first entry of the custom QFilter list.
        QFilter qFilter = new QFilter("model", "=", modelId);
        qFilter.and("dimension", "=", dimId);
        ((BasedataEditSingleMemberF7) beforeF7SelectEvent.getSource()).setCustomFilter(qFilter);

        //设置特殊维度不需要显示基础期间和基础年数据
        List<QFilter> filterList = new ArrayList<>(1);
        filterList.add(qFilter);
        // The key is compared with the enum numbers ignoring case; year members LastYear,
        // CurrentYear, Year and AllYear, and period members LastPeriod and CurrentPeriod, are
        // excluded.
        if (DmDimMemberEntityEnum.BCM_YEAR.getNumber().equalsIgnoreCase(dimKey)) {
            filterList.add(new QFilter("number", "not in", Arrays.asList("LastYear", "CurrentYear", "Year", "AllYear")));
        } else if (DmDimMemberEntityEnum.BCM_PERIOD.getNumber().equalsIgnoreCase(dimKey)) {
            filterList.add(new QFilter("number", "not in", Arrays.asList("LastPeriod", "CurrentPeriod")));
        }
        beforeF7SelectEvent.setCustomQFilters(filterList);
    }


    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        // Other clicks do nothing; this branch ends by returning the rebuilt preview JSON to the
        // parent and closing the dialog.
        if ("btnok".equals(key)) {
            JSONArray dimListObject = null;
            String dimListCache = this.getPageCache().get("dimListObject");
            Map<String, Object> keyValue = new HashMap<>(12);
            // dimListObject is cached only when the query had dimensions, so a null here means
            // there is nothing to collect.
            if (dimListCache != null) {
                dimListObject = (JSONArray) deSerializedBytes(dimListCache);
            }
            if (dimListObject != null && !dimListObject.isEmpty()) {
                for (Object dimMap : dimListObject) {
                    JSONObject dimTemp = (JSONObject)dimMap;
                    String F7ShortNumber = dimTemp.getString("shortNumber");
                    // getDyn shows a tip and returns null when the editor is blank; returning
                    // stops the whole submit, so one empty dimension keeps the dialog open.
                    Map<String, Object> dyn = getDyn(dimTemp);
                    if (dyn == null) {
                        return;
                    }
                    // Chosen members are keyed by shortNumber, which is how buildParameters
                    // matches them to dimList entries.
                    keyValue.put(F7ShortNumber, dyn);
                }
            }
            //校验变量
            JSONArray varList = null;
            String varListCache = this.getPageCache().get(VARIABLE_LIST_CACHE);
            Map<String, Object> valValue = new HashMap<>(12);
            if (varListCache != null) {
                varList = (JSONArray) deSerializedBytes(varListCache);
            }
            if (varList != null && !varList.isEmpty()) {
                for (Object valMap : varList) {
                    JSONObject varTemp = (JSONObject)valMap;
                    // Dimension variables (valuetype 4) are read like dimension editors but stored
                    // in valValue under the dim's shortNumber.
                    if ("4".equals(varTemp.get("valuetype"))) {
                        String F7ShortNumber = varTemp.getJSONObject("dim").getString("shortNumber");
                        Map<String, Object> dyn = getDyn(varTemp.getJSONObject("dim"));
                        if (dyn == null) {
                            return;
                        }
                        valValue.put(F7ShortNumber, dyn);
                        continue;
                    } else if ("2".equals(varTemp.get("valuetype"))) {
                        String number = varTemp.getString("number");
                        String name = varTemp.getString("name");
                        // Decimal editors are read under the lower-case number, and the cast
                        // expects the model value to be a BigDecimal.
                        BigDecimal value = (BigDecimal) this.getModel().getValue(number.toLowerCase());
                        // Zero counts as not filled in: a value such as 0.00 shows the must-fill
                        // tip and stops the submit.
                        if (value.compareTo(BigDecimal.ZERO) == 0) {
                            getView().showTipNotification(String.format(ResManager.loadKDString("%s不能为空。", "AnalysisPreviewParamsPlugin_0", "fi-bcm-formplugin", new Object[0]), name));
                            return;
                        }
                        // Stored as plain text without trailing zeros, so 12.500 becomes "12.5"
                        // and 100.00 becomes "100".
                        valValue.put(number, value.stripTrailingZeros().toPlainString());
                        continue;
                    }
                    // The remaining types, text (1) and combo (5), are checked under the number as
                    // given and then read through getValueOnModel under the lower-case number.
                    String number = varTemp.getString("number");
                    String name = varTemp.getString("name");
                    if (StringUtil.isEmptyString((String) this.getModel().getValue(number))) {
                        getView().showTipNotification(String.format(ResManager.loadKDString("%s不能为空。", "AnalysisPreviewParamsPlugin_0", "fi-bcm-formplugin", new Object[0]), name));
                        return;
                    }
                    String text = getValueOnModel(number.toLowerCase()).toString();
                    valValue.put(number, text);
                }
            }
            // The preview JSON that opened the dialog is parsed again and updated with the
            // collected values.
            String previewJson = (String)this.getView().getFormShowParameter().getCustomParam(PreviewData);
            String parameters = buildParameters(previewJson, keyValue, valValue);
            // buildParameters runs the expression check before this line, so if that check throws,
            // nothing is returned and the dialog stays open.
            this.returnDataToParent(parameters);
            this.getView().close();
            return;
        }
    }

    /**
     * 根据参数配置初始化各项信息
     */
    private void SetParamterValue() {
        // Must run first: it writes the query and dataset maps that are read back from the page
        // cache just below.
        parameterCache();
        JSONArray varList = null;
        // These empty defaults are used only if a cache entry is absent; parameterCache writes
        // both before this point.
        HashMap<String,JSONObject> queryVarDimList = new HashMap<>(1);
        HashMap<String,JSONObject> dataSetVarDimList = new HashMap<>(1);
        String varListCache = this.getPageCache().get(VARIABLE_LIST_CACHE);
        String queryVarDimListCache = this.getPageCache().get(QUERYVARDIMLIST);
        String dataSetVarDimListCache = this.getPageCache().get(DATASETVARDIMLIST);
        if (varListCache != null) {
            varList = (JSONArray) deSerializedBytes(varListCache);
        }
        if (queryVarDimListCache != null) {
            queryVarDimList = (HashMap<String,JSONObject>) deSerializedBytes(queryVarDimListCache);
        }
        if (dataSetVarDimListCache != null) {
            dataSetVarDimList = (HashMap<String,JSONObject>) deSerializedBytes(dataSetVarDimListCache);
        }
        //优先取数据集配置，其次取查询设置
        if (varList != null && !varList.isEmpty()) {
            for (Object varMap : varList) {
                JSONObject varTemp = (JSONObject) varMap;
                // Dataset entries for variables are keyed by variable number; dimension variables
                // are looked up in the query map by their dim's shortNumber instead.
                JSONObject dataSetVarDim = dataSetVarDimList.get(varTemp.get("number"));
                JSONObject queryVarDim = queryVarDimList.get(varTemp.get("number"));
                //判断是维度变量还是普通变量
                if ("4".equals(varTemp.get("valuetype"))) {
                    queryVarDim = queryVarDimList.get(varTemp.getJSONObject("dim").get("shortNumber"));
                }
                // The dataset value applies only when its entry exists with a non-empty
                // modifyvalue; otherwise control drops to the query settings and then to the
                // variable's own value.
                if (dataSetVarDimList.isEmpty() || dataSetVarDim == null || !isObjEmpty(dataSetVarDim.get("modifyvalue"))) {
                    // Query settings are used only when a query entry exists and the variable
                    // itself has no modifyvalue; a variable's own non-empty modifyvalue takes
                    // precedence over the query.
                    if (queryVarDimList.isEmpty() || queryVarDim == null || !isObjOrEmpty(varTemp.get("modifyvalue"))) {
                        // isObjEmpty is true for a non-null value with non-empty text, so an empty
                        // modifyvalue leaves the editor blank.
                        if (isObjEmpty(varTemp.get("modifyvalue"))) {
                            if ("4".equals(varTemp.get("valuetype"))) {
                                // Dimension variables keep the member id in modifyvalueid; an
                                // absent id sets an empty string.
                                String value = varTemp.get("modifyvalueid") == null ? "" : varTemp.get("modifyvalueid").toString();
                                this.getModel().setValue(varTemp.getJSONObject("dim").get("number").toString(), value);
                            } else {
                                this.getModel().setValue(varTemp.get("number").toString(), varTemp.get("modifyvalue").toString());
                            }
                        }
                    } else {
                        if ("4".equals(varTemp.get("valuetype"))) {
                            // isEmpty is true when the JSONObject is non-null with at least one
                            // entry, so only a filled query member is copied; plain variables take
                            // nothing from the query settings.
                            if (isEmpty(queryVarDimList.get(varTemp.getJSONObject("dim").get("shortNumber")).getJSONObject("member"))) {
                                String key = varTemp.getJSONObject("dim").get("number").toString();
                                Object result = queryVarDimList.get(varTemp.getJSONObject("dim").get("shortNumber")).getJSONObject("member").get("id");
                                String value = result == null ? "" : result.toString();
                                this.getModel().setValue(key, value);
                            }
                        } else {
                        }
                    }
                } else {
                    if ("4".equals(varTemp.get("valuetype"))) {
                        // For dimension variables, a dataset value overrides both the query
                        // setting and the variable's own value, using the stored member id.
                        String value = dataSetVarDim.get("modifyvalueid") == null ? "" : dataSetVarDim.get("modifyvalueid").toString();
                        this.getModel().setValue(varTemp.getJSONObject("dim").get("number").toString(), value);
                        // The bitwise | evaluates both sides; the editor is locked when isRest is
                        // "NO" or empty, and stays editable for any other non-empty value.
                        if (StringUtils.equals("NO", dataSetVarDim.getString("isRest")) | StringUtils.isEmpty(dataSetVarDim.getString("isRest"))) {
                            getView().setEnable(false, varTemp.getJSONObject("dim").get("number").toString().toLowerCase());
                        }
                    } else {
                        this.getModel().setValue(varTemp.get("number").toString(), dataSetVarDim.get("modifyvalue"));
                        if (StringUtils.equals("NO", dataSetVarDim.getString("isRest")) | StringUtils.isEmpty(dataSetVarDim.getString("isRest"))) {
                            getView().setEnable(false, varTemp.get("number").toString());
                        }
                    }
                }
            }
        }

        JSONArray dimListObject = null;
        String dimListCache = this.getPageCache().get("dimListObject");
        if (dimListCache != null) {
            dimListObject = (JSONArray) deSerializedBytes(dimListCache);
        }
        if (dimListObject != null && !dimListObject.isEmpty()) {
            for (Object dimMap : dimListObject) {
                JSONObject dimTemp = (JSONObject)dimMap;
                // Dimensions are matched by shortNumber in both the dataset map and the query map.
                JSONObject dataSetDim = dataSetVarDimList.get(dimTemp.get("shortNumber"));
                JSONObject queryDim = queryVarDimList.get(dimTemp.get("shortNumber"));
                // The order matches the variable loop: a dataset member wins, then the dimension's
                // own member, then the query member.
                if (dataSetVarDimList.isEmpty() || dataSetDim == null || !isEmpty(dataSetDim.getJSONObject("member"))) {
                    // The query member is used only when the dimension has no member of its own
                    // and the query entry holds a non-empty member.
                    if ((dimTemp.getJSONObject("member") != null && !(dimTemp.getJSONObject("member").size() == 0)) || queryVarDimList.isEmpty() || queryDim == null || !isEmpty(queryDim.getJSONObject("member"))) {
                        if (isEmpty(dimTemp.getJSONObject("member"))) {
                            // Sets the member id under the dimension number taken from dimList.
                            this.getModel().setValue(dimTemp.getString("number"), dimTemp.getJSONObject("member").getString("id"));
                        }
                    } else {
                        this.getModel().setValue(queryDim.getString("number"), queryDim.getJSONObject("member").getString("id"));
                    }
                } else {
                    this.getModel().setValue(dataSetDim.getString("number"), dataSetDim.getJSONObject("member").getString("id"));
                    // The lock flag is read from the dataset entry whose value was just written, as
                    // for variables.
                    if (StringUtils.equals("NO", dataSetDim.getString("isRest")) | StringUtils.isEmpty(dataSetDim.getString("isRest"))) {
                        getView().setEnable(false, dataSetDim.getString("number").toLowerCase());
                    }
                }
            }
        }
    }

    /**
     * 提前将查询设置和数据集的维度、变量参数放入缓存
     */
    private void parameterCache() {
        // The query map comes from the top-level queryConfig, not from the item.c.queryConfig that
        // initPanel and buildParameters use.
        String previewJson = (String)this.getView().getFormShowParameter().getCustomParam(PreviewData);
        HashMap<String,JSONObject> queryVarDimList = new HashMap<>(16);
        HashMap<String,JSONObject> dataSetVarDimList = new HashMap<>(16);

        JSONArray jsonArray = JSON.parseObject(previewJson).getJSONObject("queryConfig").getJSONArray("dimList");
        for (Object temp : jsonArray) {
            JSONObject dim = (JSONObject)temp;
            queryVarDimList.put(dim.getString("shortNumber"),dim);
        }

        JSONArray dimArray = JSON.parseObject(previewJson).getJSONObject("item")
                .getJSONObject("dataset").getJSONArray("dimParams");
        JSONArray varArray = JSON.parseObject(previewJson).getJSONObject("item")
                .getJSONObject("dataset").getJSONArray("varParams");

        for (Object temp : dimArray) {
            JSONObject dim = (JSONObject)temp;
            dataSetVarDimList.put(dim.getString("shortNumber"),dim);
        }

        // varParams are put after dimParams into the same map, so a variable number equal to a
        // dimension shortNumber replaces that dimension entry.
        for (Object temp : varArray) {
            JSONObject dim = (JSONObject)temp;
            dataSetVarDimList.put(dim.getString("number"),dim);
        }
        // Both maps are cached here and read back right away by SetParamterValue.
        getView().getPageCache().put(QUERYVARDIMLIST,toByteSerialized(queryVarDimList));
        getView().getPageCache().put(DATASETVARDIMLIST,toByteSerialized(dataSetVarDimList));



    }


    /**
     * Parses the preview JSON again and writes the chosen values into item.c.queryConfig, the same
     * lists the editors were built from; variable values are keyed by dim shortNumber for
     * dimension variables and by number otherwise.
     */
    private String buildParameters(String previewJson, Map<String, Object> dimMemberSource, Map<String, Object> varMemberSource) {
        JSONObject jsonObject = JSON.parseObject(previewJson);
        JSONArray dimListObject = jsonObject.getJSONObject("item").getJSONObject("c").getJSONObject("queryConfig").getJSONArray("dimList");
        JSONArray varListObject = jsonObject.getJSONObject("item").getJSONObject("c").getJSONObject("queryConfig").getJSONArray("varList");
        //维度
        if (dimListObject.size() > 0 ) {
            for (Object dim : dimListObject) {
                JSONObject dimObject = (JSONObject)dim;
                String shortNumber = dimObject.getString("shortNumber");
                // Entries with no chosen value keep their existing member.
                if (Objects.nonNull(dimMemberSource.get( shortNumber ))) {
                    dimObject.put("member", dimMemberSource.get(shortNumber));
                }
            }
        }
        //变量
        if (varListObject.size() > 0 ) {
            for (Object dim : varListObject) {
                JSONObject dimObject = (JSONObject)dim;
                if ("4".equals(dimObject.get("valuetype"))) {
                    String shortNumber = dimObject.getJSONObject("dim").get("shortNumber").toString();
                    if (Objects.nonNull(varMemberSource.get(shortNumber))) {
                        // A dimension variable gets the member id as modifyvalueid and the member
                        // number as modifyvalue; modifyvalueid is the field SetParamterValue reads
                        // back.
                        dimObject.put("modifyvalueid", ((Map<String,Object>)(varMemberSource.get(shortNumber))).get("id"));
                        dimObject.put("modifyvalue", ((Map<String,Object>)(varMemberSource.get(shortNumber))).get("number"));
                    }
                }else {
                    String number = dimObject.getString("number");
                    if (Objects.nonNull(varMemberSource.get(number))) {
                        // Other variables receive the text or plain decimal string collected in
                        // click.
                        dimObject.put("modifyvalue", varMemberSource.get(number));
                    }
                }

            }
        }
        //校验变量
        Object datsetId = jsonObject.getJSONObject("item").getJSONObject("dataset").get("id");
        Long dmModelId = (Long) this.getView().getFormShowParameter().getCustomParam(MODEL);
        // Variable values are resolved against the dataset named by item.dataset.id and checked
        // against the dataset expression before the JSON is returned.
        Map<String, Object> varParams = AnalysisCalcHelper.getVarParams(dmModelId, LongUtil.toLong(datsetId), varListObject);
        DatasetExpressionHelper.checkExpression(dmModelId, LongUtil.toLong(datsetId), varParams);
        return jsonObject.toJSONString();

    }

    /**
     * Returns the id, number and name of the member chosen in the editor keyed by the lower-case
     * dimension number, or null after showing a must-fill tip that names the dimension.
     */
    private Map<String, Object> getDyn(JSONObject dimTemp) {
        String F7Number = dimTemp.getString("number");
        String F7Name = dimTemp.getString("name");
        if (this.getModel().getValue(F7Number.toLowerCase()) == null) {
            getView().showTipNotification(String.format(ResManager.loadKDString("%s不能为空。", "AnalysisPreviewParamsPlugin_0", "fi-bcm-formplugin", new Object[0]), F7Name));
            return null;
        }
        DynamicObject memberDy = (DynamicObject) this.getModel().getValue(F7Number.toLowerCase());
        Map<String, Object> member = new HashMap<>(3);
        member.put("id", memberDy.getString("id"));
        member.put("number", memberDy.getString("number"));
        member.put("name", memberDy.getString("name"));
        return member;
    }

    private void initPanel() {
        Area varPanel = new Area(VAR_PANEL);
        Area dimPanel = new Area(DIM_PANEL);

        // Variables and dimensions come from item.c.queryConfig, the same path buildParameters
        // later writes to.
        String previewJson = (String)this.getView().getFormShowParameter().getCustomParam(PreviewData);
        //变量列表
        JSONArray varListObject = JSON.parseObject(previewJson).getJSONObject("item")
                .getJSONObject("c").getJSONObject("queryConfig").getJSONArray("varList");
        //查询维度列表
        JSONArray dimListObject = JSON.parseObject(previewJson).getJSONObject("item").getJSONObject("c")
                .getJSONObject("queryConfig").getJSONArray("dimList");
        //构建变量面板
        buildVarPanel(varPanel, varListObject);
        // 构建维度面板
        buildDimPanel(dimPanel, dimListObject);
        // The varList is cached only when non-empty; click and SetParamterValue treat an absent
        // cache as no variables.
        if (varListObject.size() > 0) {
            this.getPageCache().put(VARIABLE_LIST_CACHE, toByteSerialized(varListObject));
        }
        Page page = new Page();
        // Areas are added to the Page in this order: variables first, then dimensions.
        page.addArea(varPanel);
        page.addArea(dimPanel);
        // The page is stored for the view before updatePage, so onGetControl can find elements by
        // sign when their controls are created.
        setPage(this.getView(), page);
        page.updatePage(this.getView());
    }

    private void buildDimPanel(Area dimPanel, JSONArray dimListObject) {
        // With no dimensions, nothing is cached under dimListObject, so click and SetParamterValue
        // skip the dimension loop.
        if (dimListObject == null || dimListObject.isEmpty()) {
            return;
        } else {
            this.getView().getPageCache().put("dimListObject", toByteSerialized(dimListObject));
            List<String> shortNumberList = new ArrayList<>(dimListObject.size());
            for (Object temp : dimListObject) {
                JSONObject dim = (JSONObject)temp;
                shortNumberList.add(dim.get("shortNumber").toString());
            }
            // 获取模型下所有维度信息以及子成员模型
            Map<String, Map<String, String>> allDimMap = getDimMap();
            // A null map means no fidm_model row was found for getDMModelId, and building stops
            // with a business exception.
            if (allDimMap == null) {
                throw new KDBizException(ResManager.loadKDString("查询不到当前体系的维度信息。", "DataSetPreviewPlugin_3", "fi-bcm-formplugin", new Object[0]));
            }
            // Each shortNumber must match the upper-cased keys of allDimMap exactly, or
            // addBaseEditElement throws.
            for (String shortNumber : shortNumberList) {
                addBaseEditElement(dimPanel, shortNumber, allDimMap);
            }
        }
    }

    /**
     * Looks up the fidm_model row for getDMModelId, picks the dimension entity by model type, and
     * returns each dimension of the underlying model keyed by upper-case shortnumber; it also
     * caches the number-to-id map the F7 code uses.
     */
    private Map<String, Map<String, String>> getDimMap() {
        QFilter filter = new QFilter("id", "=", getDMModelId());
        DynamicObject fidmModel = QueryServiceHelper.queryOne("fidm_model", "model,modeltype", filter.toArray());
        if (fidmModel == null) {
            return null;
        }
        long realModelId = fidmModel.getLong("model");
        String modelType = fidmModel.getString("modeltype");
        String dimEntity = "bcm_dimension";
        // EB models read epm_dimension; every other type reads bcm_dimension.
        if (Objects.equals(DisModelTypeEnum.EB.getType(), modelType)) {
            dimEntity = "epm_dimension";
        }
        DynamicObjectCollection dyns = QueryServiceHelper.query(dimEntity, "id,shortnumber,number,name,membermodel,issysdimension",
                new QFilter("model", "=", realModelId).toArray(), "dseq");
        Map<String, Map<String, String>> allDimMap = new HashMap<>(32);
        Map<String, Long> dimF7Map = new HashMap<>(32);
        for (DynamicObject dyn : dyns) {
            String dimensionId = dyn.getString("id");
            // Keys are normalized with Locale.ENGLISH: shortnumber upper case for allDimMap,
            // number lower case for DIMF7MAP and the editor sign, e.g. number "Account" gets sign
            // "account".
            String shortNumber = dyn.getString("shortnumber").toUpperCase(Locale.ENGLISH);
            String dimNumber = dyn.getString("number").toLowerCase(Locale.ENGLISH);
            Map<String, String> dimMap = new HashMap<>(16);
            dimMap.put("id", dimensionId);
            dimMap.put("name", dyn.getString("name"));
            dimMap.put("shortnumber", shortNumber);
            dimMap.put("number", dimNumber);
            // membermodel is translated through DmDimMemberEntityEnum and becomes the entity the
            // member editor is bound to.
            dimMap.put("membermodel", DmDimMemberEntityEnum.getNewEntityNum(dyn.getString("membermodel")));
            allDimMap.put(shortNumber, dimMap);
            dimF7Map.put(dimNumber, Long.parseLong(dimensionId));
        }
        this.getPageCache().put(DIMF7MAP, toByteSerialized(dimF7Map));
        return allDimMap;
    }

    /**
     * Adds one member editor per distinct dimension number; the numbers already used are kept in
     * the page cache across calls.
     */
    private void addBaseEditElement(Area dimPanel, String shortNumber, Map<String, Map<String, String>> allDimMap) {
        Map<String, String> dimMap = allDimMap.get(shortNumber);
        // A shortNumber from the query that is not among the model's dimensions aborts with a
        // "dimension %s does not exist" message.
        if (dimMap == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("不存在维度 %s。",
                    "DataSetPreviewPlugin_2", "fi-bcm-formplugin", new Object[0]),
                    shortNumber));
        }
        String dimNumberCache = this.getPageCache().get(DIMENSION_NUMBER_MAP_CACHE);
        // The first call creates the cache with this dimension; later calls read it and extend it.
        if (dimNumberCache == null) {
            BaseEditElement baseEditElement = createBaseEditElement(dimMap.get("name") + "(" + shortNumber + ")",
                    dimMap.get("number"),
                    dimMap.get("membermodel"));
            dimPanel.addElement(baseEditElement);
            Map<String, String> dimensionNumberMap = new HashMap<>(16);
            dimensionNumberMap.put(dimMap.get("number"), shortNumber);
            this.getPageCache().put(DIMENSION_NUMBER_MAP_CACHE, toByteSerialized(dimensionNumberMap));
            return;
        }
        Map<String, String> dimensionNumberMap = (Map<String, String>) deSerializedBytes(dimNumberCache);
        // A null or empty cached map adds nothing for this dimension.
        if (dimensionNumberMap == null || dimensionNumberMap.isEmpty()) {
            return;
        }
        // A repeated dimension number is skipped, so a dimension listed twice in dimList gets only
        // one editor.
        if (dimensionNumberMap.containsKey(dimMap.get("number"))) {
            return;
        } else {
            BaseEditElement baseEditElement = createBaseEditElement(dimMap.get("name") + "(" + shortNumber + ")",
                    dimMap.get("number"),
                    dimMap.get("membermodel"));
            dimPanel.addElement(baseEditElement);
            dimensionNumberMap.put(dimMap.get("number"), shortNumber);
            this.getPageCache().put(DIMENSION_NUMBER_MAP_CACHE, toByteSerialized(dimensionNumberMap));
        }
    }

    /**
     * The sign is the lower-case dimension number and the entity is the member model, with the
     * label "name(shortNumber)"; these editors take DmSingleF7ServiceHelper styling, not addStyle.
     */
    private BaseEditElement createBaseEditElement(String name, String sign, String entity) {
        BaseEditElement baseEdit = new BaseEditElement(name, sign, entity);
        DmSingleF7ServiceHelper.BuildF7Style(baseEdit);
        baseEdit.setWidth(new LocaleString("185px"));
        return baseEdit;

    }

    /**
     * Builds one editor per variable by valuetype: 1 text, 2 decimal, 4 dimension member, 5 combo;
     * any other valuetype adds nothing. getDimMap is queried once here even when no variable has
     * type 4.
     */
    private void buildVarPanel(Area varPanel, JSONArray variableList) {
        if (variableList == null || variableList.isEmpty()) {
            return;
        } else {
            Map<String, Map<String, String>> allDimMap = getDimMap();
            for (Object dataMap : variableList) {
                JSONObject itemObject = (JSONObject)dataMap;
                // 字符串
                if ("1".equals(itemObject.get("valuetype").toString())) {
                    TextEditElement textEditElement = createTextEditElement(itemObject.get("name").toString(), itemObject.get("number").toString());
                    varPanel.addElement(textEditElement);
                    // 维度变量
                } else if ("4".equals(itemObject.get("valuetype").toString())) {
                    // Only dimension variables need the dimension map, so a missing model fails
                    // here only when such a variable exists.
                    if (allDimMap == null) {
                        throw new KDBizException(ResManager.loadKDString("查询不到当前体系的维度信息。", "DataSetPreviewPlugin_3", "fi-bcm-formplugin", new Object[0]));
                    }
                    // A dimension variable without dim or dim.shortNumber, or whose dimension has
                    // no member model, gets no editor.
                    if (Objects.nonNull(itemObject.getJSONObject("dim")) && Objects.nonNull(itemObject.getJSONObject("dim").getString("shortNumber"))) {
                        String membermodel = allDimMap.get(itemObject.getJSONObject("dim").getString("shortNumber")).get("membermodel");
                        if (Objects.nonNull(membermodel)) {
                            // The sign is the dim's number in lower case, matching the DIMF7MAP
                            // key, so onGetControl gives this editor a member F7.
                            BaseEditElement baseEditElement = createBaseEditElement(itemObject.get("name")+"("+itemObject.getJSONObject("dim").getString("shortNumber")+")", itemObject.getJSONObject("dim").get("number").toString().toLowerCase(), membermodel);
                            varPanel.addElement(baseEditElement);
                        }
                    }
                } else if ("5".equals(itemObject.get("valuetype").toString())) {
                    List<ComboItem> comboItems = new ArrayList<>();
                    // Each entryentity row becomes one option, with enum_name as the label and
                    // enum_number as the value.
                    for (Object arr : itemObject.getJSONArray("entryentity")) {
                        JSONObject tmp =(JSONObject)arr;
                        comboItems.add(new ComboItem(new LocaleString(tmp.get("enum_name").toString()), tmp.get("enum_number").toString()));
                    }
                    ComboEditElement comboEditElement = createComboEditElement(itemObject.getString("name"), itemObject.getString("number"), comboItems);
                    varPanel.addElement(comboEditElement);
                } else if ("2".equals(itemObject.get("valuetype").toString())) {
                    DecimalEditElement textEditElement = createDecimalEditElement(itemObject.get("name").toString(), itemObject.get("number").toString());
                    varPanel.addElement(textEditElement);
                }
            }
        }
    }

    /**
     * 构造字符串变量
     */
    private TextEditElement createTextEditElement(String name, String sign) {
        // Shares addStyle with the decimal and combo editors, so all three are must-fill with a
        // vertical label.
        TextEditElement ele = new TextEditElement(name, sign, "");
        addStyle(ele);
        ele.setEditStyle(3);
        ele.setLock("edit");
        return ele;
    }

    private DecimalEditElement createDecimalEditElement(String name, String sign) {
        // Same as the text editor, except that setEditStyle is not called.
        DecimalEditElement ele = new DecimalEditElement(name, sign, "");
        addStyle(ele);
        ele.setLock("edit");
        return ele;
    }


    /**
     * 构造枚举类型变量
     */
    private ComboEditElement createComboEditElement(String name, String sign, List<ComboItem> comboItems) {
        // ComboEditElement takes the sign before the name, the reverse of the text and decimal
        // constructors.
        ComboEditElement ele = new ComboEditElement(sign, name, comboItems);
        addStyle(ele);
        return ele;
    }

    /**
     * Shared layout for text, decimal and combo editors; the label width grows with the name at
     * 12px per character, plus one extra character.
     */
    private static void addStyle(Element ele) {
        Style sl = new Style();
        Margin mg = new Margin();
        mg.setTop("10px");
        mg.setBottom("30px");
        mg.setRight("0");
        mg.setLeft("20px");
        sl.setMargin(mg);
        String name = ele.getName();
        // Example: a 7-character name gives (7 + 1) * 12 = 96px.
        String labelLength = ((name.length()) + 1) * 12 + "px";
        ele.setLabelWidth(new LocaleString(labelLength));
        ele.setHeight(new LocaleString("40px"));
        ele.setStyle(sl);
        ele.setWidth(new LocaleString("185px"));
        ele.setFontSize(12);
        ele.setFieldTextAlign("left");
        ele.setLabelDirection("v");
        // Marks each styled editor as required on the form.
        ele.setMustInput(true);
    }

    /**
     * True when obj is non-null with at least one entry; SetParamterValue uses it to mean the
     * member is filled.
     */
    public static boolean isEmpty(JSONObject obj) {
        return obj != null && !(obj.size() == 0);
    }

    /**
     * True when obj is non-null and its text is not empty.
     */
    public static boolean isObjEmpty(Object obj) {
        return obj != null && !obj.toString().isEmpty();
    }

    /**
     * True when obj is null or its text is empty, the exact opposite of isObjEmpty.
     */
    public static boolean isObjOrEmpty(Object obj) {
        return obj == null || obj.toString().isEmpty();
    }

}
