package kd.fi.bcm.formplugin.dimension.batchimp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.dimension.DimMemTypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.BatchImportReadOnlyCache;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.DimensionImportContext;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportContextHolder;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportHelper;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportMsgUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportResultEntry;
import kd.fi.bcm.formplugin.dimension.batchimp.persist.PersistProxy;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.IDimensionImportValidator;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.common.ParentNumberExistAndSetValidator;

/**
 * The import of a dimension's members from a sheet. The import is started from the member list of
 * a dimension; its options name the model ({@value #OPTION_MODEL_ID}), optionally the dimension
 * ({@value #OPTION_DIMENSION_ID}, else the model's dimension whose member model is the entity
 * imported), the import type ({@value #OPTION_IMPORT_TYPE}: new, override or overridenew, the
 * default) and whether it only checks the rows ({@value #OPTION_DRY_RUN}).
 * <p>
 * Each row is one node of the dimension's member tree: "number", "name", "parent.number" (the
 * parent member), "storagetype" (3 makes the row a shared node of the member of its number under
 * another parent), "aggoprt", "description" and the dimension's own columns. A batch runs:
 * <ol>
 * <li>the checks of the numbers (repeated in the batch, or stored in another case), then the
 * validators ({@link ParentNumberExistAndSetValidator}, and what {@link #customizeValidators}
 * makes of the list), each over the rows that passed the ones before;</li>
 * <li>row by row in sheet order, each in its own transaction: a new member gets a member row (of
 * {@link #getMemberName()}) and a tree node under its parent; a stored one is updated in place; a
 * shared node is added under its parent. The subclass fills the objects in
 * {@link #assemMemberTree}, {@link #assemBySpecialExcel}, {@link #assemEffDate} (shared nodes:
 * {@link #assemByBaseMember}, {@link #assemBySpecialExcelForShareMember}); {@link PersistProxy}
 * saves them (a dry run saves nothing);</li>
 * <li>the new nodes are created in the model's cube, then {@link #afterSaveBatch} gets the rows
 * with their results (not in a dry run);</li>
 * <li>the messages of the rows that failed go to the import's log.</li>
 * </ol>
 */
public abstract class AbstractDimensionBatchImport extends BatchImportPlugin {

    protected static final Log LOG = LogFactory.getLog(AbstractDimensionBatchImport.class);

    public static final String OPTION_MODEL_ID = "KEY_MODEL_ID";
    public static final String OPTION_DIMENSION_ID = "dimensionId";
    public static final String OPTION_IMPORT_TYPE = "importtype";
    public static final String OPTION_DRY_RUN = "dryRun";

    private static final String MODULE = "fi-bcm-formplugin";

    /** Fields the import sets itself; the sheet's own columns never overwrite them. */
    private static final Set<String> STRUCTURAL = new HashSet<>(Arrays.asList("id", "number", "name", "parent",
            "longnumber", "level", "isleaf", "dseq", "model", "dimension", "member", "storagetype", "issysmember",
            "copyfrom", "assostoremem", "creator", "createtime", "modifier", "modifytime"));

    protected long modelId;
    /** The model imported into: id, number, name, reporttype. */
    protected DynamicObject model;
    /** The dimension imported into: id, number, name, membermodel. */
    protected DynamicObject dimension;
    /** The model belongs to the consolidation application. */
    protected boolean isCM;
    /** The model belongs to the report application. */
    protected boolean isRpt;

    /** The entity of the dimension's member rows (the tree nodes are of the imported entity). */
    public abstract String getMemberName();

    /**
     * Returns the count of rows that passed; failed rows are reported through the logger rather
     * than thrown.
     */
    @Override
    public int save(List<ImportBillData> rows, ImportLogger logger) {
        // Context and fields are built afresh per batch, so a batch never works on a model or
        // dimension read for an earlier one.
        DimensionImportContext context = createContext();
        // Held for the batch only; removed in the finally, so a later batch on this thread never
        // sees it.
        ImportContextHolder.set(context);
        try {
            // Cleared at the start, so nothing read in an earlier batch is reused.
            BatchImportReadOnlyCache.clearAll();
            List<ImportResultEntry> entries = rows.stream().map(ImportResultEntry::new).collect(Collectors.toList());
            checkNumbers(context, entries);
            for (IDimensionImportValidator validator : getValidators(context)) {
                // Each validator sees only the rows still without errors, so a row failed earlier
                // is neither checked nor reported again; once none remain, the rest are skipped.
                List<ImportResultEntry> valid = entries.stream().filter(e -> !e.isErr()).collect(Collectors.toList());
                if (valid.isEmpty()) {
                    break;
                }
                validator.validate(context, valid);
            }
            List<Tuple<String, Integer, String>> newNodes = new ArrayList<>();
            // Sheet order matters: a row may name as parent or base a member imported by an
            // earlier row.
            for (ImportResultEntry entry : entries) {
                if (!entry.isErr()) {
                    importRow(context, entry, newNodes);
                }
            }
            // A dry run creates no cube nodes and calls no afterSaveBatch.
            if (!context.isDryRun()) {
                createOlapMembers(newNodes);
                afterSaveBatch(rows, entries);
            }
            // Messages are logged under each failed row's start index in the sheet.
            int imported = 0;
            for (ImportResultEntry entry : entries) {
                if (entry.isErr()) {
                    for (String msg : entry.getErrMsgs()) {
                        logger.log(entry.getBill().getStartIndex(), msg);
                    }
                } else {
                    imported++;
                }
            }
            return imported;
        } finally {
            ImportContextHolder.remove();
        }
    }

    /** The context of a batch: the model and dimension the options name, read afresh. */
    protected DimensionImportContext createContext() {
        Map<String, Object> option = getOption();
        long mId = LongUtil.toLong(option.get(OPTION_MODEL_ID));
        // An id of 0 is not queried and counts as a missing model.
        DynamicObject m = mId == 0L ? null
                : QueryServiceHelper.queryOne("bcm_model", "id,number,name,reporttype", new QFilter("id", "=", mId).toArray());
        if (m == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("导入的体系“%s”不存在。",
                    "AbstractDimensionBatchImport_0", MODULE), option.get(OPTION_MODEL_ID)));
        }
        long dimId = LongUtil.toLong(option.get(OPTION_DIMENSION_ID));
        QFBuilder dimFilter = new QFBuilder("model", "=", mId);
        // A given dimension id wins; without one, the model's dimension whose member model is this
        // import's form entity is used.
        if (dimId != 0L) {
            dimFilter.add("id", "=", dimId);
        } else {
            dimFilter.add("membermodel", "=", getBillFormId());
        }
        DynamicObject d = QueryServiceHelper.queryOne("bcm_dimension", "id,number,name,membermodel", dimFilter.toArray());
        if (d == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("体系“%1$s”中没有成员为“%2$s”的维度。",
                    "AbstractDimensionBatchImport_1", MODULE), m.getString("number"), dimId != 0L ? dimId : getBillFormId()));
        }
        // The tree entity is the import's form entity, else the dimension's member model.
        String treeEntity = getBillFormId() != null ? getBillFormId() : d.getString("membermodel");
        modelId = mId;
        model = m;
        dimension = d;
        isCM = ApplicationTypeEnum.CM.getOIndex().equals(m.getString("reporttype"));
        isRpt = ApplicationTypeEnum.RPT.getOIndex().equals(m.getString("reporttype"));
        // A dry run when the option is "1" or "true" in any case; anything else, including no
        // option, saves.
        Object dryRun = option.get(OPTION_DRY_RUN);
        return new DimensionImportContext(m, d, treeEntity, getMemberName(),
                DimensionImportContext.ImportType.of(option.get(OPTION_IMPORT_TYPE)),
                dryRun != null && ("1".equals(dryRun.toString()) || Boolean.parseBoolean(dryRun.toString())), isCM, isRpt);
    }

    /** The validators of a batch: the common ones, then as the subclass makes the list. */
    protected List<IDimensionImportValidator> getValidators(DimensionImportContext context) {
        List<IDimensionImportValidator> validators = new ArrayList<>();
        validators.add(new ParentNumberExistAndSetValidator());
        customizeValidators(context, validators);
        return validators;
    }

    /** Adds the dimension's own validators to the common ones, or takes some of them out. */
    protected void customizeValidators(DimensionImportContext context, List<IDimensionImportValidator> existingValidators) {
        // A dimension without checks of its own keeps the common validators.
    }

    /**
     * A member number (of a row that is not a shared node) is given once in the batch, and not in
     * another case than a stored member of the dimension has it; a shared node is given once under
     * its parent.
     */
    private void checkNumbers(DimensionImportContext context, List<ImportResultEntry> entries) {
        // Stored numbers by lower case, shared nodes left out, so a row that differs only in case
        // is caught.
        Map<String, String> storedByLower = new HashMap<>();
        for (DynamicObject m : QueryServiceHelper.query(context.getMemberTreeEntity(), "number",
                new QFBuilder("model", "=", context.getModelId()).add("dimension", "=", context.getDimensionId())
                        .add("storagetype", "!=", StorageTypeEnum.SHARE.index).toArray())) {
            storedByLower.put(m.getString("number").toLowerCase(Locale.ROOT), m.getString("number"));
        }
        Set<String> seen = new HashSet<>();
        for (ImportResultEntry entry : entries) {
            String number = entry.getNumber();
            // A row without a number is left to the row import, which fails it.
            if (number.isEmpty()) {
                continue;
            }
            boolean share = ImportHelper.isShareType(entry.getBill().getData());
            // A shared row's key is number and parent, case kept; a member's key is the
            // lower-cased number, so "A01" and "a01" in one batch repeat.
            String key = share ? number + "!" + ImportHelper.getImportBillProp(entry.getBill(), "parent.number").toString().trim()
                    : number.toLowerCase(Locale.ROOT);
            // The prefixes keep the two kinds apart, so a member row and a shared row of the same
            // number never clash; a shared key such as "S:A01!P1" repeats only under the same
            // parent.
            if (!seen.add((share ? "S:" : "M:") + key)) {
                entry.addErrMsg(ImportMsgUtils.repeated(number));
                continue;
            }
            String stored = storedByLower.get(number.toLowerCase(Locale.ROOT));
            // The same number in the same case is an update, not an error; only a case difference
            // fails, e.g. row "a01" against stored "A01".
            if (!share && stored != null && !stored.equals(number)) {
                entry.addErrMsg(String.format(ResManager.loadKDString("编码“%1$s”已存在（%2$s）。",
                        "AbstractDimensionBatchImport_2", MODULE), number, stored));
            }
        }
    }

    /** Assembles and saves one row in a transaction of its own; a failure marks the row. */
    private void importRow(DimensionImportContext context, ImportResultEntry entry, List<Tuple<String, Integer, String>> newNodes) {
        // One transaction per row: a failure rolls back that row only and the batch goes on.
        try (TXHandle tx = TX.required()) {
            try {
                Tuple<String, Integer, String> newNode = ImportHelper.isShareType(entry.getBill().getData())
                        ? importShareNode(context, entry) : importMember(context, entry);
                if (newNode != null) {
                    newNodes.add(newNode);
                }
            } catch (RuntimeException e) {
                tx.markRollback();
                // Business errors are logged as warnings without a trace, others as errors with
                // one; both become the row's message.
                if (e instanceof KDBizException) {
                    LOG.warn(genLogPrefix("importRow") + " row " + entry.getBill().getStartIndex() + ": " + ImportMsgUtils.getErrMsg(e));
                } else {
                    LOG.error(genLogPrefix("importRow") + " row " + entry.getBill().getStartIndex() + ": " + e.getMessage(), e);
                }
                entry.addErrMsg(ImportMsgUtils.getErrMsg(e));
                // Cleared so afterSaveBatch finds no node for a failed row.
                entry.setImportedMemTreeDy(null);
            }
        }
    }

    /** A row of a member (not a shared node): a new member, or an update of the stored one. */
    private Tuple<String, Integer, String> importMember(DimensionImportContext context, ImportResultEntry entry) {
        ImportBillData bill = entry.getBill();
        String number = entry.getNumber();
        if (number.isEmpty()) {
            throw new KDBizException(ImportMsgUtils.required(ResManager.loadKDString("编码", "AbstractDimensionBatchImport_3", MODULE)));
        }
        Optional<DynamicObject> stored = PersistProxy.instance.getNonShareMember(number, true);
        boolean isNew = !stored.isPresent();
        // Checked before anything is built: a new member fails under override, a stored one under
        // new.
        checkImportType(context, number, isNew);
        String parentNumber = parentNumber(bill);
        DynamicObject parent = PersistProxy.instance.getNonShareMember(parentNumber, false)
                .orElseThrow(() -> new KDBizException(ImportMsgUtils.parentNotFound(parentNumber)));
        DynamicObject memberTreeDy;
        DynamicObject memberDy;
        if (isNew) {
            memberDy = newMember();
            memberTreeDy = ORM.create().newDynamicObject(context.getMemberTreeEntity());
            DimensionServiceHelper.initDimensionDyObject(memberTreeDy);
        } else {
            memberTreeDy = stored.get();
            DynamicObject storedParent = memberTreeDy.getDynamicObject("parent");
            String storedParentNumber = ImportHelper.getNumber(storedParent);
            // An import never moves a stored member; another parent fails the row.
            if (!storedParentNumber.equals(parentNumber)) {
                throw new KDBizException(ImportMsgUtils.parentChanged(number, storedParentNumber));
            }
            long memberId = memberTreeDy.getLong("member");
            // A node without a member row, or one that no longer loads, gets a new member row.
            memberDy = memberId == 0L ? null : BusinessDataServiceHelper.loadSingle(memberId, getMemberName());
            if (memberDy == null) {
                memberDy = newMember();
            }
        }
        assemMemberTree(bill, memberTreeDy, memberDy, isNew);
        assemBySpecialExcel(bill, memberTreeDy);
        assemEffDate(bill, memberTreeDy, isNew);
        // The parent is passed only for a new node; an update is saved in place.
        PersistProxy.instance.persist(memberDy, memberTreeDy, isNew ? parent : null);
        entry.setNew(isNew);
        entry.setImportedMemTreeDy(memberTreeDy);
        // Only new nodes go to the cube: number, aggregation weight, parent number; an update
        // returns null.
        return isNew ? new Tuple<>(number, memberTreeDy.getInt("aggoprt"), parentNumber) : null;
    }

    private DynamicObject newMember() {
        DynamicObject memberDy = ORM.create().newDynamicObject(getMemberName());
        DimensionServiceHelper.initDimensionDyObjectWithOrg(memberDy);
        return memberDy;
    }

    /**
     * A row of a shared node: the member of its number (stored, or imported by an earlier row) is
     * shared under the row's parent; a shared node already there is updated.
     */
    private Tuple<String, Integer, String> importShareNode(DimensionImportContext context, ImportResultEntry entry) {
        ImportBillData bill = entry.getBill();
        String number = entry.getNumber();
        DynamicObject base = PersistProxy.instance.getNonShareMember(number, false).orElseThrow(() -> new KDBizException(
                String.format(ResManager.loadKDString("要共享的成员“%s”不存在。", "AbstractDimensionBatchImport_4", MODULE), number)));
        String parentNumber = parentNumber(bill);
        DynamicObject parent = PersistProxy.instance.getNonShareMember(parentNumber, false)
                .orElseThrow(() -> new KDBizException(ImportMsgUtils.parentNotFound(parentNumber)));
        String baseLongNumber = base.getString("longnumber");
        String parentLongNumber = parent.getString("longnumber");
        // The parent may not be the base or below it; the "!" keeps "A!BC" from matching base
        // "A!B", while "A!B!C" does.
        if (parentLongNumber.equals(baseLongNumber) || parentLongNumber.startsWith(baseLongNumber + "!")) {
            throw new KDBizException(ImportMsgUtils.parentIsSelfOrChild(number));
        }
        // Sharing under the member's own parent would put it twice under one parent.
        if (parentNumber.equals(ImportHelper.getNumber(base.getDynamicObject("parent")))) {
            throw new KDBizException(String.format(ResManager.loadKDString("成员“%1$s”已在上级“%2$s”下，不能在其下共享。",
                    "AbstractDimensionBatchImport_5", MODULE), number, parentNumber));
        }
        // A parent without an id yet has no shared nodes to find, so the share is new.
        Optional<DynamicObject> storedShare = parent.getLong("id") == 0L ? Optional.empty()
                : PersistProxy.instance.getShareMember(number, parent.getLong("id"));
        boolean isNew = !storedShare.isPresent();
        checkImportType(context, number, isNew);
        DynamicObject memberTreeDy;
        if (isNew) {
            memberTreeDy = ORM.create().newDynamicObject(context.getMemberTreeEntity());
            DimensionServiceHelper.initDimensionDyObject(memberTreeDy);
            memberTreeDy.set("number", number);
            memberTreeDy.set("model", modelId);
            memberTreeDy.set("dimension", context.getDimensionId());
            memberTreeDy.set("member", base.get("member"));
            memberTreeDy.set("parent", parent);
            // Built from the parent: parent "A!B" and number "X" give "A!B!X".
            memberTreeDy.set("longnumber", parentLongNumber + '!' + number);
            memberTreeDy.set("level", parent.getInt("level") + 1);
            memberTreeDy.set("isleaf", true);
            memberTreeDy.set("dseq", PersistProxy.instance.nextDSeq(parent));
            memberTreeDy.set("storagetype", StorageTypeEnum.SHARE.index);
            setIfField(memberTreeDy, "copyfrom", base);
            setIfField(memberTreeDy, "assostoremem", base);
        } else {
            memberTreeDy = storedShare.get();
        }
        // A shared node always takes the base's name, on update too; the row's name is not used.
        memberTreeDy.set("name", base.get("name"));
        Object aggoprt = bill.getData().get("aggoprt");
        // The row's aggregation weight wins, else the base's.
        memberTreeDy.set("aggoprt", aggoprt != null ? aggoprt : base.get("aggoprt"));
        setModifier(memberTreeDy);
        assemByBaseMember(memberTreeDy, number);
        assemBySpecialExcelForShareMember(base, memberTreeDy);
        PersistProxy.instance.persist(null, memberTreeDy, isNew ? parent : null);
        entry.setNew(isNew);
        entry.setImportedMemTreeDy(memberTreeDy);
        return isNew ? new Tuple<>(number, memberTreeDy.getInt("aggoprt"), parentNumber) : null;
    }

    /**
     * Overridenew passes both ways; override requires a stored node, new forbids one.
     */
    private static void checkImportType(DimensionImportContext context, String number, boolean isNew) {
        if (isNew && context.getImportType() == DimensionImportContext.ImportType.OVERRIDE) {
            throw new KDBizException(ImportMsgUtils.memberNotExists(number));
        }
        if (!isNew && context.getImportType() == DimensionImportContext.ImportType.NEW) {
            throw new KDBizException(ImportMsgUtils.memberExists(number));
        }
    }

    private static String parentNumber(ImportBillData bill) {
        return ImportHelper.getImportBillProp(bill, "parent.number").toString().trim();
    }

    private static void setIfField(DynamicObject dy, String field, Object value) {
        // Fields the entity lacks are skipped rather than failing the row.
        if (dy.getDynamicObjectType().getProperty(field) != null) {
            dy.set(field, value);
        }
    }

    private static void setModifier(DynamicObject dy) {
        setIfField(dy, "modifier", RequestContext.get().getCurrUserId());
        setIfField(dy, "modifytime", TimeServiceHelper.now());
    }

    /** Creates the new nodes of the batch in the model's cube; a failure there is logged only. */
    private void createOlapMembers(List<Tuple<String, Integer, String>> newNodes) {
        if (newNodes.isEmpty()) {
            return;
        }
        // A cube failure is only logged; the saved rows stay saved and are counted as imported.
        try {
            OlapServiceHelper.batchCreateDimensionMembers(ImportHelper.getNumber(model), ImportHelper.getNumber(dimension), newNodes);
        } catch (Exception e) {
            LOG.error(genLogPrefix("createOlapMembers") + " failed: " + e.getMessage(), e);
        }
    }

    /** The prefix of the import's log lines: the plug-in, model, dimension and step. */
    protected String genLogPrefix(String action) {
        return String.format("[%s][model=%s][dimension=%s][%s]", getClass().getSimpleName(),
                ImportHelper.getNumber(model), ImportHelper.getNumber(dimension), action);
    }

    /**
     * Fills the member row and the tree node of a row. A new member takes its number, model,
     * dimension, parent and its place under the parent (long number, level, sequence; a new node
     * is a leaf) and the storage type the row gives (else stored); every member takes the name, the
     * aggregation weight and description the row gives, and who changed it when.
     */
    public void assemMemberTree(ImportBillData bill, DynamicObject memberTreeDy, DynamicObject memberDy, boolean isNew) {
        JSONObject data = bill.getData();
        String number = ImportHelper.getImportBillProp(bill, "number").toString().trim();
        if (isNew) {
            // Looked up again here so every caller of this method gets the parent check; not found
            // fails the row.
            DynamicObject parent = PersistProxy.instance.getNonShareMember(parentNumber(bill), false)
                    .orElseThrow(() -> new KDBizException(ImportMsgUtils.parentNotFound(parentNumber(bill))));
            memberDy.set("number", number);
            memberDy.set("model", modelId);
            memberDy.set("dimension", dimension.getLong("id"));
            memberTreeDy.set("number", number);
            memberTreeDy.set("model", modelId);
            memberTreeDy.set("dimension", dimension.getLong("id"));
            memberTreeDy.set("parent", parent);
            memberTreeDy.set("longnumber", parent.getString("longnumber") + '!' + number);
            memberTreeDy.set("level", parent.getInt("level") + 1);
            memberTreeDy.set("isleaf", true);
            memberTreeDy.set("dseq", PersistProxy.instance.nextDSeq(parent));
            Object storageType = data.get("storagetype");
            // The row's storage type is stored as its trimmed text; no column gives stored.
            memberTreeDy.set("storagetype", storageType == null ? StorageTypeEnum.STORAGE.index : storageType.toString().trim());
            memberTreeDy.set("issysmember", DimMemTypeEnum.UNSYSMEM.getIndex());
        }
        Object name = data.get("name");
        // An empty or blank name leaves the current name.
        if (name != null && !name.toString().trim().isEmpty()) {
            memberDy.set("name", name.toString().trim());
            memberTreeDy.set("name", name.toString().trim());
        }
        // Aggregation weight and description change only when the row has the column.
        if (data.get("aggoprt") != null) {
            memberTreeDy.set("aggoprt", data.get("aggoprt"));
        }
        if (data.get("description") != null) {
            memberTreeDy.set("description", data.get("description"));
        }
        setModifier(memberDy);
        setModifier(memberTreeDy);
        // Linked last, after both objects are filled.
        memberTreeDy.set("member", memberDy);
    }

    /**
     * Takes the dimension's own columns of the row (the simple fields of the node other than those
     * the import sets itself, dates aside) into the node.
     */
    public void assemBySpecialExcel(ImportBillData bill, DynamicObject memberTreeDy) {
        DynamicObjectType type = memberTreeDy.getDynamicObjectType();
        for (Map.Entry<String, Object> e : bill.getData().entrySet()) {
            // Values read as maps are skipped; only plain values go into the node's simple fields.
            if (isOwnAttribute(type, e.getKey()) && !(e.getValue() instanceof Map)) {
                memberTreeDy.set(e.getKey(), e.getValue());
            }
        }
    }

    /**
     * Fills the dated records of a node (effective dates, change records). A dimension whose
     * members keep no dated records has nothing to fill.
     */
    public void assemEffDate(ImportBillData bill, DynamicObject treeMem, boolean isInit) {
        // Members of this dimension keep no dated records.
    }

    /**
     * Fills a shared node from the member it shares (stored, or imported by an earlier row): its
     * description, status and enablement, and marks the node as built from a base member.
     */
    public void assemByBaseMember(DynamicObject memberTreeDy, String memberEntityNumber) {
        if (memberTreeDy != null) {
            // get() throws when there is no base; the callers here pass a number whose base was
            // found.
            DynamicObject base = PersistProxy.instance.getNonShareMember(memberEntityNumber, false).get();
            for (String field : new String[]{"description", "status", "enable"}) {
                if (memberTreeDy.getDynamicObjectType().getProperty(field) != null) {
                    memberTreeDy.set(field, base.get(field));
                }
            }
            // Marks the node as built from a base member, on update too.
            memberTreeDy.set("issysmember", DimMemTypeEnum.BASEMEM.getIndex());
        }
    }

    /** Gives a shared node the dimension's own attribute values of the member it shares. */
    public void assemBySpecialExcelForShareMember(DynamicObject existingStoreMemTree, DynamicObject currentMemTreeDy) {
        DynamicObjectType type = currentMemTreeDy.getDynamicObjectType();
        for (Object p : type.getProperties()) {
            String field = ((DynamicProperty) p).getName();
            if (isOwnAttribute(type, field) && existingStoreMemTree.getDynamicObjectType().getProperty(field) != null) {
                currentMemTreeDy.set(field, existingStoreMemTree.get(field));
            }
        }
    }

    /**
     * Used for the sheet's own columns and for the copy to shared nodes alike.
     */
    private static boolean isOwnAttribute(DynamicObjectType type, String field) {
        if (STRUCTURAL.contains(field)) {
            return false;
        }
        DynamicProperty p = type.getProperty(field);
        // Only simple, non-date fields count; date fields are never copied here.
        return p instanceof DynamicSimpleProperty && !Date.class.isAssignableFrom(p.getPropertyType());
    }

    /**
     * Called after the rows of a batch are saved, with the rows and their results in the same
     * order (the rows that failed are marked). A dimension that keeps nothing in step with its
     * members has nothing to do here.
     */
    public void afterSaveBatch(List<ImportBillData> importedBills, List<ImportResultEntry> resultEntries) {
        // Nothing else follows the members of this dimension.
    }
}
