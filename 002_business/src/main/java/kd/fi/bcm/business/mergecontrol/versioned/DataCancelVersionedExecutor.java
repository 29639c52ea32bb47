/*
 * Removes the data-version mark from organisations and clears their versioned cube scope. check
 * reduces the inherited orgIds to organisations that are versioned in a quote scene and pass the
 * period data-status check. It then demands read-write permission on all of them and empties
 * orgIds on any failure, so submit returns at once. submit sets versioned to false and stamps the
 * modify time on the merge records. It saves them and removes the cube point scope in one
 * transaction, then drops the cached entry for the model, scenario, year and period.
 */
package kd.fi.bcm.business.mergecontrol.versioned;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.allinone.OrgBuilder;
import kd.fi.bcm.business.allinone.model.OrgNode;
import kd.fi.bcm.business.mergecontrol.MergeEntityService;
import kd.fi.bcm.business.mergecontrol.MergeMessage;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.common.model.ResultBox;

public class DataCancelVersionedExecutor extends DataVersionedExecutor {

	@Override
	public ResultBox check() {
		ResultBox result = ResultBox.of();

		long modelId = ctx.getModelId();
		long scenarioId = ctx.getScenarioId();
		long fyId = ctx.getFyId();
		long periodId = ctx.getPeriodId();

		if (orgIds.isEmpty()) {
			result.add(MergeMessage.EMPTY_DATA.getText());
			return result;
		}

		if (!meService.isQuoteScene(modelId, scenarioId)) {
			result.add(MergeMessage.ONLY_VERSIONED.getText());
			// Clearing orgIds here makes submit return without doing anything.
			orgIds.clear();
			return result;
		}

		Set<String> versionOrgs = meService.getAllVersionedOrgs(modelId, scenarioId, fyId, periodId);

		// An organisation is removed when its number is not in the versioned set or when
		// checkPeriodStatus on "datastatus" returns false.
		orgIds.removeIf(o -> {
			IDNumberTreeNode orgNode1 = MemberReader.findEntityMemberById(modelId, o);
			return !versionOrgs.contains(orgNode1.getNumber()) ||
					!PeriodSettingHelper.checkPeriodStatus(modelId, orgNode1.getNumber(), scenarioId, fyId, periodId, "datastatus");
		});

		if (orgIds.isEmpty()) {
			result.add(MergeMessage.EMPTY_DATA.getText());
			return result;
		}

		//组织权限
		IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, orgIds.get(0));
		Map<Long, PermEnum> permMap = MemberPermHelper.getPermByMemberIds(DimEntityNumEnum.ENTITY.getEntityNum(), ctx.getModelId(),
				new HashSet<>(orgIds), orgNode.getDimId());
		// An id with no entry in permMap yields null, which is not READWRITE, so it counts as
		// lacking permission.
		Set<String> noPermOrgs = orgIds.stream().filter(o -> PermEnum.READWRITE != permMap.get(o)).map(
				o -> MemberReader.findEntityMemberById(modelId, o).getNumber()).collect(Collectors.toSet());
		if (!noPermOrgs.isEmpty()) {
			result.add(String.format(MergeMessage.NO_ORGPERM.getText(), String.join(",", noPermOrgs)));
			// One organisation without permission blocks the whole batch, not only itself.
			orgIds.clear();
			return result;
		}

		return result;
	}

	@Override
	protected ResultBox submit() {
		ResultBox result = ResultBox.of();

		if (orgIds.isEmpty()) {
			return result;
		}

		long modelId = ctx.getModelId();
		long scenarioId = ctx.getScenarioId();
		long fyId = ctx.getFyId();
		long periodId = ctx.getPeriodId();

		DynamicObject[] mcData = MergeEntityService.getInstance().batchLoadMcData(modelId, scenarioId, fyId, periodId, orgIds);

		for (DynamicObject dyn : mcData) {
			dyn.set("versioned", false);
			dyn.set("modifytime", TimeServiceHelper.now());
		}
		
		// With no records loaded, the transaction and the cache invalidation are both skipped.
		if(mcData.length == 0) {
			return result;
		}
		try (TXHandle tx = TX.required()) {
			try {
				SaveServiceHelper.save(mcData);
				// Runs inside the same transaction as the save, so a failure in either rolls back
				// the record changes.
				execCubeDataScope();
			} catch (Exception e) {
				tx.markRollback();
				result.addError(e.getMessage());
			}
		}

		// This runs after the transaction whether or not the save rolled back.
		GlobalCacheServiceHelper.getCommonCache()
				.invalidateByKey(meService.packKey(modelId, scenarioId, fyId, periodId));

		return result;
	}

	@Override
	protected void execCubeDataScope() {//取消数据版本
		long modelId = ctx.getModelId();
		Collection<String> orgNumbers = meService.getOrgNumber4Id(modelId, orgIds);
		Set<String> versionedOrgs = new HashSet<>(orgNumbers);
		for (String orgNumber : orgNumbers) {
			IDNumberTreeNode org = MemberReader.findEntityMemberByNum(ctx.getModelNum(), orgNumber);
			// A new builder is made for each organisation, then extended by its direct children.
			OrgBuilder build = OrgBuilder.build(ctx.getModelId(), ctx.getScenarioId(), ctx.getFyId(), ctx.getPeriodId());
			OrgNode orgNode = build.genOrgNode(org.getId());
			build.extendDirectChildren(orgNode);
			PairList<Long, String> pair = orgNode.getMergeChildrenRelaWithParentPair();
			// Adds the string part of each merge child–parent pair to the scope, beside the chosen
			// organisation numbers.
			versionedOrgs.addAll(
					pair.toList().stream().map(p -> p.p2).collect(Collectors.toSet())
			);
		}
		PairList<String, Object> pairList = new PairList<String, Object>();
		// An empty set leaves pairList empty, and it is still passed to removePointScope.
		if (!versionedOrgs.isEmpty()) {
			pairList.addPair(PresetConstant.FY_DIM, ctx.getFyNum());
			pairList.addPair(PresetConstant.PERIOD_DIM, ctx.getPeriodNum());
			pairList.addPair(PresetConstant.ENTITY_DIM, versionedOrgs);
		}
		OlapServiceHelper.removePointScope(ctx.getModelNum(), ctx.getScenariodNum(), pairList);
	}

}
