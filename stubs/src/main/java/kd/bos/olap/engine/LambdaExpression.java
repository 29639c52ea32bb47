package kd.bos.olap.engine;

import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * Stand-in of the host's compiled lambda expression of a computing command. It names the cells
 * it reads (dimension to member, relative to the cell being computed) and works out its value from
 * them.
 */
public interface LambdaExpression {

	/** The cell references written literally in the expression. */
	List<Map<String, String>> references();

	/** The value for one cell; {@code cells} reads a referenced cell (null when empty). */
	Object evaluate(Function<Map<String, String>, Object> cells);
}
