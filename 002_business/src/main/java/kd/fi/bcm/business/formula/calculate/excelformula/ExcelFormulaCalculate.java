package kd.fi.bcm.business.formula.calculate.excelformula;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.param.ParamItem;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.spread.formula.expr.BinaryOperationExpr;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;
import kd.fi.bcm.spread.formula.expr.NumberExpr;
import kd.fi.bcm.spread.formula.expr.StringExpr;
import kd.fi.bcm.spread.formula.expr.VarExpr;
import kd.fi.bcm.spread.formula.util.AreaReference;
import kd.fi.bcm.spread.formula.util.CellReference;

/**
 * Computes the calls of one spreadsheet function over the values of a sheet's cells, one call at a
 * time. An argument that names an area of cells ("A1:B2") is handed to the call as an
 * {@link AreaReference}; {@link #calcExpr(Object)} gives the value of any other argument: a text, a
 * number, a cell's value, or a sum, difference, product, quotient or join of those.
 */
public abstract class ExcelFormulaCalculate {

	private Map<String, Object> cellValues = new HashMap<>(16);

	/**
	 * Computes the calls over the cell values (keyed by cell position such as "B3"); each call gets
	 * its value or its exception.
	 */
	public void calculate(List<? extends IFormula> formulas, Map<String, Object> cells) {
		this.cellValues = new HashMap<>(16);
		if (cells != null) {
			cells.forEach((k, v) -> cellValues.put(CellReference.plain(k).toUpperCase(Locale.ENGLISH), v));
		}
		for (IFormula f : formulas) {
			List<ParamItem> params = f.getParamList();
			for (int i = 0; i < params.size(); i++) {
				ParamItem p = params.get(i);
				Object raw = p == null ? null : p.getParam();
				String text = raw instanceof VarExpr ? ((VarExpr) raw).getName() : raw instanceof String ? (String) raw : null;
				if (text != null && AreaReference.isArea(text)) {
					params.set(i, new ParamItem(new AreaReference(text)));
				}
			}
			try {
				calculateFormula(f);
			} catch (RuntimeException e) {
				f.setException(e);
			}
		}
	}

	/** Computes one call and writes its value or exception back. */
	protected abstract void calculateFormula(IFormula f);

	/**
	 * The value of an argument (a ParamItem or a parsed expression): a text, a number, the value of
	 * the cell it names, or the result of an operation of those; an Exception when it cannot be
	 * computed (a call nested in the argument, an operation on a non-number).
	 */
	protected Object calcExpr(Object exprParam) {
		Object param = exprParam instanceof ParamItem ? ((ParamItem) exprParam).getParam() : exprParam;
		if (param == null) {
			return null;
		}
		if (param instanceof StringExpr) {
			return ((StringExpr) param).getValue();
		}
		if (param instanceof NumberExpr) {
			return ((NumberExpr) param).getValue();
		}
		if (param instanceof VarExpr || param instanceof String) {
			String name = param instanceof VarExpr ? ((VarExpr) param).getName() : ((String) param).trim();
			String cell = CellReference.plain(name);
			if (ExcelUtils.isPos(cell)) {
				return getRefValue(cell.toUpperCase(Locale.ENGLISH), new ParamItem(cell));
			}
			return name;
		}
		if (param instanceof BinaryOperationExpr) {
			BinaryOperationExpr b = (BinaryOperationExpr) param;
			Object left = b.getLeft() == null ? BigDecimal.ZERO : calcExpr(b.getLeft());
			Object right = calcExpr(b.getRight());
			if (left instanceof Exception) {
				return left;
			}
			if (right instanceof Exception) {
				return right;
			}
			return operate(b.getOperator(), left, right);
		}
		if (param instanceof FunctionExpr) {
			return new KDBizException(String.format(ResManager.loadKDString("参数中的函数%s须先计算。", "ExcelFormulaCalculate_0",
					"fi-bcm-business"), ((FunctionExpr) param).getFuncionName()));
		}
		return param.toString();
	}

	/** The value of a cell of the sheet; null when the cell is empty. */
	protected Object getRefValue(String cell, ParamItem item) {
		return cellValues.get(cell);
	}

	private static Object operate(String op, Object left, Object right) {
		if ("&".equals(op)) {
			return (left == null ? "" : left.toString()) + (right == null ? "" : right.toString());
		}
		BigDecimal l = number(left);
		BigDecimal r = number(right);
		if (l == null || r == null) {
			return new KDBizException(String.format(ResManager.loadKDString("[%1$s]或[%2$s]不是数字。", "ExcelFormulaCalculate_1",
					"fi-bcm-business"), left, right));
		}
		switch (op) {
		case "+":
			return l.add(r);
		case "-":
			return l.subtract(r);
		case "*":
			return l.multiply(r);
		case "/":
			if (r.signum() == 0) {
				return new KDBizException(ResManager.loadKDString("除数不能为0。", "ExcelFormulaCalculate_2", "fi-bcm-business"));
			}
			return l.divide(r, MathContext.DECIMAL64);
		default:
			return new KDBizException(String.format(ResManager.loadKDString("参数中不能使用运算符%s。", "ExcelFormulaCalculate_3",
					"fi-bcm-business"), op));
		}
	}

	private static BigDecimal number(Object v) {
		if (v == null) {
			return BigDecimal.ZERO;
		}
		if (v instanceof BigDecimal) {
			return (BigDecimal) v;
		}
		try {
			return new BigDecimal(v.toString().trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
