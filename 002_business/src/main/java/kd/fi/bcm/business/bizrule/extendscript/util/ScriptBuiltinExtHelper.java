package kd.fi.bcm.business.bizrule.extendscript.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.script.ScriptObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.bizrule.extendscript.model.ScriptXDMSet;
import kd.fi.bcm.business.invest.extdim.InvExtDataSaveService;
import kd.fi.bcm.business.invest.sheet.InvElimSpreadGenerateService;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.bizrule.BizRuleConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.constant.invest.sharerela.InvRelationTypeConstant;
import kd.fi.bcm.common.enums.ExtendDimGroupType;
import kd.fi.bcm.common.enums.rule.BizRuleExecuteTypeEnum;
import kd.fi.bcm.common.exception.BizRuleException;
import kd.fi.bcm.computing.XDMDimensionFilterItem;
import kd.fi.bcm.computing.XDMScopeInfo;
import kd.fi.bcm.computing.datasource.IOutline;
import kd.fi.bcm.computing.member.ScriptAllMemberExtDimensionNode;
import kd.fi.bcm.fel.FelEngine;

/**
 * The row work of extension data models for rule scripts (the XDM members of a script): the rows
 * of a model are kept in bcm_extenddata (common groups) or bcm_extenddata_bus (other groups), one
 * column per dimension (the dimension's number, or the column its fieldmapped names) and per field
 * (the column the field's fieldmapped names). Every read and write is limited to the members of the
 * script's context (entity, year, period, scenario, currency, process) and the XDM scope given; a
 * scope naming one of those dimensions replaces the context's member. The values of equity (work
 * paper) models are kept in bcm_invextdata, one row per field and investment relation of the
 * context's merge node.
 */
public final class ScriptBuiltinExtHelper {

	private static final String MODULE = "fi-bcm-business";
	private static final String COMMON_DATA = "bcm_extenddata";
	private static final String BUS_DATA = "bcm_extenddata_bus";
	/** The values of equity (work paper) extension data models. */
	private static final String INV_DATA = "bcm_invextdata";
	/** The key of the data entity in a pending row of {@link #insertRow}. */
	private static final String ENTITY_KEY = "$entity";
	/** The data type of number fields (bcm_structofextend.datatype). */
	private static final String NUMBER_TYPE = "2";
	/** The audit-trail column every extension data table has. */
	private static final String AUDIT_TRAIL = "audittrail";

	private ScriptBuiltinExtHelper() {
	}

	/** The field rows (extfield.id, extfield.number) of an extension data model, in their sequence. */
	public static List<DynamicObject> getExtNodeListById(DynamicObject extmodel) {
		return QueryServiceHelper.query("bcm_extmodelfield", "extfield.id,extfield.number",
				new QFilter[] {new QFilter("extmodelid", "=", extmodel.getLong("id"))}, "sequence");
	}

	/** The field numbers of an extension data model in their sequence, comma separated. */
	public static String getExtModelAllFieldNumStr(Long datamodelId) {
		StringJoiner numbers = new StringJoiner(",");
		for (DynamicObject field : QueryServiceHelper.query("bcm_extmodelfield", "extfield.number",
				new QFilter[] {new QFilter("extmodelid", "=", datamodelId)}, "sequence")) {
			numbers.add(field.getString("extfield.number"));
		}
		return numbers.toString();
	}

	/** The values of a field on the rows in the context and scope, in the order the rows were added. */
	public static Object[] getColValue(IOutline outline, Long fieldId, String number, String datamodelNum,
			XDMScopeInfo scope) {
		ExtModel model = ExtModel.of(outline, datamodelNum);
		// Any field or dimension (number or short number) is accepted, so a dimension column can
		// be read too.
		String column = model.column(number);
		List<Object> values = new ArrayList<>();
		// Ordered by id, so the values follow the order the rows were stored.
		for (DynamicObject row : QueryServiceHelper.query(model.entity, column, model.filters(outline, scope), "id")) {
			values.add(row.get(column));
		}
		return values.toArray();
	}

	/** The sum of a number field on the rows in the context and scope (0 without rows). */
	public static BigDecimal getColSum(IOutline outline, Long fieldId, String number, String datamodelNum,
			XDMScopeInfo scope) {
		BigDecimal sum = BigDecimal.ZERO;
		for (Object value : getColValue(outline, fieldId, number, datamodelNum, scope)) {
			// Other number types go through their text, so a double 0.1 adds 0.1, not its binary
			// expansion.
			if (value instanceof BigDecimal) {
				sum = sum.add((BigDecimal) value);
			} else if (value instanceof Number) {
				sum = sum.add(new BigDecimal(value.toString()));
			}
		}
		return sum;
	}

	/** Sets a field to the value on every row in the context and scope. */
	public static void setColValue(IOutline outline, Map<String, ?> nodes, String datamodelNum, Object value,
			String colNumber, XDMScopeInfo scope) {
		// The caller's node map is checked first, before the model is read.
		if (!nodes.containsKey(colNumber)) {
			throw new BizRuleException(String.format(ResManager.loadKDString("%1$s字段不属于%2$s拓展数据模型",
					"ScriptBuiltinExtHelper_0", MODULE, new Object[0]), colNumber, datamodelNum));
		}
		ExtModel model = ExtModel.of(outline, datamodelNum);
		String column = model.column(colNumber);
		DynamicObject[] rows = BusinessDataServiceHelper.load(model.entity, "id," + column,
				model.filters(outline, scope));
		for (DynamicObject row : rows) {
			row.set(column, value);
		}
		// Nothing is saved when no row is in the context and scope.
		if (rows.length > 0) {
			SaveServiceHelper.save(rows);
		}
	}

	/**
	 * Adds rows to a pending save (null: a new one) and returns it: the columns are dimension and
	 * field numbers (comma separated), the values one row, or one array per row; the dimensions not
	 * named take the context's members. The rows are written by {@link #save}.
	 */
	@SuppressWarnings("unchecked")
	public static Object insertRow(IOutline outline, String datamodelNum, Object saveCommand, String colNumbers,
			Object[] values) {
		// An existing command must be the list an earlier insertRow returned.
		List<Map<String, Object>> pending = saveCommand == null ? new ArrayList<>()
				: (List<Map<String, Object>>) saveCommand;
		ExtModel model = ExtModel.of(outline, datamodelNum);
		String[] cols = colNumbers.split(",");
		List<Object[]> rows = new ArrayList<>();
		// The shape is judged by the first value only. [1, 2] for "A,B" is one row; [[1, 2], [3,
		// 4]] is two rows, and then every value must be an array.
		if (values.length > 0 && values[0] instanceof Object[]) {
			for (Object one : values) {
				rows.add((Object[]) one);
			}
		} else if (values.length > 0 && values[0] instanceof Collection) {
			for (Object one : values) {
				rows.add(((Collection<?>) one).toArray());
			}
		} else {
			rows.add(values);
		}
		for (Object[] row : rows) {
			if (row.length != cols.length) {
				throw new BizRuleException(String.format(ResManager.loadKDString("insertRow的字段数%1$s与值的个数%2$s不一致。",
						"ScriptBuiltinExtHelper_1", MODULE, new Object[0]), cols.length, row.length));
			}
			Map<String, Object> data = new LinkedHashMap<>();
			// This key tells save which table the row goes to; it is never written as a column.
			data.put(ENTITY_KEY, model.entity);
			data.put("model", model.modelId);
			data.put("extmodel", model.id);
			// The context is put first, so a dimension named in the columns overwrites the
			// context's member for that row.
			for (Map.Entry<String, String> ctx : model.context(outline).entrySet()) {
				data.put(model.column(ctx.getKey()), ctx.getValue());
			}
			for (int i = 0; i < cols.length; i++) {
				// Column names are trimmed, so "A, B" works like "A,B".
				data.put(model.column(cols[i].trim()), row[i]);
			}
			pending.add(data);
		}
		return pending;
	}

	/**
	 * Writes the rows of a pending save ({@link #insertRow}, {@link #insertInvestRow}); an empty one
	 * writes nothing. Values of equity models replace those kept for the same field and relation.
	 */
	@SuppressWarnings("unchecked")
	public static void save(IOutline outline, Object saveCommand) {
		List<DynamicObject> rows = new ArrayList<>();
		List<Map<String, Object>> invest = new ArrayList<>();
		// Entries that are not maps are skipped.
		for (Object one : (Collection<Object>) saveCommand) {
			if (!(one instanceof Map)) {
				continue;
			}
			Map<String, Object> data = (Map<String, Object>) one;
			// Equity values are collected and written by saveInvest, which replaces kept values
			// instead of adding rows.
			if (INV_DATA.equals(data.get(ENTITY_KEY))) {
				invest.add(data);
				continue;
			}
			// Ordinary rows are always added as new rows; kept rows are not replaced.
			DynamicObject row = BusinessDataServiceHelper.newDynamicObject((String) data.get(ENTITY_KEY));
			for (Map.Entry<String, Object> e : data.entrySet()) {
				if (!ENTITY_KEY.equals(e.getKey())) {
					row.set(e.getKey(), e.getValue());
				}
			}
			rows.add(row);
		}
		if (!rows.isEmpty()) {
			SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
		}
		// An empty list writes nothing.
		saveInvest(invest);
	}

	/** Deletes the rows in the context and scope. */
	public static void delRows(IOutline outline, String datamodelNum, XDMScopeInfo scope) {
		ExtModel model = ExtModel.of(outline, datamodelNum);
		// The same filters as the reads, so exactly the rows a script sees in the context and
		// scope are deleted.
		DeleteServiceHelper.delete(model.entity, model.filters(outline, scope));
	}

	/**
	 * The sums of a number field on the rows in the context and scope, one row per combination of
	 * the model's other fields that are no numbers (text and date fields), in the order first met.
	 */
	public static ScriptObject getColSumSet(IOutline outline, String number, String datamodelNum, XDMScopeInfo scope) {
		ExtModel model = ExtModel.of(outline, datamodelNum);
		String column = model.column(number);
		if (!model.isNumber(number)) {
			throw new BizRuleException(String.format(ResManager.loadKDString("%s不是数值字段，不能求和。",
					"ScriptBuiltinExtHelper_3", MODULE, new Object[0]), number));
		}
		// Every field that is not a number groups the rows, in the field sequence. Number fields
		// other than the summed one are left out.
		List<String> groups = new ArrayList<>();
		for (String field : model.fields.keySet()) {
			if (!model.isNumber(field)) {
				groups.add(field);
			}
		}
		List<String> columns = new ArrayList<>(groups);
		columns.add(number);
		// Keyed by the list of group values. Rows with equal values, nulls included, share one
		// sum: (A,x,5), (A,x,3), (B,x,1) give (A,x,8) and (B,x,1).
		Map<List<Object>, Map<String, Object>> sums = new LinkedHashMap<>();
		for (Map<String, Object> row : model.rows(outline, scope)) {
			List<Object> key = new ArrayList<>();
			for (String g : groups) {
				key.add(row.get(g));
			}
			Map<String, Object> sum = sums.computeIfAbsent(key, k -> {
				Map<String, Object> one = new LinkedHashMap<>();
				for (int i = 0; i < groups.size(); i++) {
					one.put(groups.get(i), k.get(i));
				}
				// Each group starts at 0, so a group whose values are all empty sums to 0.
				one.put(number, BigDecimal.ZERO);
				return one;
			});
			Object value = row.get(number);
			if (value instanceof Number) {
				// The cast holds, because every sum starts as BigDecimal.ZERO and adding keeps a
				// BigDecimal.
				sum.put(number, ((BigDecimal) sum.get(number)).add(new BigDecimal(value.toString())));
			}
		}
		ScriptXDMSet set = new ScriptXDMSet(datamodelNum, columns);
		sums.values().forEach(set::addRow);
		return set;
	}

	/**
	 * The rows of an extension data model in the context: arguments the model (its number, its XDM
	 * member, or a scope made by its XDMScope), then optionally a scope (XDMScope) and the field
	 * numbers to hand over (all of the model's when none is named).
	 */
	public static ScriptObject getXDMSet(Object[] args, int argsNum, IOutline outline) {
		String datamodelNum;
		XDMScopeInfo scope = null;
		int next = 1;
		Object first = args[0];
		if (first instanceof ScriptAllMemberExtDimensionNode) {
			datamodelNum = ((ScriptAllMemberExtDimensionNode) first).getDatamodelNum();
		} else if (first instanceof XDMScopeInfo && ((XDMScopeInfo) first).getExtendsmodelNumber() != null) {
			scope = (XDMScopeInfo) first;
			datamodelNum = scope.getExtendsmodelNumber();
		} else if (first instanceof CharSequence) {
			datamodelNum = first.toString();
		} else {
			throw new BizRuleException(ResManager.loadKDString("getXDMSet函数必需指定拓展数据模型编码或拓展数据模型字段范围参数。",
					"ScriptBuiltinExtHelper_4", MODULE, new Object[0]));
		}
		ExtModel model = ExtModel.of(outline, datamodelNum);
		List<String> columns = new ArrayList<>();
		// A later scope replaces an earlier one, including a scope given as the first argument.
		// Null arguments are skipped.
		for (; next < argsNum; next++) {
			Object arg = args[next];
			if (arg instanceof XDMScopeInfo) {
				scope = (XDMScopeInfo) arg;
			} else if (arg != null) {
				for (String name : arg.toString().split(",")) {
					// Validates each name; an unknown one is refused before any row is read.
					model.column(name.trim());
					columns.add(name.trim());
				}
			}
		}
		if (columns.isEmpty()) {
			// With no names given, every field is handed over in the field sequence.
			columns.addAll(model.fields.keySet());
		}
		ScriptXDMSet set = new ScriptXDMSet(datamodelNum, columns);
		model.rows(outline, scope).forEach(set::addRow);
		return set;
	}

	/**
	 * Calculates the rows of an extension data model: each expression "FIELD=expression" sets the
	 * field of every row in the context and scope to the expression's value, worked out on the
	 * row's fields (numbers; an empty number is 0); the expressions run in order, a later one
	 * seeing what an earlier one set.
	 */
	public static void xRuns(IOutline outline, ScriptAllMemberExtDimensionNode node, XDMScopeInfo scope,
			String[] expressions) {
		ExtModel model = ExtModel.of(outline, node.getDatamodelNum());
		List<String[]> formulas = new ArrayList<>();
		for (String expression : expressions) {
			// All expressions are checked before any row is loaded, so one bad target field
			// changes nothing.
			String[] sides = split(expression);
			if (!model.fields.containsKey(sides[0])) {
				throw new BizRuleException(String.format(ResManager.loadKDString("%1$s字段不属于%2$s拓展数据模型",
						"ScriptBuiltinExtHelper_0", MODULE, new Object[0]), sides[0], model.number));
			}
			formulas.add(sides);
		}
		StringJoiner selects = new StringJoiner(",", "id,", "");
		model.fields.values().forEach(selects::add);
		DynamicObject[] rows = BusinessDataServiceHelper.load(model.entity, selects.toString(), model.filters(outline, scope));
		for (DynamicObject row : rows) {
			// A new engine per row, so no row sees another row's values.
			FelEngine fel = new FelEngine();
			for (Map.Entry<String, String> field : model.fields.entrySet()) {
				Object value = row.get(field.getValue());
				// An empty number field counts as 0; other empty fields stay null.
				fel.setVariable(field.getKey(), value == null && model.isNumber(field.getKey()) ? BigDecimal.ZERO : value);
			}
			for (String[] formula : formulas) {
				Object value = fel.calculate(formula[1]);
				row.set(model.fields.get(formula[0]), value);
				// The result becomes visible to later expressions. "A=B+1" then "C=A*2" with B=3
				// gives A=4 and C=8.
				fel.setVariable(formula[0], value);
			}
		}
		// Nothing is saved when no row matched.
		if (rows.length > 0) {
			SaveServiceHelper.save(rows);
		}
	}

	/**
	 * Synchronizes an extension data model into the cube: arguments the model (its XDM member or
	 * number), optionally a scope (XDMScope), then expressions "cell=expression" whose right side is
	 * worked out on the sums of the model's number fields over the rows in the context and scope.
	 * Returns the cube formulas "cell=value" for the caller to calculate in the context; refused in
	 * a rule that runs on equity work papers only.
	 */
	public static String[] xSyn(IOutline outline, Map<String, Object> args, Object[] params) {
		// Compared by identity with the enum constant.
		if (args != null && args.get("executeType") == BizRuleExecuteTypeEnum.EQUITY_ONLY) {
			throw new BizRuleException(String.format(ResManager.loadKDString("非权益底稿模型的%s方法不能定义在执行类型是'仅权益底稿'的业务规则中",
					"ScriptBuiltinExtHelper_5", MODULE, new Object[0]), "xSyn"));
		}
		if (params == null || params.length < 2) {
			throw new BizRuleException(ResManager.loadKDString("xSyn函数中必须指定拓展数据模型和同步表达式。",
					"ScriptBuiltinExtHelper_6", MODULE, new Object[0]));
		}
		String datamodelNum = params[0] instanceof ScriptAllMemberExtDimensionNode
				? ((ScriptAllMemberExtDimensionNode) params[0]).getDatamodelNum() : String.valueOf(params[0]);
		ExtModel model = ExtModel.of(outline, datamodelNum);
		int next = 1;
		XDMScopeInfo scope = null;
		// A scope is taken only as the second argument; after it, every argument is an expression.
		if (params[1] instanceof XDMScopeInfo) {
			scope = (XDMScopeInfo) params[1];
			next = 2;
		}
		FelEngine fel = new FelEngine();
		Map<String, BigDecimal> sums = new LinkedHashMap<>();
		for (String field : model.fields.keySet()) {
			if (model.isNumber(field)) {
				sums.put(field, BigDecimal.ZERO);
			}
		}
		for (Map<String, Object> row : model.rows(outline, scope)) {
			// Non-number values are skipped. With no rows, every sum stays 0.
			sums.replaceAll((field, sum) -> row.get(field) instanceof Number
					? sum.add(new BigDecimal(row.get(field).toString())) : sum);
		}
		// Only number fields become variables; text and date fields cannot be used in the
		// expressions.
		sums.forEach(fel::setVariable);
		List<String> formulas = new ArrayList<>();
		for (int i = next; i < params.length; i++) {
			String[] sides = split(String.valueOf(params[i]));
			Object value = fel.calculate(sides[1]);
			// 1200.00 becomes "1200" and 1E+3 becomes "1000", so the cube formula has no exponent
			// or trailing zeros.
			String text = value instanceof BigDecimal ? ((BigDecimal) value).stripTrailingZeros().toPlainString()
					: String.valueOf(value);
			formulas.add(sides[0] + "=" + text);
		}
		return formulas.toArray(new String[0]);
	}

	/**
	 * Writes many rows at once: the columns (dimension and field numbers, comma separated) and the
	 * values, one array per row or all in one array (row after row); there must be {@code count}
	 * rows. The dimensions not named take the context's members.
	 */
	public static void batchInsertRows(IOutline outline, String datamodelNum, Long datamodelId, long extGroupId,
			String colNumbers, Object[] values, int count) {
		int cols = colNumbers.split(",").length;
		List<Object> rows = new ArrayList<>();
		// The shape is judged by the first value. Flat values are cut every column count: 7 values
		// for 3 columns give rows of 3, 3 and 1.
		if (values.length > 0 && (values[0] instanceof Object[] || values[0] instanceof Collection)) {
			rows.addAll(Arrays.asList(values));
		} else {
			for (int i = 0; i < values.length; i += cols) {
				rows.add(Arrays.copyOfRange(values, i, Math.min(i + cols, values.length)));
			}
		}
		// Checked before anything is written, so a wrong count writes no row.
		if (rows.size() != count) {
			throw new BizRuleException(String.format(ResManager.loadKDString("batchInsertRows的行数%1$s与值的行数%2$s不一致。",
					"ScriptBuiltinExtHelper_7", MODULE, new Object[0]), count, rows.size()));
		}
		if (count > 0) {
			// Each row is an array or a collection, so insertRow reads each one as a row.
			save(outline, insertRow(outline, datamodelNum, null, colNumbers, rows.toArray()));
		}
	}

	/**
	 * Copies the rows of an extension data model into the context's combination under the audit
	 * trail member {@code tarATCode}: the rows copied are those of the context with the members of
	 * {@code ctxDimStr} ("FY@FY2020,P@M_M12": dimension number or short number, "@" or ".") in
	 * place of the context's, and the rows inserted but not saved yet ({@code saveCommand}) of that
	 * combination. The rows the target already holds are replaced.
	 */
	@SuppressWarnings("unchecked")
	public static void copy(IOutline outline, String datamodelNum, String tarATCode, String ctxDimStr,
			Object saveCommand) {
		// A null or blank target member is refused before anything is read.
		if (tarATCode == null || tarATCode.trim().isEmpty()) {
			throw new BizRuleException(ResManager.loadKDString("copy函数必须指定目标审计线索成员。",
					"ScriptBuiltinExtHelper_8", MODULE, new Object[0]));
		}
		ExtModel model = ExtModel.of(outline, datamodelNum);
		Map<String, String> target = model.context(outline);
		Map<String, String> source = new LinkedHashMap<>(target);
		if (ctxDimStr != null && !ctxDimStr.trim().isEmpty()) {
			for (String item : ctxDimStr.split(",")) {
				// Only the first "@" or "." splits, so "P@M_M12" gives P and M_M12.
				String[] dm = item.trim().split("[@.]", 2);
				String dim = model.dims.containsKey(dm[0]) ? dm[0] : model.shortNumbers.get(dm[0]);
				// Only dimensions that are in the context can be replaced; an item without a
				// member is refused.
				if (dm.length < 2 || dim == null || !source.containsKey(dim)) {
					throw new BizRuleException(String.format(ResManager.loadKDString("copy函数的维度组合%s无效，只能指定组织、财年、期间、情景、币种和过程。",
							"ScriptBuiltinExtHelper_9", MODULE, new Object[0]), item));
				}
				// A member whose id is not positive is refused.
				if (MemberReader.findMemberByNumber(outline.getModelNum(), dim, dm[1]).getId() <= 0L) {
					throw new BizRuleException(String.format(ResManager.loadKDString("维度%1$s的成员%2$s不存在。",
							"ScriptBuiltinExtHelper_10", MODULE, new Object[0]), dim, dm[1]));
				}
				source.put(dim, dm[1]);
			}
		}
		// Only field columns are copied; the dimension columns come from the target.
		List<String> columns = new ArrayList<>(model.fields.values());
		List<QFilter> filters = new ArrayList<>();
		filters.add(new QFilter("model", "=", model.modelId));
		filters.add(new QFilter("extmodel", "=", model.id));
		source.forEach((dim, member) -> filters.add(new QFilter(model.column(dim), "=", member)));
		List<Map<String, Object>> copies = new ArrayList<>();
		for (DynamicObject row : QueryServiceHelper.query(model.entity, String.join(",", columns),
				filters.toArray(new QFilter[0]), "id")) {
			Map<String, Object> values = new LinkedHashMap<>();
			columns.forEach(c -> values.put(c, row.get(c)));
			copies.add(values);
		}
		// Pending rows are matched on their table and on every source member. They are keyed by
		// column, like the ones insertRow builds.
		if (saveCommand instanceof Collection) {
			for (Object one : (Collection<Object>) saveCommand) {
				Map<String, Object> pending = (Map<String, Object>) one;
				boolean same = model.entity.equals(pending.get(ENTITY_KEY));
				for (Map.Entry<String, String> dim : source.entrySet()) {
					same = same && dim.getValue().equals(pending.get(model.column(dim.getKey())));
				}
				if (same) {
					Map<String, Object> values = new LinkedHashMap<>();
					columns.forEach(c -> values.put(c, pending.get(c)));
					copies.add(values);
				}
			}
		}
		// Only the target's rows under the target audit trail member are replaced.
		List<QFilter> targetFilters = new ArrayList<>();
		targetFilters.add(new QFilter("model", "=", model.modelId));
		targetFilters.add(new QFilter("extmodel", "=", model.id));
		target.forEach((dim, member) -> targetFilters.add(new QFilter(model.column(dim), "=", member)));
		targetFilters.add(new QFilter(AUDIT_TRAIL, "=", tarATCode));
		// Deleted before the copies are written, so running copy again does not double the rows.
		// The source rows are already read by then.
		DeleteServiceHelper.delete(model.entity, targetFilters.toArray(new QFilter[0]));
		List<DynamicObject> rows = new ArrayList<>();
		for (Map<String, Object> values : copies) {
			DynamicObject row = BusinessDataServiceHelper.newDynamicObject(model.entity);
			row.set("model", model.modelId);
			row.set("extmodel", model.id);
			target.forEach((dim, member) -> row.set(model.column(dim), member));
			values.forEach(row::set);
			// Set last, so every copy carries the target audit trail member.
			row.set(AUDIT_TRAIL, tarATCode);
			rows.add(row);
		}
		if (!rows.isEmpty()) {
			SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
		}
	}

	/**
	 * The value of a field of an equity (work paper) extension data model for a relation: the
	 * investing company, the invested org, the relation type (ownType) and whether the type is a
	 * dynamic (custom) one; the merge node, scenario, year and period are the context's unless
	 * dimMap (dimension number to member number) names others. Null when no value is kept.
	 */
	public static Object getInvestColValue(IOutline outline, Long fieldId, String number, String dataModelNum,
			String investOrg, String investedOrg, String ownType, boolean isCustomed, Map<String, String> dimMap) {
		EquityModel model = EquityModel.of(outline, dataModelNum, dimMap);
		EquityModel.Field field = model.field(number);
		// If several rows match, queryOne returns only one of them.
		DynamicObject row = QueryServiceHelper.queryOne(INV_DATA, field.valueColumn,
				model.relationFilters(field.id, investOrg, investedOrg, ownType, isCustomed));
		return row == null ? null : row.get(field.valueColumn);
	}

	/** Sets a field of an equity extension data model for a relation in the context (see getInvestColValue). */
	public static void setInvestColValue(IOutline outline, Map<String, ?> nodes, String datamodelNum, Object value,
			String colNumber, String investOrg, String investedOrg, String ownType, boolean isCustomed) {
		if (!nodes.containsKey(colNumber)) {
			throw new BizRuleException(String.format(ResManager.loadKDString("%1$s字段不属于%2$s拓展数据模型",
					"ScriptBuiltinExtHelper_0", MODULE, new Object[0]), colNumber, datamodelNum));
		}
		EquityModel model = EquityModel.of(outline, datamodelNum, null);
		List<Map<String, Object>> pending = new ArrayList<>();
		// Written at once, not added to a pending save.
		pending.add(model.pending(model.field(colNumber), investOrg, investedOrg, ownType, isCustomed, value));
		save(outline, pending);
	}

	/**
	 * Adds the values of a relation to the pending save of an equity extension data model: the
	 * columns (field numbers, comma separated) and one value each; written by {@link #save}.
	 */
	@SuppressWarnings("unchecked")
	public static void insertInvestRow(IOutline outline, String datamodelNum, List<Object> invSaveCommands,
			String investOrg, String investedOrg, String ownType, String columns, Object[] values, boolean isCustomed) {
		String[] cols = columns.split(",");
		// Null values are refused too; the message then counts 0 values.
		if (values == null || cols.length != values.length) {
			throw new BizRuleException(String.format(ResManager.loadKDString("insertRow的字段数%1$s与值的个数%2$s不一致。",
					"ScriptBuiltinExtHelper_1", MODULE, new Object[0]), cols.length, values == null ? 0 : values.length));
		}
		EquityModel model = EquityModel.of(outline, datamodelNum, null);
		for (int i = 0; i < cols.length; i++) {
			// Each field becomes its own pending entry; saveInvest keeps one row per field and
			// relation.
			invSaveCommands.add(model.pending(model.field(cols[i].trim()), investOrg, investedOrg, ownType, isCustomed,
					values[i]));
		}
	}

	/** Deletes the values of a relation of an equity extension data model in the context. */
	public static void delInvestRows(IOutline outline, String datamodelNum, String investOrg, String investedOrg,
			String ownType, boolean isCustomed) {
		EquityModel model = EquityModel.of(outline, datamodelNum, null);
		// A null field id leaves the field open, so every field's value of the relation is
		// deleted.
		DeleteServiceHelper.delete(INV_DATA, model.relationFilters(null, investOrg, investedOrg, ownType, isCustomed));
	}

	/** Writes pending values of equity models: the value of a field and relation replaces the one kept. */
	private static void saveInvest(List<Map<String, Object>> pending) {
		Map<String, DynamicObject> rows = new LinkedHashMap<>();
		for (Map<String, Object> data : pending) {
			// The key holds the merge node, scenario, year, period, model, field and relation.
			// Entries with the same key share one row, and a later value overwrites an earlier
			// one.
			String key = data.get("entity") + "|" + data.get("scenario") + "|" + data.get("year") + "|"
					+ data.get("period") + "|" + data.get("extmodel") + "|" + data.get("extfield") + "|" + data.get("relakey");
			DynamicObject row = rows.get(key);
			if (row == null) {
				StringJoiner selects = new StringJoiner(",", "id,", "");
				// Only the keys of the first entry for a row are loaded.
				data.keySet().stream().filter(k -> !ENTITY_KEY.equals(k)).forEach(selects::add);
				DynamicObject[] found = BusinessDataServiceHelper.load(INV_DATA, selects.toString(), new QFilter[] {
						new QFilter("model", "=", data.get("model")), new QFilter("entity", "=", data.get("entity")),
						new QFilter("scenario", "=", data.get("scenario")), new QFilter("year", "=", data.get("year")),
						new QFilter("period", "=", data.get("period")), new QFilter("extmodel", "=", data.get("extmodel")),
						new QFilter("extfield", "=", data.get("extfield")), new QFilter("relakey", "=", data.get("relakey"))});
				// A kept row is reused, so its value is replaced; otherwise a new row is made.
				row = found.length > 0 ? found[0] : BusinessDataServiceHelper.newDynamicObject(INV_DATA);
				rows.put(key, row);
			}
			for (Map.Entry<String, Object> e : data.entrySet()) {
				if (!ENTITY_KEY.equals(e.getKey())) {
					row.set(e.getKey(), e.getValue());
				}
			}
		}
		if (!rows.isEmpty()) {
			SaveServiceHelper.save(rows.values().toArray(new DynamicObject[0]));
		}
	}

	/** An equity (work paper) extension data model in the context: its fields and the rows' keys. */
	private static final class EquityModel {
		private long modelId;
		private long id;
		private String number;
		private long entityId;
		private String entityNumber;
		private long scenarioId;
		private long yearId;
		private long periodId;
		private final Map<String, Field> fields = new LinkedHashMap<>();

		private static final class Field {
			private long id;
			private String valueColumn;
		}

		static EquityModel of(IOutline outline, String datamodelNum, Map<String, String> dimMap) {
			EquityModel m = new EquityModel();
			String modelNum = outline.getModelNum();
			m.modelId = MemberReader.findModelIdByNum(modelNum);
			DynamicObject extmodel = QueryServiceHelper.queryOne("bcm_extendsmodel", "id",
					new QFilter[] {new QFilter("model", "=", m.modelId), new QFilter("number", "=", datamodelNum)});
			if (extmodel == null) {
				throw new BizRuleException(String.format(ResManager.loadKDString("%s不是有效的拓展数据模型编码。",
						"ScriptBuiltinExtHelper_2", MODULE, new Object[0]), datamodelNum));
			}
			m.id = extmodel.getLong("id");
			m.number = datamodelNum;
			for (DynamicObject f : QueryServiceHelper.query("bcm_extmodelfield", "extfield.id,extfield.number,extfield.datatype",
					new QFilter[] {new QFilter("extmodelid", "=", m.id)}, "sequence")) {
				Field field = new Field();
				field.id = f.getLong("extfield.id");
				field.valueColumn = InvExtDataSaveService.getValueField(f.getString("extfield.datatype"));
				m.fields.put(f.getString("extfield.number"), field);
			}
			Map<String, Pair<Long, String>> items = outline.getComputingContext().getScopeItems();
			Map<String, String> given = dimMap == null ? new HashMap<>(0) : dimMap;
			// The ids follow the order of dims: entity, scenario, year, period.
			long[] ids = new long[4];
			String[] dims = {PresetConstant.ENTITY_DIM, PresetConstant.SCENE_DIM, PresetConstant.FY_DIM, PresetConstant.PERIOD_DIM};
			for (int i = 0; i < dims.length; i++) {
				String member = given.get(dims[i]);
				if (member == null) {
					// A dimension dimMap does not name takes the context's member.
					ids[i] = items.get(dims[i]).p1;
				} else {
					IDNumberTreeNode node = MemberReader.findMemberByNumber(modelNum, dims[i], member);
					if (node == IDNumberTreeNode.NotFoundTreeNode) {
						throw new BizRuleException(String.format(ResManager.loadKDString("维度%1$s的成员%2$s不存在。",
								"ScriptBuiltinExtHelper_10", MODULE, new Object[0]), dims[i], member));
					}
					ids[i] = node.getId();
				}
			}
			m.entityId = ids[0];
			m.scenarioId = ids[1];
			m.yearId = ids[2];
			m.periodId = ids[3];
			// The entity number is taken as written in dimMap, and is used in the relation key and
			// unitorg.
			m.entityNumber = given.containsKey(PresetConstant.ENTITY_DIM) ? given.get(PresetConstant.ENTITY_DIM)
					: items.get(PresetConstant.ENTITY_DIM).p2;
			return m;
		}

		Field field(String fieldNumber) {
			Field field = fields.get(fieldNumber);
			if (field == null) {
				throw new BizRuleException(String.format(ResManager.loadKDString("%1$s字段不属于%2$s拓展数据模型",
						"ScriptBuiltinExtHelper_0", MODULE, new Object[0]), fieldNumber, number));
			}
			return field;
		}

		String relaKey(String investOrg, String investedOrg, String ownType, boolean isCustomed) {
			// The key holds the merge node's number, so the same relation under another node is a
			// separate key.
			return InvElimSpreadGenerateService.packRelaKey(entityNumber, investOrg, investedOrg, ownType,
					categorized(isCustomed));
		}

		static String categorized(boolean isCustomed) {
			return isCustomed ? InvRelationTypeConstant.CatalogEnum.change_type.getCode()
					: InvRelationTypeConstant.CatalogEnum.relation.getCode();
		}

		/** The rows of a relation (of one field, or all when fieldId is null) in the context. */
		QFilter[] relationFilters(Long fieldId, String investOrg, String investedOrg, String ownType, boolean isCustomed) {
			List<QFilter> filters = new ArrayList<>();
			filters.add(new QFilter("model", "=", modelId));
			filters.add(new QFilter("entity", "=", entityId));
			filters.add(new QFilter("scenario", "=", scenarioId));
			filters.add(new QFilter("year", "=", yearId));
			filters.add(new QFilter("period", "=", periodId));
			filters.add(new QFilter("extmodel", "=", id));
			if (fieldId != null) {
				filters.add(new QFilter("extfield", "=", fieldId));
			}
			filters.add(new QFilter("relakey", "=", relaKey(investOrg, investedOrg, ownType, isCustomed)));
			return filters.toArray(new QFilter[0]);
		}

		/** A pending value of a field for a relation, as {@link #save} writes it. */
		Map<String, Object> pending(Field field, String investOrg, String investedOrg, String ownType,
				boolean isCustomed, Object value) {
			Map<String, Object> data = new LinkedHashMap<>();
			data.put(ENTITY_KEY, INV_DATA);
			data.put("model", modelId);
			data.put("scenario", scenarioId);
			data.put("year", yearId);
			data.put("period", periodId);
			data.put("entity", entityId);
			data.put("extmodel", id);
			data.put("extfield", field.id);
			data.put("unitorg", entityNumber);
			data.put("shareholder", investOrg);
			data.put("investee", investedOrg);
			data.put("invrelatype", ownType);
			data.put("categorized", categorized(isCustomed));
			data.put("relakey", relaKey(investOrg, investedOrg, ownType, isCustomed));
			data.put(field.valueColumn, value);
			return data;
		}
	}

	/** The two sides of "left=right"; refused without "=" or with an empty side. */
	private static String[] split(String expression) {
		int eq = expression == null ? -1 : expression.indexOf('=');
		// Refuses a missing "=", an empty left side or a trailing "=". Only the first "=" splits,
		// so "A=B+1" gives "A" and "B+1".
		if (eq <= 0 || eq == expression.length() - 1) {
			throw new BizRuleException(String.format(ResManager.loadKDString("表达式%s不是“字段=表达式”的形式。",
					"ScriptBuiltinExtHelper_11", MODULE, new Object[0]), expression));
		}
		return new String[] {expression.substring(0, eq).trim(), expression.substring(eq + 1).trim()};
	}

	/** An extension data model of the script's model: where its rows are and its columns. */
	private static final class ExtModel {
		private long id;
		private long modelId;
		private String number;
		private String entity;
		/** Field number to column. */
		private final Map<String, String> fields = new LinkedHashMap<>();
		/** Field number to its data type (1 text, 2 number, 3 date). */
		private final Map<String, String> dataTypes = new LinkedHashMap<>();
		/** Dimension number and short number to the dimension's number. */
		private Map<String, String> shortNumbers;
		/** Dimension number to its column. */
		private final Map<String, String> dims = new LinkedHashMap<>();

		static ExtModel of(IOutline outline, String datamodelNum) {
			ExtModel m = new ExtModel();
			m.modelId = MemberReader.findModelIdByNum(outline.getModelNum());
			DynamicObject extmodel = QueryServiceHelper.queryOne("bcm_extendsmodel", "id,number,extendsgroup.grouptype",
					new QFilter[] {new QFilter("model", "=", m.modelId), new QFilter("number", "=", datamodelNum)});
			if (extmodel == null) {
				throw new BizRuleException(String.format(ResManager.loadKDString("%s不是有效的拓展数据模型编码。",
						"ScriptBuiltinExtHelper_2", MODULE, new Object[0]), datamodelNum));
			}
			m.id = extmodel.getLong("id");
			m.number = datamodelNum;
			// Common groups keep rows in bcm_extenddata, all other groups in bcm_extenddata_bus.
			m.entity = ExtendDimGroupType.COMMON.getIndex().equals(extmodel.getString("extendsgroup.grouptype"))
					? COMMON_DATA : BUS_DATA;
			for (DynamicObject f : QueryServiceHelper.query("bcm_extmodelfield",
					"extfield.number,extfield.fieldmapped,extfield.datatype",
					new QFilter[] {new QFilter("extmodelid", "=", m.id)}, "sequence")) {
				m.fields.put(f.getString("extfield.number"), f.getString("extfield.fieldmapped"));
				m.dataTypes.put(f.getString("extfield.number"), f.getString("extfield.datatype"));
			}
			m.shortNumbers = MemberReader.getDimensionShortNumber2NumberMap(outline.getModelNum());
			for (DynamicObject d : QueryServiceHelper.query("bcm_dimension", "number,fieldmapped",
					new QFilter[] {new QFilter("model", "=", m.modelId)})) {
				String mapped = d.getString("fieldmapped");
				// A dimension without a mapped column uses its number in lower case. The English
				// locale keeps the case rules the same in every locale.
				m.dims.put(d.getString("number"), mapped == null || mapped.isEmpty()
						? d.getString("number").toLowerCase(Locale.ENGLISH) : mapped);
			}
			return m;
		}

		/** Whether the field keeps numbers. */
		boolean isNumber(String field) {
			return NUMBER_TYPE.equals(dataTypes.get(field));
		}

		/** The rows in the context and scope, oldest first: field number to value. */
		List<Map<String, Object>> rows(IOutline outline, XDMScopeInfo scope) {
			StringJoiner selects = new StringJoiner(",");
			fields.values().forEach(selects::add);
			List<Map<String, Object>> rows = new ArrayList<>();
			// Ordered by id.
			DynamicObjectCollection found = QueryServiceHelper.query(entity, selects.toString(), filters(outline, scope), "id");
			for (DynamicObject row : found) {
				Map<String, Object> values = new LinkedHashMap<>();
				fields.forEach((field, column) -> values.put(field, row.get(column)));
				rows.add(values);
			}
			return rows;
		}

		/** The column of a field or dimension (number or short number). */
		String column(String name) {
			// Fields are checked before dimensions, so a field number equal to a dimension number
			// names the field.
			if (fields.containsKey(name)) {
				return fields.get(name);
			}
			String dim = dims.containsKey(name) ? name : shortNumbers.get(name);
			if (dim != null && dims.containsKey(dim)) {
				return dims.get(dim);
			}
			throw new BizRuleException(String.format(ResManager.loadKDString("%1$s字段不属于%2$s拓展数据模型",
					"ScriptBuiltinExtHelper_0", MODULE, new Object[0]), name, number));
		}

		/** The context's members of the execute dimensions (dimension number to member number). */
		Map<String, String> context(IOutline outline) {
			Map<String, String> members = new LinkedHashMap<>();
			Map<String, Pair<Long, String>> items = outline.getComputingContext().getScopeItems();
			for (String dim : BizRuleConstant.ExecuteDims) {
				Pair<Long, String> item = items.get(dim);
				// A dimension the context has no member for is not filtered.
				if (item != null && item.p2 != null) {
					members.put(dim, item.p2);
				}
			}
			return members;
		}

		/** The rows of this model in the context, narrowed by the scope. */
		QFilter[] filters(IOutline outline, XDMScopeInfo scope) {
			Map<String, QFilter> byColumn = new LinkedHashMap<>();
			for (Map.Entry<String, String> ctx : context(outline).entrySet()) {
				String column = column(ctx.getKey());
				byColumn.put(column, new QFilter(column, "=", ctx.getValue()));
			}
			List<QFilter> others = new ArrayList<>();
			if (scope != null) {
				for (XDMDimensionFilterItem item : scope.getXdmFilters()) {
					String column = column(item.getName());
					QFilter filter = condition(column, item.getCondition(), item.getValues());
					// A scope on a context column replaces the context's member; a scope on any
					// other column narrows the rows further.
					if (byColumn.containsKey(column)) {
						byColumn.put(column, filter);
					} else {
						others.add(filter);
					}
				}
			}
			List<QFilter> all = new ArrayList<>();
			all.add(new QFilter("model", "=", modelId));
			all.add(new QFilter("extmodel", "=", id));
			all.addAll(byColumn.values());
			all.addAll(others);
			return all.toArray(new QFilter[0]);
		}

		private static QFilter condition(String column, String condition, List<Object> values) {
			// No condition means "in".
			String cp = condition == null ? "in" : condition.trim().toLowerCase(Locale.ENGLISH);
			switch (cp) {
				case "is null":
				case "is not null":
					return new QFilter(column, cp, null);
				case "like":
				case "not like": {
					QFilter joined = null;
					for (Object v : values) {
						String text = String.valueOf(v);
						// Text without "%" is matched anywhere: "AB" becomes "%AB%".
						QFilter one = new QFilter(column, cp, text.contains("%") ? text : "%" + text + "%");
						// "like" values are joined by or (any may match); "not like" values by and
						// (none may match).
						joined = joined == null ? one : ("like".equals(cp) ? joined.or(one) : joined.and(one));
					}
					// With no values, the condition becomes "in" on an empty list.
					return joined == null ? new QFilter(column, "in", values) : joined;
				}
				case "in":
				case "not in":
					return new QFilter(column, cp, values);
				default:
					// Any other operator (for example ">" or "=") compares with the first value as
					// a number. That value must be numeric, and there must be at least one.
					return new QFilter(column, cp, new BigDecimal(String.valueOf(values.get(0))));
			}
		}
	}
}
