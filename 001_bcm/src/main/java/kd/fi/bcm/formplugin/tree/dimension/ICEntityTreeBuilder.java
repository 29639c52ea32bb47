package kd.fi.bcm.formplugin.tree.dimension;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.bcm.business.tree.AbstractTreeNode;

/**
 * Builds the tree of member-tree rows (of the intercompany, org or another member entity) that a
 * member picker shows on its left.
 */
public class ICEntityTreeBuilder {

    /** A node of a member tree: the row's id, number and name; its payload is the row's long number. */
    public static class MemberTreeNode extends AbstractTreeNode<Object> {

        private static final long serialVersionUID = 1L;

        public MemberTreeNode(String id, String number, String name) {
            super(id, number, name);
        }
    }

    private ICEntityTreeBuilder() {
    }

    /**
     * The tree of the rows (id, number, name, longnumber, parent; parents before their children,
     * as ordered by level and sequence): each row goes under the row of its parent, keeping the
     * rows' order among siblings. The root is the first row whose parent is not among the rows;
     * null when there are no rows.
     */
    public static AbstractTreeNode<Object> getICEntityTreeNode(DynamicObjectCollection doc) {
        if (doc == null || doc.isEmpty()) {
            return null;
        }
        Map<Long, AbstractTreeNode<Object>> nodes = new HashMap<>(doc.size());
        for (DynamicObject row : doc) {
            MemberTreeNode node = new MemberTreeNode(String.valueOf(row.getLong("id")), row.getString("number"),
                    row.getString("name"));
            node.setData(row.getString("longnumber"));
            // Nodes for all rows are made before any is linked, so a child met before its parent
            // still finds it.
            nodes.put(row.getLong("id"), node);
        }
        AbstractTreeNode<Object> root = null;
        for (DynamicObject row : doc) {
            AbstractTreeNode<Object> node = nodes.get(row.getLong("id"));
            AbstractTreeNode<Object> parent = nodes.get(row.getLong("parent"));
            // A row whose parent is itself is not made its own child. Like a row whose parent is
            // outside the rows, it is a root candidate.
            if (parent != null && parent != node) {
                parent.addChild(node);
            } else if (root == null) {
                root = node;
            }
        }
        return root;
    }
}
