package kd.fi.bcm.business.bizrule.logicconfig.expression;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One condition row of a calculation logic of a visually configured business rule: the members of
 * a dimension of the run's context the logic runs for ("=": the context's member is one of them,
 * "!=": it is none of them), with the brackets around it and the link ("and"/"or") to the next row.
 */
public class BizRuleIfCondition implements Serializable {

	/**
	 * Changing this makes rows serialized under the current value unreadable.
	 */
	private static final long serialVersionUID = 1L;

	/** The condition holds when the context's member is one of the members. */
	public static final String OPERATOR_IN = "=";
	/** The condition holds when the context's member is none of the members. */
	public static final String OPERATOR_NOT_IN = "!=";
	public static final String LOGIC_AND = "and";
	public static final String LOGIC_OR = "or";

	private String leftBracket;
	private String dimension;
	private String operator;
	private List<String> members;
	private String rightBracket;
	private String logic;

	/**
	 * The members start as an empty list, not null.
	 */
	public BizRuleIfCondition() {
		this.members = new ArrayList<>();
	}

	public BizRuleIfCondition(String leftBracket, String dimension, String operator, List<String> members,
			String rightBracket, String logic) {
		// Null brackets become "" here; the setters keep whatever they are given, null included.
		this.leftBracket = leftBracket == null ? "" : leftBracket;
		this.dimension = dimension;
		this.operator = operator;
		// Copied, so later changes to the caller's list do not reach the condition; null becomes
		// empty.
		this.members = members == null ? new ArrayList<>() : new ArrayList<>(members);
		this.rightBracket = rightBracket == null ? "" : rightBracket;
		// Kept as given; null is not replaced by "and" here.
		this.logic = logic;
	}

	/** The opening brackets before the condition ("", "(", "((" ...). */
	public String getLeftBracket() {
		return leftBracket;
	}

	public void setLeftBracket(String leftBracket) {
		this.leftBracket = leftBracket;
	}

	/** The number of the dimension the condition tests. */
	public String getDimension() {
		return dimension;
	}

	public void setDimension(String dimension) {
		this.dimension = dimension;
	}

	public String getOperator() {
		return operator;
	}

	public void setOperator(String operator) {
		this.operator = operator;
	}

	/** The numbers of the members the context's member is compared with. */
	public List<String> getMembers() {
		return members;
	}

	public void setMembers(List<String> members) {
		this.members = members;
	}

	/** The closing brackets after the condition. */
	public String getRightBracket() {
		return rightBracket;
	}

	public void setRightBracket(String rightBracket) {
		this.rightBracket = rightBracket;
	}

	/** How the condition joins the next one: "and" (the default) or "or". */
	public String getLogic() {
		return logic;
	}

	public void setLogic(String logic) {
		this.logic = logic;
	}
}
