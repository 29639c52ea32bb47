package kd.fi.bcm.spread.formula.expr;

import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;

/**
 * A function call in a formula: its name as written and its arguments, which may be replaced.
 */
public class FunctionExpr extends Expression {

	private final String funcionName;
	private final List<Expression> params;

	public FunctionExpr(String funcionName, List<Expression> params) {
		this.funcionName = funcionName;
		// The arguments are copied, so the caller's list and this node do not share later changes.
		this.params = new ArrayList<>(params);
	}

	public String getFuncionName() {
		return funcionName;
	}

	/** The arguments in order (the list itself, so an argument can be replaced in place). */
	public List<Expression> getParams() {
		return params;
	}

	/** The arguments in order (the same list as {@link #getParams()}). */
	public List<Expression> getParameters() {
		// A replacement made through either getter is seen through both.
		return params;
	}

	@Override
	public String toString() {
		// Arguments are joined by ',' without spaces, for example SUM(A1,B1).
		StringJoiner args = new StringJoiner(",", funcionName + "(", ")");
		for (Expression p : params) {
			args.add(p.toString());
		}
		return args.toString();
	}
}
