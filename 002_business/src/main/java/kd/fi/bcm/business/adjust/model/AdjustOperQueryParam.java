package kd.fi.bcm.business.adjust.model;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * What an adjustment operation reads of the adjustments it works on: the fields of the headers
 * (bcm_rptadjust) and of their entries (bcm_rptadjustdata), every field when none is named; whether
 * the entries are read at all; and how many adjustments are read and handled together in one group
 * (0: the default size).
 */
public class AdjustOperQueryParam {

	/** The group size used when none is given. */
	public static final int DEFAULT_GROUP_SIZE = 500;

	/**
	 * When false, the groups hand out no entry rows at all.
	 */
	private final boolean needEntry;
	private final int groupSize;
	/**
	 * Insertion order is kept, so the selector lists fields in the order they were added; a field
	 * added twice appears once.
	 */
	private final Set<String> adjustFields = new LinkedHashSet<>();
	private final Set<String> entryFields = new LinkedHashSet<>();

	public AdjustOperQueryParam(boolean needEntry, int groupSize) {
		this.needEntry = needEntry;
		this.groupSize = groupSize;
	}

	public boolean isNeedEntry() {
		return needEntry;
	}

	/** The number of adjustments of one group. */
	public int getGroupSize() {
		// Zero or a negative size falls back to the default, so -3 gives 500.
		return groupSize > 0 ? groupSize : DEFAULT_GROUP_SIZE;
	}

	public boolean hasAdjustField() {
		return !adjustFields.isEmpty();
	}

	public void addAdjustField(String field) {
		adjustFields.add(field);
	}

	/** The header fields to read, joined by commas; every field when none was named. */
	public String getAdjustSelector() {
		return String.join(",", adjustFields);
	}

	public boolean hasEntryField() {
		return !entryFields.isEmpty();
	}

	public void addEntryField(String field) {
		entryFields.add(field);
	}

	/** The entry fields to read, joined by commas; every field when none was named. */
	public String getEntrySelector() {
		return String.join(",", entryFields);
	}
}
