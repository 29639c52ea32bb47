package kd.bos.entity.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.service.operation.OperationRegistry;
import kd.bos.service.operation.OperationService;

/**
 * Stand-in of the host's operation of an entity as a form runs it: the source of a form's
 * beforeDoOperation/afterDoOperation events when the operation is an entity operation. The
 * operations of type save, audit and unaudit are {@link Save}, {@link Audit} and {@link UnAudit}.
 */
public class EntityOperate {

	private final String entityId;
	private final String operateKey;

	public EntityOperate(String entityId, String operateKey) {
		this.entityId = entityId;
		this.operateKey = operateKey;
	}

	/** The operation of the entity with the key, of the class its type asks for. */
	public static EntityOperate of(String entityId, String operateKey) {
		switch (OperationRegistry.get().typeOf(entityId, operateKey)) {
			case SAVE:
				return new Save(entityId, operateKey);
			case AUDIT:
				return new Audit(entityId, operateKey);
			case UNAUDIT:
				return new UnAudit(entityId, operateKey);
			default:
				return new EntityOperate(entityId, operateKey);
		}
	}

	public String getEntityId() {
		return entityId;
	}

	public String getOperateKey() {
		return operateKey;
	}

	/** Runs the operation on the data entities through the operation service. */
	public OperationResult execute(DynamicObject[] dataEntities, OperateOption option) {
		return OperationService.execute(operateKey, entityId, dataEntities, option);
	}
}
