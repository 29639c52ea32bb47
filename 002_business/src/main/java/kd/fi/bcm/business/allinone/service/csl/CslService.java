package kd.fi.bcm.business.allinone.service.csl;

import java.util.HashSet;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.business.allinone.OrgBuilder;
import kd.fi.bcm.business.allinone.exception.BcmCslException;
import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.allinone.model.OrgNode;
import kd.fi.bcm.business.allinone.service.MergeProgressHelper;
import kd.fi.bcm.business.allinone.service.ProgressCacheHelper;
import kd.fi.bcm.business.mergecontrol.MergeCondition;
import kd.fi.bcm.business.mergecontrol.MergeControlService;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;

/**
 * The consolidation service of the application's calculation node (registered as
 * bcm_calcnode.CslService):
 * <ul>
 * <li>{@link #consolidate}: one org node of a one-key consolidation run (the run's context and the
 * node as JSON texts). A leaf org is calculated and converted ({@link DetailOrgCslExecuteService});
 * a group org's own pass (the context's csl flag off) sums the data of the children merged into it
 * into its own currency and runs its rules; its pass for its parent (csl on) converts its data into
 * its parent's currency. The states go to the org's merge-control record; a failure ends the run as
 * failed and is thrown as a {@link BcmCslException}. The pass of the org the run started on ends
 * the run as done.</li>
 * <li>{@link #cslCalculateFormBizrule}: the one-key consolidation a business rule asks for
 * (runConsolidate).</li>
 * </ul>
 */
public class CslService {

	/** Consolidates the node (its JSON text) in the run's context (its JSON text). */
	public void consolidate(String ctxText, String nodeText) {
		ExecuteContext ctx = ExecuteContext.parse(ctxText);
		OrgNode node = OrgNode.parse(nodeText);
		// A leaf org takes the same path whether the csl flag is on or off.
		if (node.isLeaf()) {
			new DetailOrgCslExecuteService(node).executeService(ctx);
			return;
		}
		// The pass decides which state field is written, on success and on failure.
		String step = ctx.isCsl() ? "convertstatus" : "calculatestatus";
		try {
			if (ctx.isCsl()) {
				// A skipped merge writes no state and counts nothing. This pass never counts an
				// org or ends the run.
				if (!node.isSkipMerge()) {
					CslCalculator.convert(ctx, node.getId(), node.getNumber(), node.getEC(), node.getPC());
					CslCalculator.updateStatus(ctx, node.getId(), step, McStatus.Calculate.SUCCESS);
				}
				return;
			}
			OrgBuilder builder = OrgBuilder.build(ctx.getModel().getId(), ctx.getScenario().getId(),
					ctx.getFy().getId(), ctx.getPeriod().getId());
			// The direct children must be extended into the node before its merge children are
			// read.
			builder.extendDirectChildren(node);
			Set<String> children = new HashSet<>();
			for (Pair<Long, String> child : node.getMergeChildrenRelaWithParentPair()) {
				children.add(child.p2);
			}
			// Summing comes before the rules, so the rules run on the group's summed data.
			CslCalculator.consolidate(ctx, node.getNumber(), children, node.getEC());
			if (!ctx.isSkipEcRule()) {
				CslCalculator.calculate(ctx, node.getId(), node.getNumber(), node.getEC());
			}
			CslCalculator.updateStatus(ctx, node.getId(), step, McStatus.Calculate.SUCCESS);
			ProgressCacheHelper.addDone(ctx.getProgressId());
			// The entry org's pass ends the run. finish changes only a record that is still
			// running.
			if (node.getId() == ctx.getEntryOrgId()) {
				MergeProgressHelper.finish(ctx.getProgressId());
			}
		} catch (KDBizException e) {
			// A BcmCslException is passed on untouched, not recorded again as this org's failure.
			if (e instanceof BcmCslException) {
				throw e;
			}
			CslCalculator.updateStatus(ctx, node.getId(), step, McStatus.Calculate.FAIL);
			MergeProgressHelper.fail(ctx.getProgressId(), node.getNumber() + ": " + e.getMessage());
			throw new BcmCslException(e.getMessage());
		}
	}

	/**
	 * Runs a one-key consolidation of the org the parameter (the JSON text of a MergeControlParam)
	 * names, in its year, period and scenario: "calcAll" forces every step, "check" false skips the
	 * check-up, "elim" false the eliminations. The run's progress record id; refused when the org's
	 * flow does not allow a consolidation (its data submitted).
	 */
	public Long cslCalculateFormBizrule(String param) {
		JSONObject json = JSONObject.parseObject(param);
		JSONObject dims = json.getJSONObject("dimensions");
		FixedItem fixedItem = FixedItem.newOne(item(json.getJSONObject("model")),
				item(dims.getJSONObject(PresetConstant.SCENE_DIM)), item(dims.getJSONObject(PresetConstant.FY_DIM)),
				item(dims.getJSONObject(PresetConstant.PERIOD_DIM)), item(dims.getJSONObject(PresetConstant.ENTITY_DIM)));
		MergeCondition condition = MergeControlService.getInstance().defaultMergeCondition();
		// true gives 2; a missing or false value gives 0.
		condition.setMergeCondition(Boolean.TRUE.equals(json.getBoolean("calcAll")) ? 2 : 0);
		// Only an explicit false changes the default; a missing key keeps it.
		if (Boolean.FALSE.equals(json.getBoolean("check"))) {
			condition.setInterCheckCondition(1);
		}
		if (Boolean.FALSE.equals(json.getBoolean("elim"))) {
			condition.setIntrElimCondition(1);
			condition.setCommonPaperElimCondition(1);
			condition.setInvElimCondition(1);
		}
		Long progressId = MergeControlService.getInstance().execAllMerge(fixedItem, condition);
		// A null progress id means the merge control refused the run.
		if (progressId == null) {
			throw new KDBizException(String.format(ResManager.loadKDString("组织%s的合并流程已提交，不能合并。", "CslService_0",
					"fi-bcm-business"), fixedItem.getOrg().getNumber()));
		}
		return progressId;
	}

	private static SimpleItem item(JSONObject json) {
		// Any missing part of the scope refuses the whole call.
		if (json == null) {
			throw new KDBizException(ResManager.loadKDString("合并范围不完整：需要体系、组织、财年、期间和情景。", "CslService_1",
					"fi-bcm-business"));
		}
		return SimpleItem.newOne(json.getLong("id"), json.getString("number"));
	}
}
