package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Stand-in of the host's event args of the operation after its transaction committed.
 */
public class AfterOperationArgs {

	private final DynamicObject[] dataEntities;

	public AfterOperationArgs(DynamicObject[] dataEntities) {
		this.dataEntities = dataEntities;
	}

	public DynamicObject[] getDataEntities() {
		return dataEntities;
	}
}
