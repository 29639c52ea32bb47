package kd.fi.bcm.common.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds maps in one expression.
 */
public final class MapInitHelper {

	private MapInitHelper() {
	}

	/** A modifiable map holding one entry. */
	public static <K, V> Map<K, V> ofMap(K key, V value) {
		// Room for two entries without growing (4 * 0.75 = 3).
		Map<K, V> map = new HashMap<>(4);
		map.put(key, value);
		return map;
	}

	/** A modifiable map holding two entries. */
	public static <K, V> Map<K, V> ofMap(K key1, V value1, K key2, V value2) {
		Map<K, V> map = ofMap(key1, value1);
		// A second key equal to the first replaces its value, leaving one entry.
		map.put(key2, value2);
		return map;
	}

	/** A cell's value as a spreadsheet posts it: row "r", column "c", value "v". */
	public static java.util.LinkedHashMap<String, Object> ofCvMap(int row, int col, Object value) {
		// Keeps r, c and v in this order when written out.
		java.util.LinkedHashMap<String, Object> map = new java.util.LinkedHashMap<>();
		map.put("r", row);
		map.put("c", col);
		map.put("v", value);
		return map;
	}
}
