package kd.bos.form.control.events;

/**
 * Stand-in of the host's check or uncheck of a tree node.
 */
public class TreeNodeCheckEvent extends TreeNodeEvent {

	private static final long serialVersionUID = 1L;

	private final boolean checked;

	public TreeNodeCheckEvent(Object source, Object parentNodeId, Object nodeId, boolean checked) {
		super(source, parentNodeId, nodeId);
		this.checked = checked;
	}

	public boolean getChecked() {
		return checked;
	}
}
