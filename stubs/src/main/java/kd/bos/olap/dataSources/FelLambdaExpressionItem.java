package kd.bos.olap.dataSources;

import java.util.Map;
import java.util.function.Function;

import kd.bos.olap.engine.FelExpression;
import kd.bos.olap.engine.LambdaExpression;

/**
 * Stand-in of the host's lambda item written in FEL, the formula language of computing commands:
 * numbers, strings, {@code + - * / %}, comparisons, {@code && || !}, {@code ?:}, and the functions
 * {@code v('dim@member,...')} (also {@code value}) reading a cell, {@code round(x, n)},
 * {@code abs}, {@code min}, {@code max}. See {@link FelExpression}.
 */
public class FelLambdaExpressionItem extends AbstractLambdaExpressionItem {

	@Override
	public LambdaExpression compile(Function<String, Map<String, String>> coordinates) {
		return FelExpression.parse(getExpression(), coordinates);
	}
}
