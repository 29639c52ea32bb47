package kd.fi.bcm.business.adjust.validator.DynamicValidator;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * <h1>情景版本校验</h1> In a version scenario (one quoting another), an adjustment is not changed
 * once the version of an org it belongs to is taken: the version's data is frozen.
 */
public class AdjustSceneVersionValidator extends AbstractValidator {

	private boolean versionScene;

	@Override
	protected void beforeValidate() {
		// Read once per run, since the scenario is the same for every adjustment.
		versionScene = getCtx().isOpenVersionedScene(getScene());
	}

	@Override
	protected void validateSingle(DynamicObject adjust, List<DynamicObject> adjustDatas) {
		if (!versionScene) {
			return;
		}
		boolean rela = OrgRelaProcessMembPool.isRelaProcess(adjust.getString("process"));
		Set<Long> orgs = new LinkedHashSet<>();
		// A parent-relation adjustment belongs to its own org. Any other adjustment belongs to the
		// org of every row, whatever the row's currency.
		if (rela) {
			orgs.add(getBaseId(adjust, "entity"));
		} else {
			adjustDatas.forEach(row -> orgs.add(getBaseId(row, "entity")));
		}
		Set<String> versioned = new LinkedHashSet<>();
		for (Long org : orgs) {
			// Org 0 (no org on a row) is skipped.
			if (org != 0L && MergeControlHelper.isVersionedOrg(getModelId(), getScene(), getYear(), getPeriod(), org)) {
				IDNumberTreeNode node = MemberReader.findEntityMemberById(getModelId(), org);
				versioned.add(node.getNumber());
			}
		}
		if (!versioned.isEmpty()) {
			addErrorMessage(adjust, String.format(ResManager.loadKDString("组织%s在当前版本情景已生成版本，不能进行操作。",
					"AdjustSceneVersionValidator_0", "fi-bcm-business"), versioned));
		}
	}

	/** The message of an org (its number) whose version of the year and period is taken, so it cannot be adjusted. */
	public static String packErrorMsg(Object org, String fyNum, String periodNum) {
		// For callers that name the year and period by number rather than the current one.
		return String.format(ResManager.loadKDString("组织%1$s在%2$s %3$s已生成版本，不能进行操作。", "AdjustSceneVersionValidator_1",
				"fi-bcm-business"), org, fyNum, periodNum);
	}

	@Override
	protected String getValidatorKey() {
		return "AdjustSceneVersionValidator";
	}
}
