package kd.fi.bcm.business.bizrule.logicconfig.expression;

import java.io.Serializable;

/**
 * One scope row of a calculation logic of a visually configured business rule: a member of a
 * dimension and the range of members it stands for (see RangeEnum: the member itself, its children,
 * its descendants, itself and its descendants, its leaves). The logic's formulas are worked out for
 * every cell of the scope.
 */
public class BizRuleScope implements Serializable {

	private static final long serialVersionUID = 1L;

	private String dimension;
	private String member;
	/**
	 * With the no-argument constructor the range is 0, which BizRuleComponentScope treats as the
	 * member alone.
	 */
	private int range;

	/**
	 * A bean deserializer needs this constructor and the setters to fill a row from its JSON.
	 */
	public BizRuleScope() {
	}

	public BizRuleScope(String dimension, String member, int range) {
		this.dimension = dimension;
		this.member = member;
		this.range = range;
	}

	/** The number of the dimension. */
	public String getDimension() {
		return dimension;
	}

	public void setDimension(String dimension) {
		this.dimension = dimension;
	}

	/** The number of the member. */
	public String getMember() {
		return member;
	}

	public void setMember(String member) {
		this.member = member;
	}

	/** The range of the member (a RangeEnum value). */
	public int getRange() {
		return range;
	}

	public void setRange(int range) {
		this.range = range;
	}
}
