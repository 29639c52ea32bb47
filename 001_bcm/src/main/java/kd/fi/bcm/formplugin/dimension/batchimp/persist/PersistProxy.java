package kd.fi.bcm.formplugin.dimension.batchimp.persist;

import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.DimensionImportContext;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportContextHolder;
import kd.fi.bcm.formplugin.dimension.util.DimensionUtil;

/**
 * The dimension import's one way to the members of the dimension it imports into (the one of the
 * running import, see {@link ImportContextHolder}): it finds members among those assembled in the
 * batch and among the stored ones, gives the sequence of a new child, and saves what a row became,
 * unless the import is a dry run, in which case the members are only kept for the later rows.
 */
public final class PersistProxy {

    public static final PersistProxy instance = new PersistProxy();

    private PersistProxy() {
    }

    /**
     * The non-share member tree object of a number: when {@code onlyStored} is false, first one
     * assembled earlier in this batch (it may not be saved yet), else the stored one, read whole.
     */
    public Optional<DynamicObject> getNonShareMember(String number, boolean onlyStored) {
        // A blank number gives empty without a query.
        if (number == null || number.trim().isEmpty()) {
            return Optional.empty();
        }
        DimensionImportContext ctx = ImportContextHolder.get();
        if (!onlyStored) {
            // Looked up by the exact number, not trimmed here; callers pass trimmed numbers.
            DynamicObject assembled = ctx.getAssembledMembers().get(number);
            if (assembled != null) {
                return Optional.of(assembled);
            }
        }
        // The stored result is cached in the context, an empty one too, so each number is queried
        // once per import; a member saved later in the batch is found through the assembled
        // members, not here.
        return ctx.getStoredMembers().computeIfAbsent(number, n -> {
            // Only the id is queried; loadSingle then reads the whole object.
            DynamicObject row = QueryServiceHelper.queryOne(ctx.getMemberTreeEntity(), "id",
                    new QFBuilder("model", "=", ctx.getModelId()).add("dimension", "=", ctx.getDimensionId())
                            .add("number", "=", n).add("storagetype", "!=", StorageTypeEnum.SHARE.index).toArray());
            return row == null ? Optional.empty()
                    : Optional.ofNullable(BusinessDataServiceHelper.loadSingle(row.getLong("id"), ctx.getMemberTreeEntity()));
        });
    }

    /** The stored shared node of a number under a parent, read whole. */
    public Optional<DynamicObject> getShareMember(String number, long parentId) {
        DimensionImportContext ctx = ImportContextHolder.get();
        DynamicObject row = QueryServiceHelper.queryOne(ctx.getMemberTreeEntity(), "id",
                new QFBuilder("model", "=", ctx.getModelId()).add("dimension", "=", ctx.getDimensionId())
                        .add("number", "=", number).add("parent", "=", parentId)
                        .add("storagetype", "=", StorageTypeEnum.SHARE.index).toArray());
        return row == null ? Optional.empty()
                : Optional.ofNullable(BusinessDataServiceHelper.loadSingle(row.getLong("id"), ctx.getMemberTreeEntity()));
    }

    /**
     * The sequence of a new child of the parent: after the stored children the first time, then
     * one more for each child given in this batch.
     */
    public int nextDSeq(DynamicObject parent) {
        Map<DynamicObject, Integer> seqs = ImportContextHolder.get().getNextSeqs();
        // A parent not saved yet (id 0, e.g. assembled in a dry run) starts its children at 1.
        // Counters are kept per parent object, so the same parent must be passed again to continue
        // its count.
        int seq = seqs.computeIfAbsent(parent, p -> p.getLong("id") == 0L ? 1
                : DimensionUtil.getDSeq(p.getLong("id"), ImportContextHolder.get().getMemberTreeEntity()));
        // E.g. when getDSeq gives 4, the batch's new children of that parent get 4, 5, 6.
        seqs.put(parent, seq + 1);
        return seq;
    }

    /**
     * Saves a row's member (when it has one of its own; a shared node has none) and its tree
     * object, and marks the parent as no longer a leaf; in a dry run nothing is saved. A non-share
     * member is kept for the later rows of the batch either way.
     */
    public void persist(DynamicObject memberDy, DynamicObject memberTreeDy, DynamicObject parent) {
        DimensionImportContext ctx = ImportContextHolder.get();
        if (!ctx.isDryRun()) {
            if (memberDy != null) {
                // The member is saved first so the tree object refers to the saved member.
                SaveServiceHelper.save(new DynamicObject[]{memberDy});
                memberTreeDy.set("member", memberDy);
            }
            SaveServiceHelper.save(new DynamicObject[]{memberTreeDy});
            // The parent is saved only when it changes from leaf to non-leaf, so a parent with
            // many new children is saved once.
            if (parent != null && parent.getBoolean("isleaf")) {
                parent.set("isleaf", false);
                SaveServiceHelper.save(new DynamicObject[]{parent});
            }
        }
        // Shared nodes are not kept, so a lookup by number always gets the non-shared member; a
        // dry run keeps members too, so later rows can still refer to them.
        if (!StorageTypeEnum.isShare(memberTreeDy.getString("storagetype"))) {
            ctx.getAssembledMembers().put(memberTreeDy.getString("number"), memberTreeDy);
        }
    }
}
