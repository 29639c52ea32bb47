package kd.bos.olap.dataSources;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in of the host's cube connection string parser. A connection string is
 * {@code key=value} pairs separated by {@code ;} (keys ignore case and spaces); the cube is named
 * by {@code Initial Catalog} (or {@code Catalog}, {@code Database}). A string without any
 * {@code =} is the cube's name itself. In the stand-in the cube of a model is named by the model's
 * number, e.g. {@code Data Source=local;Initial Catalog=MODEL01}.
 */
public class OlapConnectionStringBuilder {

	private final Map<String, String> values = new LinkedHashMap<>();

	public OlapConnectionStringBuilder(String connectionString) {
		String s = connectionString == null ? "" : connectionString.trim();
		if (!s.isEmpty() && s.indexOf('=') < 0) {
			values.put("initialcatalog", s);
			return;
		}
		for (String part : s.split(";")) {
			int eq = part.indexOf('=');
			if (eq > 0) {
				values.put(part.substring(0, eq).replace(" ", "").toLowerCase(Locale.ROOT), part.substring(eq + 1).trim());
			}
		}
	}

	/** The cube's name, or null when the string names none. */
	public String getInitialCatalog() {
		for (String key : new String[]{"initialcatalog", "catalog", "database"}) {
			String v = values.get(key);
			if (v != null && !v.isEmpty()) {
				return v;
			}
		}
		return null;
	}
}
