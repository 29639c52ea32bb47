package kd.fi.bcm.business.adjust.model;

import kd.fi.bcm.business.template.model.DimAndMemberPareEntry;
import kd.fi.bcm.business.template.model.Dimension;

/**
 * A dimension of an adjustment kept per line: a column of its sheet (the member is the line's).
 */
public class SpreadDimensionEntry extends DimAndMemberPareEntry {

	private static final long serialVersionUID = 1L;

	public SpreadDimensionEntry(Dimension dimension, String number, int seq) {
		// The member is null because each line of the sheet carries its own.
		super(dimension, number, seq, null);
	}
}
