package kd.fi.bcm.formplugin.adjust.report;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.spread.event.ISpreadAction;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.adjust.link.LinkageMappingService;
import kd.fi.bcm.business.adjust.model.AdjustModel;
import kd.fi.bcm.business.adjust.model.SpreadDimensionEntry;
import kd.fi.bcm.business.adjust.util.AdjustOperationHelper;
import kd.fi.bcm.business.dimension.helper.OrgCurrencyServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.template.model.SpreadDataModel;
import kd.fi.bcm.formplugin.util.AdjustModelUtil;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.event.IAfterEventHandle;
import kd.fi.bcm.spread.model.IDimMember;

import org.apache.commons.collections.CollectionUtils;

public class AbstractRptAdjustDraftBasePlugin extends AbstractAdjustBasePlugin implements SingleMemberF7Util.ISingleMemberF7Handle, BeforeF7SelectListener, IAfterEventHandle {

    /**
     * Template fields copied to each new data object. Only non-null values are copied, so the new
     * object's defaults stay for the rest.
     */
    private static final String[] pro = {"adjust", "model", "scenario", "year", "period", "process",
            "audittrail", "entity", "internalcompany", "account", "changetype", "currency", "multigaap",
            "datasort", "mycompany", "dim1", "dim2", "dim3", "dim4", "dim5", "dim6"};


    /**
     * 根据行号，获取默认币别信息
     * 获取顺序如下：
     * 1、如果币别维度在调整表中，则获取，当前行的币别成员；
     * 2、否则，取前端界面展现的默认币别
     *
     * @param row 当前行号
     * @return 当前行的默认币别信息
     */
    protected Map<String, Object> getDefaultCurrByRowIndex(int row) { // Map{id, number, name}
        Map<String, Object> member = new HashMap<>(16);
        // With a currency column, the member comes from that row's cell, and the map stays empty
        // when the cell is null. Without one, the header field must be filled or a KDBizException
        // is thrown.
        if (isCurrInSpread()) {
            //----------- 获取当前行的币别成员 -------------
            Integer currIndex = indexMap.get(DimTypesEnum.CURRENCY.getNumber());
            Cell currCell = getEffectiveSheet().getCell(row, currIndex);
            if (currCell != null) {
                member.put("id", currCell.getUserObject("membid"));
                member.put("number", currCell.getUserObject("membnumber"));
                member.put("name", currCell.getUserObject("membname"));
            }
        } else {
            //------------ 获取前端当前的默认币别 ---------
            DynamicObject currDy =
                    (DynamicObject) this.getModel().getDataEntity().getDynamicObject(
                            sugarF7Key("bcm_currencymembertree", DimTypesEnum.CURRENCY.getNumber()));
            if (currDy == null) {
                throw new KDBizException(ResManager.loadKDString("通用维输入币不能为空。","AbstractRptAdjustDraftBasePlugin_73", "fi-bcm-formplugin",new Object[0]));
            }
            member.put("id", currDy.getLong("id"));
            member.put("number", currDy.getString("number"));
            member.put("name", currDy.getString("name"));
        }
        return member;
    }


    /**
     * 判断币别维度是否在界面调整表中
     */
    protected boolean isCurrInSpread() {
        // Refreshes indexMap as a side effect. getDefaultCurrByRowIndex reads the currency column
        // from it right after this call.
        indexMap = createOrGetIndexMap();
        return indexMap.containsKey(DimTypesEnum.CURRENCY.getNumber());
    }

    /**
     * 一笔调整数据的正式数据
     *
     * @param datetmp          临时数据
     * @param indexmap         列头下标
     * @param muitlCurrencyIndexMap 多币别列头信息
     * @param effectRow        有效行
     * @param model            调整模板
     * @param curNumber        调整币别号码
     * @param curid            调整币ID
     * @param datalist         所有调整明细
     * @param orgid            组织id
     */
    private void singleRptaAdjustData(DynamicObject datetmp, Map<String, Integer> indexmap,
                                           Map<String, Integer> muitlCurrencyIndexMap, List<Integer> effectRow,
                                           AdjustModel model, String curNumber, String curid,
                                           List<DynamicObject> datalist, String orgid, Sheet effectiveSheet,
                                           int effectRowIndex, boolean isMultiCurrency, String currrntOrgCurNumber,
                                           Object seqNumber, boolean isDefaultCurr) {
        // Builds one bcm_rptadjustdata object for a single effective row. On any validation
        // failure it records a message against that row and returns before adding to datalist, so
        // the row is dropped and the rest of datalist is untouched.
        Cell cell = null;
        //新建一个调整对象
        DynamicObject newDy = BusinessDataServiceHelper.newDynamicObject("bcm_rptadjustdata");
        copyDyObject(datetmp, newDy);
        int row = effectRow.get(effectRowIndex).intValue();
        for (SpreadDimensionEntry sp : model.getSpreadDimensionEntries()) {
            String sign = sp.getDimension().getMemberEntityNumber();
            // Every spread dimension of the model must have a column in indexmap, or unboxing the
            // missing index fails.
            int col = indexmap.get(sp.getDimension().getNumber()).intValue();
            cell = effectiveSheet.getCell(row, col);
            // A dimension cell with no member leaves the field as copied from the template object.
            if (CollectionUtils.isEmpty(cell.getMemberFromUserObject())) {
                continue;
            }
            IDimMember mem = (IDimMember) cell.getMemberFromUserObject().get(0);
            // 成员id
            Long memId = (Long) cell.getUserObject("membid");
            IDNumberTreeNode tree = (IDNumberTreeNode) MemberReader.findMemberById(getAdjustModel().getModelId(), sp.getDimension().getMemberEntityNumber(), memId);
            //判断调整成员是否已经被删除
            if (tree.equals(IDNumberTreeNode.NotFoundTreeNode)) {
                getErrorCatcher().collectMsg(row, String.format(
                        ResManager.loadKDString(
                                "%1$s维度下%2$s成员不存在或者已删除",
                                "AbstractRptAdjustDraftBasePlugin_74", "fi-bcm-formplugin", new Object[0]),
                        new Object[]{sp.getDimension().getName(), cell.getUserObject("membname")}));
                return;
            }
            //多用户自定义
            if ("bcm_userdefinedmembertree".equals(sign)) {
                newDy.set(sp.getDimension().getFieldmapped(), memId);
            } else if ("bcm_entitymembertree".equals(sign)) {
                // The entity column overrides the orgid passed in, and the "EC" currency lookup
                // below uses this value. When the entity dimension has no column, orgid must
                // already hold a numeric id or Long.parseLong fails.
                orgid = String.valueOf(memId);
                newDy.set(mem.getDimension().getNumber().toLowerCase(Locale.ENGLISH), memId);
                // Under the DADJ and DEJE processes a leaf organisation (isleaf = 1) is rejected
                // for the row.
                if (("DADJ".equals(getAdjustModel().getProcess()) || "DEJE".equals(getAdjustModel().getProcess())) && QueryServiceHelper.exists("bcm_entitymembertree", new QFilter[]{new QFilter("id", "=", memId), new QFilter("isleaf", "=", "1")})) {
                    getErrorCatcher().collectMsg(row,
                            ResManager.loadKDString(
                                    "DADJ和DEJE业务类型下不能存在明细组织，请检查。",
                                    "AbstractRptAdjustDraftBasePlugin_75", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                // A merge-node column, when present, gives each row its own merge id. Otherwise
                // every row uses the adjust model's merge id.
                Integer mergeNode = (Integer) indexmap.get("bcm_mergenode");
                //判断是否转合并节点
                if (mergeNode != null) {
                    Cell mergeCell = (Cell) getEffectiveSheet().getCell(row, mergeNode.intValue());
                    newDy.set("merge", mergeCell.getUserObject("membid"));
                } else {
                    newDy.set("merge", Long.valueOf(getAdjustModel().getMergeId()));
                }
            } else {
                newDy.set(mem.getDimension().getNumber().toLowerCase(Locale.ENGLISH), memId);
            }
            //设置业务类型
            if ("bcm_processmembertree".equals(sign)) {
                if (StringUtils.isEmpty(model.getProcess())) {
                    model.setProcess(mem.getNumber());
                    continue;
                }
                if (!model.getProcess().contains(mem.getNumber())) {
                    model.setProcess(model.getProcess() + ";" + mem.getNumber());
                }
            }
        }
        // "EC" resolves the org's own default currency for the model's year and period and always
        // marks the object as default currency. Other codes use curid and the caller's
        // isDefaultCurr flag.
        if ("EC".equals(curNumber)) {
            DynamicObject cur = OrgCurrencyServiceHelper.getCurrencyDynByIdThrow(Long.valueOf(Long.parseLong(orgid)), Long.valueOf(model.getYearId()), Long.valueOf(model.getPeriodId()));
            if (cur == null) {
                getErrorCatcher().collectMsg(row,
                        ResManager.loadKDString(
                                "合并层组织的默认币找不到。",
                                "AbstractRptAdjustDraftBasePlugin_76", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            newDy.set(DimTypesEnum.CURRENCY.getNumber().toLowerCase(Locale.ENGLISH), cur.get("id"));
            newDy.set("isdefaultcurrency", "1");
        } else {
            newDy.set(DimTypesEnum.CURRENCY.getNumber().toLowerCase(Locale.ENGLISH), curid);
            newDy.set("isdefaultcurrency", isDefaultCurr ? "1" : "0");
        }
        // Empty amount cells are stored as 0 rather than null.
        cell = effectiveSheet.getCell(row, ((Integer) indexmap.get("cvtbeforedebit")).intValue());
        newDy.set("cvtbeforedebit", cell.getValue() == null ? Integer.valueOf(0) : cell.getValue());
        cell = effectiveSheet.getCell(row, ((Integer) indexmap.get("cvtbeforecredit")).intValue());
        newDy.set("cvtbeforecredit", cell.getValue() == null ? Integer.valueOf(0) : cell.getValue());
        cell = effectiveSheet.getCell(row, ((Integer) indexmap.get("cvtbeforesummoney")).intValue());
        newDy.set("cvtbeforesummoney", cell.getValue() == null ? Integer.valueOf(0) : cell.getValue());

        // Rate and amounts come from the default columns unless the sheet is multi-currency and
        // curNumber differs from the org's currency. In that case they come from the columns
        // suffixed with the currency number.
        if (!isMultiCurrency) {
            //单币别从默认币别列获取汇率金额信息
            dealDefaultCurrencyAmountAndRate(indexmap, effectiveSheet, newDy, row);
        } else if (currrntOrgCurNumber.equals(curNumber)) {
            //多币别时，如果当前币别是默认币别，则从默认列获取汇率金额信息
            dealDefaultCurrencyAmountAndRate(indexmap, effectiveSheet, newDy, row);
        } else {
            //多币别，当前币别不是默认币别时，从该币别的多币别列获取汇率金额信息
            multiCurrencyAmountRate(muitlCurrencyIndexMap, curNumber, effectiveSheet, newDy, row);
        }
        cell = effectiveSheet.getCell(row, ((Integer) indexmap.get("dseq")).intValue());
        if (isLinkPage()) {
            newDy.set("dseq", cell.getValue());
        } else {
            newDy.set("dseq", cell.getValue());
            // showseq is one-based, so seqNumber 0 gives showseq 1. It is only set outside a
            // linked page, and seqNumber must be an Integer.
            newDy.set("showseq", Integer.valueOf(((Integer) seqNumber).intValue() + 1));
        }
        cell = effectiveSheet.getCell(row, ((Integer) indexmap.get("description")).intValue());
        newDy.set("description", cell.getValue());
        cell = effectiveSheet.getCell(row, ((Integer) indexmap.get("groupnum")).intValue());
        newDy.set("groupnum", cell.getValue());

        // Only default-currency objects take over an existing id recorded in the group-number
        // cell. An id of 0 means no stored record, so the object keeps a new id.
        if ("1".equals(newDy.getString("isdefaultcurrency"))) {
            Map<String, Object> adjustDataInfo = AdjustModelUtil.getAdjustDataFromGroupNumCell(cell);
            if (adjustDataInfo != null) {
                long id = (long) adjustDataInfo.getOrDefault("id", 0L);
                if (id != 0) {
                    // 沿用分组号单元格中记录的已有数据id
                    newDy.set("id", id);
                }

            }
        }

        cell = effectiveSheet.getCell(row, ((Integer) indexmap.get("entrysource")).intValue());
        // The cell value is kept only when it is non-empty and at most one character long;
        // anything else becomes 4 on a linked page and 3 otherwise. For example "2" is kept, while
        // "12" or null is replaced.
        newDy.set("entrysource", !ObjectUtils.isEmpty(cell.getValue()) && cell.getValue().toString().length() <= 1 ? cell.getValue() : (isLinkPage() ? 4 : 3));
        cell = effectiveSheet.getCell(row, ((Integer) indexmap.get("entryrowtype")).intValue());
        newDy.set("entryrowtype", cell.getValue());
        cell = effectiveSheet.getCell(row, ((Integer) indexmap.get("ischanged")).intValue());
        newDy.set("ischanged", cell.getValue() == null ? "0" : cell.getValue());
        cell = effectiveSheet.getCell(row, ((Integer) indexmap.get("linksource")).intValue());
        newDy.set("linksource", cell.getValue() == null ? Long.valueOf(0L) : cell.getValue());
        cell = effectiveSheet.getCell(row, ((Integer) indexmap.get("calculatecontent")).intValue());

        newDy.set("calculatecontent", cell.getValue());
        // These helpers run after all fields are set because they work on the filled object.
        AdjustOperationHelper.fillAdjustDataOfOlapOrg(MemberReader.findModelNumberById(Long.valueOf(model.getModelId())),
                adjust.getProcess(), newDy);
        AdjustOperationHelper.transformMyCompanyVars(MemberReader.findModelNumberById(model.getModelId()), newDy);
        datalist.add(newDy);
    }

    /**
     * Nothing is set when no "rate_" column exists for this currency. When it does exist, the
     * matching "debit_", "credit_" and "summoney_" columns must exist too.
     */
    private void multiCurrencyAmountRate(Map<String, Integer> muitlCurrencyIndexMap, String curNumber, Sheet effectiveSheet, DynamicObject newDy, int row) {
        if (muitlCurrencyIndexMap.containsKey("rate_" + curNumber)) {
            Cell cell = effectiveSheet.getCell(row, muitlCurrencyIndexMap.get("rate_" + curNumber).intValue());
            newDy.set("rate", cell.getValue() == null ? Integer.valueOf(0) : cell.getValue());
            cell = effectiveSheet.getCell(row, muitlCurrencyIndexMap.get("debit_" + curNumber).intValue());
            newDy.set("debit", cell.getValue() == null ? Integer.valueOf(0) : cell.getValue());
            cell = effectiveSheet.getCell(row, muitlCurrencyIndexMap.get("credit_" + curNumber).intValue());
            newDy.set("credit", cell.getValue() == null ? Integer.valueOf(0) : cell.getValue());
            cell = effectiveSheet.getCell(row, muitlCurrencyIndexMap.get("summoney_" + curNumber).intValue());
            newDy.set("summoney", cell.getValue() == null ? Integer.valueOf(0) : cell.getValue());
        }
    }

    /**
     * Values are parsed from their string form into BigDecimal, and a non-numeric string throws
     * NumberFormatException. Empty cells store Integer 0 instead.
     */
    private void dealDefaultCurrencyAmountAndRate(Map<String, Integer> indexmap, Sheet effectiveSheet, DynamicObject newDy, int row) {
        Cell cell = effectiveSheet.getCell(row, ((Integer) indexmap.get("rate")).intValue());
        newDy.set("rate", cell.getValue() == null ? Integer.valueOf(0) : new BigDecimal(cell.getValue().toString()));
        cell = effectiveSheet.getCell(row, ((Integer) indexmap.get("debit")).intValue());
        newDy.set("debit", cell.getValue() == null ? Integer.valueOf(0) : new BigDecimal(cell.getValue().toString()));
        cell = effectiveSheet.getCell(row, ((Integer) indexmap.get("credit")).intValue());
        newDy.set("credit", cell.getValue() == null ? Integer.valueOf(0) : new BigDecimal(cell.getValue().toString()));
        cell = effectiveSheet.getCell(row, ((Integer) indexmap.get("summoney")).intValue());
        newDy.set("summoney", cell.getValue() == null ? Integer.valueOf(0) : new BigDecimal(cell.getValue().toString()));
    }

    private void copyDyObject(DynamicObject temp, DynamicObject obj) {
        for (String string : pro) {
            if (temp.get(string) != null) {
                obj.set(string, temp.get(string));
            }
        }
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String opkey = closedCallBackEvent.getActionId();
        //check useperm
        checkPerm(opkey);
        super.closedCallBack(closedCallBackEvent);

        String actionId = closedCallBackEvent.getActionId();

        // The returned model is cached first. When data came back, the cached spread model, data
        // and spread JSON are cleared so initPage rebuilds the sheet from scratch.
        if ("bcm_adjust_layout".equalsIgnoreCase(closedCallBackEvent.getActionId())) {
            cacheReturnAdjustSerial(closedCallBackEvent);
            //reload page
            if (closedCallBackEvent.getReturnData() != null) {
                getPageCache().remove(KEY_SPREAD_MODEL);
                getAdjustModel().setData(null);
                getAdjustModel().setSpreadJson(null);
                spread = null;
                initPage();
            }
        } else if ("confirm_creatlinkage".equals(actionId)) {
            if (closedCallBackEvent.getReturnData() != null) {
                String result = (String) closedCallBackEvent.getReturnData();
                // A result of "2" is passed as true, and any other value as false.
                doRebuildLinkage("2".equals(result));
            }
        } else if ("cellF7".equals(actionId)) {
            if (closedCallBackEvent.getReturnData() == null) {
                return;
            }
            int row = getSpreadSelector().getStartRow();
            int col = getSpreadSelector().getStartCol();
            String entitysign = getHeader(col).getUserObject().get("entitysign").toString();
            DynamicObject result = (DynamicObject) closedCallBackEvent.getReturnData();
            // Entity and merge-node columns take the member id, while all other columns take the
            // member number.
            String input = !"Entity".equalsIgnoreCase(entitysign) && !"bcm_mergenode".equalsIgnoreCase(entitysign) ? result.get("number").toString() : result.get("id").toString();
            handleUpdateCellvalue(row, col, input);
        } else if ("action_audit".equals(actionId)) {
            Map<String, Long> yearPeriod = null;
            Map<String, Long> returnData = (Map<String, Long>) closedCallBackEvent.getReturnData();
            // Without returned data the audit dialog was closed without acting, so no message is
            // shown.
            if (returnData == null) {
                return;
            }
            yearPeriod = returnData;
            if (yearPeriod != null) {
                QFilter[] filters = QFilter.of("iscontinuous = ?", "1")
                        .and(new QFilter("extend", "=", getAdjustModel().getId()))
                        .toArray();
                DynamicObjectCollection query = QueryServiceHelper.query("bcm_rptadjust", "id, extend", filters);
                if (query != null && query.size() > 0) {
                    getView().showSuccessNotification(ResManager.loadKDString(
                            "审核成功。",
                            "AbstractRptAdjustDraftBasePlugin_77", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
            }
            getView().showSuccessNotification(ResManager.loadKDString(
                    "审核成功。",
                    "AbstractRptAdjustDraftBasePlugin_77", "fi-bcm-formplugin", new Object[0]));
        }
    }


    protected void afterF7ValueChanged(Cell newCell) {
    }

    protected boolean isAddNew() {
        return OperationStatus.ADDNEW.equals(getView().getFormShowParameter().getStatus());
    }

    private void cacheReturnAdjustSerial(ClosedCallBackEvent closedCallBackEvent) {
        if (closedCallBackEvent.getReturnData() == null) {
            return;
        }
        AdjustModel model = (AdjustModel) getReturnData(closedCallBackEvent);
        if (model != null) {
            cacheAdjustModel(model);
            adjust = model;
        }
    }

    protected void initPage() {
    }


    protected void buildSpreadData() {
    }



    @Override
    public void beforeSingleMemberF7Select(BeforeF7SelectEvent event) {
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        super.beforeF7Select(event);
    }

    /**
     * 根据编号获取相关字段
     */
    private String getFiledNameByNumber(long modelid, String number) {
        String selectFields = "fieldmapped";
        //这里获取的是对应通用维度的单据体字段
        QFilter fmodelid = new QFilter("model", "=", Long.valueOf(modelid));
        QFilter fmodelid2 = new QFilter("number", "=", number);
        String field = QueryServiceHelper.queryOne("bcm_dimension", selectFields, new QFilter[]{fmodelid, fmodelid2}).getString("fieldmapped");
        return field;
    }

    /**
     * 根据维度标志及行获取相应的列信息
     *
     * @param sign 维度标志代码
     * @param row  当前行
     */
    protected Cell getHeaderBySignAndRow(String sign, int row) {
        // Scans the given row left to right and returns the first cell whose entitysign matches,
        // or null when none does.
        Sheet sheet = getEffectiveSheet();
        int maxcol = sheet.getMaxColumnCount();
        for (int col = 0; col < maxcol; col++) {
            Cell cell = sheet.getCell(row, col);
            if (sign.equals(cell.getUserObject("entitysign")))
                return cell;
        }
        return null;
    }

    /**
     * 判断是否存在联动
     */
    private boolean hasLinkage() {
        // Linkage exists when default-currency rows with entry source 2, 4 or 6 belong to this
        // adjust, or also to its linked adjust when that id is non-zero.
        boolean hasLinkPage = false;
        AdjustModel adjust = getAdjustModel();
        Long linkageAdjustId = adjust.getLinkagelinksourceId();
        QFBuilder linkBuilder = new QFBuilder();
        linkBuilder.add("model", "=", Long.valueOf(adjust.getModelId()));
        if (linkageAdjustId.longValue() != 0L) {
            linkBuilder.add("adjust", "in", Arrays.asList(new Long[]{Long.valueOf(adjust.getId()), linkageAdjustId}));
        } else {
            linkBuilder.add("adjust", "=", Long.valueOf(adjust.getId()));
        }
        linkBuilder.add("entrysource", "in", new String[]{"2", "4", "6"});
        linkBuilder.add("isdefaultcurrency", "=", "1");
        if (QueryServiceHelper.exists("bcm_rptadjustdata", linkBuilder.toArray())) {
            // Only editable statuses (temp-save, save, back) reset the linkage history. The model
            // is then re-cached so the new linked id survives across requests.
            if (RptAdjustStatusEnum.TEMPSAVE.status().equals(getAdjustModel().getStatus()) || RptAdjustStatusEnum.SAVE.status().equals(getAdjustModel().getStatus()) || RptAdjustStatusEnum.BACK.status().equals(getAdjustModel().getStatus())) {
                // 重置联动调整分录流水
                Map<Long, Long> source2LinkageMap = new LinkageMappingService(
                        Long.valueOf(getModelId())
                        , Long.valueOf(adjust.getYearId())
                        , Long.valueOf(adjust.getScenarioId())
                        , Long.valueOf(adjust.getPeriodId())
                        , Collections.singletonList(Long.valueOf(adjust.getId()))).resetHistoryLinkageAdjustData();
                // Takes 0 when the reset returns no mapping.
                Long linkPageId = source2LinkageMap.values().stream().findFirst().orElseGet(() -> 0L);
                adjust.setLinkagelinksourceId(linkPageId);
                cacheAdjustModel(adjust);
            }
            hasLinkPage = true;
        }
        return hasLinkPage;
    }

    @Override
    protected ISpreadAction getSpreadDataModelService() {
        return new SpreadDataModel(this);
    }
}
