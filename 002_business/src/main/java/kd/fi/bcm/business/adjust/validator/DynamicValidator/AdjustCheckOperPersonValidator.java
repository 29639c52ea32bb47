package kd.fi.bcm.business.adjust.validator.DynamicValidator;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;

/**
 * <h1>操作人校验</h1> A submit is cancelled only by the one who submitted, a ratification only by
 * the one who ratified; the other operations are open to any user.
 */
public class AdjustCheckOperPersonValidator extends AbstractValidator {

	private final AdjustOperTypeEnum operType;

	public AdjustCheckOperPersonValidator(AdjustOperTypeEnum operType) {
		this.operType = operType;
	}

	@Override
	protected void validateSingle(DynamicObject adjust, List<DynamicObject> adjustDatas) {
		String person;
		if (AdjustOperTypeEnum.CANCELCOMITOPERATION == operType) {
			person = "submitter";
		} else if (AdjustOperTypeEnum.CANCELRATIFYOPERATION == operType) {
			person = "ratifier";
		} else {
			// Other operations pass without a check.
			return;
		}
		long operator = getBaseId(adjust, person);
		// With no operator recorded (0), any user may cancel.
		if (operator != 0L && operator != RequestContext.get().getCurrUserId()) {
			addErrorMessage(adjust, String.format(ResManager.loadKDString("只有原操作人才能执行%s操作。",
					"AdjustCheckOperPersonValidator_0", "fi-bcm-business"), operType.getName()));
		}
	}

	@Override
	protected String getValidatorKey() {
		return "AdjustCheckOperPersonValidator";
	}
}
