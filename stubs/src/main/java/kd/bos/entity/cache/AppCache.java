package kd.bos.entity.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;

/**
 * Stand-in of the host's application caches: one named cache per region in this JVM. Values are
 * kept as JSON text and read back as the type asked for.
 */
public class AppCache implements IAppCache {

	private static final Map<String, AppCache> REGIONS = new ConcurrentHashMap<>();

	private final Map<String, String> values = new ConcurrentHashMap<>();

	public static IAppCache get(String region) {
		return REGIONS.computeIfAbsent(region, k -> new AppCache());
	}

	@Override
	public <T> T get(String key, Class<T> type) {
		String text = values.get(key);
		if (text == null) {
			return null;
		}
		return type == String.class ? type.cast(text) : JSON.parseObject(text, type);
	}

	@Override
	public void put(String key, Object value) {
		if (value == null) {
			values.remove(key);
		} else {
			values.put(key, value instanceof String ? (String) value : JSON.toJSONString(value));
		}
	}
}
