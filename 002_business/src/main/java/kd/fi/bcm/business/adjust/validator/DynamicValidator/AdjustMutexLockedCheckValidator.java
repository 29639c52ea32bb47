package kd.fi.bcm.business.adjust.validator.DynamicValidator;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;

/**
 * <h1>互斥锁校验</h1> Takes the mutex of each adjustment for the operation; an adjustment another
 * operation holds is held back. The keys taken are kept in the context ("successMutex") and
 * released by the operation after the group.
 */
public class AdjustMutexLockedCheckValidator extends AbstractValidator {

	@Override
	protected void validateSingle(DynamicObject adjust, List<DynamicObject> adjustDatas) {
		long id = adjust.getLong("id");
		// A null second part means the mutex was taken. Only then is its key recorded, so the
		// operation releases only locks it holds.
		if (AdjustmentServiceHelper.requestMutex(id).p2 == null) {
			getCtx().addUserObject("successMutex", AdjustmentServiceHelper.getMutexKey(id));
		} else {
			addErrorMessage(adjust, ResManager.loadKDString("分录正在被其他用户操作，请稍后再试。",
					"AdjustMutexLockedCheckValidator_0", "fi-bcm-business"));
		}
	}

	@Override
	protected String getValidatorKey() {
		return "AdjustMutexLockedCheckValidator";
	}
}
