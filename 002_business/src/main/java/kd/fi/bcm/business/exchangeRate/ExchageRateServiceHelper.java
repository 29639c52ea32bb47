package kd.fi.bcm.business.exchangeRate;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.model.ResultBox;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * Exchange rates: the rate table (bcm_exchagerate) and its copy in the model's cube, and the rate
 * formulas.
 * <p>
 * <b>The rate table.</b> A row is one rate pair of a rate plan in a period: model, scene (0 for the
 * shared scenarios of a plan that shares them), fy, period, entity (the rate plan, an org node
 * flagged isexchangerate), source (a currency of the Process dimension under TCF) and target (a
 * currency of the Currency dimension), and one decimal per rate column: beginyear, boyaveragerate,
 * boyuserdefinedrate, boyuserdefinedrate1..10 (the beginning-of-year rates), periodend, average,
 * userdefine, userdefinedrate1..10, with its precision, whether it has a mutual (reverse) row
 * (mutual), the row it was derived from (fromid, for a reverse row), the route of a triangle rate
 * (triangle, "A -> M -> B"; blank for an entered rate) and its order (eseq).
 * <p>
 * <b>The cube.</b> Each rate column of a row is one cell of the model's cube, measure FMONEY, at:
 * Scenario = the scenario (each shared scenario of the plan holding the period, for scene 0),
 * Year, Period, Entity = the rate plan, Account = the rate account of the column (periodend:
 * ClosingRate, average: AverageRate, userdefine: UserdefinedRate, beginyear: BOYRate,
 * boyaveragerate: BOYAverageRate, boyuserdefinedrate: BOYUserdefinedRate, a user-defined column:
 * the account of that number under ExchangeRate, ignoring case), Process = the source currency,
 * Currency = the target currency, and the other dimensions at their "none" members
 * (AuditTrail ATNone, ChangeType EndingBalance, InternalCompany ICNone...). A rate of 0 is no cell.
 * So getRate(source, target, account, plan) of a rule reads the cell at those members.
 * <p>
 * <b>Rate formulas</b> (bcm_rateformula): a formula row of a rate plan names a pair (source,
 * target), the rate column it works out (ratetype, a column or a rate account number) and the
 * formula: numbers, + - * /, parentheses and rates of the same pair, written as a column or rate
 * account number (ClosingRate, periodend, ...) for the period worked on, or NUMBER@PERIOD for a
 * period of the same year (ClosingRate@M_M01), or NUMBER@YEAR.PERIOD. For example the average
 * rate (BOYRate + ClosingRate) / 2.
 */
public class ExchageRateServiceHelper {

	private static final String SYSTEM_TYPE = "fi-bcm-business";
	/**
	 * The whole name must match, with digits after it and ignoring case: "userdefinedrate3" and
	 * "BOYUserdefinedRate10" match, a bare "userdefinedrate" does not.
	 */
	private static final Pattern USERDEFINED = Pattern.compile("(?i)(boy)?userdefinedrate\\d+");
	/**
	 * Keys are lower case because lookups lower-case the column first; values are the account
	 * numbers kept in the cube.
	 */
	private static final Map<String, String> COLUMN_ACCOUNTS = new HashMap<>();

	static {
		COLUMN_ACCOUNTS.put("periodend", "ClosingRate");
		COLUMN_ACCOUNTS.put("average", "AverageRate");
		COLUMN_ACCOUNTS.put("userdefine", "UserdefinedRate");
		COLUMN_ACCOUNTS.put("beginyear", "BOYRate");
		COLUMN_ACCOUNTS.put("boyaveragerate", "BOYAverageRate");
		COLUMN_ACCOUNTS.put("boyuserdefinedrate", "BOYUserdefinedRate");
	}

	private ExchageRateServiceHelper() {
	}

	/** Whether a column (or account number) is a user-defined rate one, ignoring case. */
	public static boolean isuserdefinedAcctWithIgnoreCase(String field) {
		return field != null && USERDEFINED.matcher(field).matches();
	}

	/**
	 * The user-defined rate accounts of the model (under ExchangeRate), by number in lower case,
	 * which is also the name of their rate column: userdefinedrate1, boyuserdefinedrate1, ...
	 */
	public static Set<String> getUserdefinedrateAccountIgnoreCase(Long modelId) {
		Set<String> numbers = new LinkedHashSet<>();
		for (DynamicObject account : ExchangeRateShareSceneHelper.getAllRateAccount(modelId)) {
			if (isuserdefinedAcctWithIgnoreCase(account.getString("number"))) {
				// Lower-cased because the number is also used as the name of the rate column.
				numbers.add(account.getString("number").toLowerCase(Locale.ENGLISH));
			}
		}
		return numbers;
	}

	/**
	 * Writes one rate column of the rows to the model's cube (see the class comment for the cell):
	 * for each scenario, each row's value at the fixed members of the pairs; with isDelete (or a
	 * rate of 0) the cells are cleared. isShareScene tells that the scenarios are the shared ones of
	 * the rows' plan.
	 */
	public static void saveExchangeRate4Rows(List<Pair<String, String>> pairs, List<DynamicObject> rows, String property,
			String modelNumber, boolean isDelete, Set<String> sceneNumbers, boolean isShareScene) {
		// Nothing is written without rows or without scenarios; empty pairs only leave the other
		// dimensions unfixed.
		if (rows == null || rows.isEmpty() || sceneNumbers == null || sceneNumbers.isEmpty()) {
			return;
		}
		String account = getRateAccountNumber(modelNumber, property);
		List<String> dims = new ArrayList<>();
		List<String> fixed = new ArrayList<>();
		for (Pair<String, String> pair : pairs) {
			// A pair with no member is skipped, and only the first pair of a dimension counts, so
			// dims and fixed stay the same length and in step.
			if (pair.p2 != null && !dims.contains(pair.p1)) {
				dims.add(pair.p1);
				fixed.add(pair.p2);
			}
		}
		dims.add(DimTypesEnum.SCENARIO.getNumber());
		dims.add(DimTypesEnum.ACCOUNT.getNumber());
		dims.add(DimTypesEnum.PROCESS.getNumber());
		dims.add(DimTypesEnum.CURRENCY.getNumber());
		String measure = FacTabFieldDefEnum.FIELD_MONEY.getField();
		String[] dimKeys = dims.toArray(new String[0]);
		SaveCommandInfo info = new SaveCommandInfo();
		info.setMeasures(measure);
		info.setDimensions(dimKeys);
		CellSet cells = new CellSet(dimKeys, new String[]{measure});
		for (String scene : sceneNumbers) {
			for (DynamicObject row : rows) {
				DynamicObject source = row.getDynamicObject("source");
				DynamicObject target = row.getDynamicObject("target");
				// A row that lacks its source or target has no cell and is skipped.
				if (source == null || target == null) {
					continue;
				}
				// The key must follow dimKeys: the fixed members, then scenario, account, source
				// (Process) and target (Currency).
				List<String> key = new ArrayList<>(fixed);
				key.add(scene);
				key.add(account);
				key.add(source.getString("number"));
				key.add(target.getString("number"));
				// A null value clears the cell, and a rate of 0 is cleared too, so 0 is never
				// stored.
				BigDecimal value = isDelete ? null : row.getBigDecimal(property);
				cells.set(key.toArray(new String[0]), measure,
						value == null || value.compareTo(BigDecimal.ZERO) == 0 ? null : value);
			}
		}
		// One save carries every scenario and row.
		OlapServiceHelper.saveData(info, cells, modelNumber, false);
	}

	/** The rate account (number) of a rate column in the model. */
	private static String getRateAccountNumber(String modelNumber, String property) {
		// A preset column maps straight to its account, and any other name is looked up among the
		// accounts under ExchangeRate, ignoring case.
		String preset = COLUMN_ACCOUNTS.get(property.toLowerCase(Locale.ENGLISH));
		if (preset != null) {
			return preset;
		}
		for (DynamicObject account : QueryServiceHelper.query("bcm_accountmembertree", "number",
				new QFilter("model.number", "=", modelNumber).and("parent.number", "=", "ExchangeRate").toArray())) {
			if (account.getString("number").equalsIgnoreCase(property)) {
				return account.getString("number");
			}
		}
		// With no matching account, the property itself is used as the account number.
		return property;
	}

	/** The rate column of a column name or a rate account number (ignoring case), or null. */
	private static String getRateColumn(long modelId, String name) {
		String lower = name.toLowerCase(Locale.ENGLISH);
		List<String> columns = ExchangeRateShareSceneHelper.getAllrateColumns(modelId, new String[]{"beginyear",
				"boyaveragerate", "boyuserdefinedrate", "periodend", "average", "userdefine"});
		// A column name wins; otherwise a preset account number gives its column, so "ClosingRate"
		// gives "periodend".
		if (columns.contains(lower)) {
			return lower;
		}
		for (Map.Entry<String, String> e : COLUMN_ACCOUNTS.entrySet()) {
			if (e.getValue().equalsIgnoreCase(name)) {
				return e.getKey();
			}
		}
		return null;
	}

	// ---------------------------------------------------------------- rate formulas

	/**
	 * Works out the rate formulas of the context's rate plan (see the class comment) in its period:
	 * each formula's rate is rounded to the row's precision and saved into the pair's row (made
	 * when missing), the mutual reverse row gets its reciprocal, and the rows are written to the
	 * cube. The result's data tells the rates worked out ("USD->CNY average=7.1"), its errors the
	 * formulas that could not be worked out.
	 */
	public static ResultBox calcaluateRateFormula(FixedItem ctx) {
		ResultBox result = ResultBox.of();
		DynamicObjectCollection formulas = QueryServiceHelper.query("bcm_rateformula",
				"id,source.id,source.number,target.id,target.number,ratetype,formula",
				new QFBuilder("model", "=", ctx.getModelId()).add("entity", "=", ctx.getEntityId()).toArray(), "seq,id");
		List<String> done = new ArrayList<>();
		List<DynamicObject> changed = new ArrayList<>();
		for (DynamicObject formula : formulas) {
			String pair = formula.getString("source.number") + "->" + formula.getString("target.number");
			// ratetype may hold a column name or a rate account number; anything else is reported
			// and that formula is skipped.
			String column = getRateColumn(ctx.getModelId(), formula.getString("ratetype"));
			if (column == null) {
				result.addError(String.format(ResManager.loadKDString("%1$s：无效的汇率类型%2$s。", "ExchageRateServiceHelper_0",
						SYSTEM_TYPE), pair, formula.getString("ratetype")));
				continue;
			}
			DynamicObject row = loadRate(ctx, ctx.getFyId(), ctx.getPeriodId(), formula.getLong("source.id"),
					formula.getLong("target.id"));
			// A pair with no row in the context's period gets a new one.
			if (row == null) {
				row = newRate(ctx, formula.getLong("source.id"), formula.getLong("target.id"));
			} else if (row.getLong("fromid") != 0 || !isBlank(row.getString("triangle"))) {
				result.addError(String.format(ResManager.loadKDString("%s：互算或三角计算得到的汇率不可由公式计算。",
						"ExchageRateServiceHelper_1", SYSTEM_TYPE), pair));
				continue;
			}
			BigDecimal value;
			try {
				// This copy exists because the lambda needs an effectively final variable.
				DynamicObject current = row;
				value = new FormulaParser(formula.getString("formula"), ref -> rateOf(ctx, current, ref)).parse();
			} catch (IllegalArgumentException | ArithmeticException e) {
				result.addError(String.format(ResManager.loadKDString("%1$s：公式%2$s有误，%3$s", "ExchageRateServiceHelper_2",
						SYSTEM_TYPE), pair, formula.getString("formula"), e.getMessage()));
				continue;
			}
			// At precision 4, 7.123456 becomes 7.1235.
			value = value.setScale(row.getInt("precision"), RoundingMode.HALF_UP);
			row.set(column, value);
			// The row is saved before the next formula runs, so a later formula on the same pair,
			// which reloads its row, reads this rate.
			SaveServiceHelper.save(new DynamicObject[]{row});
			changed.add(row);
			done.add(pair + " " + column + "=" + value.toPlainString());
			if (row.getBoolean("mutual")) {
				// The reverse row is the one whose fromid is this row's id.
				DynamicObject reverse = BusinessDataServiceHelper.loadSingle("bcm_exchagerate", allFields(),
						new QFilter("fromid", "=", row.getLong("id")).toArray());
				if (reverse != null) {
					// The reverse gets the reciprocal at its own precision: 7.1 at precision 6
					// gives 0.140845. A zero rate gives a zero reverse instead of a division
					// error.
					reverse.set(column, value.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO
							: BigDecimal.ONE.divide(value, reverse.getInt("precision"), RoundingMode.HALF_UP));
					SaveServiceHelper.save(new DynamicObject[]{reverse});
				}
			}
		}
		// The cube is written once, after all formulas, with every row that changed.
		ExchangeRateShareSceneHelper.saveOlap4Rows(changed, false, ctx);
		result.setData(String.join("; ", done));
		// Data is set even when some formulas failed; success is added only when none did.
		if (!result.isError()) {
			result.addSuccess(String.join("; ", done));
		}
		return result;
	}

	private static boolean isBlank(String s) {
		return s == null || s.trim().isEmpty();
	}

	/** A rate of the formula's pair: NUMBER, NUMBER@PERIOD or NUMBER@YEAR.PERIOD. */
	private static BigDecimal rateOf(FixedItem ctx, DynamicObject current, String ref) {
		String name = ref;
		String where = null;
		// The name is split at the first '@', so "ClosingRate@M_M01" reads ClosingRate of period
		// M_M01 in the context's year.
		int at = ref.indexOf('@');
		if (at >= 0) {
			name = ref.substring(0, at);
			where = ref.substring(at + 1);
		}
		String column = getRateColumn(ctx.getModelId(), name);
		if (column == null) {
			throw new IllegalArgumentException(String.format(ResManager.loadKDString("未知的汇率%s。",
					"ExchageRateServiceHelper_3", SYSTEM_TYPE), name));
		}
		// Without '@', the rate comes from the row being worked out, as stored before this
		// formula's result.
		DynamicObject row = current;
		if (where != null) {
			String year = ctx.getFyNum();
			String period = where;
			// The first dot splits the year from the period.
			int dot = where.indexOf('.');
			if (dot >= 0) {
				year = where.substring(0, dot);
				period = where.substring(dot + 1);
			}
			IDNumberTreeNode fy = MemberReader.findFyMemberByNum(ctx.getModelNum(), year);
			IDNumberTreeNode p = MemberReader.findPeriodMemberByNum(ctx.getModelNum(), period);
			if (fy == IDNumberTreeNode.NotFoundTreeNode || p == IDNumberTreeNode.NotFoundTreeNode) {
				throw new IllegalArgumentException(String.format(ResManager.loadKDString("未知的期间%s。",
						"ExchageRateServiceHelper_4", SYSTEM_TYPE), where));
			}
			row = loadRate(ctx, fy.getId(), p.getId(), current.getLong("source_id"), current.getLong("target_id"));
		}
		// A missing row or an empty column counts as 0, so dividing by such a rate fails as a
		// division by zero.
		BigDecimal value = row == null ? null : row.getBigDecimal(column);
		return value == null ? BigDecimal.ZERO : value;
	}

	private static DynamicObject loadRate(FixedItem ctx, long fyId, long periodId, long sourceId, long targetId) {
		DynamicObject[] rows = BusinessDataServiceHelper.load("bcm_exchagerate", allFields(),
				new QFBuilder("model", "=", ctx.getModelId()).add("scene", "=", ctx.getScenarioId()).add("fy", "=", fyId)
						.add("period", "=", periodId).add("entity", "=", ctx.getEntityId()).add("source", "=", sourceId)
						.add("target", "=", targetId).toArray());
		// When several rows match, the first one is used.
		return rows.length == 0 ? null : rows[0];
	}

	private static String allFields() {
		return String.join(",", kd.bos.entity.EntityMetadataCache.getDataEntityType("bcm_exchagerate").getAllFields().keySet());
	}

	private static DynamicObject newRate(FixedItem ctx, long sourceId, long targetId) {
		DynamicObject row = BusinessDataServiceHelper.newDynamicObject("bcm_exchagerate");
		row.set("id", kd.fi.bcm.common.util.GlobalIdUtil.genGlobalLongId());
		row.set("model", ctx.getModelId());
		row.set("scene", ctx.getScenarioId());
		row.set("fy", ctx.getFyId());
		row.set("period", ctx.getPeriodId());
		row.set("entity", ctx.getEntityId());
		row.set("source", BusinessDataServiceHelper.loadSingle(sourceId, "bcm_processmembertree"));
		row.set("target", BusinessDataServiceHelper.loadSingle(targetId, "bcm_currencymembertree"));
		// eseq is the count of the plan's rows already in the period, so with 3 rows the new one
		// gets 3 and goes last.
		row.set("eseq", QueryServiceHelper.query("bcm_exchagerate", "id", new QFBuilder("model", "=", ctx.getModelId())
				.add("scene", "=", ctx.getScenarioId()).add("fy", "=", ctx.getFyId()).add("period", "=", ctx.getPeriodId())
				.add("entity", "=", ctx.getEntityId()).toArray()).size());
		return row;
	}

	/**
	 * A formula: expression = term (('+' | '-') term)*; term = factor (('*' | '/') factor)*;
	 * factor = number | rate | '(' expression ')' | '-' factor. A rate is a name, with @ and a
	 * period (or year.period) after it.
	 */
	private static final class FormulaParser {
		private final String text;
		private final Function<String, BigDecimal> rates;
		private int pos;

		FormulaParser(String text, Function<String, BigDecimal> rates) {
			// A null formula is read as empty text, which fails as unreadable at character 1.
			this.text = text == null ? "" : text;
			this.rates = rates;
		}

		BigDecimal parse() {
			BigDecimal v = expression();
			skip();
			// Text left after a full expression is an error, so "1 2" fails at character 3.
			if (pos < text.length()) {
				throw error();
			}
			return v;
		}

		private IllegalArgumentException error() {
			return new IllegalArgumentException(String.format(ResManager.loadKDString("第%d个字符处无法识别。",
					"ExchageRateServiceHelper_5", SYSTEM_TYPE), pos + 1));
		}

		private void skip() {
			while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
				pos++;
			}
		}

		private boolean eat(char c) {
			skip();
			if (pos < text.length() && text.charAt(pos) == c) {
				pos++;
				return true;
			}
			return false;
		}

		private BigDecimal expression() {
			BigDecimal v = term();
			while (true) {
				if (eat('+')) {
					v = v.add(term());
				} else if (eat('-')) {
					v = v.subtract(term());
				} else {
					return v;
				}
			}
		}

		private BigDecimal term() {
			BigDecimal v = factor();
			while (true) {
				if (eat('*')) {
					v = v.multiply(factor());
				} else if (eat('/')) {
					BigDecimal d = factor();
					if (d.compareTo(BigDecimal.ZERO) == 0) {
						throw new ArithmeticException(ResManager.loadKDString("除数为0。", "ExchageRateServiceHelper_6", SYSTEM_TYPE));
					}
					// Quotients keep 20 decimal places, and the result is rounded to the row's
					// precision only at the end.
					v = v.divide(d, 20, RoundingMode.HALF_UP);
				} else {
					return v;
				}
			}
		}

		private BigDecimal factor() {
			if (eat('-')) {
				// Unary minus binds tighter than * and /, so "-a*b" is (-a)*b.
				return factor().negate();
			}
			if (eat('(')) {
				BigDecimal v = expression();
				if (!eat(')')) {
					throw error();
				}
				return v;
			}
			skip();
			int start = pos;
			// A token starting with a digit or '.' is a number, so ".5" is read and a rate name
			// must start with a letter or '_'.
			if (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.')) {
				while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.')) {
					pos++;
				}
				return new BigDecimal(text.substring(start, pos));
			}
			while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || "_@.".indexOf(text.charAt(pos)) >= 0)) {
				pos++;
			}
			// Neither a number nor a name, such as an operator or the end of the text, is an error
			// here.
			if (start == pos) {
				throw error();
			}
			return rates.apply(text.substring(start, pos));
		}
	}
}
