package kd.fi.bcm.business.template.model;

import java.io.Serializable;

import kd.fi.bcm.business.scheme.Dimension;

/**
 * A viewpoint dimension of a template: a dimension fixed for the whole report, with the member it
 * is fixed to (null when the setting names none).
 */
public class ViewPointDimensionEntry implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The import makes this the scheme package's Dimension, not the one in this package.
	 */
	private final Dimension dimension;
	private final Member member;

	public ViewPointDimensionEntry(Dimension dimension, Member member) {
		this.dimension = dimension;
		// Both fields are fixed at construction.
		this.member = member;
	}

	public Dimension getDimension() {
		return dimension;
	}

	public Member getMember() {
		return member;
	}
}
