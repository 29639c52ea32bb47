package kd.bos.olap.dataSources;

import java.util.Map;
import java.util.function.Function;

import kd.bos.olap.engine.LambdaExpression;

/**
 * Stand-in of the host's lambda expression item: the cells named by the left side
 * ({@code "dim@member,dim2@member2"}) get the value of the expression, worked out for every cell of
 * the command's scope; the expression reads other cells relative to the one written. Subclasses
 * parse the expression in their language.
 */
public abstract class AbstractLambdaExpressionItem extends ExpressionItem {

	private String expression;

	public String getExpression() {
		return expression;
	}

	public void setExpression(String expression) {
		this.expression = expression;
	}

	/**
	 * Parses the expression; {@code coordinates} turns a cell reference's text into dimension to
	 * member.
	 */
	public abstract LambdaExpression compile(Function<String, Map<String, String>> coordinates);

	@Override
	public String toString() {
		return getExpressLeft() + " = " + expression;
	}
}
