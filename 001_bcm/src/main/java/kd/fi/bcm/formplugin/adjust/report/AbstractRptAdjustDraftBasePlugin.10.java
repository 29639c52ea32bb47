package kd.fi.bcm.formplugin.adjust.report;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IPageCache;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.adjust.check.AdjustBalanceCheckService;
import kd.fi.bcm.business.adjust.link.LinkageMappingService;
import kd.fi.bcm.business.adjust.model.AdjustBalanceCheckModel;
import kd.fi.bcm.business.adjust.model.AdjustModel;
import kd.fi.bcm.business.adjust.model.LinkageDataCollector;
import kd.fi.bcm.business.dimension.helper.OrgCurrencyServiceHelper;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.BalanceTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.EntrySourceEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.enums.adjust.AdjustLinkCreateEnum;
import kd.fi.bcm.common.enums.adjust.LinkAdjustMappingEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.util.AdjustModelUtil;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.event.IAfterEventHandle;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.StatusBarModel;

public class AbstractRptAdjustDraftBasePlugin extends AbstractAdjustBasePlugin
        implements SingleMemberF7Util.ISingleMemberF7Handle, BeforeF7SelectListener, IAfterEventHandle {

    /**
     * Removes check-record links whose adjustment rows are no longer on the sheet. Row ids come
     * from the group-number cells of the effective rows. The link page is skipped.
     */
    private void dealCheckRecordEntryList() {
        if (isLinkPage()) {
            return;
        }
        Set<Long> adjustDataIds = new HashSet<>(16);
        for (Integer num : this.getEffectRows()) {
            Map<String, Object> adjustDataInfo = AdjustModelUtil.getAdjustDataFromGroupNumCell(getEffectiveSheet().getCell(num, createOrGetIndexMap().get("groupnum")));
            if (adjustDataInfo != null) {
                adjustDataIds.add(LongUtil.toLong(adjustDataInfo.get("id")));
            }
        }
        DynamicObjectCollection mappings = QueryServiceHelper.query("bcm_linkadjust_mapping", "id,elim.id,elimentry.id,linkid", new QFilter[]{new QFilter("model", "=", getModelId()),
                new QFilter("biztype", "=", LinkAdjustMappingEnum.CHECK_RECORD.getBizType()),
                new QFilter("elim.id", "=", this.getAdjustModel().getId())});
        List<Long> checkEntryIds = new ArrayList<>(16);
        List<Long> needDeleteMappingIds = new ArrayList<>(16);
        List<Long> allCheckEntryIds = new ArrayList<>(10);
        mappings.stream().forEach(e -> {
            // 必须双边都删除,才能删除对账记录的分录状态
            if (!adjustDataIds.contains(e.getLong("elimentry.id"))) {
                checkEntryIds.add(e.getLong("linkid"));
                needDeleteMappingIds.add(e.getLong("id"));
            }
            allCheckEntryIds.add(e.getLong("linkid"));
        });
        if (!checkEntryIds.isEmpty()) {
            Map<Long, Boolean> checkDataMap = new HashMap<>(16);
            QueryServiceHelper.queryDataSet("CheckConstant.FORM_CHECKRECORD", "bcm_checkrecord", "id,entryentity.id",
                            new QFilter[]{new QFilter("entryentity.id", "in", allCheckEntryIds)}, null, -1)
                    .forEachRemaining(e -> {
                        // A record stays FALSE once any of its mapped entries is still kept,
                        // because put overrides an earlier TRUE and computeIfAbsent never
                        // overrides FALSE. So a check record is reset only when every one of its
                        // mapped entries has lost its adjustment row, whatever order the rows
                        // arrive in.
                        if (checkEntryIds.contains(e.getLong("entryentity.id"))) {
                            checkDataMap.computeIfAbsent(e.getLong("id"), v -> Boolean.TRUE);
                        } else {
                            checkDataMap.put(e.getLong("id"), Boolean.FALSE);
                        }
                    });
            List<Long> deleteCheckIds = new ArrayList<>(10);
            checkDataMap.forEach((k, v) -> {
                if (v) {
                    deleteCheckIds.add(k);
                }
            });
            // Only mappings whose adjustment entry disappeared are deleted. Check-entry state is
            // reset only for records that were all TRUE.
            DeleteServiceHelper.delete("bcm_linkadjust_mapping", new QFilter[]{new QFilter("id", "in", needDeleteMappingIds)});
            AdjustmentServiceHelper.updateCheckEntryState(deleteCheckIds, false);
        }
    }

    /**
     * 执行对账联动分录
     *
     * @param newSourceid
     */
    private RptAdjustStatusEnum createLink(String oldStatus, RptAdjustStatusEnum saveStatus, long newSourceid, IPageCache pageCache, AdjustModel model, DynamicObject t) {
        String linkCreateType = this.getAdjustModel().getLinkCreateType();
        // Linkage is generated only when no create type is set or the type is auto-create.
        boolean mustCondition = kd.bos.util.StringUtils.isEmpty(linkCreateType) || linkCreateType.equals(AdjustLinkCreateEnum.AUTOCREATEADJUST.getStatus());
        if (!mustCondition) {
            return saveStatus;
        }
        //可能手工创建过联动的分录或者已经对账驱动创建过联动的分录
        QFBuilder sourceQF = new QFBuilder();
        // Looks for linked entries already created by hand, by checking or by INV, under either
        // the new source or the model's linkage source.
        sourceQF.add("adjust", "in", new Long[]{newSourceid, model.getLinkagelinksourceId()});
        sourceQF.add("entrysource", "in", new String[]{EntrySourceEnum.MANUALLINKAGECREATE.getValue() + "", EntrySourceEnum.CHECKLINKAGECREATE.getValue() + "", EntrySourceEnum.INVLINKAGECREATE.getValue() + ""});
        boolean flag = QueryServiceHelper.exists("bcm_rptadjustdata", sourceQF.toArray());
        if (flag) {
            //如果本张调整单据的状态没发生变化，同时本张单据没被修改，则直接return
            flag = !oldStatus.equals(saveStatus.status()) && RptAdjustStatusEnum.COMMIT != saveStatus;
            boolean isAutoCreateLink = flag || this.isModifyStatus();
            if (!isAutoCreateLink) {
                return saveStatus;
            }
        }
        LinkageMappingService linkageMappingService = new LinkageMappingService(getModelId(), this.getAdjustModel().getYearId(), this.getAdjustModel().getScenarioId(), this.getAdjustModel().getPeriodId(),
                Collections.singletonList(newSourceid), Boolean.TRUE);
        LinkageDataCollector linkageDataCollector = linkageMappingService.rebuildLinkage();
        // When the rebuilt linkage has incomplete dimension members, the adjustment is pushed back
        // to TEMPSAVE in the database, in the model and in the returned status. isSuccess is also
        // cached as false.
        if (!linkageDataCollector.createLinkageIsOk(newSourceid)) {
            this.getView().showTipNotification(ResManager.loadKDString("生成的联动分录有维度成员不完整，请在联动分录界面维护再重新保存或提交。", "AbstractRptAdjustDraftBasePlugin_70", "fi-bcm-formplugin", new Object[0]), 5000);
            pageCache.put("isSuccess", "false");
            saveStatus = RptAdjustStatusEnum.TEMPSAVE;
            DynamicObject sourceAdjust = BusinessDataServiceHelper.loadSingle(newSourceid, "bcm_rptadjust");
            sourceAdjust.set("status", RptAdjustStatusEnum.TEMPSAVE.status());
            SaveServiceHelper.update(new DynamicObject[]{sourceAdjust});
            model.setStatus(RptAdjustStatusEnum.TEMPSAVE.status());
        }
        return saveStatus;
    }

    protected void writeOperationLogForConsole(String operation, boolean isSuc) {
        // The log text is the adjustment number, then the merge entity name for relation
        // processes, then the year and period names, followed by the operation and its result.
        StringJoiner sj = new StringJoiner(" ");
        String modelnumber = MemberReader.findModelNumberById(this.getAdjustModel().getModelId());
        sj.add(this.getAdjustModel().getNumber());
        if (OrgRelaProcessMembPool.isRelaProcess(this.getAdjustModel().getProcess())) {
            sj.add(MemberReader.findEntityMemberById(this.getAdjustModel().getModelId(), this.getAdjustModel().getMergeId()).getName());
        }
        sj.add(MemberReader.findFyMemberById(modelnumber, this.getAdjustModel().getYearId()).getName()).add(MemberReader.findPeriodMemberById(modelnumber, this.getAdjustModel().getPeriodId()).getName());
        String txt = isSuc ? ResultStatusEnum.SUCCESS.getName() : ResultStatusEnum.FAIL.getName();
        this.writeLog(operation, String.format("%1$s ,%2$s%3$s ", sj.toString(), operation, txt));
    }

    @Override
    public String getBizEntityNumber() {
        return "bcm_adjustoffset_entry";
    }

    protected List<DimMember> getMultipleCurrency(boolean isIncludeDefaultCurrency) {
        return null;
    }

    private List<DynamicObject> getMultiCurrencyDataList(DynamicObject datetmp, List<DimMember> multipleCurrency, Map<String, Integer> muitlCurrencyIndexMap) {
        List<DynamicObject> datalist = null;
        List<DynamicObject> singleCurrcydatalist = this.getData2Save(datetmp, multipleCurrency, muitlCurrencyIndexMap);
        // Returns null rather than an empty list when there is nothing to save.
        if (singleCurrcydatalist != null && !singleCurrcydatalist.isEmpty()) {
            datalist = new ArrayList<>(10);
            datalist.addAll(singleCurrcydatalist);
        }
        return datalist;
    }

    public void resetMoney() {
        // Requires recalMoneyFromCache to have run first. A missing cached total cannot be turned
        // into a BigDecimal.
        String debtor = getPageCache().get("debtorTo");
        String lender = getPageCache().get("lenderTo");
        setReportStausBar(new BigDecimal(debtor), new BigDecimal(lender));
    }

    protected void calMoney() {
        recalMoneyFromCache();
    }

    protected void recalMoneyFromCache() {
        int size = getEffectiveSheet().getMaxRowCount();
        // Row 0 is left out. Every other row up to the sheet's max row count is checked, not only
        // the effective rows.
        List<Integer> effectRows = IntStream.range(1, size).boxed().collect(Collectors.toList());
        BalanceTypeEnum balanceTypeEnum = BalanceTypeEnum.getEnumByIndex(this.getAdjustModel().getBalancetype());
        // Unbalanced adjustments are still totalled as if balanced, so the status bar always shows
        // debit and credit.
        if (balanceTypeEnum == BalanceTypeEnum.UNBALANCE) {
            balanceTypeEnum = BalanceTypeEnum.BALANCE;
        }
        Map<String, AdjustBalanceCheckModel> map = new AdjustBalanceCheckService(this.getModelId()).checkAdjustBalance(this.isCalcBefore(), balanceTypeEnum.getIndex(), this.getAdjustModel(), this.getEffectiveSheet(), effectRows);
        BigDecimal debtor = new BigDecimal(0);
        BigDecimal lender = new BigDecimal(0);
        for (AdjustBalanceCheckModel value : map.values()) {
            debtor = debtor.add(value.getDebitSum());
            lender = lender.add(value.getCreditSum());
        }
        // The totals are cached as strings so resetMoney can redraw the bar without recalculating.
        getPageCache().put("debtorTo", debtor.toString());
        getPageCache().put("lenderTo", lender.toString());
        this.setReportStausBar(debtor, lender);
    }

    protected boolean isCalcBefore() {
        return false;
    }

    private void setDisplayContent(String status) {
        if (status != null) {
            StatusBarModel statusBarModel = new StatusBarModel();
            statusBarModel.setStatus(status);
            SpreadClientInvoker.invokeSetDisplayContent(getClientViewProxy(), "adjustreport", statusBarModel);
        }
    }

    private void dealBanlanceError(int groupNumIndex, List<Integer> group, Sheet effectiveSheet, List<Map<String, Object>> cellValues, boolean needSetGroupCellValue, String balanceType) {

        //选中所有不平行分组的数据
        int rc = group.size();
        // rc is the row span from the first to the last row of the group, gaps included, so the
        // selection covers rows in between. For example, group [3,4,7] gives 3 + (7-4-1) = 5 rows,
        // 3 to 7. This assumes the group is sorted ascending.
        for (int z = 0; z < group.size(); z++) {
            if (z + 1 < group.size()) {
                int row = group.get(z);
                int nextRow = group.get(z + 1);
                if (nextRow - row > 1) {
                    rc = rc + nextRow - row - 1;
                }
            }
        }
        Map<String, Object> params = AdjustModelUtil.packedSelectCellMap(group.get(0), 0, rc, effectiveSheet.getMaxColumnCount());
        SpreadClientInvoker.invokeSetSelectionsMethod(getClientViewProxy(), "adjustreport", params);
        // Balance type "3" is checked per organisation, so it gets its own message.
        if ("3".equals(balanceType)) {
            this.getView().showTipNotification(ResManager.loadKDString("选中区域数据各组织借贷不平衡，请检查各组织的借贷是否平衡，或者修改平衡类型。", "AbstractRptAdjustDraftBasePlugin_71", "fi-bcm-formplugin", new Object[0]));
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("选中区域数据的借贷不平衡，请检查分组设置，或者重新指定分组，或者修改平衡类型。", "AbstractRptAdjustDraftBasePlugin_72", "fi-bcm-formplugin", new Object[0]));
        }
        // Keeps the offending rows and blocks closing the window until the imbalance is dealt
        // with.
        this.getPageCache().put("spread_selectrows", ObjectSerialUtil.toByteSerialized(group));
        this.getPageCache().put("canCloseWindow", "false");
        //清除分组
        if (needSetGroupCellValue) {
            setGroupCellValue(group, groupNumIndex, effectiveSheet, cellValues, null);
        }
    }

    private void setGroupCellValue(List<Integer> group, int groupNumIndex, Sheet effectiveSheet, List<Map<String, Object>> cellValues, String value) {
        for (Integer integer : group) {
            int row = integer;
            Cell groupCell = effectiveSheet.getCell(row, groupNumIndex);
            // Updates the sheet model and also records each change in cellValues so the client can
            // be updated with it.
            groupCell.setValue(value);
            cellValues.add(AdjustModelUtil.packedUpdateCellMap(row, groupNumIndex, value));
        }
    }

    private List<DynamicObject> getData2Save(DynamicObject datetmp) {
        return this.getData2Save(datetmp, null, null);
    }

    private List<DynamicObject> getData2Save(DynamicObject datetmp, List<DimMember> multipleCurrency, Map<String, Integer> muitlCurrencyIndexMap) {
        Map<String, Integer> indexmap = this.createOrGetIndexMap();
        List<Integer> effectRow = this.getEffectRows();
        AdjustModel model = this.getAdjustModel();
        List<DynamicObject> datalist = null;
        if (!this.isMultiCurrencySave()) {
            datalist = new ArrayList<>(effectRow.size());
        } else if (effectRow != null && multipleCurrency != null) {
            datalist = new ArrayList<>(effectRow.size() * multipleCurrency.size());
        }
        Sheet effectiveSheet = getEffectiveSheet();
        String currrntOrgCurNumber = null;
        String orgid = Long.toString(this.getAdjustModel().getMergeId());
        if (effectRow != null) {
            for (int i = 0; i < effectRow.size(); i++) {
                int realRow = effectRow.get(i);
                //联动页面只处理来源为联动的分录
                if (!isLinkPage()
                        || EntrySourceEnum.getLinkList().contains(this.getAdjustSheetHandler().getCellValue(realRow, createOrGetIndexMap().get("entrysource"), Integer.class))) {
                    Map<String, Object> defaultCurrMap = getDefaultCurrByRowIndex(realRow);
                    Pair<String, String> currPair = resloveRowCurrency(realRow,defaultCurrMap.get("number").toString());
                    // When resolution yields no id, the row's default currency id is used instead.
                    String curid = currPair.p1 == null ? defaultCurrMap.get("id").toString() : currPair.p1;
                    String curnumber = currPair.p2;
                    currrntOrgCurNumber = curnumber;
                    // In multi-currency mode each row is saved once in its own currency, then once
                    // per extra currency. currrntOrgCurNumber keeps the row's own currency for
                    // those extra records.
                    if (this.isMultiCurrencySave()) {
                        singleRptaAdjustData(datetmp, indexmap, null, effectRow, model, curnumber, curid, datalist, orgid, effectiveSheet, i, false, currrntOrgCurNumber, i, true);
                        for (DimMember currMember : multipleCurrency) {
                            curnumber = currMember.getNumber();
                            curid = String.valueOf(currMember.getId());
                            singleRptaAdjustData(datetmp, indexmap, muitlCurrencyIndexMap, effectRow, model, curnumber, curid, datalist, orgid, effectiveSheet, i, true, currrntOrgCurNumber, i, false);
                        }
                    } else {
                        singleRptaAdjustData(datetmp, indexmap, null, effectRow, model, curnumber, curid, datalist, orgid, effectiveSheet, i, false, currrntOrgCurNumber, i, true);
                    }
                }
            }
        }
        return datalist;
    }

    /**
     * 解析行币别，没有币别维度时，从币别F7取，没有F7根据类型默认DC or EC
     * 返回Pair：币别ID、币别编码
     *
     * @param row
     * @return
     */

    protected Pair<String, String> resloveRowCurrency(int row) {
        indexMap = this.createOrGetIndexMap();
        String currNum = null;
        Integer currIndex = indexMap.get(DimTypesEnum.CURRENCY.getNumber());
        // Without a currency column, the F7 value is used. If there is no F7 either, RAdj defaults
        // to DC and every other process defaults to EC.
        if (currIndex == null) {
            // 有时根本没有币别维度
            DynamicObject curr = (DynamicObject) getValue(this.sugarF7Key("bcm_currencymembertree", "Currency"));
            if (curr != null) {// 有F7
                currNum = curr.getString("number");
            } else {// 无F7，默认DC或EC
                currNum = "RAdj".equals(getAdjustModel().getProcess()) ? "DC" : "EC";
            }
        } else {
            Cell currCell = getEffectiveSheet().getCell(row, currIndex);
            // A cell without a member number passes null on, which then resolves to a null id.
            if (currCell.getUserObject("membnumber") != null) {
                currNum = (String) currCell.getUserObject("membnumber");
            }
        }
        return resloveRowCurrency(row, currNum);
    }

    /**
     * 将DC、EC币别解析为实际的币别ID和编码，其余币别原样返回
     *
     * @param row
     * @param cvtCurrencyNum
     * @return
     */
    protected Pair<String, String> resloveRowCurrency(int row, String cvtCurrencyNum) {
        boolean isRAdj = "ERAdj".equals(getAdjustModel().getProcess()) || "RAdj".equals(getAdjustModel().getProcess());
        boolean isDc = "DC".equals(cvtCurrencyNum);
        boolean isEc = "EC".equals(cvtCurrencyNum);
        boolean isPc = isDc &&
                ("CCADJ".equals(this.getAdjustModel().getProcess())
                        || "EJE".equals(this.getAdjustModel().getProcess())
                        || "CADJ".equals(this.getAdjustModel().getProcess())
                        || "ADJ".equals(this.getAdjustModel().getProcess())
                        || "RAdj".equals(this.getAdjustModel().getProcess()));
        String currid = null;
        String curr = null;
        if (isEc || isDc) {
            indexMap = this.createOrGetIndexMap();
            // RAdj, ERAdj and non-merge processes take the currency from the row's entity cell.
            // Merge-in-spread takes it from the row's merge node cell.
            if (isRAdj || AdjustModelUtil.NOT_MERGE.contains(this.getAdjustModel().getProcess())) {
                Cell oegCell = getEffectiveSheet().getCell(row, indexMap.get(DimTypesEnum.ENTITY.getNumber()));
                // DC under the listed processes reads the "pc" user object. EC, and DC under other
                // processes, read "ec". The value has the form "id_number".
                curr = (String) oegCell.getUserObject(isPc ? "pc" : "ec");
                if (curr != null) {
                    cvtCurrencyNum = curr.split("_")[1];
                    currid = curr.split("_")[0];
                }
            } else {
                if (this.getAdjustModel().isMergeinspread()) {
                    Cell mergeCell = getEffectiveSheet().getCell(row, indexMap.get("bcm_mergenode"));
                    curr = (String) mergeCell.getUserObject(isPc ? "pc" : "ec");
                    if (curr != null) {
                        cvtCurrencyNum = curr.split("_")[1];
                        currid = curr.split("_")[0];
                    }
                } else {//取合并方的币别
                    Long mergeid = this.getAdjustModel().getMergeId();
                    // Without a merge node column, the merge organisation's currency is used. It
                    // is cached per thread by merge id and pc flag, so repeated rows query only
                    // once.
                    DynamicObject currDy = (DynamicObject) ThreadCache.get("adjustMergeId" + mergeid + isPc, () -> OrgCurrencyServiceHelper.getAdjustCurrencyDynByDc(mergeid, getAdjustModel().getYearId(), getAdjustModel().getPeriodId(), isPc));
                    if (currDy != null) {
                        cvtCurrencyNum = currDy.getString("number");
                        currid = currDy.getString("id");
                    }
                }
            }
        }

        // If nothing resolves, the id is null and the number stays DC or EC. Non-DC/EC currencies
        // always come back with a null id.
        return Pair.onePair(currid, cvtCurrencyNum);
    }

}
