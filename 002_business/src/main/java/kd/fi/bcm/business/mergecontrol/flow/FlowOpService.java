package kd.fi.bcm.business.mergecontrol.flow;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.allinone.model.McContext;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.allinone.model.MergeData;
import kd.fi.bcm.business.dimension.helper.OrgServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.mergecontrol.MergeMessage;
import kd.fi.bcm.business.mergecontrol.MergeStatusService;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.StageOpTypeEnum;
import kd.fi.bcm.common.model.ResultBox;
import kd.fi.bcm.common.util.LongUtil;

/**
 * A stage operation of the merge flow on the orgs of a context (StageOpTypeEnum code): start
 * ("A": a flow not begun is under way, "B"), raise ("B": an org under way reaches the step
 * "stepid"), submit ("C": submitted; the orgs merged into an org must be submitted before it) and
 * send back ("H": a submitted org is under way again, unless the org it is merged into is
 * submitted). The data map of the context says which flow ("isEc": "EC" the org's own currency,
 * "PC" its data converted; EC when absent), whether the orgs below the chosen ones go with them
 * ("includeson" "1": all of them in the period's merge structure, submitted from the bottom up
 * and sent back from the top down) and the opinion kept with each flow task. An archived org is
 * never changed. Each org changed gets a flow task (bcm_flowtask) of the step reached; each org
 * refused a notice.
 */
public class FlowOpService {

	private final McContext ctx;
	private final String opType;

	public FlowOpService(McContext ctx, String opType) {
		this.ctx = ctx;
		this.opType = opType;
	}

	public ResultBox doSubmit() {
		ResultBox result = ResultBox.of();
		StageOpTypeEnum op = StageOpTypeEnum.getEnumByCode(opType);
		if (op == null) {
			return result.add(String.format(MergeMessage.UNKNOWN_OP.getText(), opType));
		}
		Map<String, Object> dataMap = ctx.getDataMap();
		// Anything but "PC", including a missing value, selects the EC flow.
		boolean ec = !"PC".equals(dataMap.get("isEc"));
		String field = ec ? "flowstatus" : "pcflowstatus";
		long modelId = ctx.getModelId();
		// Only the string "1" brings in the orgs below.
		List<IDNumberTreeNode> orgs = orgs("1".equals(dataMap.get("includeson")));
		if (orgs.isEmpty()) {
			return result.add(MergeMessage.EMPTY_DATA.getText());
		}
		// submitted from the bottom up, sent back from the top down
		Comparator<IDNumberTreeNode> byLevel = Comparator.comparingInt(IDNumberTreeNode::getLevel);
		// Deepest first for submit, so when both are chosen a child changed earlier in this run
		// (E01 under G01) is seen through the map when its parent is checked. List.sort is stable,
		// so orgs at one level keep their chosen order.
		orgs.sort(op == StageOpTypeEnum.BACK ? byLevel : byLevel.reversed());
		List<Long> ids = new ArrayList<>();
		orgs.forEach(o -> ids.add(o.getId()));
		Map<Long, MergeData> data = MergeStatusService.getInstance().batchLoadMcData(modelId, ctx.getScenarioId(),
				ctx.getFyId(), ctx.getPeriodId(), ids);
		Map<Long, String> now = new HashMap<>();
		List<DynamicObject> changed = new ArrayList<>();
		for (IDNumberTreeNode org : orgs) {
			// batchLoadMcData returns a record for every id passed, so this entry always exists.
			DynamicObject row = data.get(org.getId()).getEcData();
			McStatus status = McStatus.of(row);
			// Both flows are read from the org's own record, from flowstatus or pcflowstatus.
			McStatus.Flow flow = ec ? status.getFlow() : status.getPcFlow();
			String number = org.getNumber();
			String message = null;
			// Start and raise both set "B". A raise takes its step from the data map, not from
			// stepSort.
			String next = McStatus.Flow.NEEDED;
			int stepSort = 0;
			// The archive is checked before any operation, so an archived org is refused whatever
			// the operation.
			if (status.getArchive().isArchive()) {
				message = String.format(MergeMessage.HAS_ARCHIVE.getText(), number);
			} else if (op == StageOpTypeEnum.START) {
				message = flow.isNone() ? null : String.format(MergeMessage.FLOW_STARTED.getText(), number);
			} else if (op == StageOpTypeEnum.APPR) {
				message = flow.isNeeded() ? null : String.format(MergeMessage.NOT_IN_FLOW.getText(), number);
			} else if (op == StageOpTypeEnum.COMMIT) {
				next = McStatus.Flow.SUBMIT;
				stepSort = FlowStepServiceHelper.SUBMIT_SORT;
				if (flow.isSubmit()) {
					message = String.format(MergeMessage.HAS_SUBMIT.getText(), number);
				} else {
					String child = unsubmittedChild(org, field, now);
					message = child == null ? null : String.format(MergeMessage.SUB_NOT_SUBMIT.getText(), number, child);
				}
			} else {
				stepSort = FlowStepServiceHelper.BACK_SORT;
				if (!flow.isSubmit()) {
					message = String.format(MergeMessage.NOT_SUBMIT_BACK.getText(), number);
				} else if (parentSubmitted(org, field, now)) {
					message = String.format(MergeMessage.PARENT_SUBMIT.getText(), number);
				}
			}
			if (message != null) {
				result.add(message);
				// A refused org is not put into the map, so later checks read its kept state.
				continue;
			}
			row.set(field, next);
			// This run's state is recorded before saving, so the child and parent checks of later
			// orgs see it.
			now.put(org.getId(), next);
			long stepId = op == StageOpTypeEnum.APPR ? LongUtil.toLong(dataMap.get("stepid"))
					: FlowStepServiceHelper.getStepId(modelId, stepSort);
			// Each task is saved on its own as it is made, before the records are saved.
			row.set("flowtask", newTask(row.getLong("id"), stepId, (String) dataMap.get("opinion")));
			row.set("modifier_id", RequestContext.get().getCurrUserId());
			row.set("modifytime", new Date());
			changed.add(row);
		}
		if (!changed.isEmpty()) {
			// All changed records are saved in one call at the end.
			SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
		}
		return result;
	}

	/** The chosen orgs, with every org below them in the period's merge structure when asked. */
	private List<IDNumberTreeNode> orgs(boolean includeChildren) {
		long modelId = ctx.getModelId();
		// The linked set keeps the chosen order and keeps an org once when it is both chosen and
		// below another chosen org.
		Set<Long> ids = new LinkedHashSet<>();
		for (SimpleItem org : ctx.getOrgList()) {
			ids.add(org.getId());
			if (includeChildren) {
				DynamicObjectCollection children = OrgServiceHelper.getAllOrgChildren(modelId, org.getId());
				EntityVersioningUtil.filterVersionOrgTree(children, modelId, ctx.getFyId(), ctx.getPeriodId(),
						ctx.getScenarioId());
				OrgServiceHelper.dealNoMergeOrgList(children, modelId, ctx.getScenarioId(), ctx.getFyId(), ctx.getPeriodId());
				children.forEach(c -> ids.add(c.getLong("id")));
			}
		}
		List<IDNumberTreeNode> orgs = new ArrayList<>();
		for (Long id : ids) {
			IDNumberTreeNode node = MemberReader.findEntityMemberById(modelId, id);
			// Ids unknown to the member cache are skipped.
			if (node != IDNumberTreeNode.NotFoundTreeNode) {
				orgs.add(node);
			}
		}
		return orgs;
	}

	/** The number of a child merged into the org whose flow is not submitted; null when none. */
	private String unsubmittedChild(IDNumberTreeNode org, String field, Map<Long, String> now) {
		long modelId = ctx.getModelId();
		// Only direct children are checked, with the same filters as the orgs of the run. An org
		// with no children passes.
		DynamicObjectCollection children = OrgServiceHelper.getOrgChildren(modelId, org.getId());
		EntityVersioningUtil.filterVersionOrgTree(children, modelId, ctx.getFyId(), ctx.getPeriodId(), ctx.getScenarioId());
		OrgServiceHelper.dealNoMergeOrgList(children, modelId, ctx.getScenarioId(), ctx.getFyId(), ctx.getPeriodId());
		for (DynamicObject child : children) {
			if (!McStatus.Flow.SUBMIT.equals(status(child.getLong("id"), field, now))) {
				return child.getString("number");
			}
		}
		return null;
	}

	private boolean parentSubmitted(IDNumberTreeNode org, String field, Map<Long, String> now) {
		IDNumberTreeNode parent = org.getParent();
		// The root "Entity" never blocks a send-back.
		return parent != null && !"Entity".equals(parent.getNumber())
				&& McStatus.Flow.SUBMIT.equals(status(parent.getId(), field, now));
	}

	/** The org's flow state as this operation left it, else as kept. */
	private String status(long orgId, String field, Map<Long, String> now) {
		if (now.containsKey(orgId)) {
			return now.get(orgId);
		}
		// Reading an org outside this run may create and save its record.
		MergeData data = MergeStatusService.getInstance().getOrInitMcData(ctx.getModelId(), ctx.getScenarioId(),
				ctx.getFyId(), ctx.getPeriodId(), orgId);
		String status = data.getEcData().getString(field);
		// A null state reads as empty.
		return status == null ? "" : status.trim();
	}

	private static long newTask(long bizId, long stepId, String opinion) {
		DynamicObject task = BusinessDataServiceHelper.newDynamicObject("bcm_flowtask");
		task.set("bizid", bizId);
		task.set("flowstep_id", stepId);
		task.set("actor_id", RequestContext.get().getCurrUserId());
		task.set("opinion", opinion == null ? "" : opinion);
		task.set("finishtime", new Date());
		SaveServiceHelper.save(new DynamicObject[] { task });
		return task.getLong("id");
	}
}
