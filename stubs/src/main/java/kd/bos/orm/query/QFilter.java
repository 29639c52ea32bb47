package kd.bos.orm.query;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.db.DB;

/**
 * Stand-in of the host's query filter: a comparison of an entity property (a path such as
 * "model.number") with a value, or an expression with "?" parameters, joined with further filters
 * by "and" and "or" from left to right. The ORM stand-in turns it into SQL.
 */
public class QFilter implements java.io.Serializable {

	private static final long serialVersionUID = 1L;

	private static final Pattern IDENT = Pattern.compile("'(?:[^']|'')*'|[A-Za-z_][A-Za-z0-9_.]*|\\?");
	private static final List<String> KEYWORDS = Arrays.asList("and", "or", "not", "in", "is", "null", "like",
			"true", "false", "between", "exists");

	private String property;
	private String cp;
	private Object value;
	private String expression;
	private Object[] params;
	private final List<Object[]> nests = new ArrayList<>();

	public QFilter(String property, String cp, Object value) {
		this.property = property;
		this.cp = cp == null ? "=" : cp.trim().toLowerCase(Locale.ROOT);
		this.value = value;
	}

	private QFilter() {
	}

	/** A filter written as an expression over property names, with "?" for the parameters. */
	public static QFilter of(String expression, Object... params) {
		QFilter f = new QFilter();
		f.expression = expression;
		f.params = params == null ? new Object[0] : params;
		return f;
	}

	public QFilter and(QFilter other) {
		if (other != null) {
			nests.add(new Object[]{"and", other});
		}
		return this;
	}

	public QFilter and(String property, String cp, Object value) {
		return and(new QFilter(property, cp, value));
	}

	public QFilter or(QFilter other) {
		if (other != null) {
			nests.add(new Object[]{"or", other});
		}
		return this;
	}

	public QFilter or(String property, String cp, Object value) {
		return or(new QFilter(property, cp, value));
	}

	public QFilter[] toArray() {
		return new QFilter[]{this};
	}

	public String getProperty() {
		return property;
	}

	public String getCP() {
		return cp;
	}

	public boolean isCP(String compare) {
		return cp != null && cp.equalsIgnoreCase(compare);
	}

	public Object getValue() {
		return value;
	}

	public void __setValue(Object value) {
		this.value = value;
	}

	public String toSerializedString() {
		return toJson().toJSONString();
	}

	private JSONObject toJson() {
		JSONObject o = new JSONObject(true);
		o.put("property", property);
		o.put("cp", cp);
		o.put("value", value);
		o.put("expression", expression);
		o.put("params", params);
		JSONArray ns = new JSONArray();
		for (Object[] n : nests) {
			JSONObject j = new JSONObject(true);
			j.put("op", n[0]);
			j.put("filter", ((QFilter) n[1]).toJson());
			ns.add(j);
		}
		o.put("nests", ns);
		return o;
	}

	public static QFilter fromSerializedString(String text) {
		return fromJson(JSON.parseObject(text));
	}

	private static QFilter fromJson(JSONObject o) {
		QFilter f = new QFilter();
		f.property = o.getString("property");
		f.cp = o.getString("cp");
		f.value = o.get("value");
		f.expression = o.getString("expression");
		JSONArray ps = o.getJSONArray("params");
		f.params = ps == null ? null : ps.toArray();
		JSONArray ns = o.getJSONArray("nests");
		if (ns != null) {
			for (int i = 0; i < ns.size(); i++) {
				JSONObject n = ns.getJSONObject(i);
				f.nests.add(new Object[]{n.getString("op"), fromJson(n.getJSONObject("filter"))});
			}
		}
		return f;
	}

	/**
	 * The filter as an SQL condition: {@code column} turns a property path into its SQL column,
	 * the values are appended to {@code args} in the order of their "?".
	 */
	public String toSql(Function<String, String> column, List<Object> args) {
		String sql = expression != null ? expressionSql(column, args) : compareSql(column, args);
		for (Object[] n : nests) {
			sql = "(" + sql + ") " + n[0] + " (" + ((QFilter) n[1]).toSql(column, args) + ")";
		}
		return sql;
	}

	private String expressionSql(Function<String, String> column, List<Object> args) {
		Matcher m = IDENT.matcher(expression);
		StringBuffer sb = new StringBuffer();
		int p = 0;
		while (m.find()) {
			String t = m.group();
			String r = t;
			if ("?".equals(t)) {
				args.add(DB.toJdbc(params[p++]));
			} else if (!t.startsWith("'") && !KEYWORDS.contains(t.toLowerCase(Locale.ROOT))) {
				r = column.apply(t);
			}
			m.appendReplacement(sb, Matcher.quoteReplacement(r));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	private String compareSql(Function<String, String> column, List<Object> args) {
		if ("ftlike".equals(cp) && String.valueOf(value).indexOf('#') >= 0) {
			// a full-text search of the F7 lists: "FIELD,FIELD...#TEXT" searches TEXT in the fields
			String text = String.valueOf(value);
			int hash = text.indexOf('#');
			StringBuilder sb = new StringBuilder("(");
			for (String field : text.substring(0, hash).split(",")) {
				if (!field.trim().isEmpty()) {
					sb.append(sb.length() == 1 ? "" : " or ").append(column.apply(field.trim())).append(" like ?");
					args.add("%" + text.substring(hash + 1) + "%");
				}
			}
			return sb.length() == 1 ? "1 = 0" : sb.append(')').toString();
		}
		String col = Character.isDigit(property.charAt(0)) ? property : column.apply(property);
		if (value instanceof String && !((String) value).isEmpty() && ((String) value).trim().isEmpty()
				&& ("=".equals(cp) || "!=".equals(cp) || "<>".equals(cp))) {
			// the host keeps an empty text as one blank (" "): a blank compares as the empty text
			return "=".equals(cp) ? "coalesce(trim(" + col + "), '') = ''" : "trim(" + col + ") <> ''";
		}
		if (value == null && ("=".equals(cp) || "==".equals(cp) || "!=".equals(cp) || "<>".equals(cp))) {
			// the host compares with a null value as "is (not) null"
			return col + ("=".equals(cp) || "==".equals(cp) ? " is null" : " is not null");
		}
		switch (cp) {
			case "is null":
				return col + " is null";
			case "is not null":
				return col + " is not null";
			case "in":
			case "not in": {
				List<Object> vs = values(value);
				if (vs.isEmpty()) {
					return "in".equals(cp) ? "1 = 0" : "1 = 1";
				}
				StringBuilder sb = new StringBuilder(col).append(' ').append(cp).append(" (");
				for (int i = 0; i < vs.size(); i++) {
					sb.append(i == 0 ? "?" : ", ?");
					args.add(DB.toJdbc(vs.get(i)));
				}
				return sb.append(')').toString();
			}
			case "ftlike":
				args.add("%" + value + "%");
				return col + " like ?";
			case "==":
				args.add(DB.toJdbc(value));
				return col + " = ?";
			case "!=":
				args.add(DB.toJdbc(value));
				return col + " <> ?";
			default:
				args.add(DB.toJdbc(value));
				return col + " " + cp + " ?";
		}
	}

	private static List<Object> values(Object v) {
		List<Object> out = new ArrayList<>();
		if (v instanceof Collection) {
			out.addAll((Collection<?>) v);
		} else if (v != null && v.getClass().isArray()) {
			for (int i = 0; i < Array.getLength(v); i++) {
				out.add(Array.get(v, i));
			}
		} else if (v != null) {
			out.add(v);
		}
		return out;
	}

	@Override
	public String toString() {
		return expression != null ? expression + " " + Arrays.toString(params)
				: property + " " + cp + " " + (value instanceof Object[] ? Arrays.toString((Object[]) value) : value);
	}
}
