package kd.fi.bcm.formplugin.util;

import kd.fi.bcm.business.template.model.Dimension;
import kd.fi.bcm.business.template.model.Member;
import kd.fi.bcm.common.cache.IDNumberTreeNode;

/**
 * Turns the members picked on the dimension settings of templates into the members the templates
 * keep.
 */
public final class TemplateDimSettingUtil {

	private TemplateDimSettingUtil() {
	}

	/**
	 * The member a node of a member tree (of the member entity) stands for: its id, number and
	 * name, of its dimension (by number, with the member entity); null for a node that is not there.
	 */
	public static Member convertMemberTree2Member(IDNumberTreeNode node, String memberEntityNumber) {
		// The not-found node is a shared marker, so it is compared by identity.
		if (node == null || node == IDNumberTreeNode.NotFoundTreeNode) {
			return null;
		}
		Member member = new Member(node.getId(), node.getNumber(), node.getName());
		// The dimension carries only its number and member entity; its other fields are left
		// unset.
		Dimension dimension = new Dimension();
		dimension.setNumber(node.getDimNumber());
		dimension.setMemberEntityNumber(memberEntityNumber);
		member.setDimension(dimension);
		return member;
	}
}
