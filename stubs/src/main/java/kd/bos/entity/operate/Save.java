package kd.bos.entity.operate;

/**
 * Stand-in of the host's save operation of an entity as a form runs it.
 */
public class Save extends EntityOperate {

	public Save(String entityId, String operateKey) {
		super(entityId, operateKey);
	}
}
