package kd.fi.bcm.business.adjust.validator.DynamicValidator;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * <h1>归档状态校验</h1> An adjustment is not changed while the data of an org it belongs to is
 * archived in its scenario, year and period. It belongs to its merge node (its own org when the
 * row has none) for the processes kept on the parent relation, else to the orgs of its
 * default-currency rows.
 */
public class AdjustCheckArchiveStatusValidator extends AbstractValidator {

	private final Map<Long, Set<Long>> adjust2Orgs = new HashMap<>();
	private Map<Long, McStatus> org2MC;

	@Override
	protected void beforeValidate() {
		// Cleared so that a reused instance does not carry orgs from an earlier run.
		adjust2Orgs.clear();
		Set<Long> orgs = new LinkedHashSet<>();
		iterator((adjust, rows) -> {
			boolean rela = OrgRelaProcessMembPool.isRelaProcess(adjust.getString("process"));
			// Every adjustment gets an entry, even one without default-currency rows; such an
			// adjustment then has no orgs and passes.
			Set<Long> own = adjust2Orgs.computeIfAbsent(adjust.getLong("id"), k -> new LinkedHashSet<>());
			for (DynamicObject row : rows) {
				if (row.getBoolean("isdefaultcurrency")) {
					Long org = rela ? getBaseId(row, "merge") : getBaseId(row, "entity");
					// A parent-relation row without a merge node belongs to the adjustment's own
					// org.
					if (rela && (org == null || org == 0L)) {
						org = getBaseId(adjust, "entity");
					}
					own.add(org);
				}
			}
			// The orgs of all adjustments are gathered so their status is read in one call.
			orgs.addAll(own);
		});
		org2MC = McStatus.batchGetMcStatus(getModelId(), orgs, getScene(), getYear(), getPeriod());
	}

	@Override
	protected void validateSingle(DynamicObject adjust, List<DynamicObject> adjustDatas) {
		Set<String> archived = new LinkedHashSet<>();
		// An adjustment left out of the gathering has no orgs and passes.
		for (Long org : adjust2Orgs.getOrDefault(adjust.getLong("id"), new LinkedHashSet<>())) {
			McStatus status = org2MC.get(org);
			// An org without a status is treated as not archived.
			if (status != null && status.isArchived()) {
				IDNumberTreeNode node = MemberReader.findEntityMemberById(getModelId(), org);
				archived.add(node.getNumber());
			}
		}
		if (!archived.isEmpty()) {
			// All archived orgs go into one message, formatted as a set, for example "[A, B]".
			addErrorMessage(adjust, String.format(ResManager.loadKDString("组织%s的数据已归档，不能进行操作。",
					"AdjustCheckArchiveStatusValidator_0", "fi-bcm-business"), archived));
		}
	}

	@Override
	protected String getValidatorKey() {
		return "AdjustCheckArchiveStatusValidator";
	}
}
