/*
 * Rejects a model-administrator save if the record has neither model nor fidmmodel, or has no
 * modelpermentry rows, and adds one error message to that entity.
 */
package kd.fi.bcm.opplugin.perm;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 *
 * @Description 模型管理员校验器
 */
public class ModelPermSaveValidator extends AbstractValidator {

	@Override
	public void validate() {
		ExtendedDataEntity[] dataEntities = this.getDataEntities();

		for (ExtendedDataEntity dataEntity : dataEntities) {

			DynamicObject dynamicObject = dataEntity.getDataEntity();
			DynamicObject model = dynamicObject.getDynamicObject("model");
			DynamicObject fidmmodel = dynamicObject.getDynamicObject("fidmmodel");

			if (model == null && fidmmodel ==null) {
				this.addErrorMessage(dataEntity,
						ResManager.loadKDString("体系不能为空。", "ModelPermSaveValidator_0", "fi-bcm-opplugin", new Object[0]));
				// return, not continue, ends validate at the first entity that fails, so entities
				// after it are not checked.
				return;
			}

			DynamicObjectCollection entry = dynamicObject.getDynamicObjectCollection("modelpermentry");

			if (entry == null || entry.size() == 0) {
				this.addErrorMessage(dataEntity,
						ResManager.loadKDString("必须至少指定一名管理员。", "ModelPermSaveValidator_1", "fi-bcm-opplugin", new Object[0]));
				return;
			}

		}
	}

}
