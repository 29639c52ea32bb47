package kd.fi.bcm.business.adjust.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.business.adjust.check.AdjustCheckServiceHelper;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.dimension.SystemVarsEnum;
import kd.fi.bcm.common.util.DynUtils;

/**
 * What an adjustment's entry row gets before it is saved: the org its amount is kept on in the cube
 * (olaporg), and the members its MyCompany variables stand for.
 */
public final class AdjustOperationHelper {

	private AdjustOperationHelper() {
	}

	/**
	 * Sets the row's olaporg: for a process kept on the parent relation, the merge node's direct
	 * child on the row org's path ("merge_child"), else the row's org.
	 */
	public static void fillAdjustDataOfOlapOrg(String modelNumber, String process, DynamicObject row) {
		// An org the tree does not hold leaves olaporg as it was.
		IDNumberTreeNode org = MemberReader.findEntityMemberById(modelNumber, DynUtils.getBaseId(row, "entity"));
		if (org == IDNumberTreeNode.NotFoundTreeNode) {
			return;
		}
		// Only a parent-relation process looks at the merge node.
		if (OrgRelaProcessMembPool.isRelaProcess(process)) {
			IDNumberTreeNode merge = MemberReader.findEntityMemberById(modelNumber, DynUtils.getBaseId(row, "merge"));
			// If the merge node is missing, the row falls through and is kept on its own org.
			if (merge != IDNumberTreeNode.NotFoundTreeNode) {
				// Passes the org's long number, its path, so the merge node's direct child on that
				// path can be found.
				row.set("olaporg", AdjustCheckServiceHelper.getParentDirectChild(merge.getNumber(), org.getLongNumber()));
				return;
			}
		}
		row.set("olaporg", org.getNumber());
	}

	/**
	 * Replaces a MyCompany variable on the row (the related org, the current org, its parent) by
	 * the MyCompany member of the org it stands for: the row's org, or its parent.
	 */
	public static void transformMyCompanyVars(String modelNumber, DynamicObject row) {
		// Entry types without a mycompany field are left untouched.
		if (!row.getDataEntityType().getProperties().containsKey("mycompany")) {
			return;
		}
		Long myCompanyId = DynUtils.getBaseId(row, "mycompany");
		IDNumberTreeNode var = MemberReader.findMemberById(modelNumber, "bcm_mycompanymembertree", myCompanyId);
		// Only a variable is replaced. A real MyCompany member, or one the tree does not hold,
		// stays as it is.
		if (var == IDNumberTreeNode.NotFoundTreeNode || !SystemVarsEnum.isDimVarsByNumber(var.getNumber())) {
			return;
		}
		IDNumberTreeNode org = MemberReader.findEntityMemberById(modelNumber, DynUtils.getBaseId(row, "entity"));
		if (org == IDNumberTreeNode.NotFoundTreeNode) {
			return;
		}
		// Only the parent-entity variable takes the parent; every other variable takes the row's
		// org. A top org with no parent stands for itself.
		String orgNumber = SystemVarsEnum.PARENT_ENTITY.getNumber().equals(var.getNumber()) && org.getParent() != null
				? org.getParent().getNumber() : org.getNumber();
		IDNumberTreeNode member = MemberReader.findMemberByNumber(modelNumber, "MyCompany", orgNumber);
		// If no MyCompany member carries the org's number, the variable stays on the row.
		if (member != IDNumberTreeNode.NotFoundTreeNode) {
			row.set("mycompany", member.getId());
		}
	}
}
