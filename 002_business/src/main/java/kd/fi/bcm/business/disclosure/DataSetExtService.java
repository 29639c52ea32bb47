package kd.fi.bcm.business.disclosure;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.map.MultiKeyMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.formula.model.FidmExtCommonFormula;
import kd.fi.bcm.business.sql.ExtSQLBuilder;
import kd.fi.bcm.common.enums.DimTypesEnum;

/**
 * Financial data's access to extension data and to the variables of datasets: the user-defined
 * dimensions of a model, the data types of extension fields (calculated fields are the number
 * fields, summed by a query), the rows of an extension data query, and the values variables of
 * datasets take by default.
 */
public class DataSetExtService {

	/** The data type of number extension fields (the fields a query sums). */
	public static final String NUMBER_TYPE = "2";

	/** The numbers of the model's user-defined dimensions. */
	public Set<String> getUserDimNumbers(Long modelId) {
		return new LinkedHashSet<>(DimensionServiceHelper.getUserDefineDimensionNumListByModel(modelId));
	}

	/** Extension field number to its data type, for the fields of the model's extension group. */
	public Map<String, String> getColsTypeMapped(String[] fieldNumbers, Long modelId, String groupNumber) {
		Map<String, String> types = new LinkedHashMap<>();
		// An empty field list returns at once, before any "in" filter on it is built.
		if (fieldNumbers.length == 0) {
			return types;
		}
		for (DynamicObject row : QueryServiceHelper.query("bcm_extmodelfield", "extfield.number,extfield.datatype",
				new QFilter[] { new QFilter("extmodelid.model", "=", modelId),
						new QFilter("extmodelid.extendsgroup.number", "=", groupNumber),
						new QFilter("extfield.number", "in", Arrays.asList(fieldNumbers)) })) {
			types.put(row.getString("extfield.number"), row.getString("extfield.datatype"));
		}
		return types;
	}

	/**
	 * The fields (number to column) of the kind: "cal" the calculated (number) fields, "uncal" the
	 * others.
	 */
	public Map<String, String> getFieldsByType(Map<String, String> cols, Map<String, String> types, String kind) {
		Map<String, String> fields = new LinkedHashMap<>();
		boolean cal = "cal".equals(kind);
		cols.forEach((number, column) -> {
			// A field with no known type counts as not calculated.
			if (NUMBER_TYPE.equals(types.get(number)) == cal) {
				fields.put(number, column);
			}
		});
		return fields;
	}

	/**
	 * The rows of the query, each a map of the names shown (dimension numbers, extension field
	 * numbers) to values. With a grouping, the rows of the same shown values are one row whose
	 * measures are summed. With org-relative currencies asked (the formula's org-currency map), a
	 * row is taken when its currency is what its org's code stands for, and shows the code; a row
	 * in a currency asked by name is taken as it is.
	 */
	@SuppressWarnings("unchecked")
	public List<Map<String, Object>> queryMultiData(ExtSQLBuilder sql, FidmExtCommonFormula formula) {
		List<String> columns = new ArrayList<>();
		for (String f : sql.getSelectFields()) {
			String c = sql.toColumn(f);
			// Select fields that map to the same column read it once.
			if (!columns.contains(c)) {
				columns.add(c);
			}
		}
		List<QFilter> filters = new ArrayList<>();
		filters.add(new QFilter("model.number", "=", sql.getCubecatalog()));
		filters.add(new QFilter("extmodel.number", "=", sql.getExtmodelnumber()));
		for (Map.Entry<String, String[]> f : sql.getFilters().entrySet()) {
			List<String> members = Arrays.asList(f.getValue());
			// A filter naming ALL in any case restricts nothing and adds no condition.
			if (members.stream().noneMatch(ExtSQLBuilder.ALL::equalsIgnoreCase)) {
				filters.add(new QFilter(sql.toColumn(f.getKey()), "in", members));
			}
		}
		String entityCol = sql.toColumn(DimTypesEnum.ENTITY.getNumber());
		String currencyCol = sql.toColumn(DimTypesEnum.CURRENCY.getNumber());
		Set<String> read = new LinkedHashSet<>(columns);
		boolean ecdc = Boolean.TRUE.equals(formula.getUseEcDcPcStr());
		// Entity and currency are read even when not selected, for the currency test; only
		// selected columns reach the shown rows below.
		if (ecdc) {
			read.add(entityCol);
			read.add(currencyCol);
		}
		List<Map<String, Object>> rows = new ArrayList<>();
		for (DynamicObject row : QueryServiceHelper.query(sql.getEntityname(), String.join(",", read),
				filters.toArray(new QFilter[0]))) {
			Map<String, Object> values = new LinkedHashMap<>();
			for (String c : read) {
				values.put(c, row.get(c));
			}
			// The currency test runs before grouping, so sums only cover rows that were taken.
			if (ecdc && !takeInCurrency(values, entityCol, currencyCol, formula)) {
				continue;
			}
			rows.add(values);
		}
		if (sql.getGroupby().length > 0) {
			rows = group(rows, columns, sql.getMeasures());
		}
		if (!sql.getOrderby().isEmpty()) {
			Comparator<Map<String, Object>> order = null;
			for (String o : sql.getOrderby()) {
				String c = sql.toColumn(o);
				Comparator<Map<String, Object>> one = (a, b) -> compare(a.get(c), b.get(c));
				order = order == null ? one : order.thenComparing(one);
			}
			// An asc of 1 sorts ascending and any other value descending. Reversing also moves
			// null values from first to last.
			rows.sort(sql.getAsc() == 1 ? order : order.reversed());
		}
		// A top of 0 or less keeps every row.
		if (sql.getTop() > 0 && rows.size() > sql.getTop()) {
			rows = new ArrayList<>(rows.subList(0, sql.getTop()));
		}
		List<Map<String, Object>> result = new ArrayList<>(rows.size());
		for (Map<String, Object> r : rows) {
			Map<String, Object> shown = new LinkedHashMap<>();
			for (String c : columns) {
				// Keys are the shown names, so two columns with the same name leave the later
				// value.
				shown.put(sql.toName(c), r.get(c));
			}
			result.add(shown);
		}
		return result;
	}

	@SuppressWarnings("unchecked")
	private static boolean takeInCurrency(Map<String, Object> row, String entityCol, String currencyCol,
			FidmExtCommonFormula formula) {
		Object org = row.get(entityCol);
		Object currency = row.get(currencyCol);
		MultiKeyMap<String, Object> map = formula.getOrgCurrencymap();
		// Codes are tried in the formula's order, and the first whose org currencies hold the
		// row's currency wins. If org 1001 maps EC to [CNY], a CNY row of 1001 is kept and shows
		// EC.
		for (String code : formula.getCurrencys()) {
			// The map is keyed by the org as text and the code in upper case, so the code "ec"
			// finds the entry (1001, EC).
			Object real = map.get(String.valueOf(org), code.toUpperCase(Locale.ENGLISH));
			if (real instanceof Collection && ((Collection<Object>) real).contains(currency)) {
				row.put(currencyCol, code.toUpperCase(Locale.ENGLISH));
				return true;
			}
		}
		// Otherwise the row is kept only when its own currency is asked by name, and then it keeps
		// that currency.
		return formula.getCurrencys().contains(String.valueOf(currency));
	}

	private static List<Map<String, Object>> group(List<Map<String, Object>> rows, List<String> columns,
			List<String> measures) {
		Map<List<Object>, Map<String, Object>> groups = new LinkedHashMap<>();
		for (Map<String, Object> row : rows) {
			List<Object> key = new ArrayList<>();
			for (String c : columns) {
				if (!measures.contains(c)) {
					key.add(row.get(c));
				}
			}
			// The first row of a key is copied as the group, and later rows only add their
			// measures to it.
			Map<String, Object> g = groups.get(key);
			if (g == null) {
				groups.put(key, new LinkedHashMap<>(row));
				continue;
			}
			for (String m : measures) {
				g.put(m, number(g.get(m)).add(number(row.get(m))));
			}
		}
		return new ArrayList<>(groups.values());
	}

	private static BigDecimal number(Object v) {
		// Null or blank counts as zero, and " 12.50 " becomes 12.50. Other text that is no number
		// throws NumberFormatException.
		return v == null || v.toString().trim().isEmpty() ? BigDecimal.ZERO : new BigDecimal(v.toString().trim());
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static int compare(Object a, Object b) {
		if (a == null || b == null) {
			// Null sorts before any value.
			return a == null ? (b == null ? 0 : -1) : 1;
		}
		if (a instanceof Number && b instanceof Number) {
			// Numbers compare by value across types, so Integer 2 and BigDecimal 2.0 are equal.
			return number(a).compareTo(number(b));
		}
		return a instanceof Comparable && a.getClass() == b.getClass() ? ((Comparable) a).compareTo(b)
				: a.toString().compareTo(b.toString());
	}

	/**
	 * The values the variables of the datasets take by default: those of the chapter's variables
	 * (fidm_disc_variable), then those the datasets give their own variables
	 * (fidm_dataset_variable), by variable number.
	 */
	public Map<String, Object> getDataSetVars(Collection<Long> dataSetIds, Long chapterId) {
		Map<String, Object> vars = new HashMap<>();
		if (chapterId != null && chapterId != 0L) {
			for (DynamicObject v : QueryServiceHelper.query("fidm_disc_variable", "number,defaultvalue",
					new QFilter[] { new QFilter("chapterid", "=", chapterId) })) {
				putVar(vars, v);
			}
		}
		if (dataSetIds != null && !dataSetIds.isEmpty()) {
			for (DynamicObject v : QueryServiceHelper.query("fidm_dataset_variable", "number,defaultvalue",
					new QFilter[] { new QFilter("dataset", "in", dataSetIds) })) {
				putVar(vars, v);
			}
		}
		return vars;
	}

	/** The values the variables of the datasets take by default, with the variables of the datasets' chapters. */
	public Map<String, Object> getDataSetVars(Collection<Long> dataSetIds) {
		Map<String, Object> vars = new HashMap<>();
		Set<Long> chapters = new HashSet<>();
		for (DynamicObject ds : QueryServiceHelper.query("fidm_dataset", "chapterid",
				new QFilter[] { new QFilter("id", "in", dataSetIds) })) {
			chapters.add(ds.getLong("chapterid"));
		}
		for (Long chapter : chapters) {
			// Chapters come in set order, so when two chapters give one variable, which value wins
			// is not fixed.
			vars.putAll(getDataSetVars(null, chapter));
		}
		// Dataset variables go in last and override a chapter variable with the same number.
		vars.putAll(getDataSetVars(dataSetIds, 0L));
		return vars;
	}

	private static void putVar(Map<String, Object> vars, DynamicObject v) {
		String value = v.getString("defaultvalue");
		// An empty default leaves any earlier value of that number standing.
		if (value != null && !value.isEmpty()) {
			vars.put(v.getString("number"), value);
		}
	}
}
