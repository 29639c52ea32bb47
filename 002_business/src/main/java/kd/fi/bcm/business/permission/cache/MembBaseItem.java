package kd.fi.bcm.business.permission.cache;

/**
 * A member a permission is set on, with the range of members the permission covers: the member
 * (mId, number) of a member-tree entity in a model, or, for a custom item, a custom property value
 * whose members the permission covers; schemeId names the tree structure (consolidation scheme) to
 * read, when there is one.
 */
public class MembBaseItem {

	private final String entityNum;
	private final Long mId;
	private final String number;
	/**
	 * A stored RangeEnum value, or 0 when a range item was given no range.
	 */
	private final int range;
	private final boolean custom;
	private final Long modelId;
	private final Long schemeId;

	public MembBaseItem(String entityNum, Long mId, String number, int range, boolean custom, Long modelId,
			Long schemeId) {
		this.entityNum = entityNum;
		this.mId = mId;
		this.number = number;
		this.range = range;
		this.custom = custom;
		this.modelId = modelId;
		this.schemeId = schemeId;
	}

	public String getEntityNum() {
		return entityNum;
	}

	public Long getmId() {
		return mId;
	}

	public String getNumber() {
		return number;
	}

	/** The range code: which members around the item the permission covers. */
	public int getRange() {
		return range;
	}

	/** Whether the item is a custom property value rather than a member. */
	public boolean isCustom() {
		return custom;
	}

	public Long getModelId() {
		return modelId;
	}

	public Long getSchemeId() {
		return schemeId;
	}

	/** The text that names the item and its range (a cache key). */
	public String key() {
		// The number is not part of the key. Null parts appear as "null", e.g.
		// "ent#10#20#false#1#null".
		return String.join("#", entityNum, String.valueOf(mId), String.valueOf(range), String.valueOf(custom),
				String.valueOf(modelId), String.valueOf(schemeId));
	}
}
