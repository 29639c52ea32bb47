package kd.fi.bcm.business.integration.di.service;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.business.integration.di.ctx.DIContextParam;
import kd.fi.bcm.business.integrationnew.service.IntegrateDispatcher2;
import kd.fi.bcm.business.integrationnew.service.IntegrateEntity;
import kd.fi.bcm.common.enums.integration.di.DIOperationEnum;

/**
 * Runs a data-integration step (custom parameter "operation": convert or export) for each org and
 * scheme of the task, through the integration dispatcher (lock, execution record, collection log).
 */
public class DIIntegrateDispatcher2 {

	private DIIntegrateDispatcher2() {
	}

	/** Runs the step: in this call when sync (then true), else in the background (then false). */
	public static boolean submitTask2(IntegrateEntity entity, boolean sync) {
		Object op = entity.getCustomParam(DIContextParam.OPERATION);
		// The instanceof check also rejects a missing parameter.
		if (!(op instanceof DIOperationEnum)) {
			throw new KDBizException(ResManager.loadKDString("未指定集成步骤。", "DIIntegrateDispatcher2_0",
					"fi-bcm-business"));
		}
		DIOperationEnum operation = (DIOperationEnum) op;
		return IntegrateDispatcher2.submitTask2(entity, sync, operation.getStep(), ctx -> {
			// Every operation but OpConvert runs the export.
			if (operation == DIOperationEnum.OpConvert) {
				ctx.setResult(DIDataConvertService.convert(ctx));
			} else {
				ctx.setResult(DIDataExportService.export(ctx));
			}
		});
	}
}
