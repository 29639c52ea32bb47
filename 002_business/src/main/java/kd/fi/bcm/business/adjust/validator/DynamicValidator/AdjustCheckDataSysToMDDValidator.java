/*
 * Checks adjustment documents against each organization's period status and consolidation flow
 * status before an operation goes ahead. beforeValidate walks the adjustments and their
 * default-currency rows. For each row it picks the organization: the merge node for related
 * processes, falling back to the adjustment's entity, or else the row's entity. It records
 * adjustment-to-organization ids and organization numbers. It then batch-loads which organizations
 * have an open entry period (only when parameter CM012 is on) and each organization's status.
 * validateSingle reads this shared state per adjustment, and afterValidate clears it.
 */
package kd.fi.bcm.business.adjust.validator.DynamicValidator;

import com.google.common.collect.HashMultimap;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;

/**
 * <h1>同步mdd校验器->调整表的校验<h1/>
 */
public class AdjustCheckDataSysToMDDValidator extends AbstractValidator {
	public static final List<String> submitProcessList = Arrays.asList("ADJ", "ARPT", "CADJ", "PRPT", "EJE", "CC", "CCADJ",
			"CCTotal");

	/**
	 * Maps an adjustment id to the organization ids found on its rows; being set-backed, repeated
	 * organizations on several rows collapse into one entry.
	 */
	private final HashMultimap<Long, Long> adjustId2OrgId = HashMultimap.create();

	/**
	 * Organization id to member number, holding only ids found in the entity tree; its values feed
	 * the period lookup and its keys the status lookup.
	 */
	private final Map<Long, String> orgMap = new HashMap<>(100);

	/**
	 * Stays null when CM012 is off, which makes checkPeriodStatus pass every adjustment.
	 */
	private Set<String> periodStatusOpenOrgNum;

	private Map<Long, McStatus> org2MC;

	public AdjustCheckDataSysToMDDValidator() {
	}

	@Override
	protected void beforeValidate() {
		iterator((adjust, adjustDataList) -> {
			// 是否是关联过程
			boolean hasMerge = OrgRelaProcessMembPool.isRelaProcess(adjust.getString("process"));
			adjustDataList.forEach(adjustData -> {
				if (adjustData.getBoolean("isdefaultcurrency")) {
					Long orgId = 0L;
					if (hasMerge) {
						// 取合并节点组织,获取不到则使用调整单上的组织
						orgId = AdjustmentServiceHelper.transformDimid(adjustData, "merge");
						if (orgId == null || orgId == 0) {
							orgId = AdjustmentServiceHelper.transformDimid(adjustData, "adjust.entity");
						}
					} else {
						orgId = AdjustmentServiceHelper.transformDimid(adjustData, "entity");
					}
					// Ids missing from the entity tree are not recorded, so such rows take part in
					// neither the period check nor the flow check.
					IDNumberTreeNode node = MemberReader.findMemberById(getCtx().getModelId(), "bcm_entitymembertree", orgId);
					if (!IDNumberTreeNode.NotFoundTreeNode.equals(node)) {
						adjustId2OrgId.put(adjust.getLong("id"), orgId);
						orgMap.put(orgId, node.getNumber());
					}
				}
			});
		});
		if (ConfigServiceHelper.getBoolParam(getModelId(), "CM012")) {
			// 期间开关启用才需要
			periodStatusOpenOrgNum = PeriodSettingHelper.batchSelectPeriodStatusOpen(
					getModelId(), new HashSet<>(orgMap.values()), getScene(), getYear(), getPeriod(), "entrystatus");
		}
		// 查询组织状态
		org2MC = McStatus.batchGetMcStatus(getModelId(),
				orgMap.keySet(), getScene(), getYear(), getPeriod());
	}

	@Override
	protected void validateSingle(DynamicObject adjust, List<DynamicObject> adjustDataList) {
		if(AdjustOperTypeEnum.BACKOPERATION == getCtx().getOperTypeEnum()
				&& !RptAdjustStatusEnum.AUDIT.status().equals(adjust.getString("status"))) {
			//打回操作，且状态不是已审核的，不校验了
			return;
		}
		// The period check runs first; when it fails, only its message is added and the flow
		// status is not checked.
		if(!checkPeriodStatus(adjust, adjustDataList)) {
			return;
		}
		if (!checkFlowStatus(adjust, adjustDataList)) {
			return;
		}
	}

	private boolean checkPeriodStatus(DynamicObject adjust, List<DynamicObject> adjustDataList) {
		if (periodStatusOpenOrgNum != null) {
			// An adjustment with no recorded organization gets an empty set from the multimap and
			// passes.
			Set<Long> orgIdSet = adjustId2OrgId.get(adjust.getLong("id"));
			// Collects the numbers of organizations whose entry period is not open; e.g. orgMap
			// {10→"A", 11→"B"} with open set {"A"} gives {"B"}, which the set's string form puts
			// into the message as "[B]".
			Set<String> periodStatusColsed = orgIdSet.stream().filter(orgId ->
					!periodStatusOpenOrgNum.contains(orgMap.get(orgId)))
					.map(orgMap::get).collect(Collectors.toSet());
			if (periodStatusColsed.size() > 0) {
				addErrorMessage(adjust, String.format(ResManager.loadKDString("当前%s组织调整分录期间已关闭或未开启，无法进行操作。",
						"AdjustCheckDataSysToMDDValidator_8", "fi-bcm-business", new Object[0]), periodStatusColsed));
				return false;
			}
		}

		return true;
	}

	private boolean checkFlowStatus(DynamicObject adjust, List<DynamicObject> adjustDataList) {
		String process = adjust.getString("process");//过程
		Set<Long> orgIdSet = adjustId2OrgId.get(adjust.getLong("id"));
		Set<String> flowNoCheckSet = new HashSet<>(org2MC.size());
		orgIdSet.forEach(orgId -> {
			McStatus mcstatus = org2MC.get(orgId);//组织状态
			IDNumberTreeNode orgTree = MemberReader.findEntityMemberById(getModelNum(), orgId);//组织
			// An organization blocks the operation only when a status was loaded for it and its
			// flow is submitted; organizations without a status pass.
			if (mcstatus != null && mcstatus.getFlow().isSubmit()) {//组织流程已提交
				//RAdj过程还需看产品流程状态,其他过程只看流程状态
				if ("RAdj".equals(process)) {
					// For RAdj the product flow must also be submitted before the organization is
					// reported, so flow submitted with product flow not submitted passes.
					if (mcstatus.getPcFlow().isSubmit()) {
						// Entries take the form "number[name]" and are listed together in one
						// message for the adjustment.
						flowNoCheckSet.add(orgTree.getNumber() + "[" + orgTree.getName() + "]");
					}
				} else {
					if (mcstatus.getFlow().isSubmit()) {
						flowNoCheckSet.add(orgTree.getNumber() + "[" + orgTree.getName() + "]");
					}
				}
			}
		});

		if (flowNoCheckSet.size() > 0) {
			addErrorMessage(adjust, String.format(ResManager.loadKDString("%s在智能合并中对应的状态不是处理中，无法进行审核以及审核后的打回操作。",
					"AdjustCheckDataSysToMDDValidator_5", "fi-bcm-business", new Object[0]), flowNoCheckSet));
			return false;
		}
		return true;
	}

	@Override
	protected void afterValidate() {
		super.afterValidate();
		// Resets the shared state so a later run on this instance starts empty and queries period
		// and status again.
		adjustId2OrgId.clear();
		orgMap.clear();
		periodStatusOpenOrgNum = null;
		org2MC = null;
	}

	@Override
	protected String getValidatorKey() {
		return "AdjustCheckDataSysToMDDValidator";
	}

}
