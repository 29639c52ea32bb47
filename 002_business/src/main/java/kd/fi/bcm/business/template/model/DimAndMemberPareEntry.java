package kd.fi.bcm.business.template.model;

import java.io.Serializable;

/**
 * A dimension with the member set for it (none yet: null), as a template or an adjustment keeps
 * them; its number is the sign the page knows it by (the dimension's number, or "bcm_mergenode"
 * for the merge node), its seq its place.
 */
public class DimAndMemberPareEntry implements Serializable {

	private static final long serialVersionUID = 1L;

	private final Dimension dimension;
	private final String number;
	private final int seq;
	/**
	 * Only the member (and the id) can change after construction. The dimension, number and seq
	 * are fixed.
	 */
	private Member member;

	public DimAndMemberPareEntry(Dimension dimension, String number, int seq, Member member) {
		this.dimension = dimension;
		this.number = number;
		this.seq = seq;
		this.member = member;
	}

	public Dimension getDimension() {
		return dimension;
	}

	/** The id of the entry's row when its layout is saved; 0 for a new one. */
	private long id;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	/** The name of the entry's dimension (a sheet column's title). */
	public String getName() {
		// A null dimension gives a null name instead of failing.
		return dimension == null ? null : dimension.getName();
	}

	public String getNumber() {
		return number;
	}

	public int getSeq() {
		return seq;
	}

	public Member getMember() {
		return member;
	}

	public void setMember(Member member) {
		this.member = member;
	}

	@Override
	public String toString() {
		// The member prints as its number. For example, number "Entity" with member number "E01"
		// gives "Entity=E01"; with no member it gives "Entity=null".
		return number + "=" + member;
	}
}
