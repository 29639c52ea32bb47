package kd.bos.entity.operate;

/**
 * Stand-in of the host's audit operation of an entity as a form runs it.
 */
public class Audit extends EntityOperate {

	public Audit(String entityId, String operateKey) {
		super(entityId, operateKey);
	}
}
