package kd.bos.entity.operate;

/**
 * Stand-in of the host's unaudit operation of an entity as a form runs it.
 */
public class UnAudit extends EntityOperate {

	public UnAudit(String entityId, String operateKey) {
		super(entityId, operateKey);
	}
}
