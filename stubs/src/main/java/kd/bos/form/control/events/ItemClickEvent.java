package kd.bos.form.control.events;

import java.util.EventObject;

/**
 * Stand-in of the host's click on an item of a toolbar or menu: the item's key and the operation
 * bound to it.
 */
public class ItemClickEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	private final String itemKey;
	private final String operationKey;

	public ItemClickEvent(Object source, String itemKey, String operationKey) {
		super(source);
		this.itemKey = itemKey;
		this.operationKey = operationKey;
	}

	public String getItemKey() {
		return itemKey;
	}

	public String getOperationKey() {
		return operationKey;
	}
}
