/*
 * Cancels archiving for consolidation organisations. doSubmit stores the context, then init widens
 * the chosen organisations to all their descendants, orders them deepest level first, drops
 * members in the no-permission set and, in a quote scene, organisations outside the versioned set,
 * and loads their merge data in one batch. check keeps each organisation that is archived and
 * reports the others. submit then clears the archive status on just those records and saves them
 * in one transaction. check must run before submit, because submit reads the checkedList that
 * check fills.
 */
package kd.fi.bcm.business.mergecontrol.flow;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.allinone.model.McContext;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.allinone.model.MergeData;
import kd.fi.bcm.business.dimension.helper.OrgServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.mergecontrol.IMergeExecutor;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.mergecontrol.MergeMessage;
import kd.fi.bcm.business.mergecontrol.MergeStatusService;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.model.ResultBox;

/**
 * 取消归档
 */
public class MergeCancelArchiveExecutor implements IMergeExecutor {

	public final static Log logger = LogFactory.getLog(MergeCancelArchiveExecutor.class);
	protected McContext ctx;
	/**
	 * Keyed by organisation id. check and submit read it with ids from sortOrg and checkedList.
	 */
	Map<Long, MergeData> mcDataMap = new HashMap<>();
	List<DynamicObject> sortOrg = new ArrayList<>();
	List<DynamicObject> checkedList = new ArrayList<>();
	boolean isNotLeaf = false;

	@Override
	public ResultBox doSubmit(McContext mcContext) {
		this.ctx = mcContext;
		init();
		ResultBox check = check();
		// check's messages are appended to submit's result, so the caller gets skipped
		// organisations and save errors in one box.
		ResultBox result = submit();
		result.append(check);
		return result;
	}

	public void init() {
		long modelId = ctx.getModelId();
		long scenarioId = ctx.getScenarioId();
		long yearId = ctx.getFyId();
		long periodId = ctx.getPeriodId();
		Collection<SimpleItem> orgList = ctx.getOrgList();
		List<Long> orgIds = orgList.stream().map(SimpleItem::getId).collect(Collectors.toList());

		// 根据传入的组织列表，递归获取所有对应的可取消归档的组织，并按顺序排列
		sortOrg = this.getAllCancelArchiveOrgList(modelId, orgIds);
		isNotLeaf = sortOrg.stream().anyMatch(o -> !o.getBoolean("isleaf"));

		FilterOrgStructParam filterOrgStructParam = new FilterOrgStructParam(modelId, scenarioId, this.ctx.getFyNum(),
				periodId);
		EntityVersioningUtil.filterOrgsByMergeStruct(filterOrgStructParam, sortOrg);

		Set<Long> noPermMembers = MemberPermHelper.getNoPermMembersIds("bcm_entitymembertree", modelId);
		// Any organisation whose id is in the no-permission member set is left out before any
		// merge data is loaded.
		sortOrg = sortOrg.stream().filter(o -> !noPermMembers.contains(o.getLong("id")))
				.collect(Collectors.toList());

		// 在引用场景下，只能操作所属版本的组织
		if (MergeControlHelper.isQuoteScene(modelId, scenarioId)) {
			Set<String> allVersionedOrgs = MergeControlHelper.getAllVersionedOrgs(modelId, scenarioId, this.ctx.getFyId(), this.ctx.getPeriodId());
			// An empty versioned set applies no filter, so every organisation is kept.
			if (!allVersionedOrgs.isEmpty()) {
				sortOrg = sortOrg.stream().filter(e -> allVersionedOrgs.contains(e.getString("number")))
						.collect(Collectors.toList());
			}
		}

		List<Long> sorgIds = sortOrg.stream().map(e -> e.getLong("id")).collect(Collectors.toList());

		// Only the organisations that survived the filters above get merge data loaded.
		mcDataMap = MergeStatusService.getInstance().batchLoadMcData(modelId, scenarioId, yearId, periodId, sorgIds);
	}

	/**
	 * 获取所有可取消归档的组织
	 */
	private List<DynamicObject> getAllCancelArchiveOrgList(long modelId, List<Long> orgIds) {
		List<Long> scopeOrgIds = new ArrayList<>(orgIds.size());
		orgIds.forEach(orgId -> {
			IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, orgId);
			// Ids whose tree node has an id of zero or less are dropped, together with all their
			// children.
			if (orgNode.getId() > 0) {
				scopeOrgIds.add(orgId);
				// 获取所有子集id
				if (!orgNode.isLeaf()) {
					// Choosing a parent and one of its children both adds the child twice. check
					// removes such duplicates by number.
					scopeOrgIds.addAll(orgNode.getAllChildrenIds());
				}
			}
		});
		DynamicObjectCollection sortOrg = OrgServiceHelper.getOrgList(modelId, scopeOrgIds);
		// 层级(level) 从底往上进行排序
		return sortOrg.stream()
				.sorted(Comparator.comparingInt(org -> ((DynamicObject) org).getInt("level")).reversed())
				.collect(Collectors.toList());
	}

	/**
	 * 校验
	 */
	public ResultBox check() {
		ResultBox result = ResultBox.of();
		// With no organisations left, checkedList stays empty and submit saves nothing.
		if (sortOrg.isEmpty()) {
			result.add(MergeMessage.EMPTY_DATA.getText());
			return result;
		}
		Set<String> dealOrgNumber = new HashSet<>(sortOrg.size());
		checkedList = new ArrayList<>(sortOrg.size());

		for (DynamicObject org : sortOrg) {
			long orgId = org.getLong("id");
			String orgNumber = org.getString("number");
			// Set.add returns false for a number already seen, so only the first copy is checked.
			if (!dealOrgNumber.add(orgNumber)) {
				continue;
			}

			MergeData mergeData = mcDataMap.get(orgId);
			McStatus mcStatus = mergeData.getMergeStatus();

			// An organisation that is not archived is reported with its number and kept out of
			// checkedList, so submit leaves it as it is.
			if (!mcStatus.getArchive().isArchive()) {
				result.add(String.format(MergeMessage.NOT_ARCHIVE.getText(), orgNumber));
				continue;
			}
			checkedList.add(org);
		}

		return result;
	}

	/**
	 * 提交
	 */
	protected ResultBox submit() {
		ResultBox result = ResultBox.of();

		List<DynamicObject> mcList = new ArrayList<>(checkedList.size());

		for (DynamicObject dyn : checkedList) {
			long memberId = dyn.getLong("id");
			MergeData mergeData = mcDataMap.get(memberId);
			DynamicObject mcData = mergeData.getEcData();

			// 归档状态置空
			mcData.set("archivestatus", "");
			mcList.add(mcData);
		}
		try (TXHandle tx = TX.required()) {
			try {
				SaveServiceHelper.update(mcList.toArray(new DynamicObject[0]));
				// The logged ratio compares saved records with all candidates. For example, 3/5
				// means two were duplicates or not archived.
				logger.debug(OpItemEnum.CANCEL_ARCHIVE.getName() + ResultStatusEnum.SUCCESS.getName() + mcList.size()
						+ "/" + sortOrg.size());
			} catch (Exception e) {
				// A failed update rolls back the whole batch and returns the error in the result
				// instead of throwing it.
				tx.markRollback();
				result.addError(e.toString());
			}
		}
		return result;
	}
}
