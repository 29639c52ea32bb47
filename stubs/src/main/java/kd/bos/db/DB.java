package kd.bos.db;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.algo.impl.RowSet;

/**
 * Stand-in of the host's database access. Every route is one embedded H2 database in this JVM.
 * The tables are declared by the plain SQL files {@value #SCHEMA_RESOURCE} that each module ships
 * in its resources; they are run when the database is first used. The host's own SQL dialect
 * (KSQL) is turned into H2's here: the catalog views {@code ksql_indexes} and
 * {@code ksql_usercolumns} exist as views, {@code if not exists (query) statement} runs the
 * statement when the query is empty, adding a primary key makes its columns not null first, and a
 * time stamp's JDBC escape ({ts'...'}) in a statement becomes H2's timestamp literal.
 */
public class DB {

	public static final String SCHEMA_RESOURCE = "bos/schema.sql";

	private static final Pattern IF_NOT_EXISTS = Pattern.compile("^\\s*if\\s+not\\s+exists\\s*\\((.*?)\\)\\s*(.*)$",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	/** "alter table T add constraint N primary key(COLUMNS)": the host's databases make the key's columns not null. */
	private static final Pattern ADD_PRIMARY_KEY = Pattern.compile(
			"^\\s*alter\\s+table\\s+(\\w+)\\s+add\\s+constraint\\s+\\w+\\s+primary\\s+key\\s*\\(([^)]*)\\).*$",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	/** The JDBC escape of a time stamp ("{ts'2020-01-31 08:05:00'}") that the host's SQL writes: H2's "timestamp '...'". */
	private static final Pattern TS_ESCAPE = Pattern.compile("\\{\\s*ts\\s*'([^']*)'\\s*\\}", Pattern.CASE_INSENSITIVE);

	private static Connection connection;

	private DB() {
	}

	/** The one connection of the embedded database; created with the schema on first use. */
	public static synchronized Connection connection() {
		if (connection == null) {
			try {
				connection = DriverManager.getConnection(System.getProperty("bos.db.url",
						"jdbc:h2:mem:bos;DB_CLOSE_DELAY=-1;DATABASE_TO_LOWER=TRUE;MODE=Regular"));
				createCatalogViews(connection);
				Enumeration<URL> schemas = DB.class.getClassLoader().getResources(SCHEMA_RESOURCE);
				while (schemas.hasMoreElements()) {
					URL url = schemas.nextElement();
					try (InputStream in = url.openStream()) {
						runScript(readAll(in));
					}
				}
			} catch (SQLException | IOException e) {
				throw new IllegalStateException("database stand-in cannot start: " + e.getMessage(), e);
			}
		}
		return connection;
	}

	private static void createCatalogViews(Connection conn) throws SQLException {
		try (Statement st = conn.createStatement()) {
			st.execute("create sequence if not exists bos_id_seq start with 100000001");
			st.execute("create or replace view ksql_indexes as select lower(index_name) ksql_indname,"
					+ " lower(table_name) ksql_tabname from information_schema.indexes");
			st.execute("create or replace view ksql_usercolumns as select lower(table_name) ksql_col_tabname,"
					+ " lower(column_name) ksql_col_name from information_schema.columns");
		}
	}

	private static String readAll(InputStream in) throws IOException {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0) {
			out.write(buf, 0, n);
		}
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	/** Runs a script of statements separated by semicolons at line ends; "--" lines are comments. */
	public static synchronized void runScript(String script) {
		StringBuilder stmt = new StringBuilder();
		for (String line : script.split("\r?\n")) {
			String t = line.trim();
			if (t.startsWith("--") || t.isEmpty()) {
				continue;
			}
			stmt.append(line).append('\n');
			if (t.endsWith(";")) {
				String sql = stmt.toString().trim();
				execute(null, sql.substring(0, sql.length() - 1));
				stmt.setLength(0);
			}
		}
		if (stmt.toString().trim().length() > 0) {
			execute(null, stmt.toString());
		}
		kd.bos.orm.impl.EntityStore.resetMetadata();
	}

	public static boolean execute(DBRoute route, String sql) {
		return execute(route, sql, new Object[0]);
	}

	public static synchronized boolean execute(DBRoute route, String sql, Object[] params) {
		Matcher m = IF_NOT_EXISTS.matcher(sql);
		if (m.matches()) {
			boolean exists = query(route, m.group(1), null, ResultSet::next);
			if (exists) {
				return false;
			}
			sql = m.group(2);
		}
		Matcher pk = ADD_PRIMARY_KEY.matcher(sql);
		if (pk.matches()) {
			for (String column : pk.group(2).split(",")) {
				execute(route, "alter table " + pk.group(1) + " alter column " + column.trim() + " set not null");
			}
		}
		sql = TS_ESCAPE.matcher(sql).replaceAll("timestamp '$1'");
		try (PreparedStatement ps = connection().prepareStatement(sql)) {
			bind(ps, params);
			ps.execute();
			return true;
		} catch (SQLException e) {
			throw new IllegalStateException(e.getMessage() + " [" + sql + "]", e);
		}
	}

	public static synchronized int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
		try (PreparedStatement ps = connection().prepareStatement(sql)) {
			for (Object[] p : params) {
				bind(ps, p);
				ps.addBatch();
			}
			return ps.executeBatch();
		} catch (SQLException e) {
			throw new IllegalStateException(e.getMessage() + " [" + sql + "]", e);
		}
	}

	public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
		return query(route, sql, null, handler);
	}

	public static synchronized <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
		try (PreparedStatement ps = connection().prepareStatement(sql)) {
			bind(ps, params);
			try (ResultSet rs = ps.executeQuery()) {
				return handler.handle(rs);
			}
		} catch (Exception e) {
			throw new IllegalStateException(e.getMessage() + " [" + sql + "]", e);
		}
	}

	public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
		return queryDataSet(algoKey, route, sql, null);
	}

	public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
		return query(route, sql, params, RowSet::of);
	}

	public static List<String> getColumnNames(DBRoute route, String table) {
		return query(route, "select column_name from information_schema.columns where table_name = ?"
				+ " order by ordinal_position", new Object[]{table.toLowerCase()}, rs -> {
					List<String> names = new ArrayList<>();
					while (rs.next()) {
						names.add(rs.getString(1));
					}
					return names;
				});
	}

	/** The columns of a table in their order, each with its data type as the database names it (lower case). */
	public static List<FieldInfo> getFieldInfo(DBRoute route, String table) {
		return query(route, "select column_name, data_type from information_schema.columns where table_name = ?"
				+ " order by ordinal_position", new Object[]{table.toLowerCase()}, rs -> {
					List<FieldInfo> fields = new ArrayList<>();
					while (rs.next()) {
						fields.add(new FieldInfo(rs.getString(1).toLowerCase(), rs.getString(2).toLowerCase()));
					}
					return fields;
				});
	}

	public static synchronized List<String> getPrimaryKeys(DBRoute route, String table) {
		try {
			DatabaseMetaData meta = connection().getMetaData();
			List<String> keys = new ArrayList<>();
			try (ResultSet rs = meta.getPrimaryKeys(null, null, table.toLowerCase())) {
				while (rs.next()) {
					keys.add(rs.getString("COLUMN_NAME").toLowerCase());
				}
			}
			return keys;
		} catch (SQLException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	static void bind(PreparedStatement ps, Object[] params) throws SQLException {
		if (params == null) {
			return;
		}
		for (int i = 0; i < params.length; i++) {
			ps.setObject(i + 1, toJdbc(params[i]));
		}
	}

	/** Values as the database stores them: flags as '1'/'0', dates as timestamps. */
	public static Object toJdbc(Object v) {
		if (v instanceof Boolean) {
			return ((Boolean) v) ? "1" : "0";
		}
		if (v instanceof java.util.Date && !(v instanceof java.sql.Timestamp) && !(v instanceof java.sql.Date)) {
			return new java.sql.Timestamp(((java.util.Date) v).getTime());
		}
		if (v instanceof Character) {
			return v.toString();
		}
		if (v instanceof kd.bos.dataentity.entity.ILocaleString) {
			return ((kd.bos.dataentity.entity.ILocaleString) v).getLocaleValue();
		}
		if (v instanceof kd.bos.dataentity.entity.DynamicObject) {
			return ((kd.bos.dataentity.entity.DynamicObject) v).getPkValue();
		}
		if (v instanceof Enum) {
			return ((Enum<?>) v).name();
		}
		return v;
	}

	/** Next value of the database's id sequence. */
	public static long nextId() {
		return query(null, "select next value for bos_id_seq", null, rs -> {
			rs.next();
			return rs.getLong(1);
		});
	}
}
