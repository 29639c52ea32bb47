/*
 * Extends the generic dimension batch import for organization (entity) members. It swaps the
 * generic parent-number validator for an org-specific one and adds org validators. While
 * assembling each row, it fills tree-member fields (dates, consolidation scheme, currency, control
 * org, outer-org flag) and parses change-record text into business, name and currency history
 * collections. After a batch is saved, rows without errors and not of share type are mirrored into
 * the intercompany tree and, when the model has one, the MyCompany tree inside one transaction;
 * the new members then go to OLAP, the model is repaired asynchronously and the IC lookup cache is
 * cleared. Instance fields keep the report scheme id and the parent ids and sequence counters used
 * while mirroring.
 */
package kd.fi.bcm.formplugin.dimension.batchimp;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.dimension.helper.CslSchemeServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionEditHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.dimension.helper.DynamicComputingServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.OrgBizChangeTypeEnum;
import kd.fi.bcm.common.enums.dimension.DimMemTypeEnum;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.computing.util.BatchProcessHelper;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.BatchImportReadOnlyCache;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.DimensionImportContext;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportContextHolder;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportHelper;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportMsgUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportResultEntry;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportText2DateUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.RowDataExtUtil;
import kd.fi.bcm.formplugin.dimension.batchimp.persist.PersistProxy;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.IDimensionImportValidator;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.common.ParentNumberExistAndSetValidator;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.org.CslSchemeValidator;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.org.CtrlOrgValidators;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.org.EffDateValidator;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.org.InjectOrgCurrencyNumberValidator;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.org.InnerOrgValidator;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.org.NumberStyleValidator;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.org.OrgChangeRecordInputFormatValidator;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.org.OrgCheckParentNumberValidator;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.org.OrgNullFieldValidator;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.org.RootICMemberValidator;
import kd.fi.bcm.formplugin.dimension.util.DimensionUtil;

public class OrgDimensionBatchImport extends AbstractDimensionBatchImport {

    /**
     * Report consolidation scheme id, loaded lazily by assemMemberTree on the first
     * report-dimension row and reused for later rows of this instance; 0 means not yet loaded, so
     * a lookup that itself returns 0 is repeated on every row.
     */
    private long rptCslSchemeId = 0L;

    /**
     * Validators are appended to the list the base class built, so they run after the common ones
     * in the order added here.
     */
    @Override
    protected void customizeValidators(DimensionImportContext context, List<IDimensionImportValidator> existingValidators) {
        existingValidators.add(new OrgNullFieldValidator());
        existingValidators.add(new CslSchemeValidator());
        // Drops every validator whose exact class is the generic parent-number check (subclasses
        // would stay) so OrgCheckParentNumberValidator, added next, takes its place; the two
        // validators added above are other classes and are untouched.
        existingValidators.removeIf(x -> ParentNumberExistAndSetValidator.class.equals(x.getClass()));
        existingValidators.add(new OrgCheckParentNumberValidator());
        existingValidators.add(new NumberStyleValidator());
        existingValidators.add(new RootICMemberValidator());
        existingValidators.add(new InnerOrgValidator());
        existingValidators.add(new InjectOrgCurrencyNumberValidator());
        existingValidators.add(new EffDateValidator());
        existingValidators.add(new CtrlOrgValidators());
        existingValidators.add(new OrgChangeRecordInputFormatValidator());
    }

    /**
     * Keeps an imported row and its result entry together, so filtering the batch by error state
     * and share type cannot misalign them.
     */
    private static class BillTuple {
        private ImportBillData bill;
        private ImportResultEntry resultEntry;

        public BillTuple(ImportBillData bill, ImportResultEntry resultEntry) {
            this.bill = bill;
            this.resultEntry = resultEntry;
        }

        public ImportBillData getBill() {
            return bill;
        }

        public void setBill(ImportBillData bill) {
            this.bill = bill;
        }

        public ImportResultEntry getResultEntry() {
            return resultEntry;
        }
    }

    @Override
    public void afterSaveBatch(List<ImportBillData> importedBills, List<ImportResultEntry> resultEntries) {
        // Rows and result entries are paired by position, so resultEntries must be at least as
        // long as importedBills and in the same order.
        List<BillTuple> handleDataWraps = new ArrayList<>(importedBills.size());
        for (int i = 0; i < importedBills.size(); i++) {
            ImportBillData bill = importedBills.get(i);
            ImportResultEntry resultEntry = resultEntries.get(i);
            // Rows that failed validation or saving get no IC or MyCompany mirror.
            if (!resultEntry.isErr()) {
                handleDataWraps.add(new BillTuple(bill, resultEntry));
            }
        }

        // 同步导入的组织成员到IC公司维度、MC_MyCompany维度和OLAP
        long micDimentionID = ImportHelper.getIcDimensionID(ImportContextHolder.getModelId());
        // A result of 0 means the model has no MyCompany dimension and the MyCompany branch inside
        // the loop is skipped for every row.
        long myOrgDimentionID = ImportHelper.getMyOrgDimensionID(ImportContextHolder.getModelId());
        // Each tuple is member number, aggregation operator and the parent name also used in the
        // tree longnumber; the lists are filled from the batch callback and read only after the
        // transaction block closes, so synchronized wrappers keep concurrent adds consistent.
        List<Tuple<String, Integer, String>> newIcOlapMembers = Collections.synchronizedList(new ArrayList<>(16));
        List<Tuple<String, Integer, String>> newMyOlapMembers = Collections.synchronizedList(new ArrayList<>(16));
        // All member and tree saves of createICMember share this transaction; any Throwable
        // escaping batchHandle marks it for rollback and is rethrown as a KDBizException carrying
        // only the message.
        try(TXHandle tx = TX.required()) {
            try {
                List<BillTuple> nonShareTuples = handleDataWraps.stream()
                        .filter(x -> !ImportHelper.isShareType(x.getBill().getData()))
                        .collect(Collectors.toList());
                // The callback collects no results, hence the empty list it returns.
                BatchProcessHelper.batchHandle(nonShareTuples, 2000, 500, billTuples -> {
                    try{
                        billTuples.stream()
                                .forEach(tuple -> {
                                    ImportBillData bill = tuple.getBill();
                                    ImportResultEntry resultEntry = tuple.getResultEntry();
                                    String billNumber = bill.getData().getString("number");
                                    String billName = bill.getData().getString("name");
                                    // The saved tree member must be present on the result entry;
                                    // an empty Optional throws here and is caught by the per-chunk
                                    // handler below.
                                    DynamicObject importedOrgMember = resultEntry.getImportedMemTreeDy().get();
                                    boolean isinnerorg = importedOrgMember.getBoolean("isinnerorg");
                                    // 内部组织或外部组织需同步到IC公司维度
                                    boolean isOuterOrg = ObjectUtils.isEmpty(bill.getData().get("isouterorg"))? false: (boolean) bill.getData().get("isouterorg");
                                    if (isinnerorg || isOuterOrg) {
                                        // An existing IC member with the same number is renamed
                                        // instead of created again, so re-importing a row does not
                                        // duplicate it.
                                        if (!BatchImportReadOnlyCache.getIcMemberByNumber(micDimentionID, billNumber, modelId).isPresent()) {
                                            createICMember(importedOrgMember, micDimentionID, true);
                                            // Parent is ICEntity for inner orgs and ICOEntity
                                            // otherwise; an org flagged both inner and outer goes
                                            // under ICEntity, matching the longnumber built in
                                            // createICMember.
                                            newIcOlapMembers.add(new Tuple<>(importedOrgMember.getString("number"), importedOrgMember.getInt("aggoprt"), isinnerorg? "ICEntity": "ICOEntity"));
                                        } else {
                                            DimensionEditHelper.updateDimensionName("bcm_icmembertree", modelId, billNumber, billName);
                                        }
                                    }

                                    if (myOrgDimentionID != 0) {
                                        // Checked against the database for each row by model and
                                        // number, unlike the IC check, which uses the read-only
                                        // cache.
                                        boolean exists = QueryServiceHelper.exists("bcm_mycompanymembertree", new QFBuilder("model", "=", modelId).add("number", "=", importedOrgMember.get("number")
                                        ).toArray());
                                        if (!exists) {
                                            createICMember(importedOrgMember, myOrgDimentionID, false);
                                            newMyOlapMembers.add(new Tuple<>(importedOrgMember.getString("number"), importedOrgMember.getInt("aggoprt"), "MyCompany"));
                                        } else {
                                            DimensionEditHelper.updateDimensionName("bcm_mycompanymembertree", modelId, billNumber, billName);
                                        }
                                    }
                                });
                    } catch(Exception e){
                        LOG.error(genLogPrefix("createICEntity") + " on " + e.getMessage());
                        // 捕获异常，只打日志，不向外抛出，不影响主流程
                    }
                    return Collections.EMPTY_LIST;
                }, null, BatchProcessHelper.Scene.IO);
            } catch(Throwable e){
                // Reached only for failures outside the per-chunk handler, such as in the batching
                // itself.
                tx.markRollback();
                throw new KDBizException(e.getMessage());
            }
        }

        // OLAP is updated after the transaction block closes; a failure is logged and does not
        // undo the tree members already saved.
        if (!newIcOlapMembers.isEmpty()) {
            try {
                OlapServiceHelper.batchCreateDimensionMembers(ImportHelper.getNumber(model), DimTypesEnum.INTERCOMPANY.getNumber(), newIcOlapMembers);
            } catch (Exception ex) {
                LOG.error(String.format("failed to update OLAP on model: %s, dimension: %s with params: %s",
                        ImportHelper.getNumber(model), ImportHelper.getNumber(dimension), String.join("|", newIcOlapMembers.stream().map(x -> x.toString()).collect(Collectors.toList()))), ex);
            }
        }
        // MyCompany members go to OLAP in a separate call, so a failure here does not stop the IC
        // update above or the repair below.
        if (!newMyOlapMembers.isEmpty()) {
            // batch create dimension members for mc_mycompany
            try {
                OlapServiceHelper.batchCreateDimensionMembers(ImportHelper.getNumber(model), "MyCompany", newMyOlapMembers);
            } catch (Exception e) {
                LOG.error(String.format("failed to batch create dimension members for MC_MyCompany on model: %s", ImportHelper.getNumber(model)), e);
            }


        }
        // repair model on INTERCOMPANY
        try {
            // The repair is submitted on every call, even when no IC member was created; the catch
            // covers only errors raised while submitting, not those of the async task.
            BatchProcessHelper.handleAsync(() -> DynamicComputingServiceHelper.repairModelByDim(ImportHelper.getNumber(model), DimTypesEnum.INTERCOMPANY.getNumber(), true));
        } catch (Exception e) {
            LOG.error(String.format("failed to repair model and dim on INTERCOMPANY on model: %s, dimension: %s",
                    ImportHelper.getNumber(model), DimTypesEnum.INTERCOMPANY.getNumber()), e);
        }
        // Only creations invalidate the IC cache; renames of existing IC members leave it as it
        // is.
        if (!newIcOlapMembers.isEmpty()) {
            BatchImportReadOnlyCache.clearIcMemberCache();
        }
    }

    @Override
    public void assemEffDate(ImportBillData bill, DynamicObject treeMem, boolean isInit) {
        // A new SimpleDateFormat per call, since the class is not thread-safe and must not be
        // shared across rows.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        Date nowDate = TimeServiceHelper.now();
        String userId = RequestContext.get().getUserId();
        Date effdate = null;
        Map<String, Object> data = bill.getData();
        try {
            // Without an effdate column value the model begin date is used; a value not matching
            // yyyy-MM-dd fails the row with the system error code.
            effdate = data.get("effdate") == null ? EntityVersioningUtil.getModelBeginDate(modelId) : format.parse(data.get("effdate").toString());
        } catch (ParseException e) {
            throw new KDBizException(e, ImportMsgUtils.getSysErrCode());
        }
        //业务生效记录
        DynamicObjectCollection bizRecords = treeMem.getDynamicObjectCollection("bizchangerds");
        //名称记录
        DynamicObjectCollection nameRecords = treeMem.getDynamicObjectCollection("namechangerds");
        //货币生效记录
        DynamicObjectCollection currRecords = treeMem.getDynamicObjectCollection("currencychangerds");

        // Each assembler either rebuilds its collection from the sheet text, or, only when isInit,
        // seeds one record; otherwise the existing records stay untouched.
        bizAssemble(bizRecords, data, userId, nowDate, effdate, isInit);
        nameAssemble(nameRecords, data, userId, nowDate, effdate, treeMem, isInit);
        currAssemble(currRecords, data, userId, nowDate, effdate, treeMem, isInit);
    }

    @Override
    public void assemMemberTree(ImportBillData bill, DynamicObject memberTreeDy, DynamicObject memberDy, boolean isNew) {
        // 初始化成员的公共属性
        super.assemMemberTree(bill, memberTreeDy, memberDy, isNew);
        Map<String, Object> data = bill.getData();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        try {
            // A blank effdate falls back to the current time here, unlike assemEffDate, which
            // falls back to the model begin date; a blank expdate leaves the member open-ended.
            memberTreeDy.set("effdate", data.get("effdate") == null ? new Date() : format.parse(data.get("effdate").toString()));
            memberTreeDy.set("expdate", data.get("expdate") == null ? null : format.parse(data.get("expdate").toString()));
        } catch (ParseException e) {
            throw new KDBizException(e, ImportMsgUtils.getSysErrCode());
        }
        // 组织 成员树上特有的属性赋值
        if (isCM) {
            // 如果为CSL上的管理组织维度,则填充对应的合并口径方案
            memberTreeDy.set("cslscheme", RowDataExtUtil.getCslScheme(bill).get().getLong("id"));
        } else if (isRpt) {
            // 如果为报表维度，则赋值上对应的报表口径方案
            if (rptCslSchemeId == 0) {
                rptCslSchemeId = CslSchemeServiceHelper.getRptDefaultSchemeId(modelId);
            }
            memberTreeDy.set("cslscheme", rptCslSchemeId);
        }
        // In a dry run the entity part record is neither loaded nor saved, so the outer-org flag
        // is not written.
        if (!ImportContextHolder.isDryRun()) {
            Object isouterorg = data.get("isouterorg");
            if (isouterorg != null) {
                DynamicObject entitypart = null;
                // entitypart may already be a loaded object or hold just an id; in the second case
                // it is loaded by that id with only id and isouterorg.
                if (memberTreeDy.get("entitypart") instanceof DynamicObject) {
                    entitypart = memberTreeDy.getDynamicObject("entitypart");
                } else {
                    entitypart = BusinessDataServiceHelper.loadSingle("bcm_entitymemberpart", "id,isouterorg", new QFilter[]{new QFilter("id", "=", memberTreeDy.getLong("entitypart"))});
                }
                // Saved immediately, ahead of the tree member, so the tree member can point at a
                // persisted part.
                if (entitypart != null) {
                    entitypart.set("isouterorg", isouterorg);
                    SaveServiceHelper.save(new DynamicObject[]{entitypart});
                    memberTreeDy.set("entitypart", entitypart);
                } else {
                    // No part found by id, so a fresh part is created and saved and the tree
                    // member is linked to it.
                    entitypart = BusinessDataServiceHelper.newDynamicObject("bcm_entitymemberpart");
                    entitypart.set("isouterorg", isouterorg);
                    SaveServiceHelper.save(new DynamicObject[]{entitypart});

                    memberTreeDy.set("entitypart", entitypart);
                }
            }
        }
        // Stores the currency object here, while assemBySpecialExcel stores its id; the currency
        // must resolve, as get() throws otherwise.
        memberTreeDy.set("currency", RowDataExtUtil.getCurrency(bill).get());
        memberTreeDy.set("status", "C");
        memberTreeDy.set("enable", "1");
        // The displayed number starts equal to the member number.
        memberTreeDy.set("shownumber", memberTreeDy.get("number"));
    }

    @Override
    public void assemByBaseMember(DynamicObject memberTreeDy, String memberEntityNumber) {
        /* 基础维度成员属性集 */
        if (memberTreeDy != null) {
            DynamicObject existingMemberDy = PersistProxy.instance.getNonShareMember(memberEntityNumber, false).get();
            memberTreeDy.set("ctrlorg", existingMemberDy.getDynamicObject("ctrlorg"));
            memberTreeDy.set("simplename", existingMemberDy.get("simplename"));
            memberTreeDy.set("currency", existingMemberDy.getDynamicObject("currency"));
            memberTreeDy.set("isinnerorg", existingMemberDy.getBoolean("isinnerorg"));
            memberTreeDy.set("isclearorg", existingMemberDy.getBoolean("isclearorg"));
            memberTreeDy.set("description", existingMemberDy.getString("description"));
            memberTreeDy.set("status", existingMemberDy.getString("status"));
            memberTreeDy.set("enable", existingMemberDy.getString("enable"));
            // These two flags are set to fixed values whatever the source member holds.
            memberTreeDy.set("issysmember", 2);
            // 导入为非汇率成员
            memberTreeDy.set("isexchangerate", 0);
        }
    }

    @Override
    public void assemBySpecialExcel(ImportBillData bill, DynamicObject memberTreeDy) {
        super.assemBySpecialExcel(bill, memberTreeDy);
        Map<String, Object> data = bill.getData();
        Set<String> keySet = data.keySet();
        // Cleared first so that when neither lookup below finds a control org, no earlier value
        // survives.
        memberTreeDy.set("ctrlorg", null);
        Optional<DynamicObject> ctrlOrgIdOpt = RowDataExtUtil.getCtrlOrgId(bill);
        if (ctrlOrgIdOpt.isPresent()) {
            memberTreeDy.set("ctrlorg", ctrlOrgIdOpt.get());
        } else {
            // Fallback when the row carries no resolved control org: the raw control org number
            // from the sheet is looked up among stored non-share members, and an unknown number
            // leaves ctrlorg null.
            Object ctrlNumber = ImportHelper.getImportBillProp(bill, "ctrlorg.number");
            if (StringUtils.isNotEmpty(ctrlNumber.toString())) {
                Optional<DynamicObject> ctrlMemberOpt = PersistProxy.instance.getNonShareMember(ctrlNumber.toString(), false);
                if (ctrlMemberOpt.isPresent()) {
                    memberTreeDy.set("ctrlorg", ctrlMemberOpt.get());
                }
            }
        }
        // Only a present simplename column overwrites the value; a column absent from the row
        // keeps what the member already had, while a present but null value clears it.
        if (keySet.contains("simplename")) {
            memberTreeDy.set("simplename", data.get("simplename"));
        }
        memberTreeDy.set("currency", RowDataExtUtil.getCurrency(bill).get().getLong("id"));
        // Absent flags default to false or 0, so a partial sheet does not leave them unset.
        memberTreeDy.set("isinnerorg", data.get("isinnerorg") == null? false: data.get("isinnerorg"));
        memberTreeDy.set("isindependentorg", data.get("isindependentorg") == null? 0: data.get("isindependentorg"));
        memberTreeDy.set("isclearorg", data.get("isclearorg") == null? 0: data.get("isclearorg"));
        memberTreeDy.set("status", "C");
        memberTreeDy.set("enable", "1");

        /**
         * 查询成员是否存在系统成员，如果存在，则需要将系统成员标识带入成员
         */
        QFilter qFilter = new QFilter("id", "=", memberTreeDy.getLong("id"));
        // Reads the stored row of the same entity type by id; a member not yet in the database
        // gets the non-system type, while an existing one keeps its stored system flag.
        DynamicObject dynamicObject = QueryServiceHelper.queryOne(memberTreeDy.getDataEntityType().getName(), "issysmember", new QFilter[]{qFilter});
        if (dynamicObject != null) {
            memberTreeDy.set("issysmember", dynamicObject.getInt("issysmember"));
        } else {
            memberTreeDy.set("issysmember", DimMemTypeEnum.UNSYSMEM.getIndex());
        }
        // 导入为非汇率成员
        memberTreeDy.set("isexchangerate", 0);
    }

    @Override
    public void assemBySpecialExcelForShareMember(DynamicObject existingStoreMemTree, DynamicObject currentMemTreeDy) {
    }

    @Override
    public String getMemberName() {
        return "bcm_entitymember";
    }

    /**
     * Mirrors one org member into the IC or MyCompany dimension by saving a member record and then
     * a leaf tree node under the IC parent or the MyCompany root. Synchronized because the batch
     * callback may call it from several threads and it updates the parent and sequence fields of
     * this instance.
     */
    private synchronized void createICMember(DynamicObject importedOrgMember, long micDimentionID, boolean isIc) {
        String orgNumber = importedOrgMember.getString("number");
        ILocaleString orgName = importedOrgMember.getLocaleString("name");
        // isIc chooses between the intercompany and MyCompany entity for both the member and its
        // tree node.
        DynamicObject member = ORM.create().newDynamicObject(isIc? MEMBER_INTERCOMPANY: MEMBER_MYCOMPANY);
        DimensionServiceHelper.initDimensionDyObjectWithOrg(member);
        member.set("number", orgNumber);
        member.set("name", orgName);
        member.set("simplename", importedOrgMember.get("simplename"));
        DynamicObject dimension = BusinessDataServiceHelper.newDynamicObject(DIMENSION);
        // For IC a passed id of 0 is replaced by a fresh lookup; the MyCompany id is used as
        // given, since the caller calls this only with a non-zero id.
        dimension.set("id", isIc? (micDimentionID == 0? ImportHelper.getIcDimensionID(modelId): micDimentionID): micDimentionID);
        DynamicObject model = BusinessDataServiceHelper.newDynamicObject("bcm_model");
        model.set("id", modelId);
        member.set("model", model);
        member.set("dimension", dimension);
        // The member is saved first so the tree node written later can reference it.
        BusinessDataWriter.save(member.getDynamicObjectType(), new DynamicObject[]{member});

        DynamicObject memberTree = ORM.create().newDynamicObject(isIc? "bcm_icmembertree": "bcm_mycompanymembertree");
        DimensionServiceHelper.initDimensionDyObject(memberTree);
        memberTree.set("member", member);
        memberTree.set("number", orgNumber);
        memberTree.set("name", orgName);
        StringBuilder longnumber = new StringBuilder();
        if (isIc) {
            // For an inner org this gives InternalCompany!ICTotal!ICEntity!number, otherwise
            // ICOEntity in the third place; MyCompany nodes get MyCompany!number.
            longnumber.append(IC_NAME).append('!').append(IC_ROOT).append('!').append(importedOrgMember.getBoolean("isinnerorg") ? IC_ENTITY : IC_OENTITY).append('!').append(orgNumber);
        } else {
            longnumber.append(MC_MYCOMPANY).append('!').append(orgNumber);
        }
        memberTree.set("longnumber", longnumber.toString());
        memberTree.set("storagetype", 4);
        memberTree.set(AGGOPRT, importedOrgMember.get(AGGOPRT));
        memberTree.set("description", importedOrgMember.get("description"));
        memberTree.set("model", model);
        memberTree.set("dimension", dimension);
        memberTree.set("issysmember", 0);
        memberTree.set("isleaf", 1);
        // The level follows the longnumber depth. IC members sit under ICTotal and ICEntity or
        // ICOEntity (level 4); MyCompany members sit under the root (level 2).
        memberTree.set("level", isIc? 4: 2);
        // The IC parent (ICEntity or ICOEntity, by the org) is looked up for each IC member; the
        // MyCompany parent is cached on the instance once found.
        if (isIc || mcParentId == 0) {
            QFBuilder filterParent = new QFBuilder("model", "=", modelId);
            String isinnerorg = isIc? importedOrgMember.getBoolean("isinnerorg") ? IC_ENTITY : IC_OENTITY : MC_MYCOMPANY;
            filterParent.add("number", "=", isinnerorg);
            DynamicObject parent = BusinessDataServiceHelper.loadSingle(isIc? "bcm_icmembertree": "bcm_mycompanymembertree", "id,isleaf", filterParent.toArray());
            // Without a parent node, the method returns here: the member record saved above stays
            // and no tree node is written.
            if (Objects.isNull(parent)) {
                return;
            }
            // The parent now gains a child, so it is flipped to non-leaf and saved before the
            // child.
            if (parent.getBoolean("isleaf")) {
                parent.set("isleaf", false);
                BusinessDataWriter.save(parent.getDynamicObjectType(), new DynamicObject[] {parent});
            }
            if (isIc) {
                icParentId = parent.getLong("id");
            } else {
                mcParentId = parent.getLong("id");
            }
        }
        long parentId = isIc? icParentId: mcParentId;
        memberTree.set("parent", parentId);
        // The IC sequence is read from the database for each IC member (under its own parent). The
        // MyCompany start is read once; after that it is incremented locally, so members in this
        // batch get consecutive dseq values, such as 5, 6, 7 after a start of 5.
        if (isIc || mcMaxSeq == 0) {
            int seq = DimensionUtil.getDSeq(parentId, isIc? "bcm_icmembertree": "bcm_mycompanymembertree");
            if (isIc) {
                icMaxSeq = seq;
            } else {
                mcMaxSeq = seq;
            }
        }
        // Post-increment: the node gets the current value and the counter moves on, so for IC the
        // increment matters only until the next call re-reads the sequence.
        memberTree.set("dseq", isIc? icMaxSeq++: mcMaxSeq++);

        BusinessDataWriter.save(memberTree.getDynamicObjectType(), new DynamicObject[] {memberTree});
    }

    /**
     * Rebuilds business change records from sheet text: records are separated by ";\n" and fields
     * by '|' as change type, effective date, optional expiry date.
     */
    private void bizAssemble(DynamicObjectCollection bizRecords, Map<String, Object> data, String userId, Date nowDate, Date effdate, boolean isInit) {
        String bizChangeRdsFromExcel = (String) data.get("bizchangerds");
        // excel中是否存在业务变化记录
        if (kd.bos.util.StringUtils.isNotEmpty(bizChangeRdsFromExcel)) {
            // Cuts the last character whatever it is, the separator the text is expected to end
            // with; for example "A|d1|d2;\nB|d3;" becomes "A|d1|d2;\nB|d3" and splits into two
            // records.
            String noTailBizChangeRdsFromExcel = bizChangeRdsFromExcel.substring(0, bizChangeRdsFromExcel.length() - 1);
            String[] bizStr = noTailBizChangeRdsFromExcel.split(";\n");
            // Sheet records replace all existing ones rather than being merged.
            bizRecords.clear();
            // With a single record the effective date may be left out and defaults to the model
            // begin date; in the multi-record branch every record must carry it, as bizJson[1] is
            // read unconditionally.
            if (bizStr.length < 2) {
                String[] bizJson = bizStr[0].split("\\|");
                DynamicObject bizRecordNew = bizRecords.addNew();
                bizRecordNew.set("changetype", bizJson[0]);
                if (bizJson.length > 1) {
                    bizRecordNew.set("bizeffdate", ImportText2DateUtils.dateStr2Date(bizJson[1]));
                } else {
                    bizRecordNew.set("bizeffdate", EntityVersioningUtil.getModelBeginDate(modelId));
                }
                if (bizJson.length > 2) {
                    bizRecordNew.set("bizexpdate", ImportText2DateUtils.dateStr2Date(bizJson[2]));
                }
                bizRecordNew.set("bizmodifytime", new Date());
                bizRecordNew.set("bizmodifier", userId);
                // seq is the collection size after addNew, giving 1, 2, 3 in sheet order.
                bizRecordNew.set("seq", bizRecords.size());
            } else {
                for (String aBiz : bizStr) {
                    String[] bizJson = aBiz.split("\\|");
                    DynamicObject bizRecordNew = bizRecords.addNew();
                    bizRecordNew.set("changetype", bizJson[0]);
                    bizRecordNew.set("bizeffdate", ImportText2DateUtils.dateStr2Date(bizJson[1]));
                    if (bizJson.length > 2) {
                        bizRecordNew.set("bizexpdate", ImportText2DateUtils.dateStr2Date(bizJson[2]));
                    }
                    bizRecordNew.set("bizmodifytime", new Date());
                    bizRecordNew.set("bizmodifier", userId);
                    bizRecordNew.set("seq", bizRecords.size());
                }
            }
        } else if (isInit) {
            // Only for new members without sheet records: one initial newly-added record starting
            // at effdate with seq 1.
            bizRecords.clear();
            // 初始化业务变化记录
            DynamicObject bizRecord = new DynamicObject(bizRecords.getDynamicObjectType());
            bizRecord.set("changetype", OrgBizChangeTypeEnum.initNewlyAdded.getValue());
            bizRecord.set("bizeffdate", effdate);
            bizRecord.set("bizmodifier", userId);
            bizRecord.set("bizmodifytime", nowDate);
            bizRecord.set("seq", Integer.valueOf(1));
            bizRecords.add(bizRecord);
        }

    }

    /**
     * Rebuilds name change records; each record is parsed from the right by getEffectiveNameRd
     * into name, simple name, effective date and, except possibly in the last record, expiry date.
     */
    private void nameAssemble(DynamicObjectCollection nameRecords, Map<String, Object> data, String userId, Date nowDate, Date effdate, DynamicObject treeMem, boolean isInit) {
        String nameChangeRdsFromExcel = (String) data.get("namechangerds");
        // excel中是否存在名称变化记录
        if (kd.bos.util.StringUtils.isNotEmpty(nameChangeRdsFromExcel)) {
            String noTailNameChangeRdsFromExcel = nameChangeRdsFromExcel.substring(0, nameChangeRdsFromExcel.length() - 1);
            String[] nameStr = noTailNameChangeRdsFromExcel.split(";\n");
            nameRecords.clear();
            int rowIndex = 0;
            for (String aRd : nameStr) {
                String[] nameAndEffAndExp = getEffectiveNameRd(rowIndex, nameStr, aRd);
                int unitIndex = 0;
                DynamicObject nameRecordNew = nameRecords.addNew();
                // Position in the parsed array decides the field: 0 name, 1 simple name, 2
                // effective date, 3 expiry date; a three-element last record leaves the expiry
                // date unset.
                for (String aUnit : nameAndEffAndExp) {
                    if (unitIndex == 0) {
                        nameRecordNew.set("namerds", aUnit);
                    } else if (unitIndex == 1) {
                        // Only the last record falls back to the member's simple name when its own
                        // is blank; blank simple names in earlier records are stored as they are.
                        nameRecordNew.set("simplenamerds", StringUtils.isEmpty(aUnit) && rowIndex == nameStr.length - 1 ? treeMem.get("simplename") : aUnit);
                    } else if (unitIndex == 2) {
                        nameRecordNew.set("nameeffdate", ImportText2DateUtils.dateStr2Date(aUnit));
                    } else if (unitIndex == 3) {
                        nameRecordNew.set("nameexpdate", ImportText2DateUtils.dateStr2Date(aUnit));
                    }
                    unitIndex++;
                }
                nameRecordNew.set("namemodifytime", new Date());
                nameRecordNew.set("namemodifier", userId);
                nameRecordNew.set("seq", nameRecords.size());
                rowIndex++;
            }


        } else if (isInit) {
            // Seeds one record from the member's current name and simple name, effective from
            // effdate.
            nameRecords.clear();
            DynamicObject nameRecord = new DynamicObject(nameRecords.getDynamicObjectType());
            nameRecord.set("namerds", treeMem.get("name"));
            nameRecord.set("simplenamerds", treeMem.get("simplename"));
            nameRecord.set("nameeffdate", effdate);
            nameRecord.set("namemodifier", userId);
            nameRecord.set("namemodifytime", nowDate);
            nameRecord.set("seq", Integer.valueOf(1));
            nameRecords.add(nameRecord);
        }
    }

    /**
     * Same text format and single-versus-multiple handling as bizAssemble, with the first field a
     * currency number instead of a change type.
     */
    private void currAssemble(DynamicObjectCollection currRecords, Map<String, Object> data, String userId, Date nowDate, Date effdate, DynamicObject treeMem, boolean isInit) {
        String currChangeRdsFromExcel = (String) data.get("currencychangerds");
        // excel中是否存在货币变化记录
        if (kd.bos.util.StringUtils.isNotEmpty(currChangeRdsFromExcel)) {
            String noTailCurrChangeRdsFromExcel = currChangeRdsFromExcel.substring(0, currChangeRdsFromExcel.length() - 1);
            String[] currStr = noTailCurrChangeRdsFromExcel.split(";\n");
            currRecords.clear();
            if (currStr.length < 2) {
                String[] currJson = currStr[0].split("\\|");
                DynamicObject currRecordNew = currRecords.addNew();
                // Each currency number costs one database lookup; an unknown number leaves
                // currencyrds unset without failing the row.
                QFBuilder qfBuilder = new QFBuilder("number", "=", currJson[0]);
                DynamicObject curr = BusinessDataServiceHelper.loadSingle("bd_currency", "id", qfBuilder.toArray());
                if (curr != null) {
                    currRecordNew.set("currencyrds", curr.getLong("id"));
                }
                if (currJson.length > 1) {
                    currRecordNew.set("currencyeffdate", ImportText2DateUtils.dateStr2Date(currJson[1]));
                } else {
                    currRecordNew.set("currencyeffdate", EntityVersioningUtil.getModelBeginDate(modelId));
                }
                if (currJson.length > 2) {
                    currRecordNew.set("currencyexpdate", ImportText2DateUtils.dateStr2Date(currJson[2]));
                }
                currRecordNew.set("currencymodifytime", new Date());
                currRecordNew.set("currencymodifier", userId);
                currRecordNew.set("seq", currRecords.size());
            } else {
                for (String aCurr : currStr) {
                    String[] currJson = aCurr.split("\\|");
                    DynamicObject currRecordNew = currRecords.addNew();
                    QFBuilder qfBuilder = new QFBuilder("number", "=", currJson[0]);
                    DynamicObject curr = BusinessDataServiceHelper.loadSingle("bd_currency", "id", qfBuilder.toArray());
                    if (curr != null) {
                        currRecordNew.set("currencyrds", curr.getLong("id"));
                    }
                    currRecordNew.set("currencyeffdate", ImportText2DateUtils.dateStr2Date(currJson[1]));
                    if (currJson.length > 2) {
                        currRecordNew.set("currencyexpdate", ImportText2DateUtils.dateStr2Date(currJson[2]));
                    }
                    currRecordNew.set("currencymodifytime", new Date());
                    currRecordNew.set("currencymodifier", userId);
                    currRecordNew.set("seq", currRecords.size());
                }
            }

        } else if (isInit) {
            currRecords.clear();
            DynamicObject currencyRecord = new DynamicObject(currRecords.getDynamicObjectType());
            // Seeds one record from the currency already set on the tree member, effective from
            // effdate.
            currencyRecord.set("currencyrds", treeMem.get("currency"));
            currencyRecord.set("currencyeffdate", effdate);
            currencyRecord.set("currencymodifier", userId);
            currencyRecord.set("currencymodifytime", nowDate);
            currencyRecord.set("seq", Integer.valueOf(1));
            currRecords.add(currencyRecord);
        }
    }

    /**
     * Reverses the order of the '|' fields, e.g. "a|b|c" becomes "c|b|a"; String.split drops
     * trailing empty fields, so "a|b|" becomes "b|a".
     */
    private String turnOverStr(String rowRd) {
        String[] strArr = rowRd.split("\\|");
        String[] ans = new String[strArr.length];
        for (int i = 0; i < strArr.length; i++) {
            ans[i] = strArr[strArr.length - i - 1];
        }
        return String.join("|", ans);
    }

    /**
     * Reverses a record so its fields can be split from the right and returns them in name, simple
     * name, effective date, expiry date order. Trace for a last record "N||E|": the trailing '|'
     * is cut to "N||E", reversed to "E||N", split into [E, "", N], and returned as [N, "", E],
     * whose empty simple name nameAssemble then fills from the member.
     */
    private String[] getEffectiveNameRd(int rowIndex, String[] nameStr, String aRd) {
        String[] rowTurn;
        if (rowIndex == nameStr.length - 1 && aRd.endsWith("|")) {
            // For a last record ending in '|' the expiry date is absent, so only three fields are
            // split out.
            String rowNameLast = turnOverStr(aRd.substring(0, aRd.length() - 1));
            rowTurn = rowNameLast.split("\\|", 3);
        } else {
            String rowNameLast = turnOverStr(aRd);
            rowTurn = rowNameLast.split("\\|", 4);
        }

        String[] nameAndEffAndExp;
        // A last record with fewer than four fields yields three values; any other record must
        // have four, as rowTurn[3] is read unconditionally.
        if (rowIndex == nameStr.length - 1 && rowTurn.length < 4) {
            // 最后一行可不填失效日期，只取名称、简称和生效日期
            nameAndEffAndExp = new String[]{rowTurn[2], rowTurn[1], rowTurn[0]};
        } else {
            nameAndEffAndExp = new String[]{rowTurn[3], rowTurn[2], rowTurn[1], rowTurn[0]};
        }
        return nameAndEffAndExp;
    }

    /**
     * Parts of the longnumbers and parent numbers used by createICMember for the IC and MyCompany
     * trees.
     */
    private static final String IC_NAME = "InternalCompany";
    private static final String IC_ROOT = "ICTotal";
    private static final String IC_ENTITY = "ICEntity";
    private static final String IC_OENTITY = "ICOEntity";
    private static final String MC_MYCOMPANY = "MyCompany";
    /**
     * Member entities that createICMember creates, chosen by its isIc flag.
     */
    private static final String MEMBER_INTERCOMPANY = "bcm_intercompanymember";
    private static final String MEMBER_MYCOMPANY = "bcm_mycompanymember";
    private static final String DIMENSION = "bcm_dimension";
    private static final String AGGOPRT = "aggoprt";

    /**
     * These hold the parent IDs and next dseq values for createICMember (the IC ones those of the
     * last IC member made). They live as long as this importer instance, and 0 means not yet
     * loaded.
     */
    private long icParentId = 0L;
    private long mcParentId = 0L;
    private int icMaxSeq = 0;
    private int mcMaxSeq = 0;
}
