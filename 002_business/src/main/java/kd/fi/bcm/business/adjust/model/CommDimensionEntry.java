package kd.fi.bcm.business.adjust.model;

import kd.fi.bcm.business.template.model.DimAndMemberPareEntry;
import kd.fi.bcm.business.template.model.Dimension;
import kd.fi.bcm.business.template.model.Member;

/**
 * A common dimension of an adjustment: one member for all its lines (picked on the page's fields).
 */
public class CommDimensionEntry extends DimAndMemberPareEntry {

	private static final long serialVersionUID = 1L;

	/**
	 * The member given here is the one every line of the adjustment shares.
	 */
	public CommDimensionEntry(Dimension dimension, String number, int seq, Member member) {
		super(dimension, number, seq, member);
	}
}
