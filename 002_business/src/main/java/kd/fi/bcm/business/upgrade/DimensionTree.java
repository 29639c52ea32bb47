package kd.fi.bcm.business.upgrade;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of a dimension's member tree: its key, the data it holds and its children in order.
 *
 * @param <K> the type of the key
 * @param <V> the type of the data
 */
public class DimensionTree<K, V> {

	private final K key;
	private final V data;
	/**
	 * The list is empty, never null, for a leaf.
	 */
	private final List<DimensionTree<K, V>> children = new ArrayList<>();

	public DimensionTree(K key, V data) {
		this.key = key;
		this.data = data;
	}

	public K getKey() {
		return key;
	}

	public V getData() {
		return data;
	}

	/** The children in order (empty for a leaf). */
	public List<DimensionTree<K, V>> getChildren() {
		return children;
	}

	public void addChild(DimensionTree<K, V> child) {
		// No checks are made: the same child added twice appears twice.
		children.add(child);
	}
}
