package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Stand-in of the host's event args before an operation's transaction: the data entities that
 * passed the validators; a plug-in may cancel the operation here.
 */
public class BeforeOperationArgs {

	private final DynamicObject[] dataEntities;
	private boolean cancel;

	public BeforeOperationArgs(DynamicObject[] dataEntities) {
		this.dataEntities = dataEntities;
	}

	public DynamicObject[] getDataEntities() {
		return dataEntities;
	}

	public boolean isCancel() {
		return cancel;
	}

	public void setCancel(boolean cancel) {
		this.cancel = cancel;
	}
}
