package kd.bos.olap.metadata;

import kd.bos.olap.common.MembersKey;

/**
 * Stand-in of the host's metadata builder that keys the rows of a cell set by member numbers
 * (strings). A cell set read with it has one {@link MembersKey} per row, holding the member
 * numbers of the selected dimensions in the order they were selected.
 */
public final class StringMetadataBuilder {

	public static final StringMetadataBuilder INSTANCE = new StringMetadataBuilder();

	private StringMetadataBuilder() {
	}

	/** The key of one row: the member numbers, in the order of the cell set's dimensions. */
	public MembersKey buildKey(String[] members) {
		return new MembersKey(members.clone());
	}
}
