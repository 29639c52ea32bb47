package kd.fi.bcm.business.invest.service;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.PermEnum;

/**
 * The checks of a shareholding record (a static relation, bcm_invrelation, or a dynamic ratio,
 * bcm_dynamicstockratio) of a model. Each check reads the record set by {@link #setDataEntity} and
 * gives the message of its failure, null when the record passes. A check of a field that is empty
 * passes: the required-field checks report the empty field once.
 */
public class InvShareholdingValidator<T> {

	private static final String MODULE = "fi-bcm-business";
	private static final BigDecimal HUNDRED = BigDecimal.valueOf(100);

	private final long modelId;
	private DynamicObject data;
	private Set<Long> children = new HashSet<>();

	public InvShareholdingValidator(long modelId) {
		this.modelId = modelId;
	}

	/** The record the checks read. */
	public void setDataEntity(T entity) {
		// The cast means T must be a DynamicObject; anything else fails here rather than inside a
		// check.
		this.data = (DynamicObject) entity;
	}

	/**
	 * A reference field with no object reads as 0, and every check treats 0 as empty.
	 */
	private long refId(String field) {
		return data.getLong(field);
	}

	private DynamicObject entityOrg(long id) {
		// Id 0 skips the query and gives null, which the callers treat as a pass.
		return id == 0L ? null : QueryServiceHelper.queryOne("bcm_entitymembertree", "id,number,name,isindependentorg",
				new QFilter("id", "=", id).toArray());
	}

	/** The reference field names no object. */
	public String baseDataNotNull(String field, String name) {
		return refId(field) == 0L ? String.format(ResManager.loadKDString("%s不能为空。", "InvShareholdingValidator_0", MODULE), name)
				: null;
	}

	/** The field has no value (or blank text). */
	public String notNull(String field, String name) {
		Object v = data.get(field);
		// Text of spaces only fails, the same as no value.
		return v == null || v.toString().trim().isEmpty()
				? String.format(ResManager.loadKDString("%s不能为空。", "InvShareholdingValidator_0", MODULE), name) : null;
	}

	/** Takes the members below the node (an org of the model) as those childCheckBy accepts. */
	public InvShareholdingValidator<T> prepareChildren(Long nodeId) {
		Set<Long> ids = new HashSet<>();
		IDNumberTreeNode node = MemberReader.findEntityMemberById(modelId, nodeId);
		// Both the child's own id and its base node's id are added, so a shared member placed
		// under the node matches too.
		for (IDNumberTreeNode child : node.getAllChildren()) {
			ids.add(child.getId());
			ids.add(child.getBaseTreeNode().getId());
		}
		// Replaces the previous set. Until this is called the set is empty, and childCheckBy
		// refuses every org it finds.
		children = ids;
		return this;
	}

	/** The org (or the org a shared node stands for) is not below the node prepared. */
	public String childCheckBy(IDNumberTreeNode org, String name) {
		// An org that was not found passes here.
		if (org == IDNumberTreeNode.NotFoundTreeNode || children.contains(org.getId())) {
			return null;
		}
		return String.format(ResManager.loadKDString("%1$s%2$s不是合并节点的下级。", "InvShareholdingValidator_1", MODULE),
				name, org.getNumber());
	}

	/** The ratio lies outside 0 to 100. */
	public String ratioBetween0To100(String field, String name) {
		BigDecimal v = (BigDecimal) data.get(field);
		// Both bounds are inclusive: 0 and 100 pass, while 100.01 and -0.5 fail.
		if (v == null || (v.signum() >= 0 && v.compareTo(HUNDRED) <= 0)) {
			return null;
		}
		return String.format(ResManager.loadKDString("%s应在0到100之间。", "InvShareholdingValidator_2", MODULE), name);
	}

	/**
	 * The shareholder (an intercompany member) stands for an org of the model that is no independent
	 * legal person; a shareholder outside the group (no org of its number) passes.
	 */
	public String independentOrgIC(String field, String name) {
		long id = refId(field);
		if (id == 0L) {
			return null;
		}
		DynamicObject ic = QueryServiceHelper.queryOne("bcm_icmembertree", "number", new QFilter("id", "=", id).toArray());
		if (ic == null) {
			return null;
		}
		// An org of the same number is searched for in this model. The check fails if any of them
		// is not independent, and passes if none exists.
		for (DynamicObject org : QueryServiceHelper.query("bcm_entitymembertree", "number,isindependentorg",
				new QFilter("model", "=", modelId).and("number", "=", ic.getString("number")).toArray())) {
			if (!org.getBoolean("isindependentorg")) {
				return notIndependent(name, ic.getString("number"));
			}
		}
		return null;
	}

	/** The org is no independent legal person. */
	public String independentOrgEnt(String field, String name) {
		DynamicObject org = entityOrg(refId(field));
		return org == null || org.getBoolean("isindependentorg") ? null : notIndependent(name, org.getString("number"));
	}

	private static String notIndependent(String name, String number) {
		return String.format(ResManager.loadKDString("%1$s%2$s必须为独立法人公司。", "InvShareholdingValidator_3", MODULE), name,
				number);
	}

	/** The investee and the shareholder are the same company (the same number). */
	public String notEqualsOrg(String investeeField, String shareholderField) {
		DynamicObject investee = entityOrg(refId(investeeField));
		DynamicObject shareholder = refId(shareholderField) == 0L ? null
				: QueryServiceHelper.queryOne("bcm_icmembertree", "number",
						new QFilter("id", "=", refId(shareholderField)).toArray());
		// The two sides are compared by number because the shareholder is an intercompany member
		// and the investee an entity, so their ids never match.
		if (investee == null || shareholder == null || !investee.getString("number").equals(shareholder.getString("number"))) {
			return null;
		}
		return ResManager.loadKDString("投资单位和被投资单位不能是同一家公司。", "InvShareholdingValidator_4", MODULE);
	}

	/**
	 * The user may not write the org: its permission (member id -> PermEnum value) is no
	 * read-write one. An empty map (a model the user administers) allows every org.
	 */
	public String entHaveReadwritePerm(String field, Map<String, Integer> permMap, String name) {
		long id = refId(field);
		// An org missing from a non-empty map fails. The comparison is made as Integer.equals, so
		// a missing entry never unboxes null.
		if (id == 0L || permMap.isEmpty() || Integer.valueOf(PermEnum.READWRITE.getValue()).equals(permMap.get(String.valueOf(id)))) {
			return null;
		}
		return String.format(ResManager.loadKDString("无%s的写入权限。", "InvShareholdingValidator_5", MODULE), name);
	}

	/** The user has no permission on the org at all (neither read-write nor read-only). */
	public String entHavePerm(String field, Map<String, Integer> permMap, String name) {
		long id = refId(field);
		Integer perm = permMap.get(String.valueOf(id));
		// perm is checked for null first, because the != compares it as an int and would fail on
		// null. An org missing from a non-empty map fails.
		if (id == 0L || permMap.isEmpty() || (perm != null && perm != PermEnum.NOPERM.getValue())) {
			return null;
		}
		return String.format(ResManager.loadKDString("无%s的权限。", "InvShareholdingValidator_6", MODULE), name);
	}

	/**
	 * The merge node already has a direct relation of the same shareholder in the investee (the
	 * stored direct relations, rows of shareholder.number and investeecompany.number).
	 */
	public String validateDirectInvestee(DynamicObjectCollection directRelas, String shareholderField, String investeeField) {
		DynamicObject investee = entityOrg(refId(investeeField));
		DynamicObject shareholder = refId(shareholderField) == 0L ? null
				: QueryServiceHelper.queryOne("bcm_icmembertree", "number",
						new QFilter("id", "=", refId(shareholderField)).toArray());
		if (investee == null || shareholder == null) {
			return null;
		}
		// The first match by both numbers ends the search; the rows of directRelas must carry
		// shareholder.number and investeecompany.number.
		for (DynamicObject rela : directRelas) {
			if (investee.getString("number").equals(rela.getString("investeecompany.number"))
					&& shareholder.getString("number").equals(rela.getString("shareholder.number"))) {
				return String.format(ResManager.loadKDString("投资单位%1$s对被投资单位%2$s的直接持股关系已存在。",
						"InvShareholdingValidator_7", MODULE), shareholder.getString("number"), investee.getString("number"));
			}
		}
		return null;
	}

	/** The ratios of the fields add up to more than 100. */
	public String stockRadioSumLessThen100(String name, String... fields) {
		// Empty fields are left out of the sum. Exactly 100 passes; 60 plus 40.5 gives 100.5 and
		// fails.
		BigDecimal sum = BigDecimal.ZERO;
		for (String field : fields) {
			BigDecimal v = (BigDecimal) data.get(field);
			if (v != null) {
				sum = sum.add(v);
			}
		}
		return sum.compareTo(HUNDRED) > 0
				? String.format(ResManager.loadKDString("%s之和不能大于100。", "InvShareholdingValidator_8", MODULE), name) : null;
	}
}
