package kd.fi.bcm.formplugin.adjust.report;

import com.google.common.collect.Lists;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageTypes;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.adjust.link.LinkageMappingService;
import kd.fi.bcm.business.adjust.model.AdjustModel;
import kd.fi.bcm.business.adjust.model.CommDimensionEntry;
import kd.fi.bcm.business.adjust.model.SpreadDimensionEntry;
import kd.fi.bcm.business.adjust.operation.AdjustSaveOperation;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.MutexServiceHelper;
import kd.fi.bcm.common.enums.AdjustTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ElimRptAdjSourceTypeEnum;
import kd.fi.bcm.common.enums.EntrySourceEnum;
import kd.fi.bcm.common.enums.RptAdjustCheckStatusEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.enums.adjust.AdjustLinkCreateEnum;
import kd.fi.bcm.common.enums.log.DataPermLogMultiLangEnum;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;
import kd.fi.bcm.spread.domain.view.event.IAfterEventHandle;
import kd.fi.bcm.spread.model.DimMember;

public class AbstractRptAdjustDraftBasePlugin extends AbstractAdjustBasePlugin implements SingleMemberF7Util.ISingleMemberF7Handle, BeforeF7SelectListener, IAfterEventHandle{

  public void actionSave(String spreadJson) {
    // Captured before line 117 overwrites the status, so that createLink can compare the status
    // before this save with the one being saved.
    String oldStatus = getAdjustModel().getStatus();
    IPageCache pageCache = getPageCache();
    AdjustModel model = getAdjustModel();
    boolean isNewAdd = Boolean.FALSE;
    Long adjustid = null;
    // An id of 0 means the adjustment has never been saved, so a new global id is generated and
    // the save is logged as a new add.
    if (model.getId() != 0) {
      adjustid = model.getId();
    } else {
      adjustid = GlobalIdUtil.genGlobalLongId();
      isNewAdd = Boolean.TRUE;
    }
    model.setId(adjustid);

    DynamicObject datetmp = BusinessDataServiceHelper.newDynamicObject("bcm_rptadjustdata");
    model.setModelId(((DynamicObject) getModel().getValue("model")).getLong("id"));
    datetmp.set("model", model.getModelId());
    datetmp.set("adjust", adjustid);

    String opentype = (String) this.getFormCustomParam("opentype");
    AdjustTypeEnum type = AdjustTypeEnum.getAdjustTypeByVal(opentype);

    // 设置维度
    for (CommDimensionEntry com1 : model.getCommDimensionEntries()) {
      // The first common dimension without a member stops the whole save. The message asks for the
      // merge node only when no entity is chosen and the open type is not RPT.
      if (com1.getMember() == null) {
        if (getModel().getValue("entity") == null && type != AdjustTypeEnum.RPT)
          getErrorCatcher().collectMsg(-1, ResManager.loadKDString("请选择合并节点",
                  "AbstractRptAdjustDraftBasePlugin_60", "fi-bcm-formplugin", new Object[0]));
        else {
          getErrorCatcher().collectMsg(-1,
                  String.format("%1$s%2$s%3$s", ResManager.loadKDString("请选择",
                          "AbstractRptAdjustDraftBasePlugin_61", "fi-bcm-formplugin", new Object[0]),
                          com1.getDimension().getName(),
                          ResManager.loadKDString("成员", "AbstractRptAdjustDraftBasePlugin_62",
                                  "fi-bcm-formplugin", new Object[0])));
        }
        getErrorCatcher().throwError();
        return;
      }

      if (com1.getDimension().getNumber().equals(DimTypesEnum.YEAR.getNumber())) {
        model.setYearId(com1.getMember().getId());
        datetmp.set("year", model.getYearId());
      } else if (com1.getDimension().getNumber().equals(DimTypesEnum.PERIOD.getNumber())) {
        model.setPeriodId(com1.getMember().getId());
        datetmp.set("period", model.getPeriodId());
      } else if (com1.getDimension().getNumber().equals(DimTypesEnum.SCENARIO.getNumber())) {
        model.setScenarioId(com1.getMember().getId());
        datetmp.set("scenario", model.getScenarioId());
      } else if (com1.getDimension().getNumber().equals(DimTypesEnum.AUDITTRIAL.getNumber())) {
        model.setAudittrail(com1.getMember().getId());
        datetmp.set("audittrail", model.getAudittrail());
      } else if (com1.getDimension().getNumber().equals(DimTypesEnum.PROCESS.getNumber())) {
        // Process keeps the member number on the model but stores the member id on the data row.
        model.setProcess(com1.getMember().getNumber());
        datetmp.set("process", com1.getMember().getId());
      } else if (com1.getDimension().getNumber().equals(DimTypesEnum.ENTITY.getNumber())) {
        datetmp.set(com1.getDimension().getNumber().toLowerCase(Locale.ENGLISH), com1.getMember().getId());
      } else if (com1.getDimension().getMemberEntityNumber().equals("bcm_userdefinedmembertree")) {
        String field = getFiledNameByNumber(model.getModelId(), com1.getDimension().getNumber());
        datetmp.set(field, com1.getMember().getId());
      } else {
        datetmp.set(com1.getDimension().getNumber().toLowerCase(Locale.ENGLISH), com1.getMember().getId());
      }
    }
    model.setNumber(getModel().getValue("number").toString());
    model.setName(getModel().getValue("name").toString());
    // These form values must be non-null, and the two numeric ones must parse as integers, or the
    // save fails before anything is written.
    model.setBalancetype(Integer.parseInt(getModel().getValue("balancetype").toString()));
    model.setJournaltype(Integer.parseInt(getModel().getValue("journaltype").toString()));
    model.setInputMode(getModel().getValue("inputmode").toString());
    model.setDescription(getModel().getValue("description").toString());
    RptAdjustStatusEnum saveStatus = RptAdjustStatusEnum.getStatusByNumber(pageCache.get("saveStatus"));
    model.setStatus(saveStatus.status());
    // A commit leaves the modifier and modify time unchanged. Only saves of other statuses stamp
    // them.
    if (!RptAdjustStatusEnum.COMMIT.status().equals(saveStatus.status())) {
      model.setModifierId(getUserId());
      model.setModifyTime(getCurrentSysTime());
    }
    model.setCheckStatus(RptAdjustCheckStatusEnum.NOTCHECKED.getStatus());
    model.setIsContinuous("");
    // An empty link-create type defaults to automatic adjustment creation.
    String linkcreatetype = null == this.getValue("linkcreatetype") ? AdjustLinkCreateEnum.AUTOCREATEADJUST.getStatus() : this.getValue("linkcreatetype").toString();
    model.setLinkCreateType(linkcreatetype);
    model.setBussnesstype(getModel().getValue("bussnesstype").toString());
    model.setUpdatecycle(getModel().getValue("updatecycle").toString());
    model.setEntrySource((String) getModel().getValue("entrysource"));


    //转换成DynamicObject数组
    List<DynamicObject> datalist = null;
    if (!isMultiCurrencySave()) { // 当前币种下保存数据
      datalist = getData2Save(datetmp);
    } else {// 多币种下保存数据
      List<DimMember> multipleCurrency = getMultipleCurrency(false);//非默认币种
      Map<String, Integer> muitlCurrencyIndexMap = getMuitlCurrencyIndexMap();
      datalist = getMultiCurrencyDataList(datetmp, multipleCurrency, muitlCurrencyIndexMap);
    }
    // A linked page never overwrites the stored spread data or JSON.
    if (!this.isLinkPage()) {
      model.setData(getSpreadModelSerial());
      model.setSpreadJson(spreadJson);
    }
    // Entry ids are reset so the generated object carries fresh entries, because the header row is
    // deleted and saved again under the same id.
    model.getSpreadDimensionEntries().forEach(p -> p.setId(0L));
    model.getCommDimensionEntries().forEach(p -> p.setId(0L));
    DynamicObject t = model.genDynamicObject();

    t.set("id", adjustid);
    DynamicObject adjust = null;
    try {
      // A failed load is ignored, and the record is then treated as if nothing were stored, so no
      // fields are carried over from it.
      adjust = BusinessDataServiceHelper.loadSingle(adjustid, "bcm_rptadjust");
    } catch (Exception e) {
    }
    // Errors collected while building the rows end the save before the transaction. Nothing is
    // written, and the cached model drops back to temp-save.
    if (getErrorCatcher().needThrow()) {
      getAdjustModel().setStatus(RptAdjustStatusEnum.TEMPSAVE.status());
      this.cacheAdjustModel(getAdjustModel());
      this.setEnable();
      this.setVisible();
      this.afterCollectError();
      return;
    }
    try (TXHandle tx = TX.required()) {
      try {
        //处理 勾稽检查项
        this.dealCheckRecordEntryList();
        long linkagelinksourceId = 0L;
        // These fields are not edited on this form, so they are copied from the stored record.
        // Without this they would be lost when the header is deleted and saved again.
        if (adjust != null) {
          linkagelinksourceId = adjust.getLong("linkagelinksource");

          t.set("extend", adjust.get("extend"));
          t.set("extendfrom", adjust.get("extendfrom"));
          t.set("entrysource", adjust.get("entrysource"));
          t.set("allshareorg", adjust.get("allshareorg"));

          // Only source types in NOCHANGESOURCETYPESET survive an edit. Any other source type
          // becomes manual.
          if (AdjustSaveOperation.NOCHANGESOURCETYPESET.contains(adjust.getInt("sourcetype"))) {
            t.set("sourcetype", adjust.get("sourcetype"));
          } else {
            t.set("sourcetype", ElimRptAdjSourceTypeEnum.MANUAL.getValue());
          }
          DynamicObjectCollection shareEntry = adjust.getDynamicObjectCollection("shareentry");
          DynamicObjectCollection newEntry = t.getDynamicObjectCollection("shareentry");
          // Share entries are copied by org and adjustment id into the new entry collection.
          shareEntry.forEach(s1 -> {
            DynamicObject addNew = newEntry.addNew();
            addNew.set("shareorg", s1.get("shareorg.id"));
            addNew.set("shareadjust", s1.get("shareadjust.id"));
          });
        }
        t.set("templatecatalog", getModel().getValue("templatecatalog_id"));

        QFBuilder qf = new QFBuilder();
        qf.add("model", "=", model.getModelId());
        qf.add("adjust", "=", adjustid);
        // A linked page always marks the record as LINK. It also deletes only data rows whose
        // entry source is 2, 4 or 6, so rows from other sources stay in place.
        if (isLinkPage()) {
          t.set("sourcetype", ElimRptAdjSourceTypeEnum.LINK.getValue());
          qf.add("entrysource", "in", new String[]{"2","4","6"});
        } else {
          if (t.get("sourcetype") == null) {
            t.set("sourcetype", ElimRptAdjSourceTypeEnum.MANUAL.getValue());
          }
          qf.add("entrysource", "in", EntrySourceEnum.getEntrySources());
        }
        // Header and data rows are deleted and then saved again in one transaction. A failure at
        // any step rolls back the deletes as well.
        DeleteServiceHelper.delete(t.getDataEntityType(), new Object[]{adjustid});
        DeleteServiceHelper.delete("bcm_rptadjustdata", qf.toArray());
        SaveServiceHelper.save(t.getDataEntityType(), new DynamicObject[]{t});
        t.set("permission", getModel().getValue("permclass"));
        PermClassEntityHelper.savePermClassAndLog(t, getModelId(),
                getBizAppId(), DataPermLogMultiLangEnum.PermCLASS_RPT_ADJUST, "permission");
        if (datalist != null && datalist.size() > 0) {
          SaveServiceHelper.save(datetmp.getDataEntityType(), datalist.toArray());
        }
        if (isNewAdd) {
          this.writeOperationLogForConsole(ResManager.loadKDString("新增保存",
                  "AbstractRptAdjustDraftBasePlugin_64", "fi-bcm-formplugin", new Object[0]), true);
        }
        //获取最新源调整表id
        //全附属组织修改保存后 变更叶子组织时候也 变更关联调整数据
        Map<Long, Long> sourceId2LinkageIdMap = LinkageMappingService.newObject(t, EntrySourceEnum.MANUALLINKAGECREATE).resetHistoryLinkageAdjustData();
        // An empty map makes findFirst().get() throw. The catch below then rolls back and reports
        // the error.
        long newSourceid = sourceId2LinkageIdMap.keySet().stream().findFirst().get();
        long newLinkid = sourceId2LinkageIdMap.values().stream().findFirst().get();
        if (this.isLinkPage()) {
          if (this.isCM017()) {
            // A link id of 0 means the source and linkage entries no longer match, so the save is
            // aborted and rolled back.
            if (newLinkid == 0) {
              throw new KDBizException(ResManager.loadKDString("源分录和联动分录关系发生变化，请重新进入。",
                      "AbstractRptAdjustDraftBasePlugin_66", "fi-bcm-formplugin", new Object[0]));
            } else {
              model.setId(newLinkid);
              model.setLinkagelinksourceId(newSourceid);
              QFBuilder linkageTournalQF = new QFBuilder();
              linkageTournalQF.add("model", "=", adjust.getLong("model.id"));
              linkageTournalQF.and("number", "=", "LinkageJournal");
              DynamicObject atDy = BusinessDataServiceHelper.loadSingleFromCache("bcm_audittrialmembertree", "id", linkageTournalQF.toArray());
              if (atDy != null) {
                DynamicObject linkAdjust = BusinessDataServiceHelper.loadSingle(newLinkid, "bcm_rptadjust");
                linkAdjust.set("audittrail", atDy);
                SaveServiceHelper.update(linkAdjust);
                model.setAudittrail(atDy.getLong("id"));
              } else {
                DynamicObject linkAdjust = BusinessDataServiceHelper.loadSingle(newLinkid, "bcm_rptadjust");
                DynamicObject sourceAdjust = BusinessDataServiceHelper.loadSingle(newSourceid, "bcm_rptadjust");
                // The link record takes the model's audit trail, and the model then switches to
                // the source record's audit trail.
                linkAdjust.set("audittrail", model.getAudittrail());
                SaveServiceHelper.update(linkAdjust);
                model.setAudittrail(sourceAdjust.getLong("audittrail.id"));
              }
            }
          } else {
            //目前为以前保存的受影响数据
            model.setId(newSourceid);
            model.setLinkagelinksourceId(0L);
            if (linkagelinksourceId != 0L) {
              DynamicObject sourceAdjust = BusinessDataServiceHelper.loadSingle(newSourceid, "bcm_rptadjust");
              List<SpreadDimensionEntry> sdes = model.getSpreadDimensionEntries();
              model.getSpreadDimensionEntries().clear();
              model.loadDynaObj2Model(sourceAdjust);
              model.getSpreadDimensionEntries().clear();
              model.getSpreadDimensionEntries().addAll(sdes);
            }
            // Later status updates after the transaction target the source record, not the linked
            // one.
            adjustid = newSourceid;
          }

        } else {
          //日记账全附属组织修改保存后 变更叶子组织时候也变更 联动的调整数据 最后确定 model和adjust两个点缓冲数据
          model.setId(newSourceid);
          model.setLinkagelinksourceId(newLinkid);
          if(!this.isCM017()) {
        	  // createLink may change the status that decides the submit and save branch below.
        	  saveStatus = createLink(oldStatus, saveStatus, newSourceid, pageCache, model, t);
          }
        }

        removeCache("showNumber");

      } catch (Exception e1) {
        tx.markRollback();
        // Business exceptions keep their message. Any other exception is reported with its full
        // throwable text.
        throw new KDBizException(e1 instanceof KDBizException ? e1.getMessage() : ThrowableHelper.toString(e1));
      }
    }

    // Runs only after the transaction has committed.
    AdjustmentServiceHelper.saveContinueHistory(Lists.newArrayList(t));

    // 提交时保存，检查结果是否通过 如果检查不通过 更新状态为保存 ，如果检查通过 提交
    RptAdjustCheckStatusEnum checkStatus = RptAdjustCheckStatusEnum.NOTCHECKED;
    Map<String, String> checkResultMap = null;
    if (RptAdjustStatusEnum.TEMPSAVE != saveStatus) {
      checkResultMap = null;

      if (checkResultMap != null) {
        if ("false".equals(checkResultMap.get("isPass"))) {
          // 检查不通过则 修改状态 仍为保存
          checkStatus = RptAdjustCheckStatusEnum.FAIL;
          this.getView().showMessage(ResManager.loadKDString("勾稽检查不通过，请点击“展示详情”",
                  "AbstractRptAdjustDraftBasePlugin_67", "fi-bcm-formplugin", new Object[0]), checkResultMap.get("msg"), MessageTypes.Default);
        } else if (checkResultMap.get("msg").length() > 0) {
          //检查不通过，但是存在警告框，可提交数据
          checkStatus = RptAdjustCheckStatusEnum.FAILCANCOMMIT;
          this.getView().showMessage(ResManager.loadKDString("勾稽检查不通过但可提交，请点击“展示详情”",
                  "AbstractRptAdjustDraftBasePlugin_68", "fi-bcm-formplugin", new Object[0]),checkResultMap.get("msg"), MessageTypes.Default);
        } else {
          // 检查成功
          checkStatus = RptAdjustCheckStatusEnum.SUCCESS;
        }
      } else {
        // 检查成功,或者 无需检查
        checkStatus = RptAdjustCheckStatusEnum.SUCCESS;
      }
    }

    // A commit whose check failed is downgraded to a plain save, so it is not submitted.
    if (RptAdjustStatusEnum.COMMIT == saveStatus && RptAdjustCheckStatusEnum.FAIL == checkStatus) {
      saveStatus = RptAdjustStatusEnum.SAVE;
    }
    if (RptAdjustStatusEnum.COMMIT == saveStatus) {
      this.actionSubmit(checkStatus);
    } else {
      // 检查不通过，修改 状态
      if (RptAdjustStatusEnum.SAVE == saveStatus) {
        model.setCheckStatus(checkStatus.getStatus());
        // Writes the save status and check result straight to the stored record, which is the
        // source record on a linked page.
        DynamicObject one = getRptAdjustById(adjustid);
        one.set("status", RptAdjustStatusEnum.SAVE.status());
        one.set("checkstatus", checkStatus.getStatus());
        SaveServiceHelper.save(new DynamicObject[]{one});
      }
      model.setStatus(saveStatus.status());
      if (!isNewAdd) {
        this.writeOperationLogForConsole(RptAdjustStatusEnum.SAVE.text(), true);
      }
      if ("true".equals(pageCache.get("isSuccess"))) {
        this.getView().showSuccessNotification(saveStatus.text().concat(ResManager.loadKDString("成功。", "AbstractRptAdjustDraftBasePlugin_69", "fi-bcm-formplugin", new Object[0])));
      }
    }
    this.setDisplayContent(saveStatus.text());
    cacheTrueOrFalseFlag("close_window", true);

    cacheAdjustModel(model);
    lockAuditedSheet();
    // 重新setEnable
    setEnable();
    resetMoney();
    this.setTitle();
    setModifyStatus(false);
    // Runs after the view state is refreshed, so any collected errors are raised against an
    // up-to-date form.
    getErrorCatcher().throwError();
    if (isAddNew()) {
      // After the first save, the edit mutex is requested on model id plus number, and the form
      // switches to edit status.
      String number = getAdjustModel().getModelId() + getAdjustModel().getNumber();
      MutexServiceHelper.request(number, "bcm_rptadjust", ResManager.loadKDString("修改",
              "AbstractRptAdjustDraftBasePlugin_21", "fi-bcm-formplugin", new Object[0]));
      this.getView().getFormShowParameter().setStatus(OperationStatus.EDIT);
    }
    // 销毁
    destory();
  }
}
