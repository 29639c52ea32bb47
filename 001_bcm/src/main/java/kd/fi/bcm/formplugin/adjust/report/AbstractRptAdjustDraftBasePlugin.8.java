package kd.fi.bcm.formplugin.adjust.report;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.adjust.model.AdjustModel;
import kd.fi.bcm.business.adjust.model.CommDimensionEntry;
import kd.fi.bcm.business.adjust.model.SpreadDimensionEntry;
import kd.fi.bcm.business.adjust.util.AdjustOperationHelper;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.AdjustTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ElimRptAdjSourceTypeEnum;
import kd.fi.bcm.common.enums.EntrySourceEnum;
import kd.fi.bcm.common.enums.RptAdjustCheckStatusEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.enums.log.DataPermLogMultiLangEnum;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.util.AdjustModelUtil;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.event.IAfterEventHandle;
import kd.fi.bcm.spread.model.IDimMember;

public class AbstractRptAdjustDraftBasePlugin extends AbstractAdjustBasePlugin implements SingleMemberF7Util.ISingleMemberF7Handle, BeforeF7SelectListener, IAfterEventHandle {

    public void actionTempSave(String spreadJson) {

        AdjustModel model = getAdjustModel();
        // An id of 0 marks an unsaved adjustment. A global id is assigned so the header and every
        // data row share the same adjust id.
        if (0 == model.getId())
            model.setId(GlobalIdUtil.genGlobalLongId());

        long adjustid = model.getId();
        DynamicObject datetmp = BusinessDataServiceHelper.newDynamicObject("bcm_rptadjustdata");
        // The model id is set before any dimension is read, because custom-dimension field names
        // are looked up by model.
        model.setModelId(((DynamicObject) getModel().getValue("model")).getLong("id"));
        datetmp.set("model", model.getModelId());
        datetmp.set("adjust", adjustid);

        String opentype = (String) getFormCustomParam("opentype");

        AdjustTypeEnum type = AdjustTypeEnum.getAdjustTypeByVal(opentype);

        for (CommDimensionEntry com : model.getCommDimensionEntries()) {
            // A common dimension without a member stops the save. Nothing is written, and the
            // error is reported through the error catcher.
            if (com.getMember() == null) {
                if (getModel().getValue("entity") != null || type == AdjustTypeEnum.RPT)
                    getErrorCatcher().collectMsg(-1, String.format("%1$s%2$s%3$s",
                            ResManager.loadKDString("\u8bf7\u9009\u62e9", "AbstractRptAdjustDraftBasePlugin_61", "fi-bcm-formplugin", new Object[0]),
                            com.getDimension().getName(),
                            ResManager.loadKDString("\u6210\u5458", "AbstractRptAdjustDraftBasePlugin_62", "fi-bcm-formplugin", new Object[0])));
                else
                    getErrorCatcher().collectMsg(-1, ResManager.loadKDString("\u8bf7\u9009\u62e9\u5408\u5e76\u8282\u70b9", "AbstractRptAdjustDraftBasePlugin_60", "fi-bcm-formplugin", new Object[0]));
                afterCollectError();
                return;
            }
            if (com.getDimension().getNumber().equals(DimTypesEnum.YEAR.getNumber())) {
                model.setYearId(com.getMember().getId());
                datetmp.set("year", model.getYearId());
            } else if (com.getDimension().getNumber().equals(DimTypesEnum.PERIOD.getNumber())) {
                model.setPeriodId(com.getMember().getId());
                datetmp.set("period", model.getPeriodId());
            } else if (com.getDimension().getNumber().equals(DimTypesEnum.SCENARIO.getNumber())) {
                model.setScenarioId(com.getMember().getId());
                datetmp.set("scenario", model.getScenarioId());
            } else if (com.getDimension().getNumber().equals(DimTypesEnum.AUDITTRIAL.getNumber())) {
                model.setAudittrail(com.getMember().getId());
                datetmp.set("audittrail", model.getAudittrail());
            } else if (com.getDimension().getNumber().equals(DimTypesEnum.PROCESS.getNumber())) {
                // The model keeps the process member number, while the data template stores its
                // id.
                model.setProcess(com.getMember().getNumber());
                datetmp.set("process", com.getMember().getId());
            } else if (com.getDimension().getNumber().equals(DimTypesEnum.ENTITY.getNumber())) {
                datetmp.set(com.getDimension().getNumber().toLowerCase(Locale.ENGLISH), com.getMember().getId());
            } else if (com.getDimension().getMemberEntityNumber().equals("bcm_userdefinedmembertree")) {  //自定义维度
                String field = getFiledNameByNumber(model.getModelId(), com.getDimension().getNumber());
                datetmp.set(field, com.getMember().getId());

            } else {

                datetmp.set(com.getDimension().getNumber().toLowerCase(Locale.ENGLISH), com.getMember().getId());
            }

        }

        model.setNumber(getModel().getValue("number").toString());
        model.setName(getModel().getValue("name").toString());
        model.setBalancetype(Integer.parseInt(getModel().getValue("balancetype").toString()));
        model.setJournaltype(Integer.parseInt(getModel().getValue("journaltype").toString()));
        model.setInputMode(getModel().getValue("inputmode").toString());
        model.setDescription(getModel().getValue("description").toString());
        model.setStatus(RptAdjustStatusEnum.TEMPSAVE.status());
        model.setCheckStatus(RptAdjustCheckStatusEnum.NOTCHECKED.getStatus());
        model.setIsContinuous("");
        model.setBussnesstype(getModel().getValue("bussnesstype").toString());
        model.setUpdatecycle(getModel().getValue("updatecycle").toString());
        model.setEntrySource((String) getModel().getValue("entrysource"));
        // Entry ids are reset to 0 because the old header is deleted before saving. The entries
        // must be inserted as new rows.
        model.getSpreadDimensionEntries().forEach(p -> p.setId(0L));
        model.getCommDimensionEntries().forEach(p -> p.setId(0L));
        model.setMultiplecurrency("0");
        // On the link page the previously stored spread data and JSON are kept unchanged.
        if (!isLinkPage()) {
            model.setData(getSpreadModelSerial());
            model.setSpreadJson(spreadJson);
        }

        cacheAdjustModel(model);

        List<DynamicObject> datalist = getData2SaveNoCheck(datetmp);

        DynamicObject t = model.genDynamicObject();

        // The existing header is read before it is deleted below, so its carried-over fields and
        // share entries can be copied onto the new object. Without this, the delete-then-save
        // would drop them.
        boolean isExist = QueryServiceHelper.exists("bcm_rptadjust",adjustid);

        DynamicObject adjust = isExist ? BusinessDataServiceHelper.loadSingle(adjustid, "bcm_rptadjust") : null;
        try (TXHandle tx = TX.required()) {
            try {
                if (adjust != null) {
                    dealCheckRecordEntryList();

                    // These values come from the stored header, so a temporary save never changes
                    // them.
                    t.set("iscontinuous", adjust.get("iscontinuous"));
                    t.set("extend", adjust.get("extend"));
                    t.set("extendfrom", adjust.get("extendfrom"));
                    t.set("sourcetype", adjust.get("sourcetype"));
                    t.set("entrysource", adjust.get("entrysource"));
                    t.set("allshareorg", adjust.get("allshareorg"));
                    t.set("linkagelinksource", adjust.getLong("linkagelinksource"));

                    // add shareorg info
                    DynamicObjectCollection shareEntry = adjust.getDynamicObjectCollection("shareentry");
                    DynamicObjectCollection newEntry = t.getDynamicObjectCollection("shareentry");
                    // Share entries are copied by id into the new header's collection, which
                    // starts empty.
                    shareEntry.forEach(s -> {
                        DynamicObject addNew = newEntry.addNew();
                        addNew.set("shareorg", s.get("shareorg.id"));
                        addNew.set("shareadjust", s.get("shareadjust.id"));
                    });
                }
                // add templatecatalog info
                t.set("templatecatalog", getModel().getValue("templatecatalog_id"));

                QFBuilder qf = new QFBuilder();
                qf.add("model", "=", model.getModelId());
                qf.add("adjust", "=", adjustid);
                if (isLinkPage()) {
                    t.set("sourcetype", ElimRptAdjSourceTypeEnum.LINK.getValue());
                    // On the link page only data rows with entry source 2, 4 or 6 are deleted.
                    // Rows with other sources stay in place and are not saved again.
                    qf.add("entrysource", "in", new String[]{"2", "4", "6"});
                } else {
                    // Manual is the default only when the stored header had no source type, or
                    // when there is no stored header.
                    if (t.get("sourcetype") == null) {
                        t.set("sourcetype", ElimRptAdjSourceTypeEnum.MANUAL.getValue());
                    }
                    // Off the link page the delete covers the entry sources listed by
                    // EntrySourceEnum. The link-only sources are left alone.
                    qf.add("entrysource", "in", EntrySourceEnum.getEntrySources());
                }
                // 先删除数据保存
                DeleteServiceHelper.delete(t.getDataEntityType(), new Object[]{adjustid});
                DeleteServiceHelper.delete("bcm_rptadjustdata", qf.toArray());
                setModifyStatus(false);
                SaveServiceHelper.save(t.getDataEntityType(), new DynamicObject[]{t});
                // The permission class is saved through the helper after the header save. That is
                // also where its log entry is written.
                t.set("permission", getModel().getValue("permclass"));
                PermClassEntityHelper.savePermClassAndLog(t, getModelId(), getBizAppId(), DataPermLogMultiLangEnum.PermCLASS_RPT_ADJUST, "permission");
                if (datalist != null && datalist.size() > 0) {
                    SaveServiceHelper.save(datetmp.getDataEntityType(), datalist.toArray());
                }
                removeCache("showNumber");
            } catch (Exception e) {
                tx.markRollback();
                throw new KDBizException(ThrowableHelper.toString(e));
            }
        }

        this.setModifyStatus(false);
        getView().showSuccessNotification(ResManager.loadKDString("\u6682\u5b58\u6210\u529f\u3002", "AbstractRptAdjustDraftBasePlugin_63", "fi-bcm-formplugin", new Object[0]));
    }

    /**
     * Builds one data object per sheet row from row 1 to the max row, skipping empty and separator
     * rows. Each object starts as a copy of the header dimensions.
     */
    private List<DynamicObject> getData2SaveNoCheck(DynamicObject datetmp) {
        Map<String, Integer> indexmap = createOrGetIndexMap();
        int indexSeq = indexmap.get("dseq");
        int indexEntryRowType = indexmap.get("entryrowtype"); //分录
        int indexEntrySource = indexmap.get("entrysource");
        List<DynamicObject> datalist = new ArrayList<>();

        Sheet effectiveSheet = getEffectiveSheet();
        int maxRow = effectiveSheet.getMaxRowCount();
        AdjustModel model = getAdjustModel();
        for (int row = 1; row <= maxRow; row++) {
            if (isEmptyRow(row) || isSeparateRow(effectiveSheet, row))
                continue;

            // Empty entry-source and row-type cells are read as "0".
            String entrySource = effectiveSheet.getCell(row,indexEntrySource).getValue()==null?"0": effectiveSheet.getCell(row,indexEntrySource).getValue().toString();
            String entryRowType = effectiveSheet.getCell(row,indexEntryRowType).getValue()==null?"0": effectiveSheet.getCell(row,indexEntryRowType).getValue().toString();
            // On the link page a row is dropped when its sequence has a value without "-", unless
            // it is entry row type 2 with entry source 4. Rows with an empty sequence are kept.
            if (isLinkPage() && effectiveSheet.getCell(row, indexSeq).getValue() != null && !effectiveSheet.getCell(row, indexSeq).getValue().toString().contains("-") && !("2".equals(entryRowType) && "4".equals(entrySource))) {
                continue;
            }
            Cell cell = null;
            DynamicObject newDy = BusinessDataServiceHelper.newDynamicObject("bcm_rptadjustdata");
            copyDyObject(datetmp, newDy);
            boolean isUse = true;
            for (SpreadDimensionEntry sp : getAdjustModel().getSpreadDimensionEntries()) {
                String sign = sp.getDimension().getMemberEntityNumber();
                int col = indexmap.get(sp.getDimension().getNumber());
                cell = effectiveSheet.getCell(row, col);
                // 如果存在公式单元格
                if (cell.getValue() != null && !StringUtils.isEmpty(cell.getValue().toString()) && (cell.getValue().toString().contains("=") || cell.getValue().toString().contains("--"))) {
                    isUse = false;
                    break;
                }

                // A cell with no member keeps the value copied from the header for that dimension.
                if (cell.getMemberFromUserObject() == null) {
                    continue; // 点击添加 ---那一行
                }
                IDimMember mem = (IDimMember) cell.getMemberFromUserObject().get(0);
                Long memId= (Long) cell.getUserObject("membid");
                if ("bcm_userdefinedmembertree".equals(sign)) {
                    newDy.set(sp.getDimension().getFieldmapped(), memId);

                } else if ("bcm_entitymembertree".equals(sign)) {
                    newDy.set(mem.getDimension().getNumber().toLowerCase(Locale.ENGLISH), memId);
                    // With a merge-node column the merge member comes from the row. Without one it
                    // comes from the adjustment's merge id.
                    Integer mergeNode = indexmap.get("bcm_mergenode");
                    if (mergeNode != null) {
                        Cell mergeCell = getEffectiveSheet().getCell(row, mergeNode);
                        newDy.set("merge", mergeCell.getUserObject("membid"));
                    } else {
                        newDy.set("merge", getAdjustModel().getMergeId());
                    }
                } else {
                    newDy.set(mem.getDimension().getNumber().toLowerCase(Locale.ENGLISH), memId);
                }
                // Process numbers from the rows are joined with ";" onto the model's process. A
                // number already contained in the string is not added again.
                if ("bcm_processmembertree".equals(sign)) {
                    if (StringUtils.isEmpty(model.getProcess())) {
                        model.setProcess(mem.getNumber());
                    } else if (!model.getProcess().contains(mem.getNumber())) {
                        model.setProcess(model.getProcess() + ";" + mem.getNumber());
                    }
                }
            }

            if (isUse) {
                Map<String, Object> defaultCurrMap = getDefaultCurrByRowIndex(row);
                String currid = (String) resloveRowCurrency(row, defaultCurrMap.get("number").toString()).p1;
                // The row currency resolved from the sheet is used first. When it is empty, the
                // default currency id for the row is used instead.
                newDy.set(DimTypesEnum.CURRENCY.getNumber().toLowerCase(Locale.ENGLISH), StringUtils.isEmpty(currid) ? defaultCurrMap.get("id") : currid);
                newDy.set("isdefaultcurrency", "1");
                cell = effectiveSheet.getCell(row, indexmap.get("cvtbeforedebit"));
                // Empty amount cells are stored as 0.
                newDy.set("cvtbeforedebit", cell.getValue() == null ? 0 : cell.getValue());
                cell = effectiveSheet.getCell(row, indexmap.get("cvtbeforecredit"));
                newDy.set("cvtbeforecredit", cell.getValue() == null ? 0 : cell.getValue());
                cell = effectiveSheet.getCell(row, indexmap.get("cvtbeforesummoney"));
                newDy.set("cvtbeforesummoney", cell.getValue() == null ? 0 : cell.getValue());
                // 处理本位币的金额和汇率
                dealDefaultCurrencyAmountAndRate(indexmap, effectiveSheet, newDy, row);

                // 分录序号
                cell = effectiveSheet.getCell(row, indexmap.get("dseq"));
                newDy.set("dseq", cell.getValue());

                cell = effectiveSheet.getCell(row, indexmap.get("description"));
                newDy.set("description", cell.getValue());
                cell = effectiveSheet.getCell(row, indexmap.get("groupnum"));
                // A group-number cell that holds a stored id makes the row keep that id. An id of
                // 0 leaves it as a new record.
                Map<String, Object> adjustDataFromGroupNumCell = AdjustModelUtil.getAdjustDataFromGroupNumCell(cell);
                if (adjustDataFromGroupNumCell != null) {
                    long id = (long)adjustDataFromGroupNumCell.getOrDefault("id", 0L);
                    if (id != 0) {
                        newDy.set("id", id);
                    }
                }
                newDy.set("groupnum", cell.getValue());
                //分录来源，为空时联动页填4，否则填3
                cell = effectiveSheet.getCell(row, indexmap.get("entrysource"));
                newDy.set("entrysource", cell.getValue() == null ? (isLinkPage() ? 4 : 3) : cell.getValue());

                //录入行类型（借、贷）
                cell = effectiveSheet.getCell(row, indexmap.get("entryrowtype"));
                newDy.set("entryrowtype", cell.getValue() == null ? null :cell.getValue());

                cell = effectiveSheet.getCell(row, indexmap.get("ischanged"));
                newDy.set("ischanged", cell.getValue() == null ? "0" : cell.getValue());

                // 取不到则默认为0
                cell = effectiveSheet.getCell(row, indexmap.get("linksource"));
                newDy.set("linksource", cell.getValue() == null ? 0L : cell.getValue());

                // This receives the process string as built up to the current row, not the final
                // list over all rows.
                AdjustOperationHelper.fillAdjustDataOfOlapOrg(MemberReader.findModelNumberById(model.getModelId()), model.getProcess(), newDy);
                AdjustOperationHelper.transformMyCompanyVars(MemberReader.findModelNumberById(model.getModelId()), newDy);

                datalist.add(newDy);
            }

        }
        return datalist;
    }

    public void setVisible() {

    }
}
