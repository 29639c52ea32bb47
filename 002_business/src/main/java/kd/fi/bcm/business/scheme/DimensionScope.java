package kd.fi.bcm.business.scheme;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.RangeEnum;

/**
 * The members of a dimension of a model that a selection names: members (by id) each with a range
 * (a {@link RangeEnum} value: the member alone, its children, all below it...).
 */
public class DimensionScope {

	private final Long modelId;
	private final Dimension dimension;
	private final Map<Long, Integer> idScopeMap;

	public DimensionScope(String modelId, Dimension dimension, Map<Long, Integer> idScopeMap) {
		// The model id must be numeric text; anything else throws NumberFormatException.
		this.modelId = Long.valueOf(modelId);
		this.dimension = dimension;
		this.idScopeMap = idScopeMap;
	}

	/** The ids of the members of every selected member's range, parents before children. */
	public Set<Long> getResolveScopeIds() {
		return resolve(modelId, dimension.getEntity(), idScopeMap);
	}

	/**
	 * The ids of the members (of the model's tree entity) of every member's range (none: the member
	 * alone), parents before children.
	 */
	public static Set<Long> resolve(Long modelId, String treeEntity, Map<Long, Integer> idScopeMap) {
		// Keeps first-seen order and holds a member covered by several ranges once; the order
		// follows the map's iteration.
		Set<Long> ids = new LinkedHashSet<>();
		// Each member's number is read from the member cache of the model and tree entity.
		idScopeMap.forEach((id, scope) -> new MembRangeItem(treeEntity, id,
				MemberReader.findMemberById(modelId, treeEntity, id).getNumber(),
				RangeEnum.getRangeByVal(scope == null ? RangeEnum.VALUE_10.getValue() : scope), false, modelId)
				.matchItems(item -> ids.add(item.getId())));
		return ids;
	}
}
