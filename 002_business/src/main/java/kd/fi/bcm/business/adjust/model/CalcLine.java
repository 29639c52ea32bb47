package kd.fi.bcm.business.adjust.model;

import java.util.Collections;
import java.util.Map;

/**
 * A calculation line of an adjustment template: its row, the formula of its amount and the members
 * of its dimensions (dimension number to member number) the formula's functions read in.
 */
public class CalcLine {

	private final int row;
	private final String formula;
	private final Map<String, String> members;

	public CalcLine(int row, String formula, Map<String, String> members) {
		this.row = row;
		this.formula = formula;
		// A null map reads as empty, so every member lookup then gives null. The unmodifiable view
		// still reflects later changes to the map passed in.
		this.members = members == null ? Collections.emptyMap() : Collections.unmodifiableMap(members);
	}

	public int getRow() {
		return row;
	}

	public String getFormula() {
		return formula;
	}

	/** The member (its number) of the dimension on the line; null when the line has none. */
	public String getMember(String dimNumber) {
		return members.get(dimNumber);
	}
}
