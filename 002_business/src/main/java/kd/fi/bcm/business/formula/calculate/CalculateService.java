package kd.fi.bcm.business.formula.calculate;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.formula.model.VDmFormula;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.sql.MDResultSet;
import kd.fi.bcm.business.sql.SQLBuilder;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * Computes the formulas of financial data (disclosure and analysis datasets): the value of a
 * V_DM_V formula is read from the cube of its model, and the names a calculation expression
 * refers to are told apart from its functions and numbers.
 */
public class CalculateService {

	/** A name: a letter or underscore, then letters, digits, underscores or dots. */
	private static final Pattern NAME = Pattern.compile("[A-Za-z_][A-Za-z0-9_.]*");

	/** A reference to a field of a row the context holds: ROW@FIELD (ROW_list@FIELD sums a list of rows). */
	private static final Pattern REF = Pattern.compile("([A-Za-z_][A-Za-z0-9_]*)@([A-Za-z_][A-Za-z0-9_]*)");

	private static final kd.fi.bcm.common.log.WatchLogger LOG = kd.fi.bcm.common.log.BcmLogFactory.getWatchLogInstance(CalculateService.class);

	/** The context single formulas are computed in (null: none, for the V_DM_V reading). */
	private final kd.fi.bcm.business.formula.calculate.ctx.CalContext ctx;
	/**
	 * On unless setLog turns it off.
	 */
	private boolean log = true;

	public CalculateService() {
		this.ctx = null;
	}

	/** A service computing single formulas in the context (its rows, its model, year and period). */
	public CalculateService(kd.fi.bcm.business.formula.calculate.ctx.CalContext ctx) {
		this.ctx = ctx;
	}

	/** Whether each formula's result and failure is written to the log. */
	public void setLog(Boolean log) {
		// Null counts as false.
		this.log = Boolean.TRUE.equals(log);
	}

	/**
	 * The value of one formula text in the context: its function calls (Pn, GetDimAttr, LYV: a
	 * field of the context's "lastMergeRow", ESP: a share ratio in percent, the external formulas)
	 * computed, its references ROW@FIELD read from the rows the context holds under ROW (a
	 * ROW_list@FIELD summed over the list), then the whole evaluated (FelEngine). A missing value
	 * counts as 0; a result of zero is {@link kd.fi.bcm.common.BCMConstant#Zero}; a text is given
	 * as it is. A formula that cannot be computed gives the exception (it is not thrown).
	 */
	public Object singleCalculate(String formulaText) {
		try {
			Object value = evaluate(formulaText);
			if (log) {
				LOG.info(formulaText + " = " + value);
			}
			return value;
		} catch (RuntimeException e) {
			if (log) {
				LOG.error(formulaText + ": " + e.getMessage());
			}
			// The exception is the result, so callers tell a failure by its type.
			return e;
		}
	}

	private Object evaluate(String formulaText) {
		kd.fi.bcm.common.Pair<String, List<kd.fi.bcm.business.formula.model.IFormula>> parsed =
				new kd.fi.bcm.business.formula.express.ExpressParser().parse(formulaText, null);
		kd.fi.bcm.fel.FelEngine engine = new kd.fi.bcm.fel.FelEngine();
		for (int i = 0; i < parsed.p2.size(); i++) {
			// Call i's value is bound as variable _Fi by its place in the parsed list; a failing
			// call ends the whole evaluation.
			engine.setVariable("_F" + i, call(parsed.p2.get(i)));
		}
		StringBuilder expr = new StringBuilder();
		Matcher m = REF.matcher(parsed.p1);
		int last = 0;
		int refs = 0;
		// Each ROW@FIELD gets its own variable, even when repeated: "A@X+B_list@Y" becomes
		// "_R0+_R1".
		while (m.find()) {
			expr.append(parsed.p1, last, m.start());
			String var = "_R" + refs++;
			engine.setVariable(var, reference(m.group(1), m.group(2)));
			expr.append(var);
			last = m.end();
		}
		expr.append(parsed.p1.substring(last));
		Object value = engine.calculate(expr.toString());
		// Null or a BigDecimal zero of any scale (0.00 too) gives BCMConstant.Zero; zeros of other
		// types are returned as they are.
		if (value == null || value instanceof BigDecimal && ((BigDecimal) value).signum() == 0) {
			return kd.fi.bcm.common.BCMConstant.Zero;
		}
		return value;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private Object reference(String row, String field) {
		// Without a context every reference is 0.
		Object rows = ctx == null ? null : ctx.getProperty(row);
		if (rows instanceof List) {
			BigDecimal sum = BigDecimal.ZERO;
			for (Object r : (List) rows) {
				Object v = r instanceof Map ? ((Map) r).get(field) : null;
				// Missing and blank values are skipped; text that is no number throws
				// NumberFormatException and fails the formula.
				if (v != null && !v.toString().trim().isEmpty()) {
					sum = sum.add(new BigDecimal(v.toString().trim()));
				}
			}
			return sum;
		}
		Object v = rows instanceof Map ? ((Map) rows).get(field) : null;
		// A single row's value is given as it is, text included; missing gives 0.
		return v == null ? BigDecimal.ZERO : v;
	}

	/** The value of one call of the formula; its failure thrown. */
	private Object call(kd.fi.bcm.business.formula.model.IFormula f) {
		kd.fi.bcm.business.formula.model.Formula formula = (kd.fi.bcm.business.formula.model.Formula) f;
		if (ctx != null && ctx.getFormulaHandle() != null) {
			// The context's handle sees each call before it is computed, as in AbstractCalculate.
			ctx.getFormulaHandle().accept(formula);
		}
		List<kd.fi.bcm.business.formula.model.Formula> one = new ArrayList<>();
		one.add(formula);
		if (formula instanceof kd.fi.bcm.business.formula.model.PnFormula) {
			new PnCalculate().calculate(ctx, (List) one);
		} else if (formula instanceof kd.fi.bcm.business.formula.model.GetDimAttrFormula) {
			new GetDimAttrCalculate().calculate(ctx, (List) one);
		} else if (formula instanceof kd.fi.bcm.business.formula.model.external.ExternalFormula) {
			new kd.fi.bcm.business.formula.calculate.external.ExternalFormulaCalculate().calculate(ctx, (List) one);
		} else if (kd.fi.bcm.business.formula.model.FormulaEnum.LYV.getCode().equalsIgnoreCase(formula.getName())) {
			formula.setValue(lastValue(formula));
		} else if (formula instanceof kd.fi.bcm.business.formula.model.EspFormula) {
			formula.setValue(share(formula));
		} else {
			throw new KDBizException(String.format(ResManager.loadKDString("公式 %s 无法计算。", "CalculateService_2",
					"fi-bcm-business"), formula.getName()));
		}
		// A calculator may leave an exception as the value; it is thrown so the formula fails.
		if (formula.getValue() instanceof RuntimeException) {
			throw (RuntimeException) formula.getValue();
		}
		// A formula not computed or carrying a message fails the whole text.
		if (!formula.isComputed() || formula.getExceptionMsg() != null) {
			throw new KDBizException(formula + ": " + formula.getExceptionMsg());
		}
		return formula.getValue();
	}

	/** LYV(FIELD): the field's value in the context's merge row of the last period (none: 0). */
	private Object lastValue(kd.fi.bcm.business.formula.model.Formula formula) {
		Object row = ctx == null ? null : ctx.getProperty("lastMergeRow");
		// No last-period merge row, or no argument, gives 0.
		if (row == null || formula.getParamList().isEmpty()) {
			return BigDecimal.ZERO;
		}
		Object v = ((kd.fi.bcm.business.innertrade.model.IntrRow) row).getData().get(text(formula.getParamList().get(0)));
		return v == null ? BigDecimal.ZERO : v;
	}

	/**
	 * ESP(..., scenario, year, period, shareholder, investee): the confirmed share ratio (percent)
	 * of the shareholder in the investee in the scenario, year and period of the context's model;
	 * 0 when no relation holds or a shareholder or investee is blank.
	 */
	private Object share(kd.fi.bcm.business.formula.model.Formula formula) {
		List<kd.fi.bcm.business.formula.param.ParamItem> p = formula.getParamList();
		// The first two arguments are not read; fewer than seven, or a blank shareholder or
		// investee, gives 0 without a query.
		if (p.size() < 7 || text(p.get(5)).isEmpty() || text(p.get(6)).isEmpty()) {
			return BigDecimal.ZERO;
		}
		DynamicObject relation = QueryServiceHelper.queryOne("bcm_invrelation", "confirmscale", new QFilter[] {
				new QFilter("model", "=", ctx.getModelId()), new QFilter("scenario.number", "=", text(p.get(2))),
				new QFilter("year.number", "=", text(p.get(3))), new QFilter("period.number", "=", text(p.get(4))),
				new QFilter("shareholder.number", "=", text(p.get(5))), new QFilter("investeecompany.number", "=", text(p.get(6))),
				new QFilter("isdelete", "=", "0") });
		return relation == null || relation.getBigDecimal("confirmscale") == null ? BigDecimal.ZERO : relation.getBigDecimal("confirmscale");
	}

	private static String text(kd.fi.bcm.business.formula.param.ParamItem item) {
		Object v = item.getParam();
		// A string expression gives its value unchanged; other parameters their trimmed text.
		return v instanceof kd.fi.bcm.spread.formula.expr.StringExpr ? ((kd.fi.bcm.spread.formula.expr.StringExpr) v).getValue()
				: String.valueOf(v).trim();
	}

	/**
	 * The value of a V_DM_V formula: the sum of the cube cells of its member combination (a
	 * dimension named by its short number, several members of a dimension summed), 0 when the cube
	 * holds none; null for a text that is no V_DM_V formula. A model or dimension the formula names
	 * that does not exist is refused.
	 */
	public BigDecimal calculateVDmV(String formulaText) {
		VDmFormula formula = VDmFormula.parse(formulaText);
		if (formula == null) {
			return null;
		}
		DynamicObject model = QueryServiceHelper.queryOne("bcm_model", "number", new QFilter[] {
				new QFilter("shownumber", "=", formula.getModelShowNumber()).or("number", "=", formula.getModelShowNumber()) });
		if (model == null) {
			throw new KDBizException(String.format(ResManager.loadKDString("体系 %s 不存在。", "CalculateService_0",
					"fi-bcm-business"), formula.getModelShowNumber()));
		}
		String cube = model.getString("number");
		Map<String, String> shortToNumber = MemberReader.getDimensionShortNumber2NumberMap(cube);
		SQLBuilder sql = new SQLBuilder(cube);
		for (String item : formula.getExpression().split(",")) {
			String[] dm = VDmFormula.splitDimAndMemb(item);
			// Items without a dimension and member are passed over.
			if (dm.length < 2) {
				continue;
			}
			String dim = shortToNumber.get(dm[0]);
			// A dimension may also be named by its full number.
			if (dim == null && shortToNumber.containsValue(dm[0])) {
				dim = dm[0];
			}
			if (dim == null) {
				throw new KDBizException(String.format(ResManager.loadKDString("维度 %s 不存在。", "CalculateService_1",
						"fi-bcm-business"), dm[0]));
			}
			// Braces hold several members joined by ";": "E.{E01;E02}" filters E01 and E02.
			String members = dm[1].startsWith("{") && dm[1].endsWith("}") ? dm[1].substring(1, dm[1].length() - 1) : dm[1];
			sql.addFilter(dim, members.split(";"));
		}
		MDResultSet rs = OlapServiceHelper.queryData(sql);
		if (rs.getCount() == 0) {
			return BigDecimal.ZERO;
		}
		// Only the first row's amount is read.
		Object value = rs.getRows().get(0).get(SQLBuilder.MONEY);
		return value == null ? BigDecimal.ZERO : new BigDecimal(value.toString());
	}

	/**
	 * The names a calculation expression refers to ("A01+A02*2-ROUND(B1,2)" gives A01, A02, B1), in
	 * order: names followed by "(" are functions and are left out, numbers are no names.
	 */
	public Set<String> getVariables(String expression) {
		Set<String> names = new LinkedHashSet<>();
		if (expression == null) {
			return names;
		}
		Matcher m = NAME.matcher(expression);
		List<int[]> found = new ArrayList<>();
		while (m.find()) {
			// A name right after a digit is part of a number, e.g. the E3 of "2E3".
			boolean insideNumber = m.start() > 0 && Character.isDigit(expression.charAt(m.start() - 1));
			int next = m.end();
			// Spaces may come between a name and "(": "ROUND (B1,2)" is still a function.
			while (next < expression.length() && Character.isWhitespace(expression.charAt(next))) {
				next++;
			}
			boolean function = next < expression.length() && expression.charAt(next) == '(';
			if (!insideNumber && !function) {
				found.add(new int[] { m.start(), m.end() });
			}
		}
		for (int[] f : found) {
			// A name that recurs appears once, where it first occurs.
			names.add(expression.substring(f[0], f[1]));
		}
		return names;
	}
}
