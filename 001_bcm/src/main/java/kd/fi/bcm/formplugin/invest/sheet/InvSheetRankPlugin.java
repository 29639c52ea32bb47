/*
 * Drives a dialog that sets how an investment sheet template lays out its floating items: the
 * spread type, the investment relation types, the equity extension-dimension model, and which
 * float fields are selected, in grid order. On creation it fills the combos and the float-field
 * grid from the template model kept by the base plugin, and caches the selected grid rows so
 * afterBindData can reselect them. Confirming checks all three inputs and refuses changes once
 * sheets have been generated. It then returns a map to the parent view, with the float fields
 * serialized as JSON of code to selected flag.
 */
package kd.fi.bcm.formplugin.invest.sheet;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.StringJoiner;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.invest.helper.InvElimPaperHelper;
import kd.fi.bcm.business.invest.helper.InvRelationTypeHelper;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.constant.invest.invsheet.InvSheetTemplateConstant;
import kd.fi.bcm.common.constant.invest.sharerela.InvRelationTypeConstant;
import kd.fi.bcm.common.enums.ExtendDimGroupType;
import kd.fi.bcm.common.json.JSONObjectUtil;
import kd.fi.bcm.common.util.KDAssert;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;
import kd.fi.bcm.formplugin.template.AbstractTemplateBasePlugin;

public class InvSheetRankPlugin extends AbstractTemplateBasePlugin implements DynamicPage {

    /**
     * Resource project key passed to every ResManager lookup in this class.
     */
    protected static final String CUR_APP = "fi-bcm-formplugin";

    private static final String EXTENDS_MODEL = "extendsmodel";
    private static final String ORDER_LIST = "orderList";
    /**
     * Callback id for the "discard old layout" confirmation handled in confirmCallBack.
     */
    private static final String PER_OR_SAVE = "perOrSave";
    /**
     * Callback id for the message shown when generated sheets block the change; closing it reverts
     * the dialog's values.
     */
    private static final String CAN_NOT_CHANGE = "cannotChange";
    /**
     * Page-cache key under which initOrderList stores the serialized list of selected grid row
     * indexes.
     */
    public static final String SELECT_ROWS = "selectRows";
    /**
     * Header captions applied to the grid's "field" column by initOrderList.
     */
    private final List<String> heardListName = Collections.singletonList(ResManager.loadKDString("浮动项字段",
            "InvSheetRankPlugin_11", CUR_APP));

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The combo items must be set before initSpreadType assigns a value; each value is the
        // enum code as a string.
        ComboEdit spreadType = (ComboEdit)getControl("spreadtype");
        InvSheetTemplateConstant.SpreadTypeEnum[] spreadTypeEnums = InvSheetTemplateConstant.SpreadTypeEnum.values();
        List<ComboItem> comboItems = new ArrayList<>(spreadTypeEnums.length);
        for (InvSheetTemplateConstant.SpreadTypeEnum spreadTypeEnum : spreadTypeEnums) {
            comboItems.add(new ComboItem(new LocaleString(spreadTypeEnum.getDesc()), String.valueOf(spreadTypeEnum.getCode())));
        }
        spreadType.setComboItems(comboItems);
        TemplateModel templateModel = getTemplateModel();
        // Fill order: spread type, extension model, float-field grid, then relation types with
        // their lookup filter.
        initSpreadType();
        initExtendModels(templateModel);
        initOrderList(templateModel);
        setInvRelationType(null, templateModel);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btn_confirm");
    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        if ("btn_confirm".equals(key)) {

            TemplateModel templateModel = getTemplateModel();
            // With no stored spread type there is no earlier layout to discard, so confirm runs at
            // once; otherwise it runs only if the user answers Yes in confirmCallBack.
            if (templateModel.get("spreadtype") == null) {
                confirm();
            } else {
                getView().showConfirm(getResetConfirmMsg(),
                        MessageBoxOptions.YesNo,
                        new ConfirmCallBackListener(PER_OR_SAVE));
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {

        // Re-applies the grid selection after binding, using the indexes initOrderList cached, so
        // initOrderList must already have run in this page.
        EntryGrid orderList = (EntryGrid)getView().getControl("orderList");
        String selectRowsStr = getPageCache().get(SELECT_ROWS);
        List<Integer> selectRows = (List<Integer>) ObjectSerialUtil.deSerializedBytes(selectRowsStr);
        Integer[] rows = selectRows.toArray(new Integer[0]);
        int[] ints = Arrays.stream(rows).mapToInt(Integer::intValue).toArray();
        // selectRows takes the first index as its focus row, so an empty list is skipped.
        if (ints.length > 0) {
            orderList.selectRows(ints,ints[0]);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        if (e.getCallBackId().equals(PER_OR_SAVE) && e.getResult() == MessageBoxResult.Yes) {
            this.confirm();
        } else if (e.getCallBackId().equals(CAN_NOT_CHANGE)) {
            TemplateModel templateModel = getTemplateModel();
            Object extendsModel = templateModel.get("extdimid");
            DynamicObjectCollection dfRelationTypes = getDfRelationTypes(templateModel);
            this.getModel().setValue("invrelationtype", dfRelationTypes);
            this.getModel().setValue(EXTENDS_MODEL, extendsModel);
            initOrderList(templateModel);
        }
    }

    private void confirm() {
        String spreadType = (String)this.getValueOnModel("spreadtype");
        // Each check throws KDBizException with its message, stopping confirm before anything is
        // returned.
        KDAssert.assertFalse(StringUtils.isEmpty(spreadType), () -> new KDBizException(getFloatTypeEmptyMsg()));

        MulBasedataDynamicObjectCollection invRelation = (MulBasedataDynamicObjectCollection)this.getValueOnModel("invrelationtype");
        KDAssert.assertFalse(invRelation.isEmpty(), () -> new KDBizException(getInvRelationEmptyMsg()));

        String account = (String)this.getValueOnModel("extendsmodel");
        KDAssert.assertFalse(StringUtils.isEmpty(account), () -> new KDBizException(getExtendModelEmptyMsg()));

        // On false a message box is already showing, and the dialog stays open.
        if (!checkInvLimSheet(account, invRelation)) {//检查底稿是否已生成
            return;
        }

        EntryGrid control = (EntryGrid) this.getView().getControl("orderList");
        int[] selectRows = control.getSelectRows();
        List<Integer> selectRowsList = Arrays.stream(selectRows).boxed().collect(Collectors.toList());
        // In each raw grid row, element 0 is the row index and element 5 is the float-field code.
        // The map keeps grid order and marks a row true when its index is selected. Example: codes
        // A, B with selection {0} give {"A":true,"B":false}.
        List<List<Object>> rows = (List<List<Object>>)control.getEntryData().getData().get("rows");
        LinkedHashMap<String, Boolean> orderListMap = new LinkedHashMap<>(16);
        rows.stream().forEach(row -> {
            String number = (String)row.get(5);
            Integer index = (Integer)row.get(0);
            orderListMap.put(InvSheetTemplateConstant.FloatFeildEnum.getFloatFeildEnum(number).getCode(),selectRowsList.contains(index));
        });
        // Keys match the template-model keys this class reads, so reopening the dialog shows these
        // values.
        Map<String, Object> result = new HashMap<>(4);
        result.put("extdimid", account);
        result.put("spreadtype", spreadType);
        result.put("invrelationtype", invRelation);
        result.put("floatfieldorder", JSONObject.toJSONString(orderListMap));
        returnDataToParent(result);
        this.getView().close();
    }

    private void initSpreadType() {//初始化展开方式
        TemplateModel templateModel = getTemplateModel();
        String spreadTypeValue = (String)templateModel.get("spreadtype");
        // A template with no spread type defaults to the FLOAT_COL code.
        spreadTypeValue = spreadTypeValue == null ? InvSheetTemplateConstant.SpreadTypeEnum.FLOAT_COL.getCode() : spreadTypeValue;
        getModel().setValue("spreadtype", spreadTypeValue);
    }

    /**
     * A null collection falls back to the template's relation types, or a default one-entry set.
     * The lookup is then limited to enabled relation types of the current model.
     */
    private void setInvRelationType(DynamicObjectCollection invRelationType, TemplateModel templateModel) {
        DynamicObjectCollection multi = getDfRelationTypes(templateModel);
        invRelationType = invRelationType == null ? multi : invRelationType;
        getModel().setValue("invrelationtype", (Object)invRelationType);
        MulBasedataEdit baseDataEdit = (MulBasedataEdit)this.getControl("invrelationtype");
        baseDataEdit.setQFilter(new QFilter("model", "=", getModelId()).and("status", "=", InvRelationTypeConstant.StatusEnum.ENABLE.getCode()));
    }

    private void initExtendModels(TemplateModel templateModel) {//初始化拓展维模型
        List<ComboItem> accountComboItems = getAccountComboItems();
        ComboEdit comboEdit = (ComboEdit)this.getView().getControl("extendsmodel");
        comboEdit.setComboItems(accountComboItems);
        Object account = templateModel.get("extdimid");
        // A stored extdimid is used only when it is non-null and a valid long. Otherwise the first
        // combo item is used, or null when no equity models exist.
        if (Objects.nonNull(account) && LongUtil.isvalidLong(account))
            getModel().setValue("extendsmodel", account);
        else
            getModel().setValue("extendsmodel", accountComboItems.stream().findFirst().map(ComboItem::getValue).orElse(null));

    }

    private void initOrderList(TemplateModel templateModel) {//初始化浮动项字段
        String floatFieldOrder = (String)templateModel.get("floatfieldorder");
        // Existing rows are cleared first, so repeated calls never pile up rows.
        getModel().deleteEntryData(ORDER_LIST);
        EntryGrid orderList = (EntryGrid)this.getView().getControl(ORDER_LIST);
        heardListName.stream().forEach(heard -> orderList.setColumnProperty("field","header",new LocaleString(heard)));
        InvSheetTemplateConstant.FloatFeildEnum[] floatFeildEnums = InvSheetTemplateConstant.FloatFeildEnum.values();
        // One row is created per FloatFeildEnum value, whichever branch fills them.
        getModel().batchCreateNewEntryRow(ORDER_LIST, floatFeildEnums.length);
        int row = 0;
        List<Integer> selectRows = new ArrayList<>(16);
        // A stored order fills rows in the parsed map's iteration order and selects the entries
        // marked true. Without it, rows follow enum order and only row 0 is selected.
        if (!StringUtils.isBlank(floatFieldOrder)) {
            LinkedHashMap<String, Boolean> floatFieldOrderMap = new LinkedHashMap<>(16);
            JSONObject jsonObject = JSONObjectUtil.parseObjectOrder(floatFieldOrder);
            for (Map.Entry<String, Object> entry : jsonObject.entrySet()) {
                String k = entry.getKey();
                Object v = entry.getValue();
                floatFieldOrderMap.put(k, (Boolean) v);
            }
            // The lambda cannot change the local row counter, so an AtomicInteger carries the row
            // index.
            AtomicInteger finalRow = new AtomicInteger(row);
            floatFieldOrderMap.entrySet().forEach(fieldOrder -> {
                String key = fieldOrder.getKey();
                Boolean value = fieldOrder.getValue();
                // Each stored key must resolve through getFloatFeildEnum, since its desc and code
                // are read at once.
                InvSheetTemplateConstant.FloatFeildEnum floatFeildEnum = InvSheetTemplateConstant.FloatFeildEnum.getFloatFeildEnum(key);
                getModel().setValue("field",floatFeildEnum.getDesc(),finalRow.get());
                getModel().setValue("field1",floatFeildEnum.getCode(),finalRow.get());
                // Both cells are made read-only.
                getView().setEnable(false,finalRow.get(),"field","field1");
                if (value) {
                    selectRows.add(finalRow.get());
                }
                finalRow.getAndIncrement();
            });
        } else {
            for (InvSheetTemplateConstant.FloatFeildEnum value : floatFeildEnums) {
                getModel().setValue("field",value.getDesc(),row);
                getModel().setValue("field1",value.getCode(),row);
                getView().setEnable(false, row, "field", "field1");
                if (row == 0) {
                    selectRows.add(row);
                }
                row++;
            }
        }
        // Saved for afterBindData, which runs after this method and would otherwise not know the
        // selection.
        getPageCache().put(SELECT_ROWS,ObjectSerialUtil.toByteSerialized(selectRows));
        Integer[] rows = selectRows.toArray(new Integer[0]);
        int[] ints = Arrays.stream(rows).mapToInt(Integer::intValue).toArray();
        if (ints.length > 0) {
            orderList.selectRows(ints,ints[0]);
        }
    }

    /**
     * Returns the template's relation types. If it has none, it builds a one-entry collection on a
     * new bcm_papertemplate object, with property index 1 set to the model's default relation type
     * and index 0 to the template id.
     */
    private DynamicObjectCollection getDfRelationTypes(TemplateModel templateModel) {
        DynamicObjectCollection multi = (DynamicObjectCollection)templateModel.get("invrelationtype");
        if (multi == null) {
            DynamicObjectCollection dynamicObjectCollection = ORM.create().newDynamicObject("bcm_papertemplate").getDynamicObjectCollection("invrelationtype");
            DynamicObject dynamicObject = dynamicObjectCollection.addNew();
            dynamicObject.set(1, InvRelationTypeHelper.getDefaultRltType(getModelId()));
            dynamicObject.set(0, templateModel.get("id"));
            multi = dynamicObjectCollection;
        }
        return multi;
    }

    /**
     * Lists enabled extension models of the current model whose group type is EQUITY, as
     * id-to-name combo items.
     */
    private List<ComboItem> getAccountComboItems() {//获取拓展维模型下拉项
        List<ComboItem> comboItems = new ArrayList<>();
        QFBuilder filter = new QFBuilder("model", "=", getModelId());
        filter.add("enable", "=", true);
        filter.add("extendsgroup.grouptype", "=", ExtendDimGroupType.EQUITY.getIndex());
        DynamicObjectCollection query = QueryServiceHelper.query("bcm_extendsmodel", "id, name", filter.toArray());
        // Collectors.toMap builds a HashMap, so combo order follows the map, not the query result.
        Map<Long, String> id2NameMap = query.stream().collect(Collectors.toMap(dy -> (Long)dy.getLong("id"), dy -> dy.getString("name")));
        // No matching models only raises a tip, and an empty list is still returned.
        if (id2NameMap.isEmpty()) {
            getView().showTipNotification(getExtendInfoFailMsg());
        }
        id2NameMap.entrySet().forEach(entry -> comboItems.add(new ComboItem(new LocaleString(entry.getValue()), String.valueOf(entry.getKey()))));
        return comboItems;
    }

    /**
     * Returns false, after showing where sheets exist, when three things all hold. The template is
     * saved (id not 0), sheets were generated from it, and either the relation types or the
     * extension model differ from the stored ones.
     */
    private boolean checkInvLimSheet(String extendsModel, MulBasedataDynamicObjectCollection relationType) {
        TemplateModel templateModel = getTemplateModel();
        MulBasedataDynamicObjectCollection oRelationType = (MulBasedataDynamicObjectCollection)templateModel.get("invrelationtype");
        Object oExtendsModel = templateModel.get("extdimid");
        long templateId = templateModel.getId();
        List<Object> templateIds = Lists.newArrayList((Object[])new Long[]{
                templateId });
        if (templateId != 0L && InvElimPaperHelper.isPaperGenerate(templateIds) && (
                this.relationTypeChanging(relationType, oRelationType) || !LongUtil.toLong(extendsModel).equals(oExtendsModel))) {
            StringJoiner msg = new StringJoiner("\n");
            // Adds one line per generated sheet, in the format's order: scenario, year, period,
            // consolidation node, sheet number.
            InvElimPaperHelper.getElimSheetLocate(templateIds, (scenario, year, period, org, number) -> msg.add(String.format(getPaperLocateFormat(), (String)scenario, (String)year, (String)period, (String)org, (String)number)));
            // An OK-only box; its CAN_NOT_CHANGE callback reverts the dialog's values.
            getView().showConfirm(getCannotChangeMsg(), msg.toString(), MessageBoxOptions.OK, ConfirmTypes.Default, new ConfirmCallBackListener(CAN_NOT_CHANGE, this));
            return false;
        }
        return true;
    }

    /**
     * Compares by the id of the base data at property index 1, position by position, so order
     * matters. Example: [5,7] against [7,5] is reported as a change. A size difference is a change
     * too, and matching lists of any size, including two empty ones, are not.
     */
    private boolean relationTypeChanging(MulBasedataDynamicObjectCollection relationType, MulBasedataDynamicObjectCollection oRelationType) {
        boolean sizeEqual = relationType.size() == oRelationType.size();
        if (sizeEqual) {
            for (int i = 0;i < relationType.size();++i) {
                long relationTypeId = relationType.get(i).getDynamicObject(1).getLong("id");
                long oRelationTypeId = oRelationType.get(i).getDynamicObject(1).getLong("id");
                if (relationTypeId == oRelationTypeId)
                    continue;
                return Boolean.TRUE;
            }
        }
        return !sizeEqual;
    }

    /**
     * Name put into the first placeholder of getCannotChangeMsg.
     */
    private String getExtendDimModelName() {
        return ResManager.loadKDString("拓展维模型", "InvSheetRankPlugin_0", CUR_APP);
    }


    /**
     * Name put into the second placeholder of getCannotChangeMsg.
     */
    private String getShareRatioTypeName() {
        return ResManager.loadKDString("持股比例类型", "InvSheetRankPlugin_2", CUR_APP);
    }

    private String getExtendModelEmptyMsg() {
        return ResManager.loadKDString("拓展维模型不能为空。", "InvSheetRankPlugin_3", CUR_APP);
    }

    /**
     * Shown before confirm when the template already has a spread type.
     */
    private String getResetConfirmMsg() {
        return ResManager.loadKDString("是否确认删除原配置并重新布局？", "InvSheetRankPlugin_5", CUR_APP);
    }

    private String getFloatTypeEmptyMsg() {
        return ResManager.loadKDString("浮动类型不能为空。", "InvSheetRankPlugin_6", CUR_APP);
    }

    private String getInvRelationEmptyMsg() {
        return ResManager.loadKDString("投资关系不能为空。", "InvSheetRankPlugin_7", CUR_APP);
    }

    /**
     * Shown as a tip when no enabled equity extension model is found.
     */
    private String getExtendInfoFailMsg() {
        return ResManager.loadKDString("获取拓展维信息失败,请到维度界面新增拓展模型后重试！", "InvSheetRankPlugin_8", CUR_APP);
    }

    /**
     * Fills the two placeholders with the extension-model name and the share-ratio-type name.
     */
    private String getCannotChangeMsg() {
        return String.format(ResManager.loadKDString("模板已生成底稿，不能修改%1$s和%2$s！", "InvSheetRankPlugin_9", CUR_APP), this.getExtendDimModelName(), this.getShareRatioTypeName());
    }

    /**
     * The five placeholders are filled in order by the values getElimSheetLocate passes in
     * checkInvLimSheet.
     */
    private String getPaperLocateFormat() {
        return ResManager.loadKDString("情景%1$s、财年%2$s、期间%3$s、合并节点%4$s、底稿%5$s", "InvSheetRankPlugin_10", CUR_APP);
    }
}
