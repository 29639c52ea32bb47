package kd.fi.bcm.common.enums;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The kinds of adjustment pages (the custom parameter "opentype" of an adjustment's page) and the
 * process members an adjustment of each kind may be made in:
 * <ul>
 * <li>RPT ("rpt"): adjustments of an org's own report (RAdj on any org; DADJ and DEJE on a group);</li>
 * <li>ERPT ("erpt"): eliminations and consolidation adjustments kept on an org's place under its
 * parent (EJE, ADJ, CADJ, CCADJ);</li>
 * <li>RPTLEAF / RPTNOLEAF: the processes of an RPT page whose org is a leaf (it only has its own
 * report) / is a group.</li>
 * </ul>
 */
public enum AdjustTypeEnum {

	/**
	 * RPT and RPTNOLEAF allow the same processes.
	 */
	RPT("rpt", "RAdj", "DADJ", "DEJE"),
	ERPT("erpt", "EJE", "ADJ", "CADJ", "CCADJ"),
	/**
	 * A leaf org has only its own report, so only RAdj is allowed.
	 */
	RPTLEAF("rptleaf", "RAdj"),
	RPTNOLEAF("rptnoleaf", "RAdj", "DADJ", "DEJE");

	private final String value;
	private final List<String> numbers;

	AdjustTypeEnum(String value, String... numbers) {
		this.value = value;
		// Unmodifiable, because callers share this one list and must not change it.
		this.numbers = Collections.unmodifiableList(Arrays.asList(numbers));
	}

	/** The code of the kind (the value of "opentype"). */
	public String getValue() {
		return value;
	}

	/** The numbers of the process members an adjustment of the kind may be made in. */
	public List<String> getNumbers() {
		return numbers;
	}

	/** The kind of the code, or null when no kind has it. */
	public static AdjustTypeEnum getAdjustTypeByVal(String value) {
		// The match is exact and case-sensitive: "RPT" or null gives null.
		for (AdjustTypeEnum type : values()) {
			if (type.value.equals(value)) {
				return type;
			}
		}
		return null;
	}
}
