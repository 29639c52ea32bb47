/*
 * Runs consolidation over an organisation tree for the model, scenario, fy and period in an
 * ExecuteContext. dispatchService builds the node with one level of children and then takes the
 * single or multi path. On either path, a leaf that is not the root "Entity" node runs detail
 * consolidation in-process. Other nodes on the single path make one remote call. On the multi
 * path, children run in thread pools, each with a copied context, and CountDownLatches enforce the
 * order: all children first, then non-leaf children again with csl set, then the node itself.
 * Failures are logged and appended to the shared progress record instead of being rethrown.
 */
package kd.fi.bcm.business.allinone.dispatch;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.allinone.OrgBuilder;
import kd.fi.bcm.business.allinone.exception.BcmCslException;
import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.business.allinone.model.MergeData;
import kd.fi.bcm.business.allinone.model.OrgNode;
import kd.fi.bcm.business.allinone.service.csl.DetailOrgCslExecuteService;
import kd.fi.bcm.business.allinone.service.thread.JVMShutdownHook;
import kd.fi.bcm.business.allinone.service.thread.ThreadPoolService;
import kd.fi.bcm.business.mergecontrol.MergeStatusService;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.common.enums.ProgressStatusEnum;
import kd.fi.bcm.common.msservice.MsServiceHelper;
import kd.fi.bcm.common.util.ThrowableHelper;

public class CslServiceDispatcher implements IServiceDispatcher {

    private static final Log log = LogFactory.getLog(CslServiceDispatcher.class);


    @Override
    public void dispatchService(ExecuteContext ctx) {
        if(ctx.isEntryCtx()) {
            // 被关闭需要记录进度
            JVMShutdownHook.monitorProgress(ctx.getProgressId());
        }
        try {
            // 获取组织
            OrgBuilder build = OrgBuilder.build(ctx.getModel().getId(), ctx.getScenario().getId(),
                    ctx.getFy().getId(), ctx.getPeriod().getId());
            // Only direct children are loaded here; multiOrgCsl extends each child one more level
            // before deciding how to run it.
            OrgNode node = build.genOrgNode(ctx.getOrg().getId());
            // 延展一层子组织关系
            build.extendDirectChildren(node);
            // 判断单个执行还是多个并行
            if(ctx.isSingleCalc()) {
                singleOrgCsl(node, ctx);
            } else {
                multiOrgCsl(node, ctx);
            }
        } catch (Exception e){
            log.error("DispatchCslService Error: ", e);
            handleFailed(e,ctx);
        }
    }

    private void singleOrgCsl(OrgNode node, ExecuteContext ctx) {
        // A non-root leaf runs detail consolidation in-process; the root or any node with children
        // is handed to the consolidation service as serialized context and node strings.
        if(node.isLeaf() && !isRootNode(node)) {
            // 明细组织直接执行明细合并
            new DetailOrgCslExecuteService(node).executeService(ctx);
        } else {
            MsServiceHelper.invokeCslService(ctx.toString(), node.toString());
        }
    }


    private void multiOrgCsl(OrgNode node, ExecuteContext ctx) {
        if(node.isLeaf() && !isRootNode(node)) {
            // 明细组织直接执行明细合并
            new DetailOrgCslExecuteService(node).executeService(ctx);
        } else {
            // One count per direct child; each task counts down in finally, so await returns even
            // after failures. A node with no children gives a zero count, so await returns at
            // once.
            CountDownLatch latch = new CountDownLatch(node.getChildren().size());
            // Worker threads increment this concurrently; a failure counts only when the child is
            // not marked skipMerge.
            AtomicInteger errorCount = new AtomicInteger(0);
            node.getChildren().forEach(child -> {
                // A separate builder loads this child's own children, so its isLeaf check and any
                // recursion see the next level.
                OrgBuilder build = OrgBuilder.build(ctx.getModel().getId(), ctx.getScenario().getId(),
                        ctx.getFy().getId(), ctx.getPeriod().getId());
                build.extendDirectChildren(child);
                if(child.isLeaf()) {
                    // A leaf child is sent to the detail pool as one service call, using a context
                    // retargeted to that child.
                    ThreadPoolService.runInThread4Detail(() -> {
                        try {
                            MsServiceHelper.invokeCslService(copyContext(ctx,child).toString(), child.toString());
                        } catch(BcmCslException e) {
                            if (!child.isSkipMerge()) {
                                errorCount.incrementAndGet();
                            }
                        } catch(Exception e) {
                            handleFailed(e,ctx);
                            if (!child.isSkipMerge()) {
                                errorCount.incrementAndGet();
                            }
                        } finally {
                            latch.countDown();
                        }
                    });
                } else { //子节点是组织，则递归进入合并过程
                    // A non-leaf child recurses through dispatchService, which on the multi path
                    // returns only after its own latches are released, so this countdown marks the
                    // child's subtree as done.
                    ThreadPoolService.waitInThread4Unit(() -> {
                        try {
                            dispatchService(copyContext(ctx, child));
                        } catch(BcmCslException e) {
                            if (!child.isSkipMerge()) {
                                errorCount.incrementAndGet();
                            }
                        } catch(Exception e) {
                            handleFailed(e,ctx);
                            if (!child.isSkipMerge()) {
                                errorCount.incrementAndGet();
                            }
                        } finally {
                            latch.countDown();
                        }
                    });
                }
            });
            // 所有线程执行结束后开启当前组织的一次大计算
            try {
                // The second pass must not start until every child's first pass has finished.
                latch.await();
                // Only non-leaf children are revisited, so latch2 is sized to their count; for
                // example, 3 leaves and 2 units give a count of 2.
                AtomicInteger unitOrgSize = new AtomicInteger(0);
                node.getChildren().forEach(c -> {
                    if(!c.isLeaf()){
                        // 统计非明细子组织数
                        unitOrgSize.incrementAndGet();
                    }
                });

                if(unitOrgSize.get() != 0){
                    CountDownLatch latch2 = new CountDownLatch(unitOrgSize.get());
                    node.getChildren().forEach(child -> {
                        if(!child.isLeaf()) {
                            ThreadPoolService.runInThread4Unit(() -> {
                                try {
                                    ExecuteContext newctx = copyContext(ctx, child);
                                    // The csl flag is set on this child's copy only; copyContext
                                    // does not carry csl over from the parent.
                                    newctx.setCsl(true);
                                    MsServiceHelper.invokeCslService(newctx.toString(), child.toString());
                                } catch(BcmCslException e) {
                                    if (!child.isSkipMerge()) {
                                        errorCount.incrementAndGet();
                                    }
                                } catch(Exception e) {
                                    handleFailed(e,ctx);
                                    if (!child.isSkipMerge()) {
                                        errorCount.incrementAndGet();
                                    }
                                } finally {
                                    latch2.countDown();
                                }
                            });
                        }
                    });
                    latch2.await();
                }

                // The root "Entity" node is never consolidated itself. Any other node gets one
                // final call after its children, with csl cleared on the caller's own ctx; a
                // BcmCslException here is dropped without recording progress.
                if(!isRootNode(node)) {
                    try {
                        ctx.setCsl(false);//还原为默认值
                        MsServiceHelper.invokeCslService(ctx.toString(), node.toString());
                    } catch(BcmCslException e) {
                    } catch(Exception e) {
                        handleFailed(e,ctx);
                    }
                }

            } catch(InterruptedException e) {
                handleFailed(e,ctx);
            }
        }
    }

    /**
     * Writes the status and progress id onto the EC merge record and, when the node's EC and PC
     * differ, onto the PC record too, then saves whichever records exist in a single update.
     */
    private void updateMcStatus(ExecuteContext _ctx, OrgNode orgNode, String status) {
        MergeData mergeData = loadMergeData(_ctx);
        DynamicObject ecData = mergeData.getEcData();
        DynamicObject pcData = mergeData.getPcData();
        List<DynamicObject> dynList = new ArrayList<>();
        if(ecData != null){
            ecData.set("calculatestatus", status);
            ecData.set("progressid", _ctx.getProgressId());
            dynList.add(ecData);
        }
        if(pcData != null && !Objects.equals(orgNode.getEC(), orgNode.getPC())) {
            pcData.set("calculatestatus", status);
            pcData.set("progressid", _ctx.getProgressId());
            dynList.add(pcData);
        }
        if(!dynList.isEmpty()) {
            SaveServiceHelper.update(dynList.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Fetches the merge-status data through MergeStatusService, keyed by the context's model,
     * scenario, fy, period and org ids.
     */
    protected MergeData loadMergeData(ExecuteContext _ctx) {
        Long modelId = _ctx.getModel().getId();
        Long scenarioId = _ctx.getScenario().getId();
        Long fyId = _ctx.getFy().getId();
        Long periodId = _ctx.getPeriod().getId();
        Long orgId = _ctx.getOrg().getId();
        return MergeStatusService.getInstance().getOrInitMcData(modelId, scenarioId, fyId, periodId, orgId);
    }


    private void handleFailed(Exception e, ExecuteContext ctx) {
        saveProcessRecord(e,ctx);
        log.warn("--bcm--allinone error-----" + e);
    }


    private void saveProcessRecord(Exception e, ExecuteContext ctx) {
        long progressId = ctx.getProgressId();
        // A progress id of 0 means there is no progress record to update, so only the warning from
        // handleFailed remains.
        if(progressId == 0L){
            return;
        }
        DynamicObject updateObj = BusinessDataServiceHelper.loadSingle(progressId, "bcm_mergeprogressentity");
        // The new text is appended, so failedlog "A" becomes "A\n CslServiceDispatcher error:"
        // followed by the throwable text; the status is set to FAIL and the end time to now.
        updateObj.set("failedlog", updateObj.getString("failedlog") + "\n CslServiceDispatcher error:" + ThrowableHelper.toString(e));
        updateObj.set("fstatus", ProgressStatusEnum.FAIL.getCode());
        updateObj.set("endtime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{updateObj});
    }

    private boolean isRootNode(OrgNode node) {
        // The root is recognised only by its number being "Entity".
        return "Entity".equals(node.getNumber());
    }

    private ExecuteContext copyContext(ExecuteContext ctx, OrgNode org) {
        // Retargets the context to the given org while keeping model, fy, period, scenario and
        // forceExec; cslInOne is set to true on every copy.
        ExecuteContext executeContext = new ExecuteContext(ctx.getModel(), SimpleItem.newOne(org.getId(), org.getNumber()), ctx.getFy(), ctx.getPeriod(), ctx.getScenario(), ctx.isForceExec());
        executeContext.setCslInOne(true);
        syncCtx2New(ctx, executeContext);
        return executeContext;
    }

    private void syncCtx2New(ExecuteContext oldCtx, ExecuteContext newCtx) {
        // Copies the entry org, temp ids, scope, skip flags and progress id, so every child
        // reports to the same progress record and follows the parent's skip settings.
        newCtx.setEntryOrgId(oldCtx.getEntryOrgId());
        newCtx.setTempids(oldCtx.getTempids());
        newCtx.setFromRpt(oldCtx.isFromRpt());
        newCtx.setTmpscope(oldCtx.getTmpscope());
        newCtx.setSkipCheck(oldCtx.isSkipCheck());
        newCtx.setSkipEcRule(oldCtx.isSkipEcRule());
        newCtx.setSkipPcRule(oldCtx.isSkipPcRule());
        newCtx.setProgressId(oldCtx.getProgressId());
        newCtx.setSkipInvElim(oldCtx.isSkipInvElim());
        newCtx.setSkipCommPaperElim(oldCtx.isSkipCommPaperElim());
        newCtx.setSkipIntrElim(oldCtx.isSkipIntrElim());
    }
}
