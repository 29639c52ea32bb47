package kd.bos.form;

import java.util.Map;

/**
 * Stand-in of the host's page cache: text values by key, kept for one page (form instance)
 * between the requests of its user.
 */
public interface IPageCache {

	String get(String key);

	void put(String key, String value);

	void put(Map<String, String> values);

	void remove(String key);

	/** Every value, by key. */
	Map<String, String> getAll();
}
