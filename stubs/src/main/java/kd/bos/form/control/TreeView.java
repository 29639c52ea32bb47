package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;

/**
 * Stand-in of the host's tree: the nodes added, the focused node, the checked and expanded nodes,
 * and the listeners of clicks and checks on the nodes.
 */
public class TreeView extends Control {

	/** Stand-in of the tree's state as the client reports it: the focused and the selected nodes. */
	public class TreeState {

		/** The focused node as id, parentid and text; null when none. */
		public Map<String, Object> getFocusNode() {
			return focus;
		}

		public String getFocusNodeId() {
			return focus == null ? null : (String) focus.get("id");
		}

		/** The checked nodes' ids. */
		public List<String> getSelectedNodeId() {
			return new ArrayList<>(checked);
		}
	}

	private final List<TreeNode> roots = new ArrayList<>();
	private final Set<String> checked = new LinkedHashSet<>();
	private final Set<String> expanded = new LinkedHashSet<>();
	private Map<String, Object> focus;
	private final TreeState state = new TreeState();
	private final List<TreeNodeClickListener> clickListeners = new ArrayList<>();
	private final List<TreeNodeCheckListener> checkListeners = new ArrayList<>();

	public void addTreeNodeClickListener(TreeNodeClickListener listener) {
		if (!clickListeners.contains(listener)) {
			clickListeners.add(listener);
		}
	}

	public void addTreeNodeCheckListener(TreeNodeCheckListener listener) {
		if (!checkListeners.contains(listener)) {
			checkListeners.add(listener);
		}
	}

	public void addNode(TreeNode node) {
		roots.add(node);
	}

	public void deleteAllNodes() {
		roots.clear();
		focus = null;
		checked.clear();
		expanded.clear();
	}

	/** The node of an id anywhere in the tree, or null. */
	public TreeNode findNode(String nodeId) {
		for (TreeNode root : roots) {
			TreeNode found = root.getTreeNode(nodeId, -1);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	public void focusNode(TreeNode node) {
		Map<String, Object> f = new LinkedHashMap<>();
		f.put("id", node.getId());
		f.put("parentid", node.getParentid());
		f.put("text", node.getText());
		focus = f;
	}

	public void expand(String nodeId) {
		expanded.add(nodeId);
	}

	public void showNode(String nodeId) {
		expanded.add(nodeId);
	}

	public void checkNodes(List<TreeNode> nodes) {
		for (TreeNode n : nodes) {
			checked.add(n.getId());
		}
	}

	public TreeState getTreeState() {
		return state;
	}

	/** A click on a node: it gets the focus and the listeners get the event. */
	public void treeNodeClick(String parentId, String nodeId) {
		TreeNode node = findNode(nodeId);
		focusNode(node != null ? node : new TreeNode(parentId, nodeId, ""));
		TreeNodeEvent evt = new TreeNodeEvent(this, parentId, nodeId);
		for (TreeNodeClickListener l : new ArrayList<>(clickListeners)) {
			l.treeNodeClick(evt);
		}
	}

	/** A check (or uncheck) of a node by the user: the listeners get the event. */
	public void treeNodeCheck(String nodeId, boolean check) {
		if (check) {
			checked.add(nodeId);
		} else {
			checked.remove(nodeId);
		}
		TreeNode node = findNode(nodeId);
		TreeNodeCheckEvent evt = new TreeNodeCheckEvent(this, node == null ? null : node.getParentid(), nodeId, check);
		for (TreeNodeCheckListener l : new ArrayList<>(checkListeners)) {
			l.treeNodeCheck(evt);
		}
	}

	@Override
	public String describe() {
		StringBuilder sb = new StringBuilder();
		for (TreeNode root : roots) {
			print(root, 0, sb);
		}
		if (focus != null) {
			sb.append(sb.length() == 0 ? "" : "\n").append("focus=").append(focus.get("id"));
		}
		if (!checked.isEmpty()) {
			sb.append(sb.length() == 0 ? "" : "\n").append("checked=").append(checked);
		}
		return sb.toString();
	}

	private static void print(TreeNode node, int depth, StringBuilder sb) {
		if (sb.length() > 0) {
			sb.append('\n');
		}
		for (int i = 0; i < depth; i++) {
			sb.append("  ");
		}
		sb.append(node);
		if (node.getChildren() != null) {
			for (TreeNode child : node.getChildren()) {
				print(child, depth + 1, sb);
			}
		}
	}
}
