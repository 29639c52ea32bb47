package kd.bos.olap.dataSources;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in of the host's aggregation item: the member on the left (of the command's main
 * dimension) gets, for every combination of the other dimensions in the command's scope, its
 * children's values folded with their operators in order (see {@link AggPair}). When no child has
 * a value the left member's cell is cleared.
 */
public class AggExpressionItem extends ExpressionItem {

	private final List<AggPair> expressRight = new ArrayList<>();

	public List<AggPair> getExpressRight() {
		return expressRight;
	}

	@Override
	public String toString() {
		return getExpressLeft() + " = agg" + expressRight;
	}
}
