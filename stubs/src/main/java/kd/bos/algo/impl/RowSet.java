package kd.bos.algo.impl;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

/**
 * Stand-in data set held in memory: field names and the rows still to be read.
 */
public class RowSet implements DataSet {

	private final RowMeta meta;
	private final List<String> fields;
	private final List<Object[]> rows;
	private int cursor;

	public RowSet(List<String> fields, List<Object[]> rows) {
		this.fields = fields;
		this.meta = new RowMeta(fields);
		this.rows = rows;
	}

	/** Reads all rows of a JDBC result; field names are the column labels. */
	public static RowSet of(ResultSet rs) throws SQLException {
		ResultSetMetaData md = rs.getMetaData();
		List<String> names = new ArrayList<>();
		for (int i = 1; i <= md.getColumnCount(); i++) {
			names.add(md.getColumnLabel(i));
		}
		List<Object[]> data = new ArrayList<>();
		while (rs.next()) {
			Object[] row = new Object[names.size()];
			for (int i = 0; i < row.length; i++) {
				row[i] = fromJdbc(rs.getObject(i + 1));
			}
			data.add(row);
		}
		return new RowSet(names, data);
	}

	/** JDBC values as the host hands them out: text as String, integers as Long or Integer. */
	public static Object fromJdbc(Object v) {
		if (v instanceof java.sql.Clob) {
			try {
				java.sql.Clob c = (java.sql.Clob) v;
				return c.getSubString(1, (int) c.length());
			} catch (SQLException e) {
				throw new IllegalStateException(e.getMessage(), e);
			}
		}
		if (v instanceof Short || v instanceof Byte) {
			return ((Number) v).intValue();
		}
		return v;
	}

	@Override
	public RowMeta getRowMeta() {
		return meta;
	}

	@Override
	public boolean isEmpty() {
		return cursor >= rows.size();
	}

	@Override
	public boolean hasNext() {
		return cursor < rows.size();
	}

	@Override
	public Row next() {
		if (!hasNext()) {
			throw new NoSuchElementException();
		}
		return new ArrayRow(meta, rows.get(cursor++));
	}

	@Override
	public Iterator<Row> iterator() {
		return this;
	}

	private List<Object[]> remaining() {
		List<Object[]> rest = new ArrayList<>(rows.subList(cursor, rows.size()));
		cursor = rows.size();
		return rest;
	}

	private int index(String field) {
		int i = meta.getFieldIndex(field);
		if (i < 0) {
			throw new IllegalArgumentException("field not in data set: " + field + " " + fields);
		}
		return i;
	}

	@Override
	public DataSet[] splitByGroup(String... groupFields) {
		int[] idx = Arrays.stream(groupFields).mapToInt(this::index).toArray();
		Map<List<Object>, List<Object[]>> groups = new LinkedHashMap<>();
		for (Object[] r : remaining()) {
			groups.computeIfAbsent(key(r, idx), k -> new ArrayList<>()).add(r);
		}
		return groups.values().stream().map(g -> new RowSet(fields, g)).toArray(DataSet[]::new);
	}

	private static List<Object> key(Object[] r, int[] idx) {
		List<Object> k = new ArrayList<>(idx.length);
		for (int i : idx) {
			k.add(r[i]);
		}
		return k;
	}

	@Override
	public GroupbyDataSet groupBy(String[] groupFields) {
		return new Grouping(groupFields);
	}

	@Override
	public JoinDataSet join(DataSet right) {
		return new Joining((RowSet) right);
	}

	@Override
	public void close() {
		cursor = rows.size();
	}

	private class Grouping implements GroupbyDataSet {
		private final String[] keys;
		private final List<String[]> aggs = new ArrayList<>();

		Grouping(String[] keys) {
			this.keys = keys;
		}

		@Override
		public GroupbyDataSet sum(String field) {
			aggs.add(new String[]{"sum", field});
			return this;
		}

		@Override
		public GroupbyDataSet max(String field) {
			aggs.add(new String[]{"max", field});
			return this;
		}

		@Override
		public DataSet finish() {
			int[] idx = Arrays.stream(keys).mapToInt(RowSet.this::index).toArray();
			Map<List<Object>, Object[]> out = new LinkedHashMap<>();
			for (Object[] r : remaining()) {
				Object[] acc = out.computeIfAbsent(key(r, idx), k -> {
					Object[] a = new Object[keys.length + aggs.size()];
					for (int i = 0; i < keys.length; i++) {
						a[i] = k.get(i);
					}
					return a;
				});
				for (int j = 0; j < aggs.size(); j++) {
					Object v = r[index(aggs.get(j)[1])];
					int at = keys.length + j;
					acc[at] = "sum".equals(aggs.get(j)[0]) ? add(acc[at], v) : greater(acc[at], v);
				}
			}
			List<String> names = new ArrayList<>(Arrays.asList(keys));
			aggs.forEach(a -> names.add(a[1]));
			return new RowSet(names, new ArrayList<>(out.values()));
		}
	}

	private static Object add(Object a, Object b) {
		if (b == null) {
			return a == null ? BigDecimal.ZERO : a;
		}
		BigDecimal x = a == null ? BigDecimal.ZERO : new BigDecimal(a.toString());
		return x.add(new BigDecimal(b.toString()));
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	private static Object greater(Object a, Object b) {
		if (a == null) {
			return b;
		}
		if (b == null) {
			return a;
		}
		return ((Comparable) a).compareTo(b) >= 0 ? a : b;
	}

	private class Joining implements JoinDataSet {
		private final RowSet right;
		private final List<String[]> on = new ArrayList<>();
		private String[] select;

		Joining(RowSet right) {
			this.right = right;
		}

		@Override
		public JoinDataSet on(String leftField, String rightField) {
			on.add(new String[]{leftField, rightField});
			return this;
		}

		@Override
		public JoinDataSet select(String[] selectFields) {
			this.select = selectFields;
			return this;
		}

		@Override
		public DataSet finish() {
			int[] li = on.stream().mapToInt(o -> index(o[0])).toArray();
			int[] ri = on.stream().mapToInt(o -> right.index(o[1])).toArray();
			List<String> names = new ArrayList<>();
			List<int[]> picks = new ArrayList<>();
			if (select == null) {
				for (int i = 0; i < fields.size(); i++) {
					names.add(fields.get(i));
					picks.add(new int[]{0, i});
				}
				for (int i = 0; i < right.fields.size(); i++) {
					names.add(right.fields.get(i));
					picks.add(new int[]{1, i});
				}
			} else {
				for (String s : select) {
					int l = meta.getFieldIndex(s);
					names.add(s);
					picks.add(l >= 0 ? new int[]{0, l} : new int[]{1, right.index(s)});
				}
			}
			Map<List<Object>, List<Object[]>> rightByKey = new LinkedHashMap<>();
			for (Object[] r : right.remaining()) {
				rightByKey.computeIfAbsent(key(r, ri), k -> new ArrayList<>()).add(r);
			}
			List<Object[]> out = new ArrayList<>();
			for (Object[] l : remaining()) {
				for (Object[] r : rightByKey.getOrDefault(key(l, li), new ArrayList<>())) {
					Object[] o = new Object[picks.size()];
					for (int i = 0; i < o.length; i++) {
						int[] p = picks.get(i);
						o[i] = p[0] == 0 ? l[p[1]] : r[p[1]];
					}
					out.add(o);
				}
			}
			return new RowSet(names, out);
		}
	}

	private static class ArrayRow implements Row {
		private final RowMeta meta;
		private final Object[] values;

		ArrayRow(RowMeta meta, Object[] values) {
			this.meta = meta;
			this.values = values;
		}

		@Override
		public Object get(int index) {
			return values[index];
		}

		@Override
		public Object get(String field) {
			int i = meta.getFieldIndex(field);
			if (i < 0) {
				throw new IllegalArgumentException("field not in row: " + field);
			}
			return values[i];
		}

		@Override
		public String getString(String field) {
			Object v = get(field);
			return v == null ? null : v.toString();
		}

		@Override
		public String getString(int index) {
			Object v = get(index);
			return v == null ? null : v.toString();
		}

		@Override
		public Long getLong(String field) {
			return toLong(get(field));
		}

		@Override
		public Long getLong(int index) {
			return toLong(get(index));
		}

		@Override
		public BigDecimal getBigDecimal(String field) {
			Object v = get(field);
			return v == null ? null : v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
		}

		@Override
		public java.util.Date getDate(String field) {
			Object v = get(field);
			return v == null ? null : new java.util.Date(((java.util.Date) v).getTime());
		}

		private static Long toLong(Object v) {
			if (v == null) {
				return null;
			}
			return v instanceof Number ? ((Number) v).longValue() : Long.valueOf(v.toString().trim());
		}
	}
}
