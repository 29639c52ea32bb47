package kd.bos.mvc.cache;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.form.IPageCache;

/**
 * Stand-in of the host's page cache: the values of a page by its page id, in memory. Every
 * PageCache of the same page id sees the same values, as the host's shared cache does.
 */
public class PageCache implements IPageCache {

	private static final Map<String, Map<String, String>> PAGES = new ConcurrentHashMap<>();

	private final String pageId;

	public PageCache(String pageId) {
		this.pageId = pageId;
	}

	private Map<String, String> values() {
		return PAGES.computeIfAbsent(pageId, k -> new ConcurrentHashMap<>());
	}

	@Override
	public String get(String key) {
		return values().get(key);
	}

	@Override
	public void put(String key, String value) {
		if (value == null) {
			values().remove(key);
		} else {
			values().put(key, value);
		}
	}

	@Override
	public void put(Map<String, String> map) {
		for (Map.Entry<String, String> e : map.entrySet()) {
			put(e.getKey(), e.getValue());
		}
	}

	@Override
	public void remove(String key) {
		values().remove(key);
	}

	@Override
	public Map<String, String> getAll() {
		return new LinkedHashMap<>(new TreeMap<>(values()));
	}

	/** Drops the values of a page that was released. */
	public static void release(String pageId) {
		PAGES.remove(pageId);
	}
}
