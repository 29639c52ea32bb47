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
		Map<K, V> map = new HashMap<>(4);
		map.put(key, value);
		return map;
	}
}
