package kd.fi.bcm.business.adjust.formula;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.fi.bcm.business.adjust.formula.handler.AbstractFormulaHandler;
import kd.fi.bcm.business.adjust.model.CalcLine;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.spread.formula.expr.BinaryOperationExpr;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;

/**
 * Rewrites the formulas of adjustment calculation lines: each function call of a formula whose
 * name a registered handler has (ignoring case) is replaced by what the handler makes of it for the
 * line, arguments first (innermost calls are rewritten before the calls around them).
 */
public final class AdjustFormulaParseHelper {

	/**
	 * Keys are upper-cased with the English locale, so lookups ignore case the same way whatever
	 * the default locale is.
	 */
	private static final Map<String, AbstractFormulaHandler> HANDLERS = new ConcurrentHashMap<>();

	private AdjustFormulaParseHelper() {
	}

	/** Registers the handler of the functions of its name (in place of one registered before). */
	public static void register(AbstractFormulaHandler handler) {
		HANDLERS.put(handler.getName().toUpperCase(Locale.ENGLISH), handler);
	}

	/** The expression with its function calls rewritten by their handlers, for the line. */
	public static Expression parseExpress(AdjustOperationContext ctx, Expression expr, CalcLine line) {
		// The tree is changed in place, but a handler may replace the top node, so callers must
		// use the returned expression.
		if (expr instanceof BinaryOperationExpr) {
			BinaryOperationExpr op = (BinaryOperationExpr) expr;
			// A null left side stays null; a null right side is passed on and comes back null.
			if (op.getLeft() != null) {
				op.setLeft(parseExpress(ctx, op.getLeft(), line));
			}
			op.setRight(parseExpress(ctx, op.getRight(), line));
			return op;
		}
		if (expr instanceof FunctionExpr) {
			FunctionExpr func = (FunctionExpr) expr;
			List<Expression> params = func.getParams();
			// Arguments are rewritten first, so a handler receives its call with arguments already
			// rewritten.
			for (int i = 0; i < params.size(); i++) {
				params.set(i, parseExpress(ctx, params.get(i), line));
			}
			AbstractFormulaHandler handler = HANDLERS.get(func.getFuncionName().toUpperCase(Locale.ENGLISH));
			// A call with no handler is kept, with its rewritten arguments.
			return handler == null ? func : handler.dealFormula(ctx, func, line);
		}
		return expr;
	}

	/**
	 * Walks the expression depth first (an operation's sides, a function's parameters before the
	 * function) and puts what the visitor returns for each part in its place; returns what the
	 * visitor returns for the whole.
	 */
	public static Expression walkExpress(Expression expr, java.util.function.Function<Expression, Expression> visitor) {
		// Changes the tree in place too; a visitor returning its argument keeps that part.
		if (expr instanceof BinaryOperationExpr) {
			BinaryOperationExpr op = (BinaryOperationExpr) expr;
			if (op.getLeft() != null) {
				op.setLeft(walkExpress(op.getLeft(), visitor));
			}
			if (op.getRight() != null) {
				op.setRight(walkExpress(op.getRight(), visitor));
			}
		} else if (expr instanceof FunctionExpr) {
			List<Expression> params = ((FunctionExpr) expr).getParams();
			for (int i = 0; i < params.size(); i++) {
				params.set(i, walkExpress(params.get(i), visitor));
			}
		}
		return visitor.apply(expr);
	}
}
