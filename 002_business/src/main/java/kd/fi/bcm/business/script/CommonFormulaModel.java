package kd.fi.bcm.business.script;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * The settings of a formula built in a dialog (e.g. a fetch from an extension data model): its
 * conditions by key (the model, field, template, entry conditions ...) and the member of each
 * dimension it reads, by dimension number. Kept serialized in the formula so that the dialog can be
 * opened again with them.
 */
public class CommonFormulaModel implements Serializable {

	private static final long serialVersionUID = 1L;

	private final Map<String, Object> conditions;
	private final Map<String, String> dimMembers;

	/**
	 * @param conditions the settings by key
	 * @param dimMembers the member number of each dimension the formula reads, by dimension number
	 */
	public CommonFormulaModel(Map<String, Object> conditions, Map<String, String> dimMembers) {
		// Both maps are copied (null gives an empty one), so later changes to the caller's maps do
		// not alter the kept settings.
		this.conditions = conditions == null ? new LinkedHashMap<>() : new LinkedHashMap<>(conditions);
		this.dimMembers = dimMembers == null ? new LinkedHashMap<>() : new LinkedHashMap<>(dimMembers);
	}

	/** The setting of the key; null when the formula has none. */
	public Object getCondition(String key) {
		return conditions.get(key);
	}

	/**
	 * The id of the member the formula reads in the dimension of the model; null when it names no
	 * member of the dimension or the model has no such member.
	 */
	public Long getDimId(String modelNumber, String dimNumber) {
		String member = dimMembers.get(dimNumber);
		// No member, an empty number or no model returns null without a lookup.
		if (member == null || member.isEmpty() || modelNumber == null) {
			return null;
		}
		IDNumberTreeNode node = MemberReader.findMemberByNumber(modelNumber, dimNumber, member);
		// An id of -1 on the node marks a member that was not found.
		return node == null || node.getId() == -1L ? null : node.getId();
	}
}
