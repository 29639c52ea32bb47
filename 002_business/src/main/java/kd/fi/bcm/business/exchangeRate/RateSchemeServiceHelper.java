package kd.fi.bcm.business.exchangeRate;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.TreeView;
import kd.fi.bcm.business.tree.TreeModel;
import kd.fi.bcm.business.tree.dimension.OrgTreeNode;

/**
 * The tree of a model's rate plans on the rate maintenance form.
 */
public class RateSchemeServiceHelper {

	/** How a node is named: by name, by number, or by number and name. */
	private static final String SHOW_NUMBER = "2";
	private static final String SHOW_NUMBER_NAME = "3";

	private RateSchemeServiceHelper() {
	}

	/**
	 * Builds the tree of the rate plan nodes (id, name, number, parent_id; parents before their
	 * children): the node whose parent is not among them (RateEntity) is the root, the plans its
	 * children. The tree is shown in the tree view (cleared first), each node named as the show type
	 * says (1 name, 2 number, 3 number and name). Returns the root (without children when there are
	 * no nodes).
	 */
	public static OrgTreeNode buildLeftTree(DynamicObjectCollection collection, TreeView treeView, String showType) {
		Map<String, OrgTreeNode> nodes = new LinkedHashMap<>();
		for (DynamicObject row : collection) {
			String id = row.getString("id");
			// Every node is made before any is linked, so a parent is found wherever it stands in
			// the collection.
			nodes.put(id, new OrgTreeNode(id, row.getString("number"), text(row, showType)));
		}
		OrgTreeNode root = null;
		for (DynamicObject row : collection) {
			OrgTreeNode node = nodes.get(row.getString("id"));
			OrgTreeNode parent = nodes.get(row.getString("parent_id"));
			if (parent != null) {
				parent.addChild(node);
			} else if (root == null) {
				root = node;
			} else {
				root.addChild(node);
			}
		}
		if (root == null) {
			// With no rows, a bare RateEntity root with id "0" is returned and shown.
			root = new OrgTreeNode("0", "RateEntity", "RateEntity");
		}
		// The view is cleared first, so nodes from an earlier build do not stay.
		treeView.deleteAllNodes();
		new TreeModel<>(root).buildEntryTree(treeView);
		return root;
	}

	private static String text(DynamicObject row, String showType) {
		if (SHOW_NUMBER.equals(showType)) {
			return row.getString("number");
		}
		if (SHOW_NUMBER_NAME.equals(showType)) {
			return row.getString("number") + " " + row.getString("name");
		}
		// Any other show type, null included, names the node by its name.
		return row.getString("name");
	}
}
