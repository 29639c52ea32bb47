package kd.bos.form.control.events;

/**
 * Stand-in of the host's listener of clicks on the nodes of a tree. A plug-in that implements it and registers
 * itself on a control gets the event.
 */
public interface TreeNodeClickListener {

	void treeNodeClick(TreeNodeEvent evt);
}
