package kd.fi.bcm.business.allinone;

import java.util.HashSet;
import java.util.Set;

import com.google.common.collect.HashMultimap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.bcm.business.allinone.model.OrgNode;
import kd.fi.bcm.business.dimension.helper.OrgServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * Builds the org nodes a consolidation of a model's scenario, year and period works on: an org with
 * its currency and its parent's, and, one level at a time, the children in the period's merge
 * structure, each marked when its merge into the org is cancelled in the period.
 */
public class OrgBuilder {

	private final long modelId;
	private final long scenarioId;
	private final long yearId;
	private final long periodId;
	private final HashMultimap<String, Pair<String, String>> cancelled;

	private OrgBuilder(long modelId, long scenarioId, long yearId, long periodId) {
		this.modelId = modelId;
		this.scenarioId = scenarioId;
		this.yearId = yearId;
		this.periodId = periodId;
		// Cancelled merges of the period are read once, when the builder is made, and serve every
		// node it builds.
		this.cancelled = MergeControlHelper.getCancelMergeDataByModel(modelId, scenarioId, yearId, periodId);
	}

	public static OrgBuilder build(Long modelId, Long scenarioId, Long yearId, Long periodId) {
		return new OrgBuilder(modelId, scenarioId, yearId, periodId);
	}

	/** The node of the org (without children yet). */
	public OrgNode genOrgNode(Long orgId) {
		IDNumberTreeNode org = MemberReader.findEntityMemberById(modelId, orgId);
		IDNumberTreeNode parent = org.getParent();
		// Skipped only when the cancel data holds the pair (org, parent) under the org's number. A
		// top org, with no parent, is never skipped.
		boolean skip = parent != null
				&& cancelled.containsEntry(org.getNumber(), Pair.onePair(org.getNumber(), parent.getNumber()));
		// A top org has no parent currency (null).
		return new OrgNode(orgId, org.getNumber(), org.isLeaf(), org.getCurrency(),
				parent == null ? null : parent.getCurrency(), skip);
	}

	/** Adds to the node its children in the period's merge structure (each without children). */
	public void extendDirectChildren(OrgNode node) {
		DynamicObjectCollection children = OrgServiceHelper.getOrgChildren(modelId, node.getId());
		// Keeps only the children in the org tree version of the year, period and scenario.
		EntityVersioningUtil.filterVersionOrgTree(children, modelId, yearId, periodId, scenarioId);
		Set<Long> known = new HashSet<>();
		// Children already on the node are not added again, so calling this twice adds no
		// duplicates. A child listed twice is added once.
		node.getChildren().forEach(c -> known.add(c.getId()));
		for (DynamicObject child : children) {
			if (known.add(child.getLong("id"))) {
				// A child is added without its own children; extend it to go one level deeper.
				node.getChildren().add(genOrgNode(child.getLong("id")));
			}
		}
	}
}
