package kd.bos.entity.cache;

/**
 * Stand-in of the host's application cache, shared by every node of the host: it keeps values as
 * text, as a distributed cache does.
 */
public interface IAppCache {

	<T> T get(String key, Class<T> type);

	void put(String key, Object value);
}
