package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.service.operation.OperationService;

/**
 * Stand-in of the host's service that runs an operation with its plug-ins and validators (see
 * kd.bos.service.operation.OperationService for the steps and OperationRegistry for which plug-ins
 * serve an operation).
 */
public class OperationServiceHelper {

	private OperationServiceHelper() {
	}

	/** Runs the operation on the objects of the entity with the given ids. */
	public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] ids,
			OperateOption option) {
		return OperationService.execute(operationKey, entityNumber, ids, option);
	}

	/** Runs the operation on the given objects of the entity, new or loaded. */
	public static OperationResult executeOperate(String operationKey, String entityNumber,
			DynamicObject[] dataEntities, OperateOption option) {
		return OperationService.execute(operationKey, entityNumber, dataEntities, option);
	}
}
