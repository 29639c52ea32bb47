/*
 * Continuation into a target period is checked in two passes: beforeValidate queries once, for all
 * adjustments of the group, which ones already have a continued copy in the target year and
 * period. validateSingle then tests each adjustment against its status, its own period and that
 * set. Only the first failing condition is reported for each adjustment.
 */
package kd.fi.bcm.business.adjust.validator.DynamicValidator;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.enums.ElimRptAdjSourceTypeEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * <h1>延续校验</h1> An adjustment is continued into the target year and period (the context's
 * "tarYear" and "tarPeriod") only when it is audited, lies in another period than the target, and
 * was not continued into the target before.
 */
public class AdjustContinueCheckValidator extends AbstractValidator {

	/**
	 * Ids of the adjustments whose continued copies exist in the target period, read from the
	 * copies' extend field.
	 */
	private final Set<Long> continued = new HashSet<>();

	@Override
	protected void beforeValidate() {
		// Cleared so that a reused instance does not carry ids over from an earlier group.
		continued.clear();
		Long tarYear = getCtx().getProperty("tarYear");
		Long tarPeriod = getCtx().getProperty("tarPeriod");
		Set<Long> ids = new HashSet<>();
		getAdjustDys().forEach(adjust -> ids.add(adjust.getLong("id")));
		// Copies are rows of the model in the target year and period whose source type is the
		// CONTINUE value as text; their extend holds the source adjustment's id.
		QueryServiceHelper.query("bcm_rptadjust", "extend",
				new QFBuilder("model", "=", getModelId()).add("year", "=", tarYear).add("period", "=", tarPeriod)
						.add("sourcetype", "=", Integer.toString(ElimRptAdjSourceTypeEnum.CONTINUE.getValue()))
						.add("extend", "in", ids).toArray())
				.forEach(row -> continued.add(row.getLong("extend")));
	}

	@Override
	protected void validateSingle(DynamicObject adjust, List<DynamicObject> adjustDatas) {
		Long tarYear = getCtx().getProperty("tarYear");
		Long tarPeriod = getCtx().getProperty("tarPeriod");
		if (!RptAdjustStatusEnum.AUDIT.status().equals(adjust.getString("status"))) {
			addErrorMessage(adjust, ResManager.loadKDString("只有已审核的分录才能延续。", "AdjustContinueCheckValidator_0",
					"fi-bcm-business"));
		} else if (getBaseId(adjust, "year").equals(tarYear) && getBaseId(adjust, "period").equals(tarPeriod)) {
			addErrorMessage(adjust, ResManager.loadKDString("分录不能延续到其所在的期间。", "AdjustContinueCheckValidator_1",
					"fi-bcm-business"));
		} else if (continued.contains(adjust.getLong("id"))) {
			addErrorMessage(adjust, ResManager.loadKDString("分录已延续到目标期间。", "AdjustContinueCheckValidator_2",
					"fi-bcm-business"));
		}
	}

	@Override
	protected String getValidatorKey() {
		return "AdjustContinueCheckValidator";
	}
}
