package kd.fi.bcm.business.olap.shield;

import java.util.Arrays;
import java.util.TreeSet;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * The shield rules of a model's members. A member may shield dimensions ("shielddim", their
 * numbers joined by commas): cells combining it with a member of a shielded dimension are not
 * valid. Each distinct set of shielded dimensions of a dimension's members is one rule
 * (bcm_shieldrule), and each member with shielded dimensions points at its rule
 * (bcm_shieldrulemember).
 */
public class ShieldRuleBulider {

	private static final String RULE = "bcm_shieldrule";
	private static final String RULE_MEMBER = "bcm_shieldrulemember";

	private final long modelId;

	public ShieldRuleBulider(String modelId) {
		this.modelId = LongUtil.toLong(modelId);
	}

	/**
	 * The id of the dimension's rule for the shielded dimensions, created when the model has none
	 * yet; 0 when nothing is shielded. The set is compared without regard to order, case-exact.
	 */
	public long getShieldRule(String dimensionId, String shieldDims) {
		// Lookup and storage both use the normalized key, so "b, a" and "a,b" find the same rule.
		String key = normalize(shieldDims);
		if (key.isEmpty()) {
			return 0L;
		}
		long dimId = LongUtil.toLong(dimensionId);
		// A rule is matched by model, dimension and exact key. The same set on another dimension
		// is a separate rule.
		DynamicObject rule = QueryServiceHelper.queryOne(RULE, "id", new QFBuilder("model", "=", modelId)
				.add("dimension", "=", dimId).add("shielddim", "=", key).toArray());
		if (rule != null) {
			return rule.getLong("id");
		}
		DynamicObject created = BusinessDataServiceHelper.newDynamicObject(RULE);
		created.set("model", modelId);
		created.set("dimension", dimId);
		created.set("shielddim", key);
		SaveServiceHelper.save(new DynamicObject[] { created });
		return created.getLong("id");
	}

	/** Points the member at the rule, or (rule 0) takes the member out of every rule. */
	public void save(long dimensionId, long memberId, long ruleId) {
		DeleteServiceHelper.delete(RULE_MEMBER, new QFBuilder("model", "=", modelId)
				.add("dimension", "=", dimensionId).add("member", "=", memberId).toArray());
		if (ruleId == 0L) {
			return;
		}
		DynamicObject row = BusinessDataServiceHelper.newDynamicObject(RULE_MEMBER);
		row.set("model", modelId);
		row.set("dimension", dimensionId);
		row.set("member", memberId);
		row.set("shieldrule", ruleId);
		SaveServiceHelper.save(new DynamicObject[] { row });
	}

	/**
	 * Splits on commas, trims, drops empty parts and duplicates, and sorts case-sensitively. For
	 * example, " b,a,,b " becomes "a,b" and null becomes "".
	 */
	private static String normalize(String shieldDims) {
		if (shieldDims == null) {
			return "";
		}
		return Arrays.stream(shieldDims.split(",")).map(String::trim).filter(s -> !s.isEmpty())
				.collect(Collectors.toCollection(TreeSet::new)).stream().collect(Collectors.joining(","));
	}
}
