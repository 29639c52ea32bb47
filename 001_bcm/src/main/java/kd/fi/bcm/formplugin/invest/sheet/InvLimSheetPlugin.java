/*
 * Drives an investment elimination worksheet shown as a spreadsheet tab. The sheet lays out
 * relation units (merge unit, shareholder, investee and an optional relation type) along a
 * floating row or a floating column, and fills the value cells from calculated extension-dimension
 * data. The user can add relation units, pick members through F7 pickers, fetch and recalculate
 * formulas, run business rules, generate elimination entries and drill into adjustments. Layout
 * positions come from the sheet user objects startRow, startCol and inv_relation_count, and the
 * spread type decides which axis floats. Edits and deletions are collected in page-cache entries
 * keyed by the current tab's cache key plus a suffix; saving reads them, may ask the user to
 * confirm, then writes extension data and the sheet record in one new transaction, after which the
 * entries are cleared.
 */
package kd.fi.bcm.formplugin.invest.sheet;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.google.common.collect.Table;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.Consumer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.spread.F7ItemFillBackArgs;
import kd.bos.form.spread.LookUpDataArgs;
import kd.bos.form.spread.SpreadPostDataInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.helper.ExtDimensionHelper;
import kd.fi.bcm.business.dimension.helper.OrgServiceHelper;
import kd.fi.bcm.business.invest.extdim.InvExtDataSaveService;
import kd.fi.bcm.business.invest.function.QuadraConsumer;
import kd.fi.bcm.business.invest.sheet.InvElimPaperGenerateService;
import kd.fi.bcm.business.invest.sheet.InvElimSpreadGenerateService;
import kd.fi.bcm.business.invest.sheet.InvLimSheetHeadInfo;
import kd.fi.bcm.business.invest.sheet.InvPaperSheetIteratorService;
import kd.fi.bcm.business.invest.sheet.InvSheetDeleteInfo;
import kd.fi.bcm.business.invest.sheet.PositionInfo;
import kd.fi.bcm.business.invest.sheet.formula.InvestFormulaContext;
import kd.fi.bcm.business.invest.sheet.formula.InvestSpreadFormulaHandler;
import kd.fi.bcm.business.papertemplate.PaperTemplateService;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.TreeStructureServiceHelper;
import kd.fi.bcm.business.util.PlatUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.constant.invest.InvestConstant;
import kd.fi.bcm.common.constant.invest.invsheet.InvSheetTemplateConstant;
import kd.fi.bcm.common.constant.invest.sharerela.InvRelationTypeConstant;
import kd.fi.bcm.common.enums.BRExecStatusEnum;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.config.ConfigEnum;
import kd.fi.bcm.common.enums.invest.InvRelaTypeEnum;
import kd.fi.bcm.common.enums.invest.SheetStatusEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.model.MessageInfo;
import kd.fi.bcm.common.model.ResultBox;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.common.util.NumberUtils;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;
import kd.fi.bcm.formplugin.invest.AbstractMultiSheetPlugin;
import kd.fi.bcm.formplugin.invest.multi.SheetTabInfo;
import kd.fi.bcm.formplugin.invest.multi.SheetTabModel;
import kd.fi.bcm.formplugin.report.postman.AbstractReportPostman;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.formplugin.spread.SpreadUtils;
import kd.fi.bcm.formplugin.template.multiview.TempFormulaUtil;
import kd.fi.bcm.formplugin.util.AdjustModelUtil;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;
import kd.fi.bcm.spread.common.variant.Variant;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.event.EventConstant;
import kd.fi.bcm.spread.domain.view.event.NotifyEvent;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;
import kd.fi.bcm.spread.model.UserObject;
import kd.fi.bcm.spread.util.GZIPUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

/**
 * Most methods here are overrides called by the base multi-sheet plugin. Nearly every method
 * re-reads the layout (spread type, start row and column, relation count) from the effective
 * sheet's user objects instead of keeping it in fields, so the sheet model is the single source of
 * layout truth between requests.
 */
public class InvLimSheetPlugin extends AbstractMultiSheetPlugin {
    public static final String SPREADTYPE = "spreadtype";
    public static final String BCM_INVSHEETRELATIONADD="bcm_invsheetrelationadd";
    public static final String UNITORG="unitorg";
    /**
     * Action id for the close callback of the add-relation dialog; closedCallBack matches on it to
     * append a new relation unit to the sheet.
     */
    public static final String BCM_INVSHEETRELATIONADD_CLOSECALLBACK = BCM_INVSHEETRELATIONADD+"_closecallback";
    public static final String START_COL = "startCol";
    public static final String START_ROW="startRow";
    public static final String NAME = "name";
    /**
     * Action id of the single-member F7 opened by openF7; closedCallBack uses it to write the
     * chosen member into the currently selected cell.
     */
    public static final String CELL_F7="cellF7";
    /**
     * Confirm id for the "extension model shared by other templates" prompt raised by
     * checkDeleteData and answered in confirmCallBack.
     */
    private static final String DELETE_CONFIRM＿CALLBACK="delete_confirm＿callback";
    /**
     * Page-cache key, not scoped to the tab, holding "true" or "false" for whether saveExtData
     * clears extension data; when the key is absent saveExtData treats it as true.
     */
    public static final String CLEAR_EXT_DATA="clearExtData";
    /**
     * Suffixes appended to the current tab's cache key. Each entry holds a JSON list built up by
     * the cache methods below and read by checkDeleteData and saveExtData, so deletions survive
     * across requests until the save.
     */
    public static final String DELETECELLS="_deletecells";
    public static final String  DELETEEXTS="_deleteexts";
    public static final String  DELETERELAS="_deleterelas";
    public static final String DELETE_SPREAD_DATA_CALLBACK="delete_spread_data_callback";
    /**
     * Suffix for the comma-joined member numbers of accounts that carry values but are no longer
     * in the extension model; a non-empty value makes saveClick ask before saving.
     */
    private static final String NOT_EXIST_EXT_SETVALUE_NUMBER="not_exist_ext_setvalue_number";
    /**
     * Suffix for the comma-joined row or column positions of those same accounts, which
     * dealNullExtSetData uses to find the cells to clear.
     */
    public static final String NOT_EXIST_EXT_SETVALUE="not_exist_ext_setvalue";
    /**
     * Suffix for the JSON map from account extension id to a (position, member number) pair,
     * collected from edited value cells by collectDeleteData.
     */
    public static final String UPDATEEXTMAP="_updateextmap";
    /**
     * Suffix for the serialized map from member number to data type that checkCellDataType uses to
     * validate input.
     */
    public static final String DATATYPE_MAP_CACHE="datatypeMapCache";

    private static final String CALLBACK_EXECRULE_CONFIRM="callback_execrule_confirm";

    /**
     * Sheet user-object key for the set of column indexes whose saved width is zero;
     * refresh2SpreadClient leaves the widths of those columns untouched.
     */
    public static final String ZERO_COLUMNS="zeroColumns";

    /**
     * Set to true by modifySytle's finally block, by calculate and by the fetch button. Once it is
     * true, modifySytle stops inserting relation rows or columns on the client.
     */
    private Boolean isCalculate = false;
    private static final String YEAR_ID = "yearId";
    private static final String PERIOD_ID = "periodId";
    private static final String NUMBER = "number";
    /**
     * Sheet user-object key that propertyChanged resets to null after a dimension change.
     */
    private static final String HAS_PROCESSED="hasProcessed";
    /**
     * Page-cache flag set to "true" on every dimension change and removed right away for year and
     * period changes, so it stays set only after a change to another property.
     */
    private static final String PROPERTY_CHANGE="propertychange";
    /**
     * Prefix of the page-cache key that holds the display mode for each selected tab id.
     */
    private static final String CACHE_SHOWTYPE = "cache_showtype";
    public static final String SHARECOMPANY = "sharecompany";
    public static final String INVESTCOMPANY = "investcompany";
    /**
     * Never reassigned, so always zero; passed to findHeadCells as the coordinate that does not
     * identify the target when only a row or only a column does.
     */
    private int anyNumber=0;

    @Override
    protected void reportTabSelected(TabSelectEvent evt) {
        super.reportTabSelected(evt);
        // Rebuilds the displayed names for the newly selected tab, then sends back the rows and
        // columns recorded under hiderow and hidecol.
        buildRowData(getCurrentTabModel(), getSpreadModel());
        restoreNoDataRowCol();
        checkPeriod();
    }

    @Override
    protected boolean isExistSheet() {
        // The sheet exists when a bcm_invlimsheetentity record with this tab's report id is found;
        // propertyChanged and itemClick close the form when it is gone.
        return QueryServiceHelper.exists("bcm_invlimsheetentity", getCurrentReportTabInfo().getReportId());
    }

    @Override
    protected void afterLoadReport4WorkPaper() {
        super.afterLoadReport4WorkPaper();
        // Rules assigned to run on open are executed before the layout work. Their ResultBox is
        // discarded, so a failure or an empty rule set is not reported on open.
        execRule(InvSheetTemplateConstant.EexcRuleTypeEnum.EXECWHENOPEN.getCode());//执行规则
        afterRefreshReport();
    }

    @Override
    protected String updateWorkPaperSheetName(String spreadStr) {
        // Only sheets whose status string is "0" are rewritten; any other status returns the
        // stored spread text unchanged.
        if(!"0".equals(getCurrentReportStatus())){
            return spreadStr;
        }
        // The stored text is Base64 of gzip-compressed JSON; dealBase64Str prepares it for
        // decoding. OrderedField keeps sheet and key order, so the rewritten JSON keeps the same
        // layout.
        String ssjson=new String(GZIPUtils.uncompress(Base64.getDecoder().decode(TempFormulaUtil.dealBase64Str(spreadStr))));
        JSONObject ssjsonObject=JSONObject.parseObject(ssjson, Feature.OrderedField);
        JSONObject sheetsNew=new JSONObject();
        // The column counter is shared across all sheets. A zero-width column on a second sheet is
        // therefore recorded at its overall position, not at its index within that sheet.
        AtomicInteger index=new AtomicInteger(0);
        Set<Integer> zeroColumns=Collections.synchronizedSet(new HashSet<>(16));
        Optional.ofNullable(ssjsonObject.getJSONObject("sheets")).ifPresent(sheetsOld->
                sheetsOld.forEach((name, sheetObj)->{
                    JSONObject sheet=(JSONObject)sheetObj;
                    // Only the sheet's name property is cut to its first 30 characters; the map
                    // key stays the full name. A 35-character name keeps the long key but shows 30
                    // characters.
                    sheet.put(NAME, StringUtils.isNotEmpty(name) && name.length() > 30 ? name.substring(0, 30) : name );
                    sheetsNew.put(name,sheet);
                    // 处理零列信息
                    Optional.ofNullable(sheet.get("columns"))
                            .map(JSONArray.class::cast)
                            .ifPresent(columns->columns.forEach(column->{
                                // Null column entries are skipped without advancing the counter,
                                // so they do not shift later indexes.
                                if(column==null){return;}
                                Object sizeStr=((JSONObject)column).get("size");
                                // A column counts as zero-width when its size is numerically zero,
                                // so sizes 0, "0" and 0.00 all qualify.
                                if(isZero(sizeStr)){
                                    zeroColumns.add(index.get());
                                }
                                index.getAndIncrement();
                            }));
                    // 存值不存公式
                    Optional.ofNullable(sheet.getJSONObject("data"))
                            .map(data -> data.getJSONObject("dataTable"))
                            .ifPresent(table->{
                                // 行数,列数
                                int maxRow=table.keySet().stream().mapToInt(Integer::parseInt).max().orElse(-1)+1;
                                // Row keys of dataTable are row numbers as strings; the highest
                                // plus one gives the used row count, or 0 when there are none. The
                                // largest per-row column count likewise gives maxCol.
                                int maxCol=table.values().stream()
                                        .map(colObj->{
                                            JSONObject col=(JSONObject) colObj;
                                            col.forEach((colNum,cellObj)->{
                                                JSONObject cell=(JSONObject) cellObj;
                                                // A cell with a formula loses its value here, and
                                                // then, like every other cell, its formula. Formula
                                                // cells are therefore written out empty, while plain
                                                // cells keep their values.
                                                if(Objects.nonNull(cell.getString("formula"))){
                                                    cell.remove("value");// 有公式，则去掉值
                                                }
                                                cell.remove("formula");//去掉公式
                                            });
                                            // A row's used column count is its highest column key
                                            // plus one; with keys "0", "3" and "7" the row counts
                                            // as 8 columns.
                                            return col.keySet().stream().mapToInt(Integer::parseInt).max().orElse(-1)+1;
                                        }).max(Integer::compareTo).get();
                                // Row and column counts get five spare lines above 41 and a floor
                                // of 46 otherwise. A highest row key of 50 gives maxRow 51 and
                                // rowCount 56; a highest key of 10 gives 46.
                                sheet.put("rowCount",maxRow > 41?maxRow + 5 : 46);
                                sheet.put("columnCount",maxCol > 41?maxCol + 5 : 46);
                            });
                })
        );
        // The zero-width column set is kept on the effective sheet so later column-width changes
        // can skip those columns.
        getEffectiveSheet().putUserObject(ZERO_COLUMNS,zeroColumns);
        ssjsonObject.put("sheets",sheetsNew);
        // 压缩后编码存储
        String spreadjson=new String(Base64.getEncoder().encode(GZIPUtils.compress(JSONObject.toJSONString(ssjsonObject))));
        // The "base64" prefix marks the re-encoded gzip JSON in the same form as the text that was
        // read.
        return "base64" + spreadjson;
    }

    /**
     * Recognises BigDecimal, Integer and numeric strings only; any other type, including Long and
     * Double, counts as non-zero. compareTo is used so that scale does not matter.
     */
    private static boolean isZero(Object v){
        if(v instanceof BigDecimal){
            return ((BigDecimal) v).compareTo(BigDecimal.ZERO)==0;
        }else if(v instanceof Integer){
            return ((Integer) v)==0;
        }else if(v instanceof String && NumberUtils.isNumber((String) v)){
            return new BigDecimal((String) v).compareTo(BigDecimal.ZERO)==0;
        }
        return false;
    }

    /**
     * 底稿加载后续处理
     */
    private void afterRefreshReport() {
        // Loads the template's extension members onto the sheet before the template record is
        // checked.
        Long templateId = LongUtil.toLong(getCurrentReportTabInfo().getTemplateId());
        InvElimPaperGenerateService.getSheetExtMember(getEffectiveSheet(),getModelId(),templateId);
        // 校验 模板是不是删除
        DynamicObject template = QueryServiceHelper.queryOne("bcm_papertemplate"
                , "id,spreadtype"
                , new QFBuilder("id", "=", templateId).toArray());
        // 设置按钮是否禁用
        this.getView().setEnable(template != null, "btn_save",
                "btn_generate", "btn_access", "query_export",
                "btn_row_display","bar_formulaview","btn_addinvrel",
                "btn_linkadjust","btn_upgrade"
                ,"btn_refresh");
        // The toolbar buttons listed above are enabled only while the template record still
        // exists. A deleted template disables them and shows this tip, while the sheet stays open
        // for viewing.
        if (Objects.isNull(template)) {
            this.getView().showTipNotification(ResManager.loadKDString("当前底稿对应模板已删除。", "InvLimSheetPlugin_30", "fi-bcm-formplugin", new Object[0]));
        }
        String spreadType= InvElimPaperGenerateService.getSpreadType(getEffectiveSheet(),templateId);
        // The spread type is cached per tab under the tab cache key plus "_spreadtype".
        getPageCache().put(this.getCurrentTabModel().getCacheKey() + "_" + SPREADTYPE,spreadType);
        int startCol=(int)getEffectiveSheet().getUserObject(START_COL);        //模板起始列 浮动列时为单位归属列，浮动行时为标题列
        int startRow=(int)getEffectiveSheet().getUserObject(START_ROW);//模板起始行 浮动列时为标题行，浮动行时为单位归属列
        // inv_relation_count may be missing, in which case modifySytle derives the count from the
        // sheet size.
        Integer maxFloatIdx=(Integer) getEffectiveSheet().getUserObject("inv_relation_count");//最后一个抵销单元的index
        this.modifySytle(spreadType,startCol,startRow,maxFloatIdx);
        // 设置客户端单元格样式
        Map<String,Object> rangeMap = new HashMap<>(16);
        // Sends one range with the WW style flag set to true; the range starts from the C and RC
        // values shown and spans the sheet's maximum column count.
        rangeMap.put(SpreadProperties.SetCellStyleMethod.C.k(),0);
        rangeMap.put(SpreadProperties.SetCellStyleMethod.RC.k(),1);
        rangeMap.put(SpreadProperties.SetCellStyleMethod.CC.k(),this.getEffectiveSheet().getMaxColumnCount());
        List<Map<String,Object>> rangeList = new ArrayList<>(10);
        rangeList.add(rangeMap);
        Map<String,Object> styleMap = new HashMap<>(16);
        styleMap.put(SpreadProperties.SetCellStyleMethod.WW.k(), Boolean.TRUE);
        Map<String,Object> features = new HashMap<>(16);
        features.put(SpreadProperties.SetCellStyleMethod.RANGE.k(),rangeList);
        features.put(SpreadProperties.SetCellStyleMethod.STYLE.k(),styleMap);
        SpreadClientInvoker.invokeSetCellStyleMethod(this.getClientViewProxy(), "report", Lists.newArrayList(features));
        // Caches the spread model after the client calls so that the page cache holds the sheet in
        // its updated state.
        cacheSpreadModel();
    }

    private void modifySytle(String spreadType,int startCol,int startRow, Integer maxFloatIdx) {
        try{
            String reportStatus=getCurrentReportStatus();
            SheetStatusEnum status=SheetStatusEnum.getStatusEnumBy(reportStatus);
            // A copied STORAGE sheet is recognised by the fromCopy key being present in the
            // sheet's user objects, whatever its value.
            boolean fromCopy=status==SheetStatusEnum.STORAGE && getEffectiveSheet().getUserObject().containsKey("fromCopy");
            // Insertion runs only for AUTO sheets or copied STORAGE sheets with a non-empty table.
            // The finally block sets isCalculate even on this early return, so the body runs at
            // most once per plugin instance.
            if(isCalculate || (!fromCopy && status!=SheetStatusEnum.AUTO) ||getEffectiveSheet().getTable().isEmpty()){return;}
            // One relation slot is not inserted, so only the slots beyond the first are added on
            // the client.
            final int orgNumber=1;
            if(!isFloatRow(spreadType)){// 浮动列
                // In float-column layout without a stored count, every column from startCol to the
                // last is treated as a relation unit. With startCol 2 and a count of 4, three
                // columns are inserted on the client starting at index 3.
                if(Objects.isNull(maxFloatIdx)){maxFloatIdx=getEffectiveSheet().getMaxColumnCount()-startCol;}
                if(maxFloatIdx > orgNumber){ frontInsertCols(startCol + 1, maxFloatIdx - orgNumber); }
            }else{
                // Float-row layout mirrors this along rows, inserting count minus one rows after
                // startRow.
                if(Objects.isNull(maxFloatIdx)){maxFloatIdx=getEffectiveSheet().getMaxRowCount()-startRow;}
                if(maxFloatIdx > orgNumber){ frontInsertRows(startRow + 1, maxFloatIdx - orgNumber); }
            }
        }finally {
            setCalculate(true);
        }
    }

    /**
     *
     * @param invRelaType 投资关系类型
     */
    @Override
    public int getInvRelasCount(String invRelaType) {
        // Counts active, non-deleted investment relations of the given type for the current model,
        // scenario, year and period and the merge unit's base entity member; returns the record
        // count, 0 when none match.
        Map<String, Long> filterMap = commonFilterMap();
        Long orgId=filterMap.get("bcm_entitymembertree");
        Long yearId=filterMap.get("bcm_fymembertree");
        Long periodId=filterMap.get("bcm_periodmembertree");
        Long sceneId=filterMap.get("bcm_scenemembertree");

        QFBuilder qf=new QFBuilder();
        qf.add("model","=",getModelId());
        qf.add("scenario","=", sceneId);
        qf.add("year","=",yearId);
        qf.add("period","=",periodId);
        qf.add("isdelete","=","0");
        qf.add("invrelatype","=",invRelaType);
        qf.add("orgunit","=", TreeStructureServiceHelper.getEntityBaseMemberId(orgId));

        DynamicObjectCollection relas=QueryServiceHelper.query("bcm_invrelation","invrelatype,"
                        +"shareholder.id,investeecompany.id,"
                        +"shareholder.number,investeecompany.number,"
                        +"investeecompany.longnumber,"
                +"shareholder.name,investeecompany.name"
                , qf.toArray());
        return relas.isEmpty()?0:relas.size();
    }

    /**
     * 前端表格插入列
     * @param list
     */
    private void  frontInsertCols(List<Integer> list){
        // Sends the given indexes as the data list of a single insert-column call on the client
        // spread named report.
        LinkedHashMap<String, Object> map= new LinkedHashMap<>();
        List<Integer> insertRowList = new ArrayList<>(list);
        map.put("data", insertRowList);
        SpreadClientInvoker.invokeInsertCol(this.getClientViewProxy(), "report", map);
    }

    /**
     * 前端表格插入列
     * @param index
     * @param count
     */
    private void  frontInsertCols(int  index,int count){
        LinkedHashMap<String, Object> map= new LinkedHashMap<>();
        // Sends a single {index, count} entry, so count columns are inserted at index in one call.
        List<Map<String, Integer>> insertRowList = new ArrayList<>(16);
        Map<String, Integer> param = new HashMap<>(16);
        param.put("index",index);
        param.put("count",count);
        insertRowList.add(param);
        map.put("data", insertRowList);
        SpreadClientInvoker.invokeInsertCol(this.getClientViewProxy(), "report", map);
    }

    /**
     * 前端表格插入行
     * @param index
     * @param count
     */
    private void  frontInsertRows(int  index,int count){
        LinkedHashMap<String, Object> map= new LinkedHashMap<>();
        // Same shape as the column version, but inserts count rows at index.
        List<Map<String, Integer>> insertRowList = new ArrayList<>(16);
        Map<String, Integer> param = new HashMap<>(16);
        param.put("index",index);
        param.put("count",count);
        insertRowList.add(param);
        map.put("data", insertRowList);
        SpreadClientInvoker.invokeInsertRow(this.getClientViewProxy(), "report", map);
    }

    /**
     * 前端表格插入行
     * @param list
     */
    private void  frontInsertRows(List<Integer> list){
        LinkedHashMap<String, Object> map= new LinkedHashMap<>();
        List<Integer> insertRowList = new ArrayList<>(list);
        map.put("data", insertRowList);
        SpreadClientInvoker.invokeInsertRow(this.getClientViewProxy(), "report", map);
    }

    /**
     *在底部追加行
     *  @param list
     */
    private void frontInsertRowsBottom(List<Integer> list) {
        LinkedHashMap<String, Object> map= new LinkedHashMap<>();
        List<Integer> insertRowList = new ArrayList<>(list);
        map.put("data", insertRowList);
        // The dir "bottom" option is the only difference from frontInsertRows(List); findCells
        // uses it when a floating-row relation unit is added.
        map.put("dir", "bottom");
        SpreadClientInvoker.invokeInsertRow(this.getClientViewProxy(), "report", map);
    }

    /**
     * 属性改变事件
     * @param e
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // When the sheet record is gone, the list page whose id came in as the pageId parameter
        // gets focus and the error, and this form closes without handling the change.
        if (!isExistSheet()) {
            IFormView list = getView().getMainView().getView((String) this.getFormCustomParam("pageId"));
            if (list != null) {
                list.activate();
                list.showErrorNotification(ResManager.loadKDString("底稿不存在或已删除，请重新生成！", "InvLimSheetPlugin_13", "fi-bcm-formplugin",new Object[0]));
                this.getView().sendFormAction(list);
            }
            this.getView().close();
            return;
        }
        ThreadCache.put("needCheckPerm", Boolean.TRUE);
        // A change from a null old value is the initial fill of the field and is ignored.
        if(e.getChangeSet()[0].getOldValue() == null ){
            return;
        }
        // 清空维度值时还原为原值
        if(e.getChangeSet()[0].getNewValue() == null){
            DynamicObject member = (DynamicObject)e.getChangeSet()[0].getOldValue();
            // Putting the old member back without calling super means the report is neither
            // reloaded nor redrawn.
            this.getModel().getDataEntity().set(e.getProperty().getName(),member);
            return;
        } else{
            super.propertyChanged(e);
        }

        String propertyName = e.getProperty().getName();
        getPageCache().put(PROPERTY_CHANGE,"true");
        switch (propertyName){
            // Year and period ids are copied into the form's custom parameters so later requests
            // see them; for these two properties the propertychange flag is removed again.
            case "bcm_fymembertree":
                getPlugin().getView().getFormShowParameter().setCustomParam(YEAR_ID,((DynamicObject)this.getModel().getValue(propertyName)).getLong("id"));
                getPageCache().remove(PROPERTY_CHANGE);
                break;
            case "bcm_periodmembertree":
                getPlugin().getView().getFormShowParameter().setCustomParam(PERIOD_ID,((DynamicObject)this.getModel().getValue(propertyName)).getLong("id"));
                getPageCache().remove(PROPERTY_CHANGE);
                break;
            case "bcm_scenemembertree":
                break;
            default:
                break;

        }
        // Clearing hasProcessed lets the sheet be processed again for the new dimension values.
        // The steps below then rebuild names, reload the report, push values, reapply layout and
        // finally force the page cache out.
        getEffectiveSheet().putUserObject(HAS_PROCESSED, null);//变化后允许二次处理
        this.buildRowData(getCurrentTabModel(), getSpreadModel());
        this.refreshReport();
        updateClientSpreadValues();
        afterRefreshReport();
        forcePushCache();
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        if (!isExistSheet()) {
            IFormView list = getView().getMainView().getView((String) this.getFormCustomParam("pageId"));
            if (list != null) {
                list.activate();
                list.showErrorNotification(ResManager.loadKDString("底稿不存在或已删除，请重新生成！", "InvLimSheetPlugin_13", "fi-bcm-formplugin",new Object[0]));
                this.getView().sendFormAction(list);
            }
            this.getView().close();
            return;
        }
        // Notifications are switched on before the base class handles the click; calculate
        // switches them off again while formulas run.
        setNotifyFlag(true);
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "btn_save":
                doSave();
                break;
            case "bar_formulaview":
                beforeShowFormulaView();
                String operation = ResManager.loadKDString("打开公式视图", "InvLimSheetPlugin_9", "fi-bcm-formplugin",new Object[0]);
                this.writeOperationLog(operation, ResultStatusEnum.SUCCESS.getName());
                break;
            case "btn_refresh":
                ThreadCache.put("needCheckPerm", Boolean.TRUE);
                this.refresh();
                break;
            case "btn_row_name":
            case "btn_row_number":
            case "btn_row_numname":
                // The three display buttons share one path: the chosen key is stored as this tab's
                // display mode and the names are redrawn.
                cacheShowtype(itemKey);
                changeDisplay();
                break;
            case "btn_access":
                // checkPeriod returning true blocks the action.
                if (checkPeriod()) {
                    return;
                }
                // Fetching marks the layout as done, so a later refresh does not insert relation
                // columns or rows a second time.
                setCalculate(true);
                if (this.isModified()) {
                    // Unsaved edits trigger a save prompt; confirmCallBack either saves or
                    // discards the edits and then calculates.
                    showConfirm(ResManager.loadKDString("数据已经发生变化,是否进行保存？", "InvLimSheetPlugin_4", "fi-bcm-formplugin",new Object[0]), "calculate_confirm");
                } else {
                    this.calculate();
                }
                break;
            case "btn_generate":
                if (checkPeriod()) {
                    return;
                }
                // generate may only open a confirm dialog, so hiding the loading indicator here
                // does not wait for the user's answer.
                this.getView().showLoading(new LocaleString(ResManager.loadKDString("生成中...", "InvLimSheetPlugin_1", "fi-bcm-formplugin",new Object[0])));
                this.generate();
                this.getView().hideLoading();
                break;
            case "btn_addinvrel":
                this.addinvrel();
                break;
            case "btn_linkadjust":
                this.linkAdjust();
                break;
            case "btn_upgrade":
                upgrade();
                break;
            case "btn_execrule":
                // Same save-or-discard prompt as fetch, resolved in confirmCallBack under
                // CALLBACK_EXECRULE_CONFIRM.
                if (isModified()){
                    showConfirm(ResManager.loadKDString("数据已经发生变化,是否进行保存？", "InvLimSheetPlugin_4", "fi-bcm-formplugin",new Object[0]), CALLBACK_EXECRULE_CONFIRM);
                }else {
                    execRule();
                }
                break;
            default:
                break;
        }
    }

    private void execRule() {
        // Any message from execRule(String) (no template, no assigned rules, nothing run) is shown
        // and nothing else happens. Otherwise each returned record's execstatus is compared with
        // FAILED and the failed rules are listed; the sheet refreshes whenever at least one record
        // came back.
        ResultBox resultBox= execRule(InvSheetTemplateConstant.EexcRuleTypeEnum.MANUAL.getCode());
        List<MessageInfo> messageList=resultBox.getMessageList();
        StringJoiner message=new StringJoiner("\n");
        if(CollectionUtils.isNotEmpty(messageList)){
            messageList.stream().forEach(ms->message.add(ms.getMessage()));
            getView().showTipNotification(message.toString());
        }else{
            Object[] results=(Object[])resultBox.getData();
            StringJoiner msg=new StringJoiner(",");
            if(results.length>0){
                List<Long> failedIds=Arrays.stream(results).filter(record ->
                        BRExecStatusEnum.FAILED.getIndex().equals(((DynamicObject)record).get("execstatus")))
                        .map(record->((DynamicObject)record).getLong("bizrule"))
                        .collect(Collectors.toList());
                if(CollectionUtils.isNotEmpty(failedIds)){//执行失败
                    // Rule numbers are looked up by the failed bizrule ids and joined with commas
                    // into one message.
                    DynamicObjectCollection bizrules=QueryServiceHelper.query("bcm_bizruleentity","id,number",new QFilter[]{
                            new QFilter("id","in",failedIds)});
                    bizrules.stream().forEach(rule->msg.add(rule.getString(NUMBER)));
                    String msgStr=msg.toString();
                    getView().showTipNotification(String.format(ResManager.loadKDString("规则【%s】执行失败，请前往业务规则列表查看【执行情况】",
                            "InvLimSheetPlugin_33", "fi-bcm-formplugin", new Object[0]),msgStr));
                }else{//成功
                    getView().showSuccessNotification(ResManager.loadKDString("执行规则成功！",
                            "InvLimSheetPlugin_32", "fi-bcm-formplugin", new Object[0]));
                }
                refresh();
            }
        }
    }

    @Override
    protected void doSave() {
        // Saving goes ahead only when the period check passes and saveCheck finds no duplicate
        // relation units.
        if (!checkPeriod()){
            if(!saveCheck()){
                saveClick();
            }
        }
    }

    private ResultBox execRule(String execType) {
        // Returns a ResultBox that carries either one explanatory message or, on success, the
        // array of execution records produced by excBizRule.
        ResultBox resultBox=ResultBox.of();
        // 加载模板
        QFBuilder qfBuilder = new QFBuilder("id", "=", LongUtil.toLong(getCurrentReportTabInfo().getTemplateId()));
        DynamicObject template = QueryServiceHelper.queryOne("bcm_papertemplate"
                , InvSheetTemplateConstant.getExcRuleFields()
                , qfBuilder.toArray());
        if(template==null){
            resultBox.add(ResManager.loadKDString("模板为空，请检查数据。",
                    "InvLimSheetPlugin_36", "fi-bcm-formplugin", new Object[0]));
        }else{
            Map<String, Long> filterMap = commonFilterMap();
            Long orgId=filterMap.get("bcm_entitymembertree");
            Long yearId=filterMap.get("bcm_fymembertree");
            Long periodId=filterMap.get("bcm_periodmembertree");
            Long sceneId=filterMap.get("bcm_scenemembertree");
            InvElimPaperGenerateService paperGenService=new InvElimPaperGenerateService(getModelId(),sceneId,yearId,periodId,orgId);
            // Only rules assigned to this template for the given execution type are run.
            List<DynamicObject> templateRule=paperGenService.getTemplateAssignRule(Collections.singletonList(template.getLong("id")),execType);
            if(CollectionUtils.isNotEmpty(templateRule)){
                // The template's process number is passed to the rule run along with the rules.
                String processNumber=template.getString("process.number");
                Object[] result=paperGenService.excBizRule(template,processNumber,templateRule);
                if(result.length==0){
                    resultBox.add(ResManager.loadKDString("当前模板没有可调用的规则，请检查相关配置。",
                            "InvLimSheetPlugin_35", "fi-bcm-formplugin", new Object[0]));
                }else{
                    resultBox.setData(result);
                }
            }else{
                resultBox.add(ResManager.loadKDString("当前模板分配规则为空，请检查相关配置。",
                        "InvLimSheetPlugin_37", "fi-bcm-formplugin", new Object[0]));
            }
        }
        return resultBox;
    }

    @Override
    public void saveClick() {
        // 校验是否有需要清除的扩展数据
        if(checkNullExtSetCell()){
            // The two checks run in this order and each may end in a confirm dialog.
            // confirmCallBack picks up at the matching callback and calls saveOp itself, so
            // returning here only defers the save.
            return;
        }
        // 有删除数据时，校验拓展维模型是否被其他模板引用
        if(checkDeleteData())
        {
            return;
        }
        saveOp();
    }

    private boolean checkNullExtSetCell(){
        // The cached numbers come from afterSpreadEventHandle and are cleared by
        // dealNullExtSetData.
        String extCellNumbers=getPageCache().get(this.getCurrentTabModel().getCacheKey()+NOT_EXIST_EXT_SETVALUE_NUMBER);
        if(StringUtils.isNotEmpty(extCellNumbers)){//配置了未被扩展模型中包含的成员对应cell有值
            this.showConfirm(String.format(ResManager.loadKDString("当前模板引用模型已不包含%s成员，是否清除该数据？",
                    "InvLimSheetPlugin_26", "fi-bcm-formplugin", new Object[0]),extCellNumbers),DELETE_SPREAD_DATA_CALLBACK);
            return true;
        }
        return false;
    }

    private boolean checkDeleteData(){
        StringBuilder msg=new StringBuilder();
        String[] selectFields=InvSheetTemplateConstant.getSelectFields();
        QFBuilder qfBuilder = new QFBuilder("id", "=", LongUtil.toLong(getCurrentReportTabInfo().getTemplateId()));
        DynamicObject template =  QueryServiceHelper.queryOne("bcm_papertemplate",String.join(",",selectFields), qfBuilder.toArray());
        List<Object> deleteRelasList=getDeleteList(DELETERELAS);
        List<Object> deleteExtsList=getDeleteList(DELETEEXTS);
        List<Object> deleteCellsList=getDeleteList(DELETECELLS);
        // The shared-model check is needed only for a save that deletes relations, extension
        // members or cells on a template that still exists.
        if(Objects.nonNull(template)&&(CollectionUtils.isNotEmpty(deleteRelasList)
                || CollectionUtils.isNotEmpty(deleteExtsList)||CollectionUtils.isNotEmpty(deleteCellsList))){
            Long extModelId=template.getLong("extdimid");
            qfBuilder.clear();
            qfBuilder=new QFBuilder("extdimid","=",extModelId);
            DynamicObjectCollection refTemplates=QueryServiceHelper.query("bcm_papertemplate",String.join(",",selectFields),qfBuilder.toArray());
            // More than one template with the same extdimid means the extension data is shared.
            // The Yes, No or Cancel answer decides in confirmCallBack whether that data is
            // cleared.
            if(CollectionUtils.isNotEmpty(refTemplates) && refTemplates.size()>1){//同一拓展维模型被多个模板引用
                msg.append(ResManager.loadKDString("该模板对应拓展维模型被其他模板引用，是否清除底稿相关拓展数据？",
                                "InvLimSheetPlugin_25", "fi-bcm-formplugin", new Object[0]));
                getView().showConfirm(msg.toString(), MessageBoxOptions.YesNoCancel,
                        new ConfirmCallBackListener(DELETE_CONFIRM＿CALLBACK, this));
                return true;
            }
        }
        return false;
    }

    /**
     * 处理拓展维模型不一致问题
     */
    private void upgrade(){
        // Upgrade is recognised by the NEWDATA_2.0 key being present on sheet 0; its value is
        // null.
        Sheet sheet=getSpreadModel().getBook().getSheet(0);
        // 是否存在2.0推送标记
        if(sheet.getUserObject().containsKey("NEWDATA_2.0"))
        {
            getView().showSuccessNotification(ResManager.loadKDString("底稿保存拓展维模型数据已升级，无需再升级。",
                            "InvLimSheetPlugin_24", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        try{
            // Extension data and the sheet's serialized model are written in one new transaction.
            // saveExtData adds the NEWDATA_2.0 key first, so the saved data includes the marker.
            // On any exception the error text is shown and the sheet is not refreshed.
            PlatUtil.executeWithTXNew(tx->{
                // 保存拓展维表及分录
                saveExtData();
                // 更新 bcm_invlimsheetentity.data
                DynamicObject daft = BusinessDataServiceHelper.loadSingle(getCurrentReportTabInfo().getReportId(),
                        "bcm_invlimsheetentity");
                daft.set("data", JsonSerializerUtil.toJson(getSpreadModel()));
                SaveServiceHelper.save(daft.getDynamicObjectType(),new Object[]{daft});
            });
        }catch (Exception e){
            this.getView().showErrorNotification(e.getMessage());
            return;
        }
        refresh();
        changeDisplay();
        getView().showSuccessNotification(ResManager.loadKDString("底稿保存拓展维模型数据升级完成。",
                "InvLimSheetPlugin_20", "fi-bcm-formplugin", new Object[0]));
    }

    @Override
    protected boolean saveCheck() {
        // A non-empty duplicate set blocks the save: returning true tells doSave not to save.
        Set<String> checkRs=checkRelationRepeat();
        if(!checkRs.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("投资关系有重复，无法进行保存操作。",
                    "InvLimSheetPlugin_20", "fi-bcm-formplugin", new Object[0]));
        }
        return !checkRs.isEmpty();
    }

    private Set<String> checkRelationRepeat() {
        // Walks every relation unit and builds its key from unit, shareholder, investee, relation
        // type and category; units missing any of the three member numbers are ignored. A key seen
        // a second time adds a readable label to the result. Two units with shareholder B and
        // investee C of the same type give "B->C", or "TypeName->B->C" when a separate
        // relation-type cell exists.
        Sheet sheet=getEffectiveSheet();
        String spreadType=InvElimPaperGenerateService.getSpreadType(sheet,LongUtil.toLong(getCurrentReportTabInfo().getTemplateId()));
        // 存放抵销单元key
        Set<String> relationSet=new HashSet<>(16);
        Set<String> rs=new HashSet<>(16);
        InvPaperSheetIteratorService invPaperSheetIteratorService=new InvPaperSheetIteratorService(sheet,spreadType);
        invPaperSheetIteratorService.iterationRelationCell((rltCell,orgCell,shareholderCell,investedCell)->{
            String unitOrg=(String) orgCell.getUserObject("number");
            String shareholder=(String)shareholderCell.getUserObject("number");
            String investOrg=(String)investedCell.getUserObject("number");
            if(Objects.isNull(unitOrg) || Objects.isNull(shareholder) || Objects.isNull(investOrg)){
                return;
            }
            String relationType=(String)rltCell.getUserObject(InvRelaTypeEnum.class.getSimpleName());
            String categorized = InvElimSpreadGenerateService.getCategorized(rltCell);
            String unitKey=InvElimSpreadGenerateService.packRelaKey(unitOrg,shareholder,investOrg,relationType,categorized);
            // 抵销单元重复
            if(!relationSet.add(unitKey)){
                // The relation cell is the same object as the org cell when the layout has no
                // separate relation-type cell, so only the two companies are named.
                boolean flag = rltCell == orgCell;
                if (flag) {
                    rs.add(String.join("->",shareholder, investOrg));
                } else {
                    String rltName=(String)rltCell.getUserObject("name");
                    rs.add(String.join("->",rltName,shareholder, investOrg));
                }
            }
        });
        return rs;
    }

    /**
     * 添加投资单元
     */
    private void addinvrel() {
        // 过滤条件
        Map<String,Long> filterMap=commonFilterMap();
        Long orgId=filterMap.get("bcm_entitymembertree");
        Long yearId=filterMap.get("bcm_fymembertree");
        Long periodId=filterMap.get("bcm_periodmembertree");
        Long sceneId=filterMap.get("bcm_scenemembertree");

        // The modal gets the current model, scenario, year, period, merge unit and template; its
        // returned map is handled in closedCallBack under BCM_INVSHEETRELATIONADD_CLOSECALLBACK.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(BCM_INVSHEETRELATIONADD);
        formShowParameter.setCustomParam("model",getModelId());//模型
        formShowParameter.setCustomParam("period",periodId);//期间
        formShowParameter.setCustomParam("scenario",sceneId);//场景
        formShowParameter.setCustomParam("year",yearId);//年
        formShowParameter.setCustomParam(UNITORG,orgId);//合并单位

        Long templateId=LongUtil.toLong(getCurrentReportTabInfo().getTemplateId());
        formShowParameter.setCustomParam("templateId",templateId);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, BCM_INVSHEETRELATIONADD_CLOSECALLBACK));
        this.getView().showForm(formShowParameter);
    }

    /**
     * 生成
     */
    private void generate() {
        //如果数据已经发生变化,是否进行保存？
        if (this.isModified()) {
            this.showConfirm(ResManager.loadKDString("数据已经发生变化,是否进行保存？",
                    "InvLimSheetPlugin_4", "fi-bcm-formplugin",new Object[0]), "generate_confirm");
        } else {
            // Without unsaved edits, the list is flagged for refresh, the status bar is cleared
            // and entries are generated straight away.
            setRefreshListFlag();
            setReportStausBar(null);
            generateEntry();
        }
    }

    /**
     * 生成分录
     */
    private Tuple<Integer,Set<Long>,String> generateEntry() {
        long modelId = getModelId();
        Map<String,Long> filterMap=commonFilterMap();
        Long orgId=filterMap.get("bcm_entitymembertree");
        Long yearId=filterMap.get("bcm_fymembertree");
        Long periodId=filterMap.get("bcm_periodmembertree");
        Long sceneId=filterMap.get("bcm_scenemembertree");
        // The generation service takes a list; here the list holds only this tab's sheet record,
        // freshly loaded from the database rather than from the page model.
        List<DynamicObject> sheetList=Collections.singletonList(BusinessDataServiceHelper.loadSingle(getCurrentReportTabInfo().getReportId(), "bcm_invlimsheetentity"));
        // 校验 模板是不是删除
        String msg = validTemplates(sheetList);
        // A non-empty message means the sheet's template was deleted, so nothing is generated and
        // null is returned.
        if (StringUtils.isNotEmpty(msg)) {
            this.getView().showErrorNotification(msg);
            return null;
        }
        //手动生成抵销分录
        InvElimSpreadGenerateService elimCreateService=new InvElimSpreadGenerateService(modelId,sceneId,yearId,periodId,orgId,sheetList);
        // The result tuple carries the number of entries created (p1), the ids of templates that
        // succeeded (p2) and an error message (p3). An error is shown but does not stop the steps
        // below.
        Tuple<Integer,Set<Long>,String> result=elimCreateService.generate();
        //错误信息
        String errMsg=result.p3;
        if(StringUtils.isNotEmpty(errMsg)){
            this.getView().showErrorNotification(errMsg);
        }
        // A negative count is treated as zero, so only a positive count shows the success toast
        // and writes the operation log.
        int resultP1=result.p1 < 0 ? 0 : result.p1;
        Set<Long> successIds=result.p2;
        //是否需要更新底稿from状态
        if(!successIds.isEmpty()){
            // A sheet whose template succeeded and whose from status is STORAGE is switched to
            // HAND and saved; sheets already in another status are saved unchanged.
            sheetList.stream().filter(sheet->successIds.contains(sheet.getLong("template.id")) && SheetStatusEnum.STORAGE.status().equals(sheet.getString("from")))
                    .forEach(e->e.set("from",SheetStatusEnum.HAND.status()));
            SaveServiceHelper.save(sheetList.toArray(new DynamicObject[0]));
        }
        if( resultP1 > 0){
            getView().showSuccessNotification(String.format(ResManager.loadKDString("生成%s个抵销分录,请进入调整抵销分录界面查看。",
                            "InvLimSheetPlugin_11", "fi-bcm-formplugin",new Object[0]),Math.max(resultP1,0)),3000);
            writeOperationLog(String.format(ResManager.loadKDString("生成%s个抵销分录", "InvLimSheetPlugin_12", "fi-bcm-formplugin",new Object[0]), Math.max(resultP1,0)), ResultStatusEnum.SUCCESS.getName());
        }
        return result;
    }

    /**
     * 校验生成抵销分录前底稿模板
     */
    private String validTemplates(List<DynamicObject> sheetList) {
        // Collects one line for each sheet whose template reference is null; an empty string means
        // every template exists.
        StringBuilder logMsg = new StringBuilder();
        sheetList.forEach(e -> {
            if (e.get("template") == null) {
                logMsg.append(String.format(ResManager.loadKDString("底稿【%s】模板已删除，无法生成分录。", "InvelimSheetListPlugin_24", "fi-bcm-formplugin", new Object[0]), e.getString("number")))
                        .append("\n");
            }
        });
        return logMsg.toString();
    }

    /**
     * 单据界面回调
     * @param evt
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        Object returnData = evt.getReturnData();
        String actionId = evt.getActionId();
        // A null return value means the dialog was closed without a choice, and nothing happens.
        if (BCM_INVSHEETRELATIONADD_CLOSECALLBACK.equals(actionId) && returnData != null) {
            Map<String,Object> returnDataMap = (Map)returnData;

            // The dialog returns the company ids under sharecompany and investcompany plus the
            // relation-type record under relationtype.
            Long shareCompanyId= (Long)returnDataMap.get(SHARECOMPANY);
            Long investCompanyId=(Long) returnDataMap.get(INVESTCOMPANY);
            if (shareCompanyId==null || investCompanyId==null) {
                this.getView().showErrorNotification(ResManager.loadKDString("投资单位或被投资单位不存在，请重新选择！",
                        "InvLimSheetPlugin_22", "fi-bcm-formplugin",new Object[0]));
                return;
            }
            DynamicObject relationTypeDy = (DynamicObject)returnDataMap.get("relationtype");
            // The shareholder is read from the intercompany tree and the investee from the entity
            // tree.
            DynamicObject shareholderDy = BusinessDataServiceHelper.loadSingle(shareCompanyId,"bcm_icmembertree");
            DynamicObject investeeCompanyDy = BusinessDataServiceHelper.loadSingle(investCompanyId,"bcm_entitymembertree");

            if (this.checkIndependent(shareholderDy,investeeCompanyDy)) {
                this.getView().showErrorNotification(ResManager.loadKDString("投资单位或被投资单位为非独立法人，请重新选择！",
                        "InvLimSheetPlugin_23", "fi-bcm-formplugin",new Object[0]));
                return;
            }
            // 投资单位和被投资单位不能为同一单位
            String number = shareholderDy.getString(NUMBER);
            String investNumber = investeeCompanyDy.getString(NUMBER);
            // The two companies are compared by member number, so the same unit picked in both
            // trees is rejected.
            if (number.equals(investNumber)) {
                this.getView().showErrorNotification(ResManager.loadKDString("投资单位和被投资单位不能为同一单位，请重新选择！",
                        "InvLimSheetPlugin_21", "fi-bcm-formplugin",new Object[0]));
                return;
            }

            String spreadType= InvElimPaperGenerateService.getSpreadType(getEffectiveSheet(),
                    LongUtil.toLong(getCurrentReportTabInfo().getTemplateId()));
            // floatCount is the number of relation units before this one, and the new unit takes
            // position floatCount + 1. With 3 units, the count becomes 4, the fourth unit is
            // appended, and addSpreadStyle receives 3, which places the unit at startCol + 3 or
            // startRow + 3.
            int floatCount = (int)getEffectiveSheet().getUserObject("inv_relation_count");
            int startCol=(int)getEffectiveSheet().getUserObject(START_COL);
            int startRow=(int)getEffectiveSheet().getUserObject(START_ROW);
            // Marks the sheet modified so that fetching, generating or running rules asks to save
            // first.
            setModified(true);
            Map<String,Long> filterMap=commonFilterMap();
            Long orgId=filterMap.get("bcm_entitymembertree");
            Long yearId=filterMap.get("bcm_fymembertree");
            Long periodId=filterMap.get("bcm_periodmembertree");
            Long sceneId=filterMap.get("bcm_scenemembertree");
            InvestFormulaContext context=new InvestFormulaContext(getModelId(),sceneId,yearId,periodId);
            context.setSheet(getSpreadModel());
            context.setMergeOrgId(orgId);
            context.setFlowRow(isFloatRow(spreadType));

            InvestSpreadFormulaHandler formulaHandler= new InvestSpreadFormulaHandler(context);

            String relationType = relationTypeDy.getString("number");
            String categorized = relationTypeDy.getString("categorized");
            InvLimSheetHeadInfo headInfo = new InvLimSheetHeadInfo(relationType,categorized);
            headInfo.setShareholder(shareholderDy.getLong("id"),shareholderDy.getString("number"),shareholderDy.getString("name"));
            headInfo.setInvestedCompany(investeeCompanyDy.getLong("id"), investeeCompanyDy.getString("number"), investeeCompanyDy.getString("name"));
            headInfo.setRelationTypeName(relationTypeDy.getString("name"));
            // 投资关系计数+1
            getEffectiveSheet().putUserObject("inv_relation_count",floatCount+1);
            formulaHandler.addEndRowOrCol(floatCount + 1,startRow,startCol);
            setFloatStaus(true);
            cacheSpreadModel();
            formulaHandler.updateInvestRelaHead(startRow,startCol,floatCount + 1,headInfo);
            addSpreadStyle(spreadType,floatCount,startCol,startRow);
        }else if(CELL_F7.equals(actionId) && returnData!=null){
            // CELL_F7 result: the picked member's number, id and name go into the selected cell's
            // user objects, and the cell shows them in the current display mode.
            int r=getSpreadSelector().getStartRow();
            int c=getSpreadSelector().getStartCol();
            DynamicObject memberObject=(DynamicObject)returnData;
            String hdname = memberObject.getString("name");
            String hdnumber = memberObject.getString("number");
            Long hdid=memberObject.getLong("id");
            Cell cell=getEffectiveSheet().getCell(r,c);
            cell.setUserObject("number",hdnumber);
            cell.setUserObject("id",hdid);
            cell.setUserObject("name",hdname);
            List<Map<String, Object>> cellValues = new ArrayList<>(16);
            buildSingleCellData(cellValues,cell,hdname,hdnumber);
            if(!cellValues.isEmpty()){
                SpreadClientInvoker.invokeUpdataValueMethod(this.getClientViewProxy(), "report", cellValues);
            }
            this.cacheSpreadModel();
        }
    }

    //校验是否是独立单位
    private boolean checkIndependent(DynamicObject shareholdCompanyDy,DynamicObject investeeCompanyDy) {
        // Returns true when either side is not an independent legal unit. The investee's flag
        // comes from its own record; the shareholder's is read from the entity-tree member with
        // the same number in this model whose storage type is STORAGE.
        boolean investeeIsDep = investeeCompanyDy.getBoolean("isindependentorg");
        QFBuilder qfBuilder = new QFBuilder("model","=",getModelId());
        qfBuilder.add(NUMBER,"in",shareholdCompanyDy.getString(NUMBER));
        qfBuilder.add("storagetype","=",StorageTypeEnum.STORAGE.index);
        DynamicObject sharehold = QueryServiceHelper.queryOne("bcm_entitymembertree",
                "number,name,isindependentorg",qfBuilder.toArray());
        boolean shareholdIsDep = sharehold.getBoolean("isindependentorg");
        return !investeeIsDep || !shareholdIsDep;
    }

    @Override
    protected boolean checkDeleteRow(List<Integer> rows) {
        // Only single-row deletes are allowed.
        if(CollectionUtils.isNotEmpty(rows) && rows.size()>1){
            this.getView().showTipNotification(ResManager.loadKDString("请选择单行删除！",
                    "InvLimSheetPlugin_28", "fi-bcm-formplugin",new Object[0]));
            return false;
        }
        int startRow= (int)getEffectiveSheet().getUserObject(START_ROW);
        String spreadType= InvElimPaperGenerateService.getSpreadType(getEffectiveSheet(),
                LongUtil.toLong(getCurrentReportTabInfo().getTemplateId()));
        // In float-row layout the first two rows from startRow are default template rows. In
        // float-column layout the header block starting at startRow, as long as the configured
        // head length, is protected instead.
        if(isFloatRow(spreadType) && (rows.contains(startRow) || rows.contains(startRow+1))){
            this.getView().showTipNotification(ResManager.loadKDString("默认模板行，不可删除!",
                    "InvLimSheetPlugin_24", "fi-bcm-formplugin",new Object[0]));
            return false;
        }
        if(!isFloatRow(spreadType) && isSheetHead(startRow,rows)){
            this.getView().showTipNotification(ResManager.loadKDString("默认表头，不可删除!",
                    "InvLimSheetPlugin_38", "fi-bcm-formplugin",new Object[0]));
            return false;
        }

        return true;
    }

    @Override
    protected void beforeUpdateValues(NotifyEvent e) {

        // Each posted change goes through three steps: account-header handling, recording what the
        // change deletes, and a data-type check. Any cell corrected by those steps is sent back to
        // the client and the event is cancelled, so the posted values are not applied as sent.
        SpreadPostDataInfo data = (SpreadPostDataInfo)e.getParam();
        List<Long> deleteExtsList=new ArrayList<>(10);
        List<Pair> deleteCellsList=new ArrayList<>(10);
        HashMap<Long,Pair> extMap=new HashMap<>(16);
        List<Map<String, Object>> contextList = new ArrayList<>(10);
        data.getValues().stream().forEach(v -> {
            Cell cell=getEffectiveSheet().getCell((Integer)v.get("r"),(Integer)v.get("c"));
            dealAccAreaUpdateValue(e, cell,v.get("v"),contextList);
            collectDeleteData(cell, v.get("v"), deleteExtsList, deleteCellsList,extMap);
            // 校验录入数据与拓展成员数据类型是否一致
            checkCellDataType(cell, v.get("v"),contextList);
        });
        if(CollectionUtils.isNotEmpty(contextList)){
            SpreadClientInvoker.invokeUpdataValueMethod( this.getClientViewProxy(), "report", contextList);
            e.setCancel(true);
        }
        // The model and all collected deletions are cached even when the event was cancelled.
        cacheSpreadModel();
        cacheDeleteExts(deleteExtsList);
        cacheDeleteCells(deleteCellsList);
        cacheExtMap(extMap);
    }


    private void dealAccAreaUpdateValue(NotifyEvent e, Cell cell,Object newValue,List<Map<String, Object>> contextList) {
        String spreadType= InvElimPaperGenerateService.getSpreadType(getEffectiveSheet(),
                LongUtil.toLong(getCurrentReportTabInfo().getTemplateId()));
        boolean floatRow=isFloatRow(spreadType);
        Variant data = cell.getCellData().getData();
        // 值未变化则取消修改，否则清空科目单元格
        if(isAccCellArea(cell, floatRow)){
            // In the account header area an unchanged value cancels the event. A changed value
            // clears the cell entirely (value, formula and user objects) and records its extension
            // id for deletion, so the typed text is not kept.
            if (data.equals(new Variant(newValue))) {
                e.setCancel(true);
            } else {
                Long extId=(Long)cell.getUserObject("id");
                // 公式收集
                cacheDeleteExts(extId);
                cell.setValue(null);
                cell.setFormula(null);
                cell.clearAllUserObject();
                contextList.add(packedUpdateCellMap(cell.getRow(),cell.getCol(),null));
            }
        }
    }

    /**
     * 科目拓展区域
     * @param cell
     * @param floatRow
     * @return
     */
    private boolean isAccCellArea(Cell cell, boolean floatRow) {
        // In float-column layout the account area is column startCol from startRow plus head
        // length downwards; in float-row layout it is row startRow from startCol plus head length
        // rightwards. With startRow 0 and head length 4, column-layout accounts start at row 4.
        int startRow= (int)getEffectiveSheet().getUserObject(START_ROW);
        int startCol=(int)getEffectiveSheet().getUserObject(START_COL);
        if(!floatRow){
            int startAccCellArea=startRow+getInvSheetHeadLength();//跳过表头
            return cell.getRow() >= startAccCellArea && cell.getCol()==startCol;
        }
        int startAccCellArea=startCol+getInvSheetHeadLength();
        return cell.getCol() >= startAccCellArea && cell.getRow()==startRow;

    }

    /**
     * 值改变时收集删除的科目、关系单元格及拓展数据
     * @param newValue cell值
     *
     */

    private void collectDeleteData(Cell cell, Object newValue, List<Long> deleteExtsList,List<Pair> deleteCellsList,HashMap<Long,Pair> extMap) {
        Sheet sheet=getEffectiveSheet();
        int startRow= (int)sheet.getUserObject(START_ROW);
        int startCol=(int)sheet.getUserObject(START_COL);
        String spreadType= InvElimPaperGenerateService.getSpreadType(sheet,LongUtil.toLong(getCurrentReportTabInfo().getTemplateId()));

        Long extId=(Long) cell.getUserObject("id");
        // A cleared cell carrying a valid extension id is treated as an account header only when
        // it sits in column startCol (float column) or row startRow (float row). Such a cell has
        // its extension id queued and its formula and user objects cleared.
        if(!Objects.nonNull(newValue) && LongUtil.isvalidLong(extId)){
            //公式收集 表头公式
            if(((!isFloatRow(spreadType) && cell.getCol() == startCol) || (isFloatRow(spreadType) && cell.getRow() == startRow))){
                deleteExtsList.add(extId);
                cell.setFormula(null);
                cell.clearAllUserObject();
            }
        }else{
            // 科目编码
            InvPaperSheetIteratorService iteratorService=new InvPaperSheetIteratorService(sheet,spreadType);
            iteratorService.findHeadCells(cell.getRow(),cell.getCol(),(rltCell, orgCell, shareholderCell, investedCell, accCell)-> {
                Object accId=accCell.getUserObject("id");
                // 关系投资->拓展  关系收集
                if(Objects.nonNull(shareholderCell.getUserObject("id")) && Objects.nonNull(accId)){
                    // A cleared value queues the pair of account id and relation key for deletion.
                    if(!Objects.nonNull(newValue)){
                        String relationType=(String) rltCell.getUserObject(InvRelaTypeEnum.class.getSimpleName());
                        String categorized = InvElimSpreadGenerateService.getCategorized(rltCell);
                        String unitOrg=(String) orgCell.getUserObject("number");
                        String shareholder=(String) shareholderCell.getUserObject("number");
                        String investOrg=(String)investedCell.getUserObject("number");
                        String packRelaKeyEid=InvElimSpreadGenerateService.packRelaKeyEid(unitOrg,shareholder,investOrg,relationType,categorized);
                        deleteCellsList.add(Pair.onePair((Long) accId,packRelaKeyEid));
                    }else{
                        // A non-empty value records the account's position on the non-floating
                        // axis with its member number. In float-column layout an edit in row 7
                        // stores (7, number) under the account id, which afterSpreadEventHandle
                        // later checks against the extension model.
                        String headExtNumber=(String)accCell.getUserObject("number");
                        extMap.put((Long)accId,Pair.onePair(isFloatRow(spreadType)?cell.getCol():cell.getRow(),headExtNumber));
                    }
                }
            });
        }
    }

    @Override
    public void afterSpreadEventHandle(EventConstant.ActionName actionName) {
        // extdimid is cached by updateClientSpreadValues; until it is set, nothing is checked
        // here.
        String extModeId=getPageCache().get(this.getCurrentTabModel().getCacheKey()+"extdimid");
        Map extMapCache=getExtMap();
        if(LongUtil.isvalidLong(extModeId) && MapUtils.isNotEmpty(extMapCache)){
            HashSet<String> nosSet=new HashSet<>();
            HashSet<String> numbersSet=new HashSet<>();
            Set<Long> headExtIds=new HashSet<>(10);
            extMapCache.entrySet().stream().forEach(entry->{
                // The ext map went through JSON, so its keys are strings and its pair values come
                // back as maps with p1 and p2 keys.
                Long extId=Long.parseLong((String)((Map.Entry) entry).getKey());
                headExtIds.add(extId);
            });

            // Accounts already defined as fields of the extension model are removed from the set;
            // what remains are accounts holding values that the model no longer contains.
            DynamicObjectCollection extModeFields = QueryServiceHelper.query("bcm_extmodelfield","id,extmodelid,extfield",new QFilter[]{
                    new QFilter("extmodelid","=",LongUtil.toLong(extModeId)).and("extfield","in",headExtIds),});
            Set<Long> extfields=(Set) extModeFields.stream().map(field -> field.getLong("extfield")).collect(Collectors.toSet());
            headExtIds.removeAll(extfields);
            headExtIds.stream().forEach(id->{
                LinkedHashMap<String,String> extPair=(LinkedHashMap)extMapCache.get(String.valueOf(id));
                nosSet.add(String.valueOf(extPair.get("p1")));//序号
                numbersSet.add(extPair.get("p2"));//成员编码
            });
            // Their positions and numbers are merged into the page cache for saveClick and
            // dealNullExtSetData.
            cacheNullExtSetDataNo(nosSet);
            cacheNullExtSetDataNumber(numbersSet);
        }
        super.afterSpreadEventHandle(actionName);
    }

    /**
     * 缓存带入了值但是没有设置到拓展模型的成员信息
     * @param numbersSet
     */
    private void cacheNullExtSetDataNumber(Set<String> numbersSet) {
        // Merges new numbers with those already cached; the set drops duplicates before the
        // numbers are joined with commas.
        if(CollectionUtils.isNotEmpty(numbersSet)){
            String numbers=getPageCache().get(this.getCurrentTabModel().getCacheKey()+NOT_EXIST_EXT_SETVALUE_NUMBER);
            if(StringUtils.isNotEmpty(numbers)){
                String[] numsArry=numbers.split(",");
                numbersSet.addAll(Arrays.stream(numsArry).collect(Collectors.toList()));
            }
            String extCellNumbers=String.join(",",numbersSet);
            getPageCache().put(this.getCurrentTabModel().getCacheKey()+NOT_EXIST_EXT_SETVALUE_NUMBER,extCellNumbers);
        }
    }

    /**
     * 缓存带入了值但是没有设置到拓展模型的成员序号
     * @param nosSet
     */
    private void cacheNullExtSetDataNo(Set<String> nosSet) {
        // Same merge for the positions.
        if(CollectionUtils.isNotEmpty(nosSet)){
            String nos=getPageCache().get(this.getCurrentTabModel().getCacheKey()+NOT_EXIST_EXT_SETVALUE);
            if(StringUtils.isNotEmpty(nos)){
                String[] nosArr=nos.split(",");
                nosSet.addAll(Arrays.stream(nosArr).collect(Collectors.toSet()));
            }
            String extCellNos=String.join(",",nosSet);
            getPageCache().put(this.getCurrentTabModel().getCacheKey()+NOT_EXIST_EXT_SETVALUE,extCellNos);
        }
    }

    @Override
    protected boolean checkDeleteCol(List<Integer> cols){
        // Only single-column deletes are allowed. In float-column layout startCol and startCol + 1
        // are default template columns; in float-row layout the header block starting at startCol
        // is protected.
        if(CollectionUtils.isNotEmpty(cols) && cols.size()>1){
            this.getView().showTipNotification(ResManager.loadKDString("请选择单列删除！",
                    "AbstractMultiSheetPlugin_35", "fi-bcm-formplugin",new Object[0]));
            return false;
        }
        // 起始列
        int startCol= (int)getEffectiveSheet().getUserObject(START_COL);
        String spreadType= InvElimPaperGenerateService.getSpreadType(getEffectiveSheet(),LongUtil.toLong(getCurrentReportTabInfo().getTemplateId()));

        // 校验默认表头
        if( !isFloatRow(spreadType)&&(cols.contains(startCol) || cols.contains(startCol+1))){
            this.getView().showTipNotification(ResManager.loadKDString("默认模板列，不可删除!",
                    "InvLimSheetPlugin_29", "fi-bcm-formplugin",new Object[0]));
            return false;
        }
        if(isFloatRow(spreadType) && isSheetHead(startCol,cols)){
            this.getView().showTipNotification(ResManager.loadKDString("默认表头，不可删除!",
                    "InvLimSheetPlugin_38", "fi-bcm-formplugin",new Object[0]));
            return false;
        }

        return true;
    }

    private boolean isSheetHead(int start, List<Integer> selectedIndex) {
        // True when any selected index lies in [start, start + head length). With start 2 and head
        // length 4, index 5 is protected and index 6 is not.
        AtomicBoolean flag=new AtomicBoolean(false);
        selectedIndex.stream().forEach(index->{
            if(start <= index && index < start+InvestConstant.getSheetHeadLength((String)getEffectiveSheet().getUserObject("dimSetting_V2.0"))){
                flag.set(true);
                return;
            }
        });
        return flag.get();
    }

    /**
     * 列删除
     */
    @Override
    protected void afterDeleteCol(int deleteCol){
        Sheet sheet=getEffectiveSheet();
        Long templateId= LongUtil.toLong(getCurrentReportTabInfo().getTemplateId());
        String spreadType=InvElimPaperGenerateService.getSpreadType(sheet,templateId);

        // 工作底稿遍历
        InvPaperSheetIteratorService iteratorService=new InvPaperSheetIteratorService(sheet,spreadType);
        // Locates the head cells of the deleted column and hands them to doCache as a column
        // deletion.
        iteratorService.findHeadCells(anyNumber,deleteCol,(rltCell, orgCell, shareholderCell, investedCell, accCell)->
            doCache(false,rltCell,orgCell,shareholderCell,investedCell,accCell)
        );
    }

    @Override
    protected void afterDeleteRow(int deleteRow) {
        Sheet sheet=getEffectiveSheet();
        Long templateId=LongUtil.toLong(getCurrentReportTabInfo().getTemplateId());
        String spreadType= InvElimPaperGenerateService.getSpreadType(sheet,templateId);

        InvPaperSheetIteratorService iteratorService=new InvPaperSheetIteratorService(sheet,spreadType);
        // Same for a deleted row, passed to doCache as a row deletion.
        iteratorService.findHeadCells(deleteRow,anyNumber, (rltCell, orgCell, shareholderCell, investedCell, accCell) ->
            doCache(true,rltCell,orgCell,shareholderCell,investedCell,accCell)
        );
    }

    private void doCache(boolean isDeleteRow,Cell rltCell,Cell unitorgCell,Cell shareholderCell,Cell investedCell,Cell accCell){
        Sheet sheet=getEffectiveSheet();
        Long templateId=LongUtil.toLong(getCurrentReportTabInfo().getTemplateId());
        String spreadType=InvElimPaperGenerateService.getSpreadType(sheet,templateId);
        int floatCount=(int)sheet.getUserObject("inv_relation_count");
        // Deleting along the floating axis (a row in float-row layout, a column in float-column
        // layout) removes a relation unit; deleting across it removes an account line.
        if(isFloatRow(spreadType) == isDeleteRow){//浮动行删行 || 浮动列删列
            DynamicObject template=QueryServiceHelper.queryOne("bcm_papertemplate", String.join(",",InvSheetTemplateConstant.getSelectFields()),
                    new QFBuilder("id", "=",templateId).toArray());
            // Without a template nothing is recorded for the removed relation unit, and the model
            // is not cached either.
            if(Objects.isNull(template)){return;}//模板为空不处理
            String relationTypeFromPaper=template.getString("invrelationtype.fbasedataid.number");

            Object unitOrg=unitorgCell.getUserObject("number");
            Object shareholder=shareholderCell.getUserObject("number");
            Object investOrg=investedCell.getUserObject("number");
            // Falls back to the template's default relation type when the cell has none and both
            // companies are set.
            Object relationType=getRelationType(relationTypeFromPaper,rltCell,shareholder,investOrg);
            String categorized = InvElimSpreadGenerateService.getCategorized(rltCell);

            // The relation count drops by one and the relation key is queued only for a fully
            // identified unit; removing an empty unit leaves the count unchanged.
            if(Objects.nonNull(shareholder) && Objects.nonNull(investOrg) && Objects.nonNull(relationType)){
                sheet.putUserObject("inv_relation_count",floatCount-1);
                cachDeleteRelas(categorized,(String)relationType,(String)unitOrg,(String)shareholder,(String)investOrg);
            }
        }else {
            // 科目编码
            Long extId=(Long)accCell.getUserObject("id");
            // For an account line the account's extension id is queued; ids that fail isvalidLong
            // are ignored by cacheDeleteExts.
            cacheDeleteExts(extId);
        }
        setFloatStaus(true);
        cacheSpreadModel();
    }

    /**
     * 底稿删除公式缓存
     * @return
     */
    private List<Object> getDeleteList(String deleteSign) {
        // Returns a new empty list when nothing is cached, so callers can add to the result and
        // write it back.
        String extsStr=getPageCache().get(this.getCurrentTabModel().getCacheKey()+deleteSign);
        List<Object> deleteList=new ArrayList<>(10);
        if(StringUtils.isNotEmpty(extsStr)){
            deleteList=SerializationUtils.fromJsonString(extsStr, List.class);
        }
        return deleteList;
    }

    private Map getExtMap() {
        // Same pattern for the ext map: a new empty map when nothing is cached.
        String extsStr=getPageCache().get(this.getCurrentTabModel().getCacheKey()+UPDATEEXTMAP);
        Map extMap=new HashMap<>(10);
        if(StringUtils.isNotEmpty(extsStr)){
            extMap=SerializationUtils.fromJsonString(extsStr, Map.class);
        }
        return extMap;
    }

    private  void cacheDeleteExts(Long extId){
        // Read-modify-write of the cached list; ids that fail isvalidLong are not stored.
        if(LongUtil.isvalidLong(extId)){
            List<Object> deleteExtsList=getDeleteList(DELETEEXTS);
            deleteExtsList.add(extId);
            getPageCache().put(this.getCurrentTabModel().getCacheKey()+DELETEEXTS,SerializationUtils.toJsonString(deleteExtsList));
        }
    }

    private  void cacheDeleteExts(List<Long> extIds){
        // List version of the same read-modify-write; an empty or null list changes nothing.
        if(CollectionUtils.isNotEmpty(extIds)){
            List<Object> deleteExtsList=getDeleteList(DELETEEXTS);
            deleteExtsList.addAll(extIds);
            getPageCache().put(this.getCurrentTabModel().getCacheKey()+DELETEEXTS,SerializationUtils.toJsonString(deleteExtsList));
        }
    }

    private void cachDeleteRelas(String categorized, String relationType,String unitOrg,String shareholder,String investOrg){
        // The relation key is built with packRelaKeyEid, the same key shape collectDeleteData uses
        // for deleted cells.
        String packRelaKeyEid=InvElimSpreadGenerateService.packRelaKeyEid(unitOrg,shareholder,investOrg,relationType,categorized);
        List<Object> deleteRelasList=getDeleteList(DELETERELAS);
        deleteRelasList.add(packRelaKeyEid);
        getPageCache().put(this.getCurrentTabModel().getCacheKey()+DELETERELAS,SerializationUtils.toJsonString(deleteRelasList));
    }

    private void cacheDeleteCells(List<Pair> pairs){
        if(CollectionUtils.isNotEmpty(pairs)){
            List<Object> deleteExtsList=getDeleteList(DELETECELLS);
            deleteExtsList.addAll(pairs);
            getPageCache().put(this.getCurrentTabModel().getCacheKey()+DELETECELLS,SerializationUtils.toJsonString(deleteExtsList));
        }
    }

    private void cacheExtMap(HashMap<Long,Pair> extMap){
        if(MapUtils.isNotEmpty(extMap)){
            // New entries overwrite older ones for the same account id, so the position from the
            // last edit wins.
            Map extMapCache=getExtMap();
            extMapCache.putAll(extMap);
            getPageCache().put(this.getCurrentTabModel().getCacheKey()+UPDATEEXTMAP,SerializationUtils.toJsonString(extMapCache));
        }
    }

    @Override
    protected void reFloatSheetHandle() {
        // Recomputes the formulas of all floating relation units, using the merge unit's
        // consolidation scheme and the current relation count.
        Sheet sheet=getEffectiveSheet();
        String spreadType=InvElimPaperGenerateService.getSpreadType(sheet,LongUtil.toLong(getCurrentReportTabInfo().getTemplateId()));
        int floatCount=(int)sheet.getUserObject("inv_relation_count");
        Map<String,Long> filterMap=commonFilterMap();
        Long orgId=filterMap.get("bcm_entitymembertree");
        Long yearId=filterMap.get("bcm_fymembertree");
        Long periodId=filterMap.get("bcm_periodmembertree");
        Long sceneId=filterMap.get("bcm_scenemembertree");
        InvestFormulaContext context=new InvestFormulaContext(getModelId(),sceneId,yearId,periodId);
        // 设置合并单位的合并方案
        context.setCslschemeId(OrgServiceHelper.getCslSchemeId(orgId));
        InvestSpreadFormulaHandler formulaHandler= new InvestSpreadFormulaHandler(context);
        // 浮动抵销单元公式重算
        formulaHandler.floatSheetFormula(getSpreadModel(),orgId,spreadType,floatCount);
    }

    private void addSpreadStyle(String spreadType,int floatCount,int startCol,int startRow){
        List<Map<String, Object>> contents = new ArrayList<>(10);
        SpreadEasyInvoker invoker = new SpreadEasyInvoker(this.getClientViewProxy(),getSpreadKey());

        // Styles only the newly appended relation unit. It sets F7 pickers on the relation,
        // shareholder and investee cells, locks the two company cells and any separate
        // relation-type cell, and shows names on the member cells; the unit's other cells are
        // re-sent with their current values.
        Map<String, Map<String, List<DynamicObject>>> categorized2RltNumber2Dy = categorized2RltNumber2DyMap();
        // Column width starts at 80 and can only grow with the text measured in the unit's head
        // cells.
        Collector collector=new Collector(80,new HashSet<>(16));
        findCells(spreadType, floatCount, startCol, startRow,(rltCell, orgCell, shareholderCell, investedCell)->{
            setF7Type(invoker, rltCell);
            setF7Type(invoker, shareholderCell);
            lock(invoker, shareholderCell);
            setF7Type(invoker, investedCell);
            lock(invoker, investedCell);

            showName(contents, orgCell);
            showName(contents, shareholderCell);
            showName(contents, investedCell);

            if (rltCell != orgCell) {
                initRelationType(categorized2RltNumber2Dy, rltCell);
                showRltName(contents, rltCell);
                // 关系类型已穿透设置公式，默认不可编辑
                setF7Type(invoker, rltCell);
                lock(invoker, rltCell);
            }

            // 计算 列宽
            collectColNumAndCalColLength(collector,rltCell,orgCell,shareholderCell,investedCell);
        },cell->contents.add(AdjustModelUtil.packedUpdateCellMap(cell.getRow(), cell.getCol(), cell.getValue())));
        refresh2SpreadClient(collector,contents);
    }

    private void refresh2SpreadClient(Collector collector, List<Map<String, Object>> contents) {
        // Nothing is sent when there are no cell updates.
        if(!contents.isEmpty()){
            // 设置列宽
            Set<Integer> numSet=collector.getNumSet();
            Set<Integer> zeroColumns=(Set<Integer>) getEffectiveSheet().getUserObject(ZERO_COLUMNS);
            if(CollectionUtils.isNotEmpty(zeroColumns)){
                // Zero-width columns are left out so that hidden columns stay hidden.
                numSet.removeAll(zeroColumns);
            }
            Map<String,Object> map= new HashMap<>(16);
            map.put("index",numSet.toArray());
            // One width, the largest measured, is applied to every collected column.
            map.put("num",collector.getLength());
            SpreadClientInvoker.invokeSetColumsWidthMethod(this.getClientViewProxy(), "report", map);
            SpreadClientInvoker.invokeUpdataValueMethod(this.getClientViewProxy(), "report", contents);
        }
    }

    /**
     * 迭代采集抵销的单元格
     * @param spreadType
     * @param floatCount
     * @param startCol
     * @param startRow
     * @param headConsumer
     * @param otherConsumer
     */
    private void findCells(String spreadType,int floatCount,int startCol,int startRow
            ,QuadraConsumer<Cell,Cell,Cell,Cell> headConsumer,Consumer<Cell> otherConsumer){
        // Handles the unit just appended at position floatCount. In float-column layout its column
        // is startCol + floatCount; with startCol 1 and floatCount 3 that is column 4, and a
        // column is inserted there on the client unless floatCount is 0.
        List<Integer> insertCols=new ArrayList<>();
        Sheet sheet=getEffectiveSheet();
        int sheetHeadLength=getInvSheetHeadLength();
        // 浮动列
        if(!isFloatRow(spreadType)){
            int col=floatCount+startCol;
            if(floatCount!=0){
                insertCols.add(col);
                frontInsertCols(insertCols);
            }
            InvPaperSheetIteratorService iteratorService=new InvPaperSheetIteratorService(sheet,spreadType);
            // Head cells are read for both the new column and the column after it.
            iteratorService.findHeadCells(anyNumber,col, (rltCell, orgCell, shareholderCell, investedCell, accCell) ->
                headConsumer.accept(rltCell, orgCell, shareholderCell, investedCell)
            );
            iteratorService.findHeadCells(anyNumber,col+1, (rltCell, orgCell, shareholderCell, investedCell, accCell) ->
                headConsumer.accept(rltCell, orgCell, shareholderCell, investedCell)
            );
            // Header rows from 0 up to the head length are passed to otherConsumer for the new
            // column; data rows from startRow plus head length to the last row are passed for both
            // the next column and the new one.
            for(int i=0;i<sheetHeadLength;i++){
                // 表头区
                Cell oldCell=sheet.getCell(i,col);
                otherConsumer.accept(oldCell);
            }

            // 数据区
            for(int i=startRow + sheetHeadLength;i< sheet.getMaxRowCount();i++){
                Cell valueCell=sheet.getCell(i,col+1);
                otherConsumer.accept(valueCell);
                Cell oldCell=sheet.getCell(i,col);
                otherConsumer.accept(oldCell);
            }
        } else {
            // 浮动行
            int row = floatCount + startRow;
            if(floatCount!=0){
                insertCols.add(row);
                frontInsertRowsBottom(insertCols);
            }
            InvPaperSheetIteratorService iteratorService = new InvPaperSheetIteratorService(sheet, spreadType);
            iteratorService.findHeadCells(row+1, anyNumber, (rltCell, orgCell, shareholderCell, investedCell, accCell) ->
                    headConsumer.accept(rltCell, orgCell, shareholderCell, investedCell)
            );
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String callBackId = e.getCallBackId();
        // For the fetch and rule prompts, every answer other than Yes discards unsaved edits: the
        // tab's model is re-initialised, the report reloaded, names rebuilt and delete caches
        // cleared before the action runs. The Yes branch here only calls doSave.
        if ("calculate_confirm".equals(callBackId)) {
            if(e.getResult().equals(MessageBoxResult.Yes)){
                doSave();
            } else {
                // 不保存，恢复到初始状态
                this.getCurrentTabModel().reInitSpreadModel();
                loadReport();
                buildRowData(getCurrentTabModel(), getSpreadModel());
                this.clearDeleteListCache();
                calculate();
            }
        }
        if(CALLBACK_EXECRULE_CONFIRM.equals(callBackId)){
            if(e.getResult().equals(MessageBoxResult.Yes)){
                doSave();
            } else {
                // 不保存，恢复到初始状态
                this.getCurrentTabModel().reInitSpreadModel();
                loadReport();
                buildRowData(getCurrentTabModel(), getSpreadModel());
                this.clearDeleteListCache();
                execRule();
            }
        }else if ("generate_confirm".equals(callBackId)) {
            if (e.getResult().equals(MessageBoxResult.Yes)) {
                // For generate, Yes asks the client to post its spread JSON for saving and then
                // generates at once.
                invokeSaveSpreadJsonEvent();
                setRefreshListFlag();
                setReportStausBar(null);
                generateEntry();
            } else {
                this.getCurrentTabModel().reInitSpreadModel();//不保存恢复到初始状态
                loadReport();
                buildRowData(this.getCurrentTabModel(), this.getSpreadModel());
                this.clearDeleteListCache();
                // 重置修改状态
                setModified(false);
                generateEntry();
            }
        }else if (DELETE_CONFIRM＿CALLBACK.equals(callBackId)) {
            // Cancel aborts the save; Yes stores true and No stores false in CLEAR_EXT_DATA, which
            // saveExtData reads.
            if (!e.getResult().equals(MessageBoxResult.Cancel)) {
                boolean isClearExtData = MessageBoxResult.Yes.equals(e.getResult());
                getPageCache().put(CLEAR_EXT_DATA, Boolean.toString(isClearExtData));
                saveOp();
            }
        }else if(DELETE_SPREAD_DATA_CALLBACK.equals(callBackId)){
            // Yes clears the data cells of accounts missing from the extension model, while either
            // answer clears their header cells. The shared-model check can still raise a second
            // prompt before saving.
            boolean isYes=MessageBoxResult.Yes.equals(e.getResult());
            dealNullExtSetData(isYes);
            // 校验拓展维模型是否被其他模板引用
            if(checkDeleteData()){
                return;
            }
            saveOp();
        }
    }

    private void dealNullExtSetData(boolean isYes) {
        // 获取不在拓展模型中的成员序号
        String headIndexs=getPageCache().get(this.getCurrentTabModel().getCacheKey()+NOT_EXIST_EXT_SETVALUE);
        // The positions are split from the comma-joined cache; this runs only after
        // checkNullExtSetCell found that cache non-empty.
        String[] indexs=headIndexs.split(",");
        // 结构判断
        String spreadType= InvElimPaperGenerateService.getSpreadType(getEffectiveSheet(),LongUtil.toLong(getCurrentReportTabInfo().getTemplateId()));
        int startRow=(int)getEffectiveSheet().getUserObject(START_ROW);
        int startCol=(int)getEffectiveSheet().getUserObject(START_COL);
        // 关系数
        int floatCount=(int)getEffectiveSheet().getUserObject("inv_relation_count");
        List<Map<String, Object>> contents = new ArrayList<>(10);
        Arrays.stream(indexs).forEach(index->{
            int extCellNo=Integer.parseInt(index);
            if(isYes){
                // 非浮动行
                if(!isFloatRow(spreadType)){
                    // In float-column layout the position is a row, whose cells from startCol + 1
                    // through startCol + floatCount are cleared. With startCol 2, three units and
                    // position 9, row 9 is cleared in columns 3 to 5, along with header cell (9,
                    // 2).
                    getEffectiveSheet().iteratorRangeCells(extCellNo,extCellNo,startCol+1,(startCol+floatCount),cell -> {
                        cell.setValue(null);
                        contents.add(SpreadEasyInvoker.packedUpdateCellMap(cell.getRow(),cell.getCol(),null));
                    });
                }else{
                    // Float-row layout mirrors this: the position is a column, cleared in rows
                    // startRow + 1 through startRow + floatCount.
                    getEffectiveSheet().iteratorRangeCells(startRow+1,(startRow+floatCount),extCellNo,extCellNo,cell -> {
                        cell.setValue(null);
                        contents.add(SpreadEasyInvoker.packedUpdateCellMap(cell.getRow(),cell.getCol(),null));
                    });
                }
            }
            Cell headCell=! isFloatRow(spreadType)?getEffectiveSheet().getCell(extCellNo,startCol):getEffectiveSheet().getCell(startRow,extCellNo);
            if(Objects.nonNull(headCell)){
                headCell.setValue(null);
                headCell.setFormula(null);
                headCell.clearAllUserObject();
                contents.add(SpreadEasyInvoker.packedUpdateCellMap(headCell.getRow(), headCell.getCol(), null));
            }
        });

        if(!contents.isEmpty()){
            // 显示编辑的数据
            SpreadClientInvoker.invokeUpdataValueMethod( this.getClientViewProxy(), "report", contents);
        }
        // Both caches are removed so the prompt is not shown again for the same accounts.
        getPageCache().remove(this.getCurrentTabModel().getCacheKey() + NOT_EXIST_EXT_SETVALUE);
        getPageCache().remove(this.getCurrentTabModel().getCacheKey() + NOT_EXIST_EXT_SETVALUE_NUMBER);
        cacheSpreadModel();
    }

    @Override
    protected void clearDeleteListCache() {
        // Removes all tab-scoped edit caches, including the ext map and the data-type map; the
        // not-in-model caches and CLEAR_EXT_DATA are left in place.
        getPageCache().remove(this.getCurrentTabModel().getCacheKey() + DELETERELAS);
        getPageCache().remove(this.getCurrentTabModel().getCacheKey() + DELETEEXTS);
        getPageCache().remove(this.getCurrentTabModel().getCacheKey() + DELETECELLS);
        getPageCache().remove(this.getCurrentTabModel().getCacheKey() + UPDATEEXTMAP);
        getPageCache().remove(this.getCurrentTabModel().getCacheKey() + DATATYPE_MAP_CACHE);
    }

    /**
     * 计算
     */
    private void calculate() {
        // Notifications are off while formulas run.
        setNotifyFlag(false);
        this.getView().showLoading(new LocaleString(ResManager.loadKDString("数据計算中，请稍后...",
                "InvLimSheetPlugin_5", "fi-bcm-formplugin",new Object[0])));
        // 清除投资关系表头缓存的number
        Multimap<String, Cell> number2Cells = getAndClearRltCellNumber();
        // 公式计算器
        DynamicObject draft = BusinessDataServiceHelper.loadSingle(getCurrentReportTabInfo().getReportId(), "bcm_invlimsheetentity");
        // Relation-type numbers were taken off their cells just before this and are put back after
        // the calculation. Scenario, year, period and merge unit come from the saved sheet record,
        // not from the form fields; a merge unit without a scheme record gets -1.
        InvestFormulaContext context=new InvestFormulaContext(getModelId(),draft.getLong("scenario.id"),draft.getLong("year.id"),draft.getLong("period.id"));
        DynamicObject scheme = QueryServiceHelper.queryOne("bcm_entitymembertree","cslscheme.id",new QFilter("id", "=",draft.getLong("entity.id")).toArray());
        context.setCslschemeId(scheme!=null?scheme.getLong("cslscheme.id"):-1L);
        context.setMergeOrgId(draft.getLong("entity.id"));
        InvestSpreadFormulaHandler formulaHandler= new InvestSpreadFormulaHandler(context);
        formulaHandler.calculateSpreadManagerFormulas(draft.getLong("entity.id"),getSpreadModel());

        // 设置number缓存还原
        number2Cells.forEach((number,cell)->cell.setUserObject("number",number));
        // 更新页面数据
        super.updateClientSpreadValues();
        // The values were pushed through the base implementation, not this class's override, so
        // they go out as calculated; the data is then synced and saved.
        syncDataAndSave();
        setCalculate(true);

        this.getView().hideLoading();
        this.getView().showSuccessNotification(ResManager.loadKDString("执行取数成功。",
                "InvLimSheetPlugin_8", "fi-bcm-formplugin",new Object[0]));
        String operation = ResManager.loadKDString("执行取数", "InvLimSheetPlugin_7", "fi-bcm-formplugin",new Object[0]);
        this.writeOperationLog(operation, ResultStatusEnum.SUCCESS.getName());
    }

    private Multimap<String, Cell> getAndClearRltCellNumber() {
        // Several relation cells can share one number, so a multimap keeps every cell under its
        // number for the restore in calculate.
        Multimap<String, Cell> number2Cells = ArrayListMultimap.create();
        String spreadType= InvElimPaperGenerateService.getSpreadType(getEffectiveSheet(),LongUtil.toLong(getCurrentReportTabInfo().getTemplateId()));
        int floatCount=(int)getEffectiveSheet().getUserObject("inv_relation_count");
        int startCol= (int)getEffectiveSheet().getUserObject(START_COL);
        int startRow= (int)getEffectiveSheet().getUserObject(START_ROW);
        // One lookup is made for each relation unit, i.e. i runs from 1 to floatCount. In
        // floating-row mode, iteration i looks at row startRow+i.
        for(int i=1;i<floatCount+1;i++){
            // The search object is rebuilt on each iteration; a missing relation cell or missing
            // number is skipped.
            InvPaperSheetIteratorService iteratorService=new InvPaperSheetIteratorService(getEffectiveSheet(),spreadType);
            if(!isFloatRow(spreadType)){
                iteratorService.findHeadCells(anyNumber,startCol + i ,(rltCell, orgCell, shareholderCell, investedCell, accCell)->
                    Optional.ofNullable(rltCell).map(cell -> cell.getUserObject().remove("number")).map(String.class::cast).ifPresent(number -> number2Cells.put(number, rltCell))
                );
            }else{
                iteratorService.findHeadCells(startRow + i,anyNumber, (rltCell, orgCell, shareholderCell, investedCell, accCell) ->
                    Optional.ofNullable(rltCell).map(cell -> cell.getUserObject().remove("number")).map(String.class::cast).ifPresent(number -> number2Cells.put(number, rltCell))
                );
            }
        }
        return number2Cells;
    }

    /**
     * Empty and without a super call, so this plugin adds no handling before the form closes.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
    }

    private void beforeShowFormulaView() {
        // The client is asked for its spread JSON and to pass it back through invokeAction to
        // showFormulaView.
        Map<String, String> params = new HashMap<>(16);
        params.put("callback", "invokeAction");
        params.put("invokemethod", "showFormulaView");
        SpreadClientInvoker.invokeGetSpreadJsonMethod(this.getClientViewProxy(), "report", params);
    }

    public void showFormulaView(String json) {
        // The modal receives both the server model (sm) and the client JSON, plus the entity's
        // base member id, sheet id, model, period, year and status.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bcm_sheetformula_view");
        formShowParameter.setParentPageId(this.getView().getPageId());
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("sm", JsonSerializerUtil.toJson(this.getSpreadModel()));
        formShowParameter.setCustomParam("json", json);
        long orgId = TreeStructureServiceHelper.getEntityBaseMemberId(Long.parseLong(this.getCurrentReportCommonParam4StringKey("id").get(DimTypesEnum.ENTITY.getNumber()).toString()));
        formShowParameter.setCustomParam("orgid", Long.toString(orgId));
        formShowParameter.setCustomParam("draftid", String.valueOf(getCurrentReportTabInfo().getReportId()));
        formShowParameter.setCustomParam("modelNumber", this.getModelNumber());
        formShowParameter.setCustomParam("period", getCurrentReportCommonParam("number").get(DimTypesEnum.PERIOD));
        formShowParameter.setCustomParam("year", getCurrentReportCommonParam("number").get(DimTypesEnum.YEAR));
        formShowParameter.setCustomParam("reportStatus",this.getCurrentReportStatus());
        formShowParameter.setCustomParam("KEY_MODEL_ID", getModelId());
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "bcm_sheetformula_view"));
        this.getView().showForm(formShowParameter);
    }

    @Override
    protected SheetTabModel getCurrentTabModel() {
        // Each call also caches the model id under KEY_MODEL_ID for the editing form.
        SheetTabModel sheetTabModel=super.getCurrentTabModel();
        // 供编辑界面添加拓展成员索引使用
        getPageCache().put("KEY_MODEL_ID", String.valueOf(sheetTabModel.getModelid()));
        return sheetTabModel;
    }

    /**
     * 恢复上次无效单元行列
     */
    private void restoreNoDataRowCol() {
        // Rows and columns cached under hiderow and hidecol are sent back to the client with the
        // visible flag true; an absent key changes nothing.
        String row=getPageCache().get("hiderow");
        if(row!=null){
            List<Integer> hideRow=SerializationUtils.fromJsonString(row,List.class);
            SpreadEasyInvoker.setRowsVisble(this.getClientViewProxy(), "report", hideRow.stream().mapToInt(Integer::intValue).toArray(), true);
        }
        String col=getPageCache().get("hidecol");
        if(col!=null){
            List<Integer> hideCol=SerializationUtils.fromJsonString(col,List.class);
            SpreadEasyInvoker.setColumnVisble(this.getClientViewProxy(), "report", hideCol.stream().mapToInt(Integer::intValue).toArray(), true);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // A mock creation stops here. Otherwise the serialized report postman parameter is
        // required, and the form fails with KDBizException without it.
        super.afterCreateNewData(e);
        ThreadCache.put("needCheckPerm", Boolean.TRUE);
        if(this.isMockCreateNewData()) {
            return;
        } else {
            String postmanSerial = (String)this.getFormCustomParam("reportpostman");
            if (StringUtils.isEmpty(postmanSerial)) {
                throw new KDBizException("not found ReportPostman Info!");
            }
            AbstractReportPostman postman = (AbstractReportPostman)deSerializedBytes(postmanSerial);
            this.initReportTabEnv(postman);

            // Hides copy, cut, clear contents and every insert-row and insert-column entry from
            // the context menu, then adds the linkAdjust item for the viewport.
            List<Map<String,Object>> menuItems=new ArrayList<>(10);
            menuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(),
                    SpreadProperties.ContextMenuItemNamesEnum.copy, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(),
                    true));
            menuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(),
                    SpreadProperties.ContextMenuItemNamesEnum.cut, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(),
                    true));
            menuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(),
                    SpreadProperties.ContextMenuItemNamesEnum.clearContents, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(),
                    true));
            menuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(),
                    SpreadProperties.ContextMenuItemNamesEnum.insertColumns, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(),
                    true));
            menuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(),
                    SpreadProperties.ContextMenuItemNamesEnum.insertRows, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(),
                    true));
            menuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(),
                    SpreadProperties.ContextMenuItemNamesEnum.insertColMany, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(),
                    true));
            menuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(),
                    SpreadProperties.ContextMenuItemNamesEnum.insertRowMany, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(),
                    true));
            SpreadClientInvoker.invokeHideContextMenuItems(this.getClientViewProxy(), getSpreadKey(), menuItems);

            SpreadEasyInvoker invoker = new SpreadEasyInvoker(this.getClientViewProxy(), getSpreadKey());
            invoker.addContextMenuItem("linkAdjust",
                    ResManager.loadKDString("联查分录", "InvLimSheetPlugin_14", "fi-bcm-formplugin",new Object[0]),
                    new String[]{"viewport"});
            invoker.startToInvoke();
        }
    }

    /**
     * 改变cell显示样式
     */
    private void changeDisplay(){
        // Redraws the names using the current display mode.
        SheetTabModel draft= this.getCurrentTabModel();
        buildRowData(draft, getSpreadModel());
    }

    /**
     * 填充表样
     *
     * @param cellValues
     * @param cell
     * @param name
     * @param number
     */
    private void buildSingleCellData(List<Map<String,Object>> cellValues, Cell cell, String name, String number) {
        // btn_row_number shows the number, btn_row_numname shows "number name", and anything else
        // shows the name; number A01 with name Alpha gives "A01 Alpha". The server cell gets the
        // same text as the client.
        String showType=getShowtype();
        int rowNum = cell.getRow();
        int colNum = cell.getCol();
        String displayContent = name;
        if ("btn_row_number".equalsIgnoreCase(showType)) {
            displayContent = number;
        } else if ("btn_row_numname".equalsIgnoreCase(showType)) {
            displayContent = number + " " + name;
        }
        cell.setValue(displayContent);
        cellValues.add(packedUpdateCellMap(rowNum, colNum, displayContent));

    }

    /**
     *显示单元名称
     * @param draft 当前tab页信息
     * @param spreadManager
     */
    @Override
    public void buildRowData(SheetTabModel draft, SpreadManager spreadManager) {
        // Uses the first sheet of the given model. Account headers get their names; each relation
        // unit gets names, F7 pickers and locks, and a separate relation-type cell gets its type
        // from the template's relations.
        List<Map<String, Object>> cellValues = new ArrayList<>();
        Sheet sheet = spreadManager.getBook().getSheet(0);
        String spreadType=InvElimPaperGenerateService.getSpreadType(sheet,LongUtil.toLong(getCurrentReportTabInfo().getTemplateId()));

        SpreadEasyInvoker invoker = new SpreadEasyInvoker(this.getClientViewProxy(), getSpreadKey());
        invoker.setBatch(true);
        // key: categorized value:  < number, List<DynamicObject> >
        Map<String, Map<String, List<DynamicObject>>> categorized2RltNumber2Dy = categorized2RltNumber2DyMap();

        InvPaperSheetIteratorService invPaperSheetIteratorService=new InvPaperSheetIteratorService(sheet,spreadType);
        // 账户行
        invPaperSheetIteratorService.iterationAccCell(cell->showName(cellValues,cell));

        // Widths and values are collected over all units and sent together at the end.
        Collector collector=new Collector(80,new HashSet<>(16));
        invPaperSheetIteratorService.iterationRelationCell((rltCell, orgCell, shareholderCell, investedCell)->{
                // 表头关系名称，合并单位，被投单位，投资单位
                showName(cellValues,orgCell);
                showName(cellValues,shareholderCell);
                showName(cellValues,investedCell);

                setF7Type(invoker, shareholderCell);
                setF7Type(invoker, investedCell);
                lock(invoker, orgCell);
                lock(invoker, shareholderCell);
                lock(invoker, investedCell);

                if (rltCell != orgCell) {
                    initRelationType(categorized2RltNumber2Dy, rltCell);
                    showRltName(cellValues, rltCell);
                    // 关系类型已穿透设置公式，默认不可编辑
                    setF7Type(invoker, rltCell);
                    lock(invoker, rltCell);
                }
                // 计算 列宽
                collectColNumAndCalColLength(collector,rltCell,orgCell,shareholderCell,investedCell);
        });
        refresh2SpreadClient(collector,cellValues);
    }

    /**
     * 收集行列以及列宽
     * @param collector
     * @param rltCell
     * @param orgCell
     * @param shareholderCell
     * @param investedCell
     */
    private void collectColNumAndCalColLength(Collector collector, Cell rltCell, Cell orgCell, Cell shareholderCell, Cell investedCell) {
        // The four head columns of a unit are added to the set, and the widest text among the four
        // raises the running width.
        Set<Integer> numSet=collector.getNumSet();
        numSet.add(rltCell.getCol());
        numSet.add(orgCell.getCol());
        numSet.add(shareholderCell.getCol());
        numSet.add(investedCell.getCol());

        Integer length=collector.getLength();
        // A cell whose value is null counts as zero width here.
        length=Math.max(length,calLength(Objects.toString(rltCell.getValue(),null)));
        length=Math.max(length,calLength(Objects.toString(orgCell.getValue(),null)));
        length=Math.max(length,calLength(Objects.toString(shareholderCell.getValue(),null)));
        length=Math.max(length,calLength(Objects.toString(investedCell.getValue(),null)));
        collector.setLength(length);
    }

    private int calLength(String source) {
        // CJK unified ideographs count 10 and every other character 6, so "AB" followed by two
        // ideographs measures 6+6+10+10 = 32.
        if(Objects.isNull(source)){return 0;}
        int length=0;
        for(int i=0;i<source.length();i++){
            char c = source.charAt(i);
            if (Character.UnicodeBlock.of(c) == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS) {
                length = length +10 ;
            } else {
                length = length + 6;
            }
        }
        return length;
    }

    private Map<String, Map<String, List<DynamicObject>>> categorized2RltNumber2DyMap() {
        // Groups the template's relation rows first by relation-type category, then by
        // relation-type number.
        Long templateId = LongUtil.toLong(getCurrentReportTabInfo().getTemplateId());
        List<DynamicObject> orDefault = PaperTemplateService.buildTemp2RelationBy(Sets.newHashSet(templateId))
                .getOrDefault(templateId, new ArrayList<>());
        return orDefault.stream().collect(Collectors.groupingBy(e -> e.getString("invrelationtype.fbasedataid.categorized"), Collectors.groupingBy(e -> e.getString("invrelationtype.fbasedataid.number"))));
    }

    private void initRelationType(Map<String, Map<String, List<DynamicObject>>> collect, Cell rltCell) {
        // Needs both the category and the relation-type number on the cell. When the template has
        // matching rows, the first row's type id, name and number are written onto the cell.
        Object categorized = rltCell.getUserObject(InvRelationTypeConstant.CatalogEnum.class.getSimpleName());
        Object rltNumber = rltCell.getUserObject(InvRelaTypeEnum.class.getSimpleName());
        if (Objects.isNull(categorized) || Objects.isNull(rltNumber)) {
            return;
        }
        List<DynamicObject> dynamicObjects = collect.getOrDefault(categorized, Collections.emptyMap()).getOrDefault(rltNumber, Collections.emptyList());
        if (!dynamicObjects.isEmpty()) {
            DynamicObject dynamicObject = dynamicObjects.get(0);
            rltCell.setUserObject("id", dynamicObject.getLong("invrelationtype.fbasedataid"));
            rltCell.setUserObject("name", dynamicObject.getString("invrelationtype.fbasedataid.name"));
            rltCell.setUserObject("number", dynamicObject.getString("invrelationtype.fbasedataid.number"));
        }
    }

    /**
     * 锁定单元格
     * @param invoker
     * @param cell
     */
    private void lock(SpreadEasyInvoker invoker, Cell cell) {
        // Locks a one-by-one range at the cell.
        int col=cell.getCol();
        int row=cell.getRow();
        invoker.lockCell(row,col,1,1);
    }

    /**
     *  穿透设置公式
     * @param invoker
     * @param cell
     */
    private void setF7Type(SpreadEasyInvoker invoker, Cell cell) {
        // Marks a one-by-one range at the cell as an F7 cell.
        int col=cell.getCol();
        int row=cell.getRow();
        invoker.setF7TypeCell(row,col,1,1,0,0);
    }

    /**
     * 缓存编码名称
     * @param cell
     */
    private void showName(List<Map<String, Object>> cellValues,Cell cell) {
        // Cells lacking either the name or the number user object are left unchanged.
        UserObject userObject=cell.getUserObject();
        if(userObject==null || userObject.isEmpty() || !userObject.containsKey("name") || !userObject.containsKey("number")){return;}
        String hdname = userObject.get("name").toString();
        String hdnumber = userObject.get("number").toString();
        buildSingleCellData(cellValues,cell,hdname,hdnumber);
    }

    /**
     * 关系类型只显示名称
     * @param contents
     * @param rltCell
     */
    private void showRltName(List<Map<String,Object>> contents,Cell rltCell){
        UserObject userObject=rltCell.getUserObject();
        // Relation types always show only the name, whatever the display mode.
        if(userObject==null || userObject.isEmpty() || !userObject.containsKey("name")){return;}
        String name = userObject.get("name").toString();
        rltCell.setValue(name);
        contents.add(packedUpdateCellMap(rltCell.getRow(), rltCell.getCol(),name));
    }

    /**
     * f7功能
     * @param row
     * @param col
     */
    @Override
    public void spreadF7Click(int row, int col) {
        // In float-column layout the shareholder row is startRow + 1 and the investee row is
        // startRow + 2; in float-row layout these are columns. The shareholder picker is
        // unfiltered, the investee picker is limited to the merge unit's scheme and subtree, and
        // other cells open nothing.
        int startCol=(int)getEffectiveSheet().getUserObject(START_COL);
        int startRow= (int)getEffectiveSheet().getUserObject(START_ROW);
        String spreadType= InvElimPaperGenerateService.getSpreadType(getEffectiveSheet(),LongUtil.toLong(getCurrentReportTabInfo().getTemplateId()));

        if((!isFloatRow(spreadType)&&row==startRow+1)||(isFloatRow(spreadType)&&col==startCol+1)){//投资单位
            openF7(DimTypesEnum.INTERCOMPANY.getNumber(), null);
        }else if((!isFloatRow(spreadType)&&row==startRow+2)||(isFloatRow(spreadType)&&col==startCol+2)){//被投单位
            openF7(DimTypesEnum.ENTITY.getNumber(), getInvestCompanyFilter());
        }
    }

    private void openF7(String dimNubmer, QFilter filters) {
        // Loads the dimension by number in this model and opens a leaf-only single-member picker
        // whose result comes back under CELL_F7.
        DynamicObject dimObj = BusinessDataServiceHelper.loadSingle("bcm_dimension",
                "id,number,name,dseq,membermodel,fieldmapped", new QFilter[]{new QFilter("model", "=", getModelId())
                .and(NUMBER, "=", dimNubmer)});
        BasedataEditSingleMemberF7 f7 = SingleMemberF7Util.createBasedataEditSingleMemberF7(getView(),
                getModel(), getModelId(), dimObj.getLong("id"), CELL_F7, null,
                true, SingleF7TypeEnum.LEAF);
        f7.setF7title(ResManager.loadKDString("成员选择", "InvChangeDataCaseSettingPlugin_8", "fi-bcm-formplugin", new Object[0]));
        f7.setCallBackClassName(this.getClass().getName());
        // A filter also hides the consolidation-scheme field in the picker.
        if(filters !=null) {
            f7.setCustomFilter(filters);
            Map<String, Object> customData = new HashMap<>(16);
            // 不显示合并方案预置字段
            customData.put("isShowCslScheme","0");
            f7.setCustomData(customData);
        }
        f7.click();
    }

    /**
     * 生成投资单位和被投单位过滤条件
     */
    private QFilter getInvestCompanyFilter() {
        // Matches members of this model in the merge unit's consolidation scheme whose long number
        // starts with the merge unit's, so the unit itself and everything below it qualify.
        Map<String, Long> filterMap=commonFilterMap();
        // 合并单位+方案编码
        Long unitorgId=filterMap.get("bcm_entitymembertree");
        DynamicObject unitOrgDy=BusinessDataServiceHelper.loadSingle(unitorgId,"bcm_entitymembertree");
        QFilter qFilters = new QFilter("model", "=",getModelId());
        qFilters.and(new QFilter("cslscheme", "=",unitOrgDy.getLong("cslscheme.id")));//方案
        //合并单位下级过滤
        qFilters.and(new QFilter("longnumber", "like",unitOrgDy.getString("longnumber")+"%"));
        return qFilters;
    }

    /**
     * f7格式显示
     * @param args
     */
    public void spreadF7LookUpData(LookUpDataArgs args) {
        // Uses the same position rules as spreadF7Click to pick the dimension and filter for the
        // lookup.
        int col = args.getC();
        int row = args.getR();
        int startCol=(int)getEffectiveSheet().getUserObject(START_COL);
        int startRow= (int)getEffectiveSheet().getUserObject(START_ROW);
        String spreadType= InvElimPaperGenerateService.getSpreadType(getEffectiveSheet(),LongUtil.toLong(getCurrentReportTabInfo().getTemplateId()));

        Long modelId = getModelId();
        String dimnum ="";
        QFilter qFilter = new QFilter("model", "=",getModelId());

        if((!isFloatRow(spreadType)&&row==startRow+1)||(isFloatRow(spreadType)&&col==startCol+1)){//投资单位
            dimnum=DimTypesEnum.INTERCOMPANY.getNumber();
        }else if((!isFloatRow(spreadType)&&row==startRow+2)||(isFloatRow(spreadType)&&col==startCol+2)){//被投单位
            dimnum=DimTypesEnum.ENTITY.getNumber();
            qFilter.and(getInvestCompanyFilter());
        }

        DynamicObject dimObj = BusinessDataServiceHelper.loadSingle("bcm_dimension","id,number,name,dseq,membermodel,fieldmapped"
                , new QFilter[]{new QFilter("model", "=", getModelId()).and(NUMBER, "=", dimnum)});
        String entity=dimObj.getString("membermodel");
        qFilter.and("dimension.number","=",dimnum);

        Map<String,Long> filterMap=commonFilterMap();
        Long yearId=filterMap.get("bcm_fymembertree");
        String modelNumber=MemberReader.findModelNumberById(modelId);
        IDNumberTreeNode yearMember= MemberReader.findFyMemberById(modelNumber,yearId);
        // The year number is null when the year member is not found in the model.
        String yearNum=yearMember==IDNumberTreeNode.NotFoundTreeNode?null:yearMember.getNumber();
        Long periodId=filterMap.get("bcm_periodmembertree");
        Long sceneId=filterMap.get("bcm_scenemembertree");

        SpreadUtils.spreadF7lookUpData(this.getClientViewProxy(), getSpreadKey(), entity, dimnum, args,modelId, qFilter
                , yearNum,String.valueOf(periodId), false, String.valueOf(sceneId), true);
    }

    /**
     * 设置spread单元格值
     * @param arg
     */
    public void setSpreadF7Item(F7ItemFillBackArgs arg) {
        // Stores the filled-back member on the cell, displays it in the current mode and marks the
        // sheet modified.
        Cell cell=getEffectiveSheet().getCell(arg.getR(),arg.getC());
        cell.setUserObject("number",arg.getNumber());
        cell.setUserObject("id",arg.getId());
        cell.setUserObject("name",arg.getName());

        List<Map<String, Object>> cellValues = new ArrayList<>(16);
        buildSingleCellData(cellValues,cell,arg.getName(),arg.getNumber());
        if(!cellValues.isEmpty()){
            SpreadClientInvoker.invokeUpdataValueMethod(this.getClientViewProxy(), "report", cellValues);
        }
        setModified(true);
        cacheSpreadModel();
    }

    private String getShowtype() {
         // Read from the page cache for the selected tab; if absent, it is taken from the sheet's
         // wb_showType user object, else defaults to btn_row_numname, and the result is cached.
         String tabid=getPageCache().get("tabkey_selected");
         String showtype=getPageCache().get(CACHE_SHOWTYPE+tabid);
        if(showtype==null){
            Object wbShowType= getEffectiveSheet().getUserObject("wb_showType");
            if(wbShowType!=null){
                showtype=wbShowType.toString();
            }else {
                showtype="btn_row_numname";
            }
            cacheShowtype(tabid,showtype);
        }
        return showtype;
    }

    private void cacheShowtype(String showtype) {
        String tabid=getPageCache().get("tabkey_selected");
        cacheShowtype(tabid,showtype);
    }

    private void cacheShowtype(String tabid,String showtype) {
        getPageCache().put(CACHE_SHOWTYPE + tabid, showtype);
    }

    public void setCalculate(Boolean calculate) {
        isCalculate = calculate;
    }

    public void linkAdjust(){
        // Requires the btn_linkadjust permission and a single-cell selection, whose range text has
        // the same part on both sides of the colon.
        super.checkPerm("btn_linkadjust",this.getView().getEntityId());
        String selectorRect=getSelectorRect();
        String[] split = selectorRect.split(":");
        if (!split[0].equals(split[1])) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择数据区域内单个单元格再联查。",
                    "InvLimSheetPlugin_19", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        int rowNumber=getSelectorStartRow();
        int colNumber=getSelectorStartCol();
        int startCol=(int)getEffectiveSheet().getUserObject(START_COL);
        int startRow= (int)getEffectiveSheet().getUserObject(START_ROW);
        int floatCount=(int)getEffectiveSheet().getUserObject("inv_relation_count");

        String spreadtype=InvElimPaperGenerateService.getSpreadType(getEffectiveSheet(),
                LongUtil.toLong(getCurrentReportTabInfo().getTemplateId()));
        boolean isFloatRow=spreadtype.equals(InvSheetTemplateConstant.SpreadTypeEnum.FLOAT_ROW.getCode());
        PositionInfo p=new PositionInfo(getEffectiveSheet(),isFloatRow);
        // The cell must lie in the value area: a column from formulaStartCol spanning floatCount
        // columns, a row from formulaStartRow through endRow, and a non-empty value.
        Cell selectCell = getEffectiveSheet().getCell(rowNumber, colNumber);
        // 值区域 value 选中

        if( !((colNumber >= p.formulaStartCol() && rowNumber >=p.formulaStartRow())
                &&(colNumber < p.formulaStartCol()+floatCount && rowNumber <=p.endRow())
                && selectCell.getValue() != null) ){
            this.getView().showTipNotification(ResManager.loadKDString("请先选择数据区域内有效的单元格再联查。",
            "InvLimSheetPlugin_18", "fi-bcm-formplugin", new Object[0]));
            return;
        }

        SheetTabInfo tab=getReportTabInfoManager().getCurrSelectReportTabInfo();
        // eid is stored on value cells by updateClientSpreadValues; with it, the mapping table
        // gives the elimination ids directly. Without it, template entries matching the cell's
        // account are used and later matched on checkrecord instead of id.
        Object linkId=selectCell.getUserObject("eid");

        Set<Long> sheetEntrys=new HashSet<>(16);
        boolean isCheckRecord=false;
        if(linkId!=null){
            DynamicObject[] dynamicObjects=BusinessDataServiceHelper.load("bcm_linkadjust_mapping",
                    "id,elim,elimentry", new QFilter[]{
                            new QFilter("model","=",getModelId()).and("linkid","=",linkId)
                            .and("biztype","=","1")});
            sheetEntrys = Arrays.stream(dynamicObjects).map(dy->((DynamicObject)dy.get("elim")).getLong("id")).collect(Collectors.toSet());
        }else{
            sheetEntrys=getOldElimIDs(tab, rowNumber, colNumber, startCol, startRow);
            isCheckRecord=true;
        }
        if(sheetEntrys.isEmpty()){
            this.getView().showTipNotification(ResManager.loadKDString("未匹配到对应的分录数据，联查失败。",
                    "InvLimSheetPlugin_16", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        openAdjustPage(tab,sheetEntrys,isCheckRecord);
    }

    private Set<Long> getOldElimIDs(SheetTabInfo tab, int rowNumber, int colNumber, int startCol, int startRow) {
        // 获取模板
        DynamicObject template=BusinessDataServiceHelper.loadSingle(LongUtil.toLong(tab.getTemplateId()),"bcm_papertemplate");
        // A missing template falls back to spread type "1" and yields an empty set. The account
        // cell is in column startCol of the selected row for float-column layout, otherwise in row
        // startRow of the selected column.
        String spreadType=template==null?"1":template.getString("spreadtype");
        Cell extDimCell=spreadType.equals(InvSheetTemplateConstant.SpreadTypeEnum.FLOAT_COL.getCode())?
                getEffectiveSheet().getCell(rowNumber,startCol):getEffectiveSheet().getCell(startRow,colNumber);
        Long extdimid=LongUtil.toLong(extDimCell.getUserObject("id"));
        Set<Long> sheetEntrys=new HashSet<>(16);
        if(extdimid != 0 && template != null){
            Map<Object,DynamicObject> entrys=BusinessDataServiceHelper.loadFromCache("bcm_invsheetttplentrys",
                    new QFilter[] {new QFilter("model","=", getModelId()).and("sheettemplate.id","=",template.getLong("id"))});
            entrys.entrySet().stream().forEach(tplentry->{
                DynamicObject dy=tplentry.getValue();
                DynamicObjectCollection dynamicObjectCollection = dy.getDynamicObjectCollection("invelimtplentry");
                dynamicObjectCollection.forEach(entry->{
                    // Entry lines whose ruleexpr or ruleexprdept is the literal "bn" are skipped.
                    String ruleexpr=(String)entry.get("ruleexpr");
                    String ruleexprdept=(String)entry.get("ruleexprdept");
                    // 过滤无效维度成员
                    if((!StringUtils.isBlank(ruleexpr) && ruleexpr.equals("bn")) || (!StringUtils.isBlank(ruleexprdept) && ruleexprdept.equals("bn"))){
                        return;
                    }
                    // The member id is ruleexpr when it converts to a non-zero id, otherwise
                    // ruleexprdept. A match adds the id of the template entry record, not of the
                    // line.
                    Long exprId=LongUtil.toLong(ruleexpr)==0?LongUtil.toLong(ruleexprdept):LongUtil.toLong(ruleexpr);
                    // exprId 拓展维配置的成员id   extdimid userobject
                    if(extdimid.compareTo(exprId) == 0){
                        sheetEntrys.add(dy.getLong("id"));
                        return;
                    }
                });
            });
        }
        return sheetEntrys;
    }

    private void openAdjustPage(SheetTabInfo tab, Set<Long> sheetEntrys, boolean isCheckRecord) {
        // 过滤条件
        Long modelId=getModelId();
        Map<String,Long> filterMap=commonFilterMap();
        Long orgId=filterMap.get("bcm_entitymembertree");
        Long yearId=filterMap.get("bcm_fymembertree");
        Long periodId=filterMap.get("bcm_periodmembertree");
        Long sceneId=filterMap.get("bcm_scenemembertree");
        // Adjustments are searched for the current model, scenario, year, period and entity,
        // matched by id or, for template entries, by checkrecord.
        String modelNumber=MemberReader.findModelNumberById(modelId);
        IDNumberTreeNode entityMember= MemberReader.findEntityMemberById(modelNumber,orgId);
        // 校验底稿分录
        QFBuilder tempQF=new QFBuilder("model","=",modelId);
        tempQF.add("scenario","=",sceneId);
        tempQF.add("year","=",yearId);
        tempQF.add("period","=",periodId);
        tempQF.add("entity.number","=",entityMember.getNumber());
        // 配置的科目公式分录
        if(isCheckRecord){
            tempQF.add("checkrecord","in",sheetEntrys);
        }else{
            tempQF.add("id","in",sheetEntrys);
        }
        DynamicObjectCollection adjusts=QueryServiceHelper.query("bcm_rptadjust","id",tempQF.toArray());
        if(!adjusts.isEmpty()){
            List<Long> idList=adjusts.stream().map(e->e.getLong("id")).collect(Collectors.toList());
            IFormView mainPageView=this.getView().getMainView();
            // The loop below walks up to the ancestor view whose entity is bcm_apphome, or ends at
            // null when there is none.
            IFormView parentView;
            //打开到最外层的view
            for (parentView = this.getView().getParentView(); parentView != null && !parentView.getEntityId().equals("bcm_apphome"); parentView = parentView.getParentView()) {}
            Collections.sort(idList);
            // The page id is derived from the hash of the joined adjustment ids, so drilling into
            // the same set of entries reuses an already open tab.
            String menuPageID =String.format("invsheet_to_rptadjust_%s",String.join("_",(List<String>) adjusts.stream().map(e->e.getString("id")).collect(Collectors.toList())).hashCode());
            if (mainPageView!=null && mainPageView.getView(menuPageID) != null) {
                IFormView childFormView = mainPageView.getView(menuPageID);
                childFormView.activate();
                this.getView().sendFormAction(childFormView);
            } else {
                FormShowParameter parameter = new FormShowParameter();
                parameter.setPageId(menuPageID);
                parameter.setCustomParam("enterType","invView");
                parameter.setCustomParam("selectedOrgid",orgId);
                parameter.setCustomParam("modelId",modelId);
                parameter.setCustomParam("scenarioId",sceneId);
                parameter.setCustomParam("yearId",yearId);
                parameter.setCustomParam("perioId",periodId);
                parameter.setCustomParam("adjustIds",idList);
                parameter.setFormId("bcm_rptadjust_list");
                parameter.setCaption(String.format(ResManager.loadKDString("联查：%s","InvLimSheetPlugin_15", "fi-bcm-formplugin", new Object[0]), entityMember.getName()));
                parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                // Without an app-home ancestor the tab is opened from this view; otherwise it is
                // opened from that ancestor.
                if(parentView == null){
                    this.getView().showForm(parameter);
                } else {
                    parameter.setParentPageId(parentView.getPageId());
                    parameter.setParentFormId(parentView.getEntityId());
                    parentView.showForm(parameter);
                    this.getView().sendFormAction(parentView);
                }
            }
            String opName=ResManager.loadKDString("联查分录","InvLimSheetPlugin_14", "fi-bcm-formplugin", new Object[0]);
            writeLog(opName,String.format(ResManager.loadKDString("%1$s 底稿【%2$s】%3$s成功",
                    "InvLimSheetPlugin_17","fi-bcm-formplugin",new Object[0]),entityMember.getNumber(),tab.getTabName(),opName));
        }else{
            this.getView().showTipNotification(ResManager.loadKDString("未匹配到对应的分录数据，联查失败。",
                    "InvLimSheetPlugin_16", "fi-bcm-formplugin", new Object[0]));
        }
    }

    /**
     * 缓存计算结果到表样
     */
    @Override
    protected void updateClientSpreadValues() {
        // 结构判断
        DynamicObject template = QueryServiceHelper.queryOne("bcm_papertemplate"
                , String.join(",", InvSheetTemplateConstant.getSelectFields())
                , new QFBuilder("id", "=", LongUtil.toLong(getCurrentReportTabInfo().getTemplateId())).toArray());
        // 模板为空
        if(Objects.isNull(template)){
            // Without a template the base implementation fills the values.
            super.updateClientSpreadValues();
            return;
        }
        // 底稿未升级为2.0数据时不处理
        if(!getEffectiveSheet().getUserObject().containsKey("NEWDATA_2.0")){
            // A sheet not yet upgraded gets only a tip and no values.
            this.getView().showTipNotification(ResManager.loadKDString("底稿未升级，请点击【升级拓展模型】完成升级！",
                    "InvLimSheetPlugin_27", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        // The extension model id is cached for afterSpreadEventHandle.
        getPageCache().put(this.getCurrentTabModel().getCacheKey()+"extdimid",String.valueOf(template.getLong("extdimid")));
        // Rows of the table are account ids as strings and columns are relation keys.
        Table<String,String,Object> calValueTable=getCalValueTable(template);
        List<Map<String,Object>> cellValues = new ArrayList<>();
        Sheet effectiveSheet = getEffectiveSheet();
        InvPaperSheetIteratorService invPaperSheetIteratorService = new InvPaperSheetIteratorService(effectiveSheet, InvElimPaperGenerateService.getSpreadType(effectiveSheet, template.getLong("id")));
        invPaperSheetIteratorService.iterationValueCellAxis((rltCell, orgCell,shareholderCell, investedCell, accCell, valueCell)->{
                 Object shareholder=shareholderCell.getUserObject("number");
                 Object investOrg=investedCell.getUserObject("number");
                 Object unitOrg=orgCell.getUserObject("number");
                 Object relationType=getRelationType(PaperTemplateService.getDefaultRelationTypeNumber(template.getLong("id")),rltCell,shareholder,investOrg);
                 // 抵销单元维度id 为了精确业务关系type 存在抵销科目相同，但是业务关系type不同的值
                 String categorized = InvElimSpreadGenerateService.getCategorized(rltCell);
                 Object accountId = accCell.getUserObject("id");
                 // Cells not tied to a complete unit and account keep their own value; they are
                 // sent only when changed or holding a formula, and their change flag is reset.
                 if(!Objects.nonNull(shareholder) || !Objects.nonNull(investOrg) || !Objects.nonNull(accountId)){
                     // 若为剪切，则取值单元格为null，但是可能存在userObject
                     if((valueCell.isChangeVal() || valueCell.hasFormula())){
                         Map<String, Object> e = new HashMap<>(3);
                         e.put("r", valueCell.getRow());
                         e.put("c", valueCell.getCol());
                         e.put("v", valueCell.getValue());
                         cellValues.add(e);
                         valueCell.setChangeVal(false);
                     }
                     return;
                 }
                String accString = String.valueOf(accountId);
                // 取行，列，值
                Object value=calValueTable.get(accString,InvElimSpreadGenerateService.packRelaKey((String)unitOrg,(String)shareholder,(String)investOrg,(String)relationType,categorized));
                // With config CM015 on, a zero value is treated as no value.
                if(ConfigServiceHelper.getBoolParam(getModelId(), ConfigEnum.CM015.getNumber())) {
                    // 合并单位零值不参报
                    if (value instanceof BigDecimal && BigDecimal.ZERO.compareTo((BigDecimal) value) == 0) {
                        value = null;
                    }
                }

                Map<String, Object> e = new HashMap<>(3);
                e.put("r", valueCell.getRow());
                e.put("c", valueCell.getCol());
                // A missing value on a cell marked formula_fail keeps the cell's current value.
                // Other missing values are sent as null and leave the server cell as it was.
                value=Objects.isNull(value) && Objects.nonNull(valueCell.getUserObject("formula_fail"))?valueCell.getValue():value;
                e.put("v", value);
                // 值回写到models
                if(Objects.nonNull(value)){valueCell.setValue(value);}
                // 值单元上面放置下级实现联查
                valueCell.setUserObject("eid",calValueTable.get(accString,InvElimSpreadGenerateService.packRelaKeyEid((String)unitOrg,(String)shareholder,(String)investOrg,(String)relationType,categorized)));
                cellValues.add(e);
        });
        // Values are adjusted for the display unit before being sent; an empty list defers to the
        // base implementation.
        changeCellValueDisplayByUnit(cellValues);
        if(!cellValues.isEmpty()){
            SpreadClientInvoker.invokeUpdataValueMethod(this.getClientViewProxy(), "report", cellValues);
            cacheSpreadModel();
        }else{
            super.updateClientSpreadValues();
        }
    }

    /**
     * 单元格未设置关系类型时取模板默认关系类型
     * @param relationTypeFromPaper
     * @param rltCell
     * @param shareholder
     * @param investOrg
     */
    private Object getRelationType(String relationTypeFromPaper,Cell rltCell,Object shareholder,Object investOrg) {
        // Only when both companies are set and the cell has no type is the template type used; it
        // is written onto the cell so later reads find it there.
        Object relationType=rltCell.getUserObject(InvRelaTypeEnum.class.getSimpleName());
        if(Objects.nonNull(shareholder) && Objects.nonNull(investOrg) && Objects.isNull(relationType)){
            relationType=relationTypeFromPaper;
            rltCell.setUserObject(InvRelaTypeEnum.class.getSimpleName(),relationType);// 缓存操作
        }
        return relationType;
    }

    /**
     * 加载账户拓展字段计算结果
     * @param template
     * @return
     */
    private Table<String, String,Object> getCalValueTable( DynamicObject template) {
        String dataModel = template.getString("extdimid.number");
        // An empty table is returned when the template has no extension model number.
        if(Objects.isNull(dataModel)){return HashBasedTable.create();}

        long modelId = getModelId();
        Map<String,Long> filterMap=commonFilterMap();
        Long orgId=filterMap.get("bcm_entitymembertree");
        Long yearId=filterMap.get("bcm_fymembertree");
        Long periodId=filterMap.get("bcm_periodmembertree");
        Long sceneId=filterMap.get("bcm_scenemembertree");

        InvElimSpreadGenerateService invElimSpreadGenerateService =  new InvElimSpreadGenerateService(modelId,sceneId,yearId,periodId,orgId);
        return invElimSpreadGenerateService.getTemp2CalValueTable(dataModel);
    }

    /**
     * 保存扩展数据
     */
    @Override
    protected Object saveReportRecord(String spreadJson, DynamicObject invLimSheetEntity,boolean isSaveRecord) {
        // Extension data and the sheet record are saved in one new transaction. The array holds
        // the base method's result because the lambda cannot assign a local variable.
        Object[][] result=new Object[1][1];
        PlatUtil.executeWithTXNew(tx->{
            // 保存拓展数据
            saveExtData();
            result[0][0]=super.saveReportRecord(spreadJson, invLimSheetEntity,isSaveRecord);
        });
        return result[0][0];
    }

    @Override
    protected void afterSaveReportData() {
        // Delete and edit caches are cleared after the base post-save handling.
        super.afterSaveReportData();
        clearDeleteListCache();
    }

    private void saveExtData() {
        // 过滤条件
        long modelId = getModelId();
        Map<String,Long> filterMap=commonFilterMap();
        Long sceneId=filterMap.get("bcm_scenemembertree");
        Long yearId=filterMap.get("bcm_fymembertree");
        Long periodId=filterMap.get("bcm_periodmembertree");
        Long orgId=filterMap.get("bcm_entitymembertree");

        // 加载满足条件的底稿模板
        String[] selectFields=InvSheetTemplateConstant.getSelectFields();
        QFBuilder qfBuilder = new QFBuilder("id", "=", LongUtil.toLong(getCurrentReportTabInfo().getTemplateId()));
        DynamicObject template =  QueryServiceHelper.queryOne("bcm_papertemplate",String.join(",",selectFields), qfBuilder.toArray());

        // idCheck is overridden so that the service accepts only this tab's template.
        InvElimPaperGenerateService generateService = new InvElimPaperGenerateService(modelId,sceneId,yearId,periodId,orgId){
            public boolean idCheck(long templateId) {
                return templateId == template.getLong("id");
            }
        };
        // 底稿拓展维数据清理标记，默认清理
        Boolean isClearExtData = Optional.ofNullable(getPageCache().get(CLEAR_EXT_DATA)).map(Boolean::parseBoolean).orElse(Boolean.TRUE);
        // An absent flag means no shared-model prompt was answered, so extension data is cleared
        // by default.
        InvSheetDeleteInfo deleteInfo=new InvSheetDeleteInfo();
        deleteInfo.setClearExtData(isClearExtData);
        deleteInfo.setDeleteRelas(getDeleteList(DELETERELAS));
        deleteInfo.setDeleteExts(getDeleteList(DELETEEXTS));
        deleteInfo.setDeleteCells(getDeleteList(DELETECELLS));
        generateService.saveExtData(template,getSpreadModel(),deleteInfo);
        // 标记底稿为2.0数据
        getEffectiveSheet().putUserObject("NEWDATA_2.0", null);
        // The NEWDATA_2.0 marker, just set with a null value, counts by key presence.
        // CLEAR_EXT_DATA is removed so the next save starts from the default.
        getPageCache().remove(CLEAR_EXT_DATA);
        cacheSpreadModel();
    }

    /**
     * 账户列录入数据的类型校验和清空
     * @param cell
     */
    protected void checkCellDataType(Cell cell, Object newValue,List<Map<String, Object>> contextList) {
        int startRow=(int)getEffectiveSheet().getUserObject(START_ROW);
        int startCol=(int)getEffectiveSheet().getUserObject(START_COL);
        String spreadType= InvElimPaperGenerateService.getSpreadType(getEffectiveSheet(),LongUtil.toLong(getCurrentReportTabInfo().getTemplateId()));
        // The account header is in row startRow (float row) or column startCol (float column) of
        // the edited cell; without an account number no check is made.
        Cell extCell=isFloatRow(spreadType)?getEffectiveSheet().getCell(startRow,cell.getCol()):getEffectiveSheet().getCell(cell.getRow(),startCol);
        String extNumber=(String)extCell.getUserObject("number");
        boolean flag=true;
        if(StringUtils.isNotEmpty(extNumber)){
            Map<String,DataTypeEnum> sheetExtDataTypeMap=getSheetExtDataTypeMapCache();
            DataTypeEnum dataTypeEnum=sheetExtDataTypeMap.get(extNumber);
            if(dataTypeEnum!=null){
                String index=dataTypeEnum.getOIndex();
                String valueField=InvExtDataSaveService.getValueField(index);
                // Numbers are accepted only in numext fields, strings in dateext fields must parse
                // as yyyy-MM-dd, and other strings need textext. A rejected value, such as text
                // typed under a numeric account, is cleared on the server and sent back as null.
                if(new Variant(newValue).isNumber() && !valueField.equals("numext")){
                    flag=false;
                }else if(new Variant(newValue).isString() && valueField.equals("dateext")){
                    String string=newValue.toString();
                    try {
                        new SimpleDateFormat("yyyy-MM-dd").parse(string);
                    } catch (ParseException parseException) {
                        flag=false;
                    }
                }else if(new Variant(newValue).isString() && !valueField.equals("textext")){
                    flag=false;
                }
            }
        }
        if(!flag){
            contextList.add(packedUpdateCellMap(cell.getRow(), cell.getCol(),null));
            cell.setValue(null);
            cell.setFormula(null);
            cell.getUserObject().clear();
        }
    }

    /**
     * 缓存数据类型map
     */
    protected Map<String,DataTypeEnum> getSheetExtDataTypeMapCache() {
        // The map is serialized into the page cache per tab and rebuilt from the sheet's account
        // members only when absent; clearDeleteListCache drops it.
        String dataTypeMapStr=getPageCache().get(this.getCurrentTabModel().getCacheKey()+DATATYPE_MAP_CACHE);
        Map<String,DataTypeEnum> dataTypeMap=new HashMap<>(16);
        if(StringUtils.isNotEmpty(dataTypeMapStr)){
            dataTypeMap=(Map)ObjectSerialUtil.deSerializedBytes(dataTypeMapStr);//反序列化缓存数据
            return dataTypeMap;
        }
        // 加载底稿拓展成员的数据类型，用于录入数据时的动态校验
        DynamicObjectCollection sheetExtMembers=getSheetExtMember();
        Map<String, DataTypeEnum> finalDataTypeMap = dataTypeMap;
        sheetExtMembers.stream().forEach(extMember->{
            String dataTypeIndex=(String)extMember.get("dataType");
            String number=(String)extMember.get("number");
            DataTypeEnum dataTypeEnum=DataTypeEnum.getDataTypeEnumByIndex(dataTypeIndex);
            finalDataTypeMap.put(number,dataTypeEnum);
        });
        getPageCache().put(this.getCurrentTabModel().getCacheKey()+DATATYPE_MAP_CACHE,ObjectSerialUtil.toByteSerialized(finalDataTypeMap));
        return finalDataTypeMap;
    }

    /**
     * 加载底稿拓展成员，用于录入数据时的动态校验
     * @return
     */
    public DynamicObjectCollection getSheetExtMember(){
        // Collects the member numbers of all account header cells and loads their extension member
        // data for this template.
        Set<String> extNumbers=new HashSet<>(16);
        Sheet sheet=getEffectiveSheet();
        Long templateId=LongUtil.toLong(getCurrentReportTabInfo().getTemplateId());
        InvPaperSheetIteratorService invPaperSheetIteratorService=new InvPaperSheetIteratorService(sheet,InvElimPaperGenerateService.getSpreadType(sheet,templateId));
        invPaperSheetIteratorService.iterationAccCell(accCell->{
            String number=(String)accCell.getUserObject("number");
            if(StringUtils.isNotEmpty(number)){
                extNumbers.add(number);
            }
        });
        return ExtDimensionHelper.getSheetExtMemberByTemplate(getModelId(),extNumbers,templateId);

    }

    private int getInvSheetHeadLength(){
        // The head length depends on the sheet's dimSetting_V2.0 user object.
        return InvestConstant.getSheetHeadLength((String) getEffectiveSheet().getUserObject("dimSetting_V2.0"));
    }



    /**
     * Mutable holder shared by the lambdas of one styling pass: the running maximum column width
     * and the set of columns that width applies to.
     */
    static class Collector{
        private Integer length;
        private Set<Integer> numSet;

        public Collector(Integer length, Set<Integer> numSet) {
            this.length = length;
            this.numSet = numSet;
        }

        public Integer getLength() {
            return length;
        }

        public void setLength(Integer length) {
            this.length = length;
        }

        public Set<Integer> getNumSet() {
            return numSet;
        }
    }
}
