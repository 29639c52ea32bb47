package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Stand-in of the host's event args of the start of the operation's transaction, before the operation writes its data entities.
 */
public class BeginOperationTransactionArgs {

	private final DynamicObject[] dataEntities;

	public BeginOperationTransactionArgs(DynamicObject[] dataEntities) {
		this.dataEntities = dataEntities;
	}

	public DynamicObject[] getDataEntities() {
		return dataEntities;
	}
}
