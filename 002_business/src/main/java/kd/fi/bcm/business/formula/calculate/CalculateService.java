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
			if (dm.length < 2) {
				continue;
			}
			String dim = shortToNumber.get(dm[0]);
			if (dim == null && shortToNumber.containsValue(dm[0])) {
				dim = dm[0];
			}
			if (dim == null) {
				throw new KDBizException(String.format(ResManager.loadKDString("维度 %s 不存在。", "CalculateService_1",
						"fi-bcm-business"), dm[0]));
			}
			String members = dm[1].startsWith("{") && dm[1].endsWith("}") ? dm[1].substring(1, dm[1].length() - 1) : dm[1];
			sql.addFilter(dim, members.split(";"));
		}
		MDResultSet rs = OlapServiceHelper.queryData(sql);
		if (rs.getCount() == 0) {
			return BigDecimal.ZERO;
		}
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
			boolean insideNumber = m.start() > 0 && Character.isDigit(expression.charAt(m.start() - 1));
			int next = m.end();
			while (next < expression.length() && Character.isWhitespace(expression.charAt(next))) {
				next++;
			}
			boolean function = next < expression.length() && expression.charAt(next) == '(';
			if (!insideNumber && !function) {
				found.add(new int[] { m.start(), m.end() });
			}
		}
		for (int[] f : found) {
			names.add(expression.substring(f[0], f[1]));
		}
		return names;
	}
}
