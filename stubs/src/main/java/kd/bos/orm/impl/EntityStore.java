package kd.bos.orm.impl;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.algo.DataSet;
import kd.bos.algo.impl.RowSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicRefIdProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.QFilter;

/**
 * The ORM of the host stand-in over the embedded database.
 * <p>
 * Schema conventions (the SQL files {@value DB#SCHEMA_RESOURCE}): entity {@code bcm_x} is table
 * {@code t_bcm_x} with key column {@code fid}; field {@code f} is column {@code ff}. A column whose
 * comment says {@code ref=ENTITY} is a reference: column {@code frid} holds the id of an object of
 * ENTITY and the field is {@code r}. Comment {@code bool} marks a flag kept as '1'/'0', {@code locale}
 * a multilingual text, {@code field=NAME} gives the field another name and {@code name=TEXT} its
 * display name. A child table commented {@code entry=ENTITY.NAME} holds the rows of entry NAME
 * (key {@code fentryid}, parent {@code fid}, order {@code fseq}); {@code mul=ENTITY.NAME} the values
 * of a multi-value reference NAME (key {@code fpkid}, parent {@code fid}, reference
 * {@code fbasedataid}). Comments are separated by ';'.
 */
public class EntityStore {

	private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();
	private static final Map<String, Map<Object, DynamicObject>> CACHE = new ConcurrentHashMap<>();

	private EntityStore() {
	}

	/** Forgets the metadata read so far (after the schema changed) and every cached object. */
	public static void resetMetadata() {
		TYPES.clear();
		CACHE.clear();
	}

	// ---------------------------------------------------------------- metadata

	public static MainEntityType type(String entity) {
		MainEntityType t = TYPES.get(entity);
		if (t == null) {
			t = readType(entity);
			TYPES.put(entity, t);
		}
		return t;
	}

	private static Map<String, String> remarks(String text) {
		Map<String, String> m = new HashMap<>();
		if (text != null) {
			for (String part : text.split(";")) {
				int eq = part.indexOf('=');
				if (eq > 0) {
					m.put(part.substring(0, eq).trim(), part.substring(eq + 1).trim());
				} else if (!part.trim().isEmpty()) {
					m.put(part.trim(), "");
				}
			}
		}
		return m;
	}

	private static MainEntityType readType(String entity) {
		String table = "t_" + entity.toLowerCase(Locale.ROOT);
		Map<String, String> tableRemarks = DB.query(null,
				"select remarks from information_schema.tables where table_name = ?", new Object[]{table},
				rs -> rs.next() ? remarks(rs.getString(1)) : null);
		if (tableRemarks == null) {
			throw new IllegalArgumentException("entity " + entity + " has no table " + table + " in the schema");
		}
		MainEntityType type = new MainEntityType(entity);
		// an entity kept in another entity's table (a view commented "store=TABLE"): its fields and
		// rows are those of TABLE, its entries its own
		if (tableRemarks.containsKey("store")) {
			table = tableRemarks.get("store");
		}
		fill(type, table, tableRemarks);
		List<String[]> children = DB.query(null,
				"select table_name, remarks from information_schema.tables where remarks like ? or remarks like ?",
				new Object[]{"%entry=" + entity + ".%", "%mul=" + entity + ".%"}, rs -> {
					List<String[]> l = new ArrayList<>();
					while (rs.next()) {
						l.add(new String[]{rs.getString(1), rs.getString(2)});
					}
					return l;
				});
		for (String[] child : children) {
			Map<String, String> r = remarks(child[1]);
			boolean multi = r.containsKey("mul");
			String path = multi ? r.get("mul") : r.get("entry");
			if (!path.startsWith(entity + ".")) {
				continue;
			}
			String name = path.substring(entity.length() + 1);
			if (name.contains(".")) {
				continue;
			}
			EntryType itemType = new EntryType(name);
			fill(itemType, child[0], r);
			type.addProperty(new DynamicCollectionProperty(name, itemType, multi));
		}
		// a multi-value reference of an entry's rows ("mul=ENTITY.ENTRY.NAME"): a field of the entry
		// (loaded with the rows; not saved with them)
		for (String[] child : children) {
			Map<String, String> r = remarks(child[1]);
			String path = r.get("mul");
			String[] parts = path == null ? new String[0] : path.split("\\.");
			if (parts.length == 3 && parts[0].equals(entity)
					&& type.getProperty(parts[1]) instanceof DynamicCollectionProperty) {
				EntryType itemType = new EntryType(parts[2]);
				fill(itemType, child[0], r);
				((DynamicCollectionProperty) type.getProperty(parts[1])).getItemType()
						.addProperty(new DynamicCollectionProperty(parts[2], itemType, true));
			}
		}
		return type;
	}

	private static void fill(DynamicObjectType type, String table, Map<String, String> tableRemarks) {
		type.setAlias(table);
		if (tableRemarks.containsKey("name")) {
			type.setDisplayName(new LocaleString(tableRemarks.get("name")));
		}
		String pk = primaryKey(table);
		type.setPkColumn(pk);
		boolean child = type instanceof EntryType;
		DB.query(null, "select column_name, data_type, remarks, column_default from information_schema.columns"
				+ " where table_name = ? order by ordinal_position", new Object[]{table}, rs -> {
					while (rs.next()) {
						String col = rs.getString(1);
						if (child && "fid".equals(col)) {
							continue;
						}
						Map<String, String> r = remarks(rs.getString(3));
						String field = r.get("field");
						DynamicProperty p;
						if (r.containsKey("ref")) {
							if (field == null) {
								field = strip(col);
								field = field.endsWith("id") && field.length() > 2 ? field.substring(0, field.length() - 2) : field;
							}
							p = new BasedataProp(field, col, r.get("ref"));
						} else {
							if (field == null) {
								field = col.equals(pk) ? "id" : strip(col);
							}
							Class<?> jt = r.containsKey("bool") ? Boolean.class : javaType(rs.getString(2));
							DynamicSimpleProperty sp = new DynamicSimpleProperty(field, col, jt);
							sp.setLocalized(r.containsKey("locale"));
							sp.setDefaultValue(defaultValue(rs.getString(4), jt));
							p = sp;
						}
						if (r.containsKey("name")) {
							p.setDisplayName(new LocaleString(r.get("name")));
						}
						type.addProperty(p);
					}
					return null;
				});
	}

	private static String strip(String col) {
		return col.startsWith("f") && col.length() > 1 ? col.substring(1) : col;
	}

	private static String primaryKey(String table) {
		return DB.query(null, "select kcu.column_name from information_schema.table_constraints tc"
				+ " join information_schema.key_column_usage kcu on kcu.constraint_name = tc.constraint_name"
				+ " where tc.table_name = ? and tc.constraint_type = 'PRIMARY KEY'", new Object[]{table},
				rs -> rs.next() ? rs.getString(1) : "fid");
	}

	private static Class<?> javaType(String dataType) {
		String t = dataType.toLowerCase(Locale.ROOT);
		if (t.equals("bigint")) {
			return Long.class;
		}
		if (t.equals("integer") || t.equals("smallint") || t.equals("tinyint")) {
			return Integer.class;
		}
		if (t.startsWith("numeric") || t.startsWith("decimal") || t.startsWith("double") || t.equals("real")) {
			return BigDecimal.class;
		}
		if (t.startsWith("timestamp") || t.equals("date") || t.startsWith("time")) {
			return Date.class;
		}
		if (t.equals("boolean")) {
			return Boolean.class;
		}
		return String.class;
	}

	private static Object defaultValue(String expression, Class<?> type) {
		if (expression != null) {
			Object v = DB.query(null, "select " + expression, null, rs -> rs.next() ? rs.getObject(1) : null);
			return fromColumn(v, type);
		}
		if (type == String.class) {
			return "";
		}
		if (type == Long.class) {
			return 0L;
		}
		if (type == Integer.class) {
			return 0;
		}
		if (type == BigDecimal.class) {
			return BigDecimal.ZERO;
		}
		if (type == Boolean.class) {
			return Boolean.FALSE;
		}
		return null;
	}

	private static Object fromColumn(Object v, Class<?> type) {
		v = RowSet.fromJdbc(v);
		if (v == null) {
			return null;
		}
		if (type == Boolean.class) {
			return "1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString());
		}
		if (type == Long.class && v instanceof Number) {
			return ((Number) v).longValue();
		}
		if (type == Integer.class && v instanceof Number) {
			return ((Number) v).intValue();
		}
		if (type == BigDecimal.class && !(v instanceof BigDecimal)) {
			return new BigDecimal(v.toString());
		}
		if (type == Date.class && v instanceof Date) {
			return new Date(((Date) v).getTime());
		}
		return v;
	}

	// ---------------------------------------------------------------- SQL over entity paths

	/** A select over an entity, its references and entries reached through left joins. */
	static final class Sql {
		final MainEntityType root;
		final StringBuilder joins = new StringBuilder();
		final Map<String, String> aliases = new HashMap<>();
		final List<Object> args = new ArrayList<>();

		Sql(MainEntityType root) {
			this.root = root;
		}

		/** The column of a property path, and the property that it reads. */
		Object[] resolve(String path) {
			String[] segs = path.trim().split("\\.");
			DynamicObjectType cur = root;
			String alias = "a0";
			String prefix = "";
			for (int i = 0; i < segs.length; i++) {
				String seg = segs[i];
				boolean last = i == segs.length - 1;
				DynamicProperty p = cur.getProperty(seg);
				if (p instanceof DynamicRefIdProperty) {
					p = last ? ((DynamicRefIdProperty) p).getRefProperty() : null;
				}
				if (p == null) {
					throw new IllegalArgumentException("no field " + path + " in entity " + root.getName());
				}
				if (p instanceof DynamicSimpleProperty) {
					if (!last) {
						throw new IllegalArgumentException("no field " + path + " in entity " + root.getName());
					}
					return new Object[]{alias + "." + p.getAlias(), p};
				}
				String key = prefix + seg;
				if (p instanceof DynamicComplexProperty) {
					if (last || (i == segs.length - 2 && "id".equalsIgnoreCase(segs[i + 1]))) {
						return new Object[]{alias + "." + p.getAlias(), p};
					}
					DynamicComplexProperty cp = (DynamicComplexProperty) p;
					MainEntityType ref = type(cp.getRefEntity());
					alias = join(key, ref.getAlias(), ref.getPkColumn(), alias + "." + p.getAlias());
					cur = ref;
				} else {
					DynamicCollectionProperty cp = (DynamicCollectionProperty) p;
					DynamicObjectType item = cp.getItemType();
					alias = join(key, item.getAlias(), "fid", alias + "." + cur.getPkColumn());
					cur = item;
					if (last) {
						return new Object[]{alias + "." + item.getPkColumn(), item.getPrimaryKey()};
					}
				}
				prefix = key + ".";
			}
			throw new IllegalArgumentException("no field " + path + " in entity " + root.getName());
		}

		private String join(String key, String table, String column, String on) {
			String a = aliases.get(key);
			if (a == null) {
				a = "a" + (aliases.size() + 1);
				aliases.put(key, a);
				joins.append(" left join ").append(table).append(' ').append(a).append(" on ").append(a).append('.')
						.append(column).append(" = ").append(on);
			}
			return a;
		}

		String column(String path) {
			return (String) resolve(path)[0];
		}

		String where(QFilter[] filters) {
			StringBuilder sb = new StringBuilder();
			if (filters != null) {
				for (QFilter f : filters) {
					if (f == null) {
						continue;
					}
					sb.append(sb.length() == 0 ? " where (" : " and (").append(f.toSql(this::column, args)).append(')');
				}
			}
			return sb.toString();
		}

		String orderBy(String orderBy) {
			if (orderBy == null || orderBy.trim().isEmpty()) {
				return "";
			}
			StringBuilder sb = new StringBuilder(" order by ");
			String[] items = orderBy.split(",");
			for (int i = 0; i < items.length; i++) {
				String[] parts = items[i].trim().split("\\s+");
				sb.append(i == 0 ? "" : ", ").append(column(parts[0]));
				if (parts.length > 1) {
					sb.append(' ').append(parts[1]);
				}
			}
			return sb.toString();
		}

		String from() {
			return " from " + root.getAlias() + " a0" + joins;
		}
	}

	private static String limit(int top) {
		return top > 0 ? " limit " + top : "";
	}

	/**
	 * The select list: "path", "path alias" or "path as alias", separated by commas; or an expression
	 * over paths with its alias ("case when process.number in ('A','B') then adjust.entity else entity
	 * end as org", "CONVERT(VARCHAR(50), entity.number) as n"), commas inside parentheses and quotes
	 * belonging to the expression.
	 */
	private static List<String[]> selectItems(String selectFields) {
		List<String[]> items = new ArrayList<>();
		for (String item : splitTopLevel(selectFields)) {
			String t = item.trim();
			if (t.isEmpty()) {
				continue;
			}
			java.util.regex.Matcher expr = EXPRESSION_ITEM.matcher(t);
			if (expr.matches() && (t.contains("(") || t.toLowerCase(Locale.ENGLISH).startsWith("case "))) {
				items.add(new String[]{expr.group(1).trim(), expr.group(2)});
				continue;
			}
			String[] parts = t.split("\\s+");
			String alias = parts.length >= 3 && "as".equalsIgnoreCase(parts[1]) ? parts[2]
					: parts.length == 2 ? parts[1] : parts[0];
			items.add(new String[]{parts[0], alias});
		}
		return items;
	}

	/** An expression with its alias: "EXPRESSION as ALIAS". */
	private static final java.util.regex.Pattern EXPRESSION_ITEM = java.util.regex.Pattern
			.compile("(?is)^(.*\\S)\\s+as\\s+(\\w+)$");
	/** The words of an expression that are no field paths. */
	private static final Set<String> SQL_WORDS = new java.util.HashSet<>(java.util.Arrays.asList("case", "when", "then",
			"else", "end", "in", "and", "or", "not", "null", "is", "like", "between", "convert", "cast", "varchar", "char",
			"nvarchar", "bigint", "int", "decimal", "as", "coalesce", "upper", "lower",
			// the aggregate functions of a select ("count(id) num", "max(sequence) num")
			"count", "max", "min", "sum", "avg"));
	private static final java.util.regex.Pattern EXPRESSION_TOKEN = java.util.regex.Pattern
			.compile("'(?:[^']|'')*'|[A-Za-z_][\\w.]*|\\d+(?:\\.\\d+)?|\\s+|.");

	/** Splits at commas outside parentheses and quotes. */
	private static List<String> splitTopLevel(String text) {
		List<String> parts = new ArrayList<>();
		int depth = 0;
		boolean quoted = false;
		StringBuilder cur = new StringBuilder();
		for (char c : text.toCharArray()) {
			if (c == '\'') {
				quoted = !quoted;
			} else if (!quoted && c == '(') {
				depth++;
			} else if (!quoted && c == ')') {
				depth--;
			} else if (!quoted && depth == 0 && c == ',') {
				parts.add(cur.toString());
				cur.setLength(0);
				continue;
			}
			cur.append(c);
		}
		parts.add(cur.toString());
		return parts;
	}

	/** "CONVERT(TYPE, VALUE)" as "CAST(VALUE AS TYPE)", nested ones too. */
	private static String convertToCast(String expression) {
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?i)convert\\s*\\(").matcher(expression);
		if (!m.find()) {
			return expression;
		}
		int depth = 0;
		int comma = -1;
		int i = m.end();
		for (; i < expression.length(); i++) {
			char c = expression.charAt(i);
			if (c == '(') {
				depth++;
			} else if (c == ')') {
				if (depth-- == 0) {
					break;
				}
			} else if (c == ',' && depth == 0 && comma < 0) {
				comma = i;
			}
		}
		if (comma < 0 || i >= expression.length()) {
			return expression;
		}
		String type = expression.substring(m.end(), comma).trim();
		String value = convertToCast(expression.substring(comma + 1, i));
		return expression.substring(0, m.start()) + "cast(" + value + " as " + type + ")"
				+ convertToCast(expression.substring(i + 1));
	}

	/** Whether the select item is an expression (not a plain path). */
	private static boolean isExpression(String item) {
		return item.contains("(") || item.contains(" ") || item.contains("'");
	}

	/**
	 * The expression with its field paths turned into their columns (the SQL words and literals
	 * kept), the host's CONVERT(TYPE, VALUE) written as H2's CAST(VALUE AS TYPE).
	 */
	private static String expressionSql(Sql q, String expression) {
		StringBuilder sql = new StringBuilder();
		java.util.regex.Matcher m = EXPRESSION_TOKEN.matcher(convertToCast(expression));
		while (m.find()) {
			String tok = m.group();
			if (Character.isLetter(tok.charAt(0)) || tok.charAt(0) == '_') {
				if (SQL_WORDS.contains(tok.toLowerCase(Locale.ENGLISH))) {
					sql.append(tok);
				} else {
					sql.append(q.resolve(tok)[0]);
				}
			} else {
				sql.append(tok);
			}
		}
		return sql.toString();
	}

	// ---------------------------------------------------------------- queries

	/** Flat rows of the selected paths, keyed by their alias or path as written. */
	public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters,
			String orderBy, int top) {
		Sql q = new Sql(type(entity));
		List<String[]> items = selectItems(selectFields);
		StringBuilder sql = new StringBuilder("select ");
		DynamicObjectType rowType = new DynamicObjectType(entity);
		List<DynamicProperty> props = new ArrayList<>();
		for (int i = 0; i < items.size(); i++) {
			if (isExpression(items.get(i)[0])) {
				sql.append(i == 0 ? "" : ", ").append(expressionSql(q, items.get(i)[0])).append(" c").append(i);
				rowType.addProperty(new DynamicSimpleProperty(items.get(i)[1], null, Object.class));
				props.add(null);
				continue;
			}
			Object[] c = q.resolve(items.get(i)[0]);
			DynamicProperty p = (DynamicProperty) c[1];
			sql.append(i == 0 ? "" : ", ").append(c[0]).append(" c").append(i);
			Class<?> jt = p instanceof DynamicComplexProperty ? refKeyType((DynamicComplexProperty) p) : p.getPropertyType();
			rowType.addProperty(new DynamicSimpleProperty(items.get(i)[1], null, jt));
			props.add(p);
		}
		String where = q.where(filters);
		sql.append(q.from()).append(where).append(q.orderBy(orderBy)).append(limit(top));
		return DB.query(null, sql.toString(), q.args.toArray(), rs -> {
			DynamicObjectCollection rows = new DynamicObjectCollection(rowType, null);
			while (rs.next()) {
				DynamicObject row = new DynamicObject(rowType);
				for (int i = 0; i < props.size(); i++) {
					Class<?> jt = ((DynamicProperty) rowType.getProperties().get(i)).getPropertyType();
					row.set(items.get(i)[1], fromColumn(rs.getObject(i + 1), jt));
				}
				row.getDataEntityState().setFromDatabase(true);
				rows.add(row);
			}
			return rows;
		});
	}

	/** The type of a reference's id: text when the referenced entity's key is text (host ids such as roles, apps), else a number. */
	private static Class<?> refKeyType(DynamicComplexProperty p) {
		try {
			DynamicProperty key = type(p.getRefEntity()).getPrimaryKey();
			return key != null && key.getPropertyType() == String.class ? String.class : Long.class;
		} catch (IllegalArgumentException e) {
			return Long.class;
		}
	}

	public static DataSet queryDataSet(String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
		DynamicObjectCollection rows = query(entity, selectFields, filters, orderBy, top);
		List<String> names = new ArrayList<>();
		for (IDataEntityProperty p : rows.getDynamicObjectType().getProperties()) {
			names.add(p.getName());
		}
		List<Object[]> data = new ArrayList<>();
		for (DynamicObject row : rows) {
			Object[] r = new Object[names.size()];
			for (int i = 0; i < r.length; i++) {
				r[i] = row.get(i);
			}
			data.add(r);
		}
		return new RowSet(names, data);
	}

	/** Ids of the objects that pass the filters, in the given order, each once. */
	public static List<Object> queryIds(String entity, QFilter[] filters, String orderBy, int top) {
		Sql q = new Sql(type(entity));
		String where = q.where(filters);
		String order = q.orderBy(orderBy);
		String sql = "select a0." + q.root.getPkColumn() + q.from() + where + order;
		Set<Object> ids = DB.query(null, sql, q.args.toArray(), rs -> {
			Set<Object> s = new LinkedHashSet<>();
			while (rs.next() && (top <= 0 || s.size() < top)) {
				s.add(RowSet.fromJdbc(rs.getObject(1)));
			}
			return s;
		});
		return new ArrayList<>(ids);
	}

	public static boolean exists(String entity, QFilter[] filters) {
		return !queryIds(entity, filters, null, 1).isEmpty();
	}

	// ---------------------------------------------------------------- whole objects

	public static DynamicObject newObject(String entity) {
		return new DynamicObject(type(entity));
	}

	public static DynamicObject[] load(String entity, QFilter[] filters, String orderBy, int top) {
		List<DynamicObject> out = new ArrayList<>();
		for (Object id : queryIds(entity, filters, orderBy, top)) {
			DynamicObject o = read(type(entity), id);
			if (o != null) {
				out.add(o);
			}
		}
		return out.toArray(new DynamicObject[0]);
	}

	public static DynamicObject loadSingle(String entity, Object pk) {
		return pk == null ? null : read(type(entity), pk);
	}

	/** The referenced object of a reference, read on first use; null when it does not exist. */
	public static DynamicObject loadReference(String entity, Object pk) {
		return loadCached(entity, pk);
	}

	/** Objects as cached since their last save through the ORM (raw SQL does not refresh them). */
	public static DynamicObject loadCached(String entity, Object pk) {
		if (pk == null) {
			return null;
		}
		Map<Object, DynamicObject> c = CACHE.computeIfAbsent(entity, k -> new ConcurrentHashMap<>());
		Object key = pk instanceof Number ? (Object) ((Number) pk).longValue() : pk;
		DynamicObject o = c.get(key);
		if (o == null) {
			o = read(type(entity), pk);
			if (o != null) {
				c.put(key, o);
			}
		}
		return o;
	}

	public static Map<Object, DynamicObject> loadCached(String entity, QFilter[] filters, String orderBy) {
		Map<Object, DynamicObject> out = new LinkedHashMap<>();
		for (Object id : queryIds(entity, filters, orderBy, -1)) {
			DynamicObject o = loadCached(entity, id);
			if (o != null) {
				out.put(o.getPkValue(), o);
			}
		}
		return out;
	}

	public static void clearCache(String entity) {
		CACHE.remove(entity);
	}

	private static DynamicObject read(MainEntityType type, Object pk) {
		List<DynamicObject> rows = readRows(type, type.getPkColumn(), pk);
		if (rows.isEmpty()) {
			return null;
		}
		DynamicObject o = rows.get(0);
		for (IDataEntityProperty p : type.getProperties()) {
			if (p instanceof DynamicCollectionProperty) {
				DynamicObjectType item = ((DynamicCollectionProperty) p).getItemType();
				DynamicObjectCollection entries = o.getDynamicObjectCollection(p.getName());
				entries.addAll(readRows(item, "fid", o.getPkValue()));
				// the multi-value references of the entry's rows ("mul=ENTITY.ENTRY.NAME") are read too
				for (IDataEntityProperty ip : item.getProperties()) {
					if (ip instanceof DynamicCollectionProperty) {
						DynamicObjectType mul = ((DynamicCollectionProperty) ip).getItemType();
						for (DynamicObject row : entries) {
							row.getDynamicObjectCollection(ip.getName()).addAll(readRows(mul, "fid", row.getPkValue()));
						}
					}
				}
			}
		}
		o.getDataEntityState().setFromDatabase(true);
		return o;
	}

	private static List<DynamicObject> readRows(DynamicObjectType type, String keyColumn, Object key) {
		String order = type.getProperty("seq") != null ? " order by fseq, " + type.getPkColumn()
				: " order by " + type.getPkColumn();
		return DB.query(null, "select * from " + type.getAlias() + " where " + keyColumn + " = ?" + order,
				new Object[]{key}, rs -> {
					List<DynamicObject> rows = new ArrayList<>();
					ResultSetMetaData md = rs.getMetaData();
					Map<String, Integer> cols = new HashMap<>();
					for (int i = 1; i <= md.getColumnCount(); i++) {
						cols.put(md.getColumnLabel(i).toLowerCase(Locale.ROOT), i);
					}
					while (rs.next()) {
						rows.add(fromRow(type, rs, cols));
					}
					return rows;
				});
	}

	private static DynamicObject fromRow(DynamicObjectType type, ResultSet rs, Map<String, Integer> cols)
			throws SQLException {
		DynamicObject o = new DynamicObject(type);
		for (IDataEntityProperty ip : type.getProperties()) {
			DynamicProperty p = (DynamicProperty) ip;
			Integer c = p.getAlias() == null ? null : cols.get(p.getAlias());
			if (c == null) {
				continue;
			}
			Object v = rs.getObject(c);
			if (p instanceof DynamicComplexProperty) {
				o.setReferenceId(p.getName(), v == null ? 0L : RowSet.fromJdbc(v));
			} else if (p instanceof DynamicSimpleProperty && ((DynamicSimpleProperty) p).isLocalized()) {
				o.set(p.getName(), new OrmLocaleValue(v == null ? null : RowSet.fromJdbc(v).toString()));
			} else {
				o.set(p.getName(), fromColumn(v, p.getPropertyType()));
			}
		}
		o.getDataEntityState().setFromDatabase(true);
		return o;
	}

	// ---------------------------------------------------------------- writes

	/** Inserts or updates the objects with their entries, in one transaction; new objects get ids. */
	public static DynamicObject[] save(DynamicObject[] objects) {
		try (TXHandle tx = TX.required()) {
			try {
				for (DynamicObject o : objects) {
					write(o);
					o.getDataEntityState().setFromDatabase(true);
					clearCache(o.getDynamicObjectType().getName());
				}
			} catch (RuntimeException e) {
				tx.markRollback();
				throw e;
			}
		}
		return objects;
	}

	private static void write(DynamicObject o) {
		DynamicObjectType type = o.getDynamicObjectType();
		if (type.getAlias() == null) {
			throw new IllegalArgumentException("objects of type " + type.getName() + " have no table");
		}
		Object pk = o.getPkValue();
		if (pk == null || (pk instanceof Number && ((Number) pk).longValue() == 0L)) {
			pk = DB.nextId();
			o.set("id", pk);
		}
		upsert(type, o, type.getPkColumn(), null);
		for (IDataEntityProperty p : type.getProperties()) {
			if (p instanceof DynamicCollectionProperty) {
				DynamicObjectType item = ((DynamicCollectionProperty) p).getItemType();
				DB.execute(null, "delete from " + item.getAlias() + " where fid = ?", new Object[]{pk});
				int seq = 1;
				for (DynamicObject row : o.getDynamicObjectCollection(p.getName())) {
					Object rid = row.getPkValue();
					if (rid == null || (rid instanceof Number && ((Number) rid).longValue() == 0L)) {
						row.set("id", DB.nextId());
					}
					if (item.getProperty("seq") != null && row.getInt("seq") == 0) {
						row.set("seq", seq);
					}
					seq++;
					upsert(item, row, item.getPkColumn(), pk);
				}
			}
		}
	}

	private static void upsert(DynamicObjectType type, DynamicObject o, String pkColumn, Object parentId) {
		List<String> cols = new ArrayList<>();
		List<Object> vals = new ArrayList<>();
		for (IDataEntityProperty ip : type.getProperties()) {
			DynamicProperty p = (DynamicProperty) ip;
			if (p instanceof DynamicCollectionProperty || p.getAlias() == null) {
				continue;
			}
			cols.add(p.getAlias());
			Object v;
			if (p instanceof DynamicComplexProperty) {
				v = o.get(p.getName() + "_id");
			} else {
				v = o.get(p.getName());
				if (v instanceof ILocaleString) {
					v = ((ILocaleString) v).getLocaleValue();
				}
			}
			vals.add(DB.toJdbc(v));
		}
		if (parentId != null) {
			cols.add("fid");
			vals.add(parentId);
		}
		StringBuilder sql = new StringBuilder("merge into ").append(type.getAlias()).append(" (")
				.append(String.join(", ", cols)).append(") key (").append(pkColumn).append(") values (");
		for (int i = 0; i < cols.size(); i++) {
			sql.append(i == 0 ? "?" : ", ?");
		}
		DB.execute(null, sql.append(')').toString(), vals.toArray());
	}

	/** Deletes the objects that pass the filters, with their entries; returns how many. */
	public static int delete(String entity, QFilter[] filters) {
		return delete(entity, queryIds(entity, filters, null, -1).toArray());
	}

	public static int delete(String entity, Object[] pks) {
		MainEntityType type = type(entity);
		int n = 0;
		try (TXHandle tx = TX.required()) {
			try {
				for (Object pk : pks) {
					for (IDataEntityProperty p : type.getProperties()) {
						if (p instanceof DynamicCollectionProperty) {
							DB.execute(null, "delete from " + ((DynamicCollectionProperty) p).getItemType().getAlias()
									+ " where fid = ?", new Object[]{pk});
						}
					}
					n += DB.query(null, "select count(1) from " + type.getAlias() + " where " + type.getPkColumn()
							+ " = ?", new Object[]{pk}, rs -> rs.next() ? rs.getInt(1) : 0);
					DB.execute(null, "delete from " + type.getAlias() + " where " + type.getPkColumn() + " = ?",
							new Object[]{pk});
				}
			} catch (RuntimeException e) {
				tx.markRollback();
				throw e;
			}
		}
		clearCache(entity);
		return n;
	}
}
