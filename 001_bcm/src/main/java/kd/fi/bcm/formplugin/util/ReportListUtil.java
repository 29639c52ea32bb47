package kd.fi.bcm.formplugin.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.tree.TreeNode;

/**
 * Helpers of the template lists: the catalog tree with its templates.
 */
public final class ReportListUtil {

	private ReportListUtil() {
	}

	/**
	 * Fills root with the catalogs whose parent is rootid (catalog maps: id, name, parentid), each
	 * holding its templates as leaves (templates: id, number, name, templatecatalog) before its sub
	 * catalogs; templateNodeList are leaves to put under root first. A catalog with nothing below it
	 * is left out. Returns root, or an empty node when there are no catalogs.
	 */
	public static TreeNode getTemplateTree(List<Map<String, String>> templatecatalogList, DynamicObjectCollection templateColls,
			List<TreeNode> templateNodeList, String rootid, TreeNode root) {
		// The given leaves become root's first children, so a catalog's templates come before its
		// sub catalogs, which are appended below.
		if (!templateNodeList.isEmpty()) {
			root.setChildren(templateNodeList);
		}
		if (templatecatalogList.isEmpty()) {
			return new TreeNode();
		}
		for (Map<String, String> catalog : templatecatalogList) {
			String catalogId = catalog.get("id");
			// Only direct children of rootid are taken here. Deeper catalogs are reached through
			// the recursive call with the child's id as root.
			if (!rootid.equals(catalog.get("parentid"))) {
				continue;
			}
			List<TreeNode> leaves = new ArrayList<>();
			if (templateColls != null) {
				for (DynamicObject template : templateColls) {
					// String.valueOf lets a non-text catalog value be compared with the catalog's
					// text id.
					if (String.valueOf(template.get("templatecatalog")).equals(catalogId)) {
						TreeNode leaf = new TreeNode(catalogId, template.getString("id"),
								template.getString("number") + "   " + template.getString("name"));
						leaf.setLeaf(true);
						leaves.add(leaf);
					}
				}
			}
			TreeNode entry = new TreeNode(rootid, catalogId, catalog.get("name"));
			// The recursion fills the entry with its own leaves and then its sub catalogs, at any
			// depth.
			entry = getTemplateTree(templatecatalogList, templateColls, leaves, catalogId, entry);
			// A catalog with no templates and no non-empty sub catalog is dropped here, so empty
			// branches never show.
			if (entry.getChildren() != null && !entry.getChildren().isEmpty()) {
				List<TreeNode> children = root.getChildren();
				// Root gets a children list only when it had no leaves and this is its first kept
				// catalog.
				if (children == null) {
					children = new ArrayList<>();
					root.setChildren(children);
				}
				children.add(entry);
			}
			entry.setIsOpened(true);
		}
		return root;
	}
}
