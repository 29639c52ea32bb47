package kd.fi.bcm.common.enums;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Where an entry row of an adjustment (bcm_rptadjustdata.entrysource) comes from: typed in, created
 * automatically by the data integration, the investment work papers or the reconciliation check (and
 * the linked rows these create), created by a business rule, or linked by hand.
 */
public enum EntrySourceEnum {

	MANUAL(0),
	AUTOCREATE(1),
	INVLINKAGECREATE(2),
	INVAUTOCREATE(3),
	CHECKAUTOCREATE(4),
	CHECKLINKAGECREATE(5),
	RULECREATE(6),
	MANUALLINKAGECREATE(7);

	/**
	 * This list splits values() in two. A constant added to the enum counts as a row an entry page
	 * keeps unless it is also added here.
	 */
	private static final List<EntrySourceEnum> LINK_LIST = Arrays.asList(INVLINKAGECREATE, CHECKLINKAGECREATE,
			MANUALLINKAGECREATE);

	private final int value;

	EntrySourceEnum(int value) {
		this.value = value;
	}

	/** The code kept in entrysource. */
	public int getValue() {
		return value;
	}

	/** The codes of the rows that linkage created. */
	public static List<Integer> getLinkList() {
		return LINK_LIST.stream().map(e -> e.value).collect(Collectors.toList());
	}

	/** The codes (as text, as the column is read) of the rows not made by linkage: those an entry page keeps itself. */
	public static List<String> getEntrySources() {
		// Every constant falls in exactly one of this list and getLinkListToString: "0", "1", "3",
		// "4", "6" here and "2", "5", "7" there.
		return Arrays.stream(values()).filter(e -> !LINK_LIST.contains(e)).map(e -> Integer.toString(e.value))
				.collect(Collectors.toList());
	}

	/** The codes (as text, as the column is read) of the rows that linkage created. */
	public static List<String> getLinkListToString() {
		return LINK_LIST.stream().map(e -> Integer.toString(e.value)).collect(Collectors.toList());
	}
}
