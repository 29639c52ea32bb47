/*
 * Base for a task that runs for one organization node during batch adjustment creation. Subclasses
 * implement excute and use the protected accessors for the operation context, parameters, tree
 * node and record log. The node's entity member is looked up from the model once and then kept in
 * orgNode. tryLock runs a callback only while a distributed lock, named by the encoded key, is
 * held. getOrgPerm reads the permission value for an organization in the Entity dimension.
 */
package kd.fi.bcm.business.adjust.task;

import java.util.function.Consumer;

import kd.bos.dlock.DLock;
import kd.fi.bcm.business.adjust.model.AdjustBatchCreateParam;
import kd.fi.bcm.business.adjust.operation.AdjRecordLog;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.tree.dimension.OrgTreeNode;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.encrypt.Encrypt;
import kd.fi.bcm.common.encrypt.EncryptFactory;
import kd.fi.bcm.common.util.LongUtil;

public abstract class AbstractOrgTask {

    /**
     * Shared encoder that turns a lock key into the lock name.
     */
    protected static final Encrypt encrypt = EncryptFactory.getInstance("Encrypt_Five");
    /**
     * The value 36000 is passed as the argument to DLock.tryLock.
     */
    private static final Long lockTime = 3600 * 10L;

    private final AdjustOperationContext ctx;
    private final AdjustBatchCreateParam param;
    private final OrgTreeNode orgTreeNode;
    /**
     * Null until getOrgNode first resolves it, which is why it is not final.
     */
    private IDNumberTreeNode orgNode;
    private final AdjRecordLog log;

    public AbstractOrgTask(AdjustOperationContext ctx,
                           AdjustBatchCreateParam param,
                           OrgTreeNode orgTreeNode,
                           AdjRecordLog log) {
        this.ctx = ctx;
        this.param = param;
        this.orgTreeNode = orgTreeNode;
        this.log = log;
    }

    protected AdjustOperationContext getCtx() {
        return this.ctx;
    }

    protected AdjustBatchCreateParam getParam() {
        return this.param;
    }

    protected OrgTreeNode getOrgTreeNode() {
        return this.orgTreeNode;
    }

    protected IDNumberTreeNode getOrgNode() {
        if (orgNode == null) {
            // The tree node's id is converted with LongUtil.toLong, then looked up in the
            // context's model.
            this.orgNode = MemberReader.findEntityMemberById(this.ctx.getModelId(), LongUtil.toLong(this.getOrgTreeNode().getId()));
        }
        return this.orgNode;
    }

    protected AdjRecordLog getLog() {
        return this.log;
    }

    protected void tryLock(String key, Consumer<String> func) {
        try (DLock lock = DLock.create(encrypt.ecode(key))) {
            // If the lock is not acquired, func is not run and nothing is thrown, so the caller
            // sees no difference from a completed run.
            if (lock.tryLock(lockTime)) {
                try {
                    func.accept(key);
                } finally {
                    lock.unlock();
                }
            }
        }
    }

    protected <T> T getUsetObjectFromCache(String key, GlobalCacheServiceHelper.ILoader<T> loader) {
        // Delegates to the shared context, so all tasks built on one context use the same cache.
        return this.ctx.getUsetObjectFromCache(key, loader);
    }

    protected int getOrgPerm(Long orgId) {
        // The member entity name and the dimension ID are both resolved from the dimension number
        // "Entity" for this model.
        return MemberPermHelper.getPermByMemberId(DimensionServiceHelper.getDimMembEntityNumByDimNum("Entity"),
                this.getCtx().getModelId(), orgId, MemberReader.getDimensionIdByNum(this.getCtx().getModelId(), "Entity")
        ).getValue();
    }

    public abstract void excute();

}
