package kd.fi.bcm.business.bizrule.extendscript.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.bizrule.BizRuleConstant;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ExtendDimGroupType;
import kd.fi.bcm.common.exception.BizRuleException;
import kd.fi.bcm.computing.XDMDimensionFilterItem;
import kd.fi.bcm.computing.XDMScopeInfo;
import kd.fi.bcm.computing.datasource.IOutline;

/**
 * The row work of extension data models for rule scripts (the XDM members of a script): the rows
 * of a model are kept in bcm_extenddata (common groups) or bcm_extenddata_bus (other groups), one
 * column per dimension (the dimension's number, or the column its fieldmapped names) and per field
 * (the column the field's fieldmapped names). Every read and write is limited to the members of the
 * script's context (entity, year, period, scenario, currency, process) and the XDM scope given; a
 * scope naming one of those dimensions replaces the context's member.
 */
public final class ScriptBuiltinExtHelper {

	private static final String MODULE = "fi-bcm-business";
	private static final String COMMON_DATA = "bcm_extenddata";
	private static final String BUS_DATA = "bcm_extenddata_bus";
	/** The key of the data entity in a pending row of {@link #insertRow}. */
	private static final String ENTITY_KEY = "$entity";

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
		String column = model.column(number);
		List<Object> values = new ArrayList<>();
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
		List<Map<String, Object>> pending = saveCommand == null ? new ArrayList<>()
				: (List<Map<String, Object>>) saveCommand;
		ExtModel model = ExtModel.of(outline, datamodelNum);
		String[] cols = colNumbers.split(",");
		List<Object[]> rows = new ArrayList<>();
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
			data.put(ENTITY_KEY, model.entity);
			data.put("model", model.modelId);
			data.put("extmodel", model.id);
			for (Map.Entry<String, String> ctx : model.context(outline).entrySet()) {
				data.put(model.column(ctx.getKey()), ctx.getValue());
			}
			for (int i = 0; i < cols.length; i++) {
				data.put(model.column(cols[i].trim()), row[i]);
			}
			pending.add(data);
		}
		return pending;
	}

	/** Writes the rows of a pending save ({@link #insertRow}); an empty one writes nothing. */
	@SuppressWarnings("unchecked")
	public static void save(IOutline outline, Object saveCommand) {
		List<DynamicObject> rows = new ArrayList<>();
		for (Object one : (Collection<Object>) saveCommand) {
			if (!(one instanceof Map)) {
				continue;
			}
			Map<String, Object> data = (Map<String, Object>) one;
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
	}

	/** Deletes the rows in the context and scope. */
	public static void delRows(IOutline outline, String datamodelNum, XDMScopeInfo scope) {
		ExtModel model = ExtModel.of(outline, datamodelNum);
		DeleteServiceHelper.delete(model.entity, model.filters(outline, scope));
	}

	/** An extension data model of the script's model: where its rows are and its columns. */
	private static final class ExtModel {
		private long id;
		private long modelId;
		private String number;
		private String entity;
		/** Field number to column. */
		private final Map<String, String> fields = new LinkedHashMap<>();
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
			m.entity = ExtendDimGroupType.COMMON.getIndex().equals(extmodel.getString("extendsgroup.grouptype"))
					? COMMON_DATA : BUS_DATA;
			for (DynamicObject f : QueryServiceHelper.query("bcm_extmodelfield", "extfield.number,extfield.fieldmapped",
					new QFilter[] {new QFilter("extmodelid", "=", m.id)}, "sequence")) {
				m.fields.put(f.getString("extfield.number"), f.getString("extfield.fieldmapped"));
			}
			m.shortNumbers = MemberReader.getDimensionShortNumber2NumberMap(outline.getModelNum());
			for (DynamicObject d : QueryServiceHelper.query("bcm_dimension", "number,fieldmapped",
					new QFilter[] {new QFilter("model", "=", m.modelId)})) {
				String mapped = d.getString("fieldmapped");
				m.dims.put(d.getString("number"), mapped == null || mapped.isEmpty()
						? d.getString("number").toLowerCase(Locale.ENGLISH) : mapped);
			}
			return m;
		}

		/** The column of a field or dimension (number or short number). */
		String column(String name) {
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
						QFilter one = new QFilter(column, cp, text.contains("%") ? text : "%" + text + "%");
						joined = joined == null ? one : ("like".equals(cp) ? joined.or(one) : joined.and(one));
					}
					return joined == null ? new QFilter(column, "in", values) : joined;
				}
				case "in":
				case "not in":
					return new QFilter(column, cp, values);
				default:
					return new QFilter(column, cp, new BigDecimal(String.valueOf(values.get(0))));
			}
		}
	}
}
