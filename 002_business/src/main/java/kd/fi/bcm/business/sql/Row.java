package kd.fi.bcm.business.sql;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A row of a cube query: the member of each selected dimension and the value of each measure, by
 * name.
 */
public class Row {

	private final Map<String, Object> values;

	public Row(Map<String, Object> values) {
		// The map is copied in its own order, so later changes to the caller's map do not reach
		// the row.
		this.values = new LinkedHashMap<>(values);
	}

	public Object get(String name) {
		return values.get(name);
	}

	/** The value as text (a number plainly written); null when the row has none. */
	public String getString(String name) {
		Object v = values.get(name);
		if (v instanceof BigDecimal) {
			// Numbers come out without exponent or trailing zeros: 12.500 gives "12.5" and 1E+3
			// gives "1000".
			return ((BigDecimal) v).stripTrailingZeros().toPlainString();
		}
		return v == null ? null : v.toString();
	}

	public Map<String, Object> asMap() {
		return Collections.unmodifiableMap(values);
	}

	@Override
	public String toString() {
		return values.toString();
	}
}
