package kd.fi.bcm.business.adjust.validator.DynamicValidator;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;

/**
 * <h1>流程状态校验</h1> An adjustment takes a flow operation only from the states the operation
 * starts from: submit from saved or sent back, ratify from submitted, audit from submitted or
 * ratified, cancelling a submit from submitted, cancelling a ratification from ratified, send-back
 * from submitted, ratified or audited.
 */
public class AdjustFlowStatusValidator extends AbstractValidator {

	/**
	 * Maps each operation to the statuses it may start from.
	 */
	private static final Map<AdjustOperTypeEnum, List<RptAdjustStatusEnum>> FROM = new EnumMap<>(AdjustOperTypeEnum.class);

	static {
		FROM.put(AdjustOperTypeEnum.COMITOPERATION, Arrays.asList(RptAdjustStatusEnum.SAVE, RptAdjustStatusEnum.BACK));
		FROM.put(AdjustOperTypeEnum.RATIFYOPERATION, Arrays.asList(RptAdjustStatusEnum.COMMIT));
		FROM.put(AdjustOperTypeEnum.AUDITOPERATION, Arrays.asList(RptAdjustStatusEnum.COMMIT, RptAdjustStatusEnum.RATIFY));
		// Auto-audit starts from the same statuses as audit.
		FROM.put(AdjustOperTypeEnum.AUTOAUDITOPERATION, Arrays.asList(RptAdjustStatusEnum.COMMIT, RptAdjustStatusEnum.RATIFY));
		FROM.put(AdjustOperTypeEnum.CANCELCOMITOPERATION, Arrays.asList(RptAdjustStatusEnum.COMMIT));
		FROM.put(AdjustOperTypeEnum.CANCELRATIFYOPERATION, Arrays.asList(RptAdjustStatusEnum.RATIFY));
		FROM.put(AdjustOperTypeEnum.BACKOPERATION,
				Arrays.asList(RptAdjustStatusEnum.COMMIT, RptAdjustStatusEnum.RATIFY, RptAdjustStatusEnum.AUDIT));
	}

	@Override
	protected void validateSingle(DynamicObject adjust, List<DynamicObject> adjustDatas) {
		List<RptAdjustStatusEnum> from = FROM.get(getOperationType());
		// An operation not in the map is not checked here.
		if (from == null) {
			return;
		}
		String status = adjust.getString("status");
		// Statuses are compared by their stored code.
		if (from.stream().noneMatch(s -> s.status().equals(status))) {
			RptAdjustStatusEnum current = Arrays.stream(RptAdjustStatusEnum.values()).filter(s -> s.status().equals(status))
					.findFirst().orElse(null);
			addErrorMessage(adjust, String.format(ResManager.loadKDString("当前状态为%1$s，不能执行%2$s操作。",
					"AdjustFlowStatusValidator_0", "fi-bcm-business"), current == null ? status : current.text(),
					getOperationType().getName()));
		}
	}

	@Override
	protected String getValidatorKey() {
		return "AdjustFlowStatusValidator";
	}
}
