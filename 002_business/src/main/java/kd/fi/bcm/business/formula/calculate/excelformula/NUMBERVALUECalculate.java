/*
 * Implements the spreadsheet NUMBERVALUE function, which turns a text value into a BigDecimal
 * using an optional decimal separator and an optional group separator. calculateFormula checks the
 * argument count and evaluates only the first argument, through the overridden calcExpr. It takes
 * the first character of the second and third arguments as the separators, validates where they
 * sit, rewrites the text into plain decimal notation and passes it to calculatePercent, which
 * strips trailing percent signs and scales the parsed number. Failures are recorded on the formula
 * through setException or setValue rather than thrown.
 */
package kd.fi.bcm.business.formula.calculate.excelformula;

import java.math.BigDecimal;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.param.ParamItem;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.spread.formula.util.AreaReference;
import kd.fi.bcm.spread.formula.util.CellReference;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * NUMBERVALUE Excel Formula calculator
 */
public class NUMBERVALUECalculate extends ExcelFormulaCalculate {

	/**
	 * 公式计算
	 * 一次计算 一个NUMBERVALUE函数
	 *
	 */
	@Override
	protected void calculateFormula(final IFormula f) {

		if (invalidParam(f)) {
			return;
		}

		String text = "";
		String decimalSeparator="";
		String groupSeparator="";
		// Arguments are positional: index 0 is the text, 1 the decimal separator and 2 the group
		// separator, and a missing or empty separator stays as the empty string. A null argument
		// stops the calculation and reports its zero-based index.
		for (int i = 0; i < f.getParamList().size(); i++) {
			ParamItem param = f.getParamList().get(i);
			if (param == null) {
				f.setException(new KDBizException(String.format(ResManager.loadKDString("第%s个参数值不允许为空!", "NUMBERVALUECalculate_5", "fi-bcm-business", new Object[0]), i)));
				return;
			}
			if (i == 0) {
				// Only the text argument is evaluated, so it may be a cell or an expression; a
				// null result makes the function return zero rather than fail.
				Object result = calcExpr(param);
				if (invalidResult(f, result)){
					return;
				}
				text = result.toString();
			}
			if (i == 1 && StringUtils.isNotEmpty(param.toString())) {
				decimalSeparator=param.toString().substring(0,1);
			}
			if (i == 2 && StringUtils.isNotEmpty(param.toString())) {
				groupSeparator=param.toString().substring(0,1);
			}
		}

		// Example: text "1.234,5" with decimal "," and group "." passes the checks (one comma, dot
		// before it), loses the dot to give "1234,5", then becomes "1234.5".
		if (invalidDecimalAndGroup(f, text, decimalSeparator, groupSeparator)){
			return;
		}
		// 去掉空格和分组分隔符
		text = text.replace(" ","").replace(groupSeparator,"");
		// Swapping the decimal separator for "." must come after group separators are removed;
		// with decimal "," and group "." the other order would turn "1.234,5" into "1.234.5" and
		// then strip every dot.
		if (StringUtils.isNotEmpty(decimalSeparator)) {
			text = text.replace(decimalSeparator, ".");
		}

		calculatePercent(f, text);

	}

	/**
	 * One to three arguments are accepted; an empty or missing list, or more than three arguments,
	 * sets an exception and stops the calculation.
	 */
	private  boolean invalidParam(IFormula f) {
		if (CollectionUtils.isEmpty(f.getParamList())) {
			f.setException(new KDBizException(ResManager.loadKDString("参数不允许为空!", "NUMBERVALUECalculate_1", "fi-bcm-business", new Object[0])));
			return true;
		} else if (f.getParamList().size() > 3) {
			f.setException(new KDBizException(ResManager.loadKDString("参数不允许超过3个!", "NUMBERVALUECalculate_2", "fi-bcm-business", new Object[0])));
			return true;
		}
		return false;
	}

	/**
	 * A null evaluation result yields a value of zero, and an Exception returned in place of a
	 * value becomes the formula's exception.
	 */
	private static boolean invalidResult(IFormula f, Object result) {
		if (result == null) {
			f.setValue(BigDecimal.ZERO);
			return true;
		}
		if (result instanceof Exception) {
			f.setException((Exception) result);
			return true;
		}
		return false;
	}

	/**
	 * Text with more than one decimal separator is rejected; the count is the number of characters
	 * lost when all occurrences are removed, so "1,2,3" with "," loses two. A group separator
	 * whose first occurrence comes after the first decimal separator is also rejected.
	 */
	private boolean invalidDecimalAndGroup(IFormula f, String text, String decimalSeparator, String groupSeparator) {
		// 分组分隔符或小数分隔符出现的位置顺序，分组分隔符必须在小数分隔符之前
		if (decimalSeparator!=null) {
			if (text.length() - text.replace(decimalSeparator, "").length() > 1) {
				f.setException(new KDBizException(String.format(ResManager.loadKDString("小数分隔符[%s]不允许有多个", "NUMBERVALUECalculate_3", "fi-bcm-business", new Object[0]), decimalSeparator)));
				return true;
			}
			if (groupSeparator != null && text.indexOf(decimalSeparator) >= 0 && text.indexOf(groupSeparator) > text.indexOf(decimalSeparator)) {
				f.setValue(new KDBizException(String.format(ResManager.loadKDString("分组分隔符[%1$s]不允许在小数分隔符[%2$s]后面", "NUMBERVALUECalculate_4", "fi-bcm-business", new Object[0]), groupSeparator, decimalSeparator)));
				return true;
			}
		}
		return false;
	}

	/**
	 * Each trailing "%" divides the number by 100, so "12%" gives 0.12 and "50%%" gives 0.005. A
	 * "%" anywhere but the end, as in "1%2", is a format error.
	 */
	private void calculatePercent(IFormula f, String text) {
		// 百分号%数量，如果是1%，则返回是0.01
		int countPercent =0;
		while (text.contains("%")) {
			if(text.lastIndexOf("%")!=text.length()-1) {
				f.setValue(new KDBizException(String.format(ResManager.loadKDString("文本内容[%s]格式不正确，无法转成数字", "NUMBERVALUECalculate_6", "fi-bcm-business", new Object[0]), text)));
				return;
			}
			text = text.substring(0, text.length() - 1);
			countPercent++;
		}

		try {
			// Parsing expects "." as the decimal point, so a custom decimal separator is converted
			// to it before this point; malformed text makes this throw and the formula gets the format error.
			BigDecimal value = new BigDecimal(text);
			for (int i = 0; i < countPercent; i++) {
				// Dividing by 100 always gives a terminating decimal, so this divide without a
				// scale cannot fail on a non-terminating expansion.
				value = value.divide(BigDecimal.valueOf(100));
			}
			f.setValue(value);
		} catch (Exception e) {
			f.setValue(new KDBizException(String.format(ResManager.loadKDString("文本内容[%s]格式不正确，无法转成数字", "NUMBERVALUECalculate_6", "fi-bcm-business", new Object[0]), text)));
		}
	}

	/**
	 * 区域参数只取单个单元格的值，区域包含多个单元格时返回null
	 */
	@Override
	protected Object calcExpr(Object exprParam) {
		Object param = ((ParamItem) exprParam).getParam();
		// A single-cell range is converted to its column/row position string and read as a cell
		// reference; any parameter that is not a range uses the parent evaluation.
		if (param instanceof AreaReference) {
			CellReference[] area = ((AreaReference) param).getCells();
			if (area.length > 1) {
				return null;
			}
			String cell = ExcelUtils.xy2Pos(area[0].getCol(), area[0].getRow());
			return getRefValue(cell, new ParamItem(cell));
		}

		return super.calcExpr(exprParam);
	}

}
