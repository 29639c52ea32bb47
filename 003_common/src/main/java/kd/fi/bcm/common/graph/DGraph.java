package kd.fi.bcm.common.graph;

import java.util.List;

/**
 * A directed graph of values (e.g. currencies, with an edge for each rate from one to another).
 */
public interface DGraph<V> {

	/** Adds a node; a node already there stays as it is. */
	void add(V node);

	/** Adds an edge (its two ends join the graph as nodes). */
	void add(Edge<V> edge);

	/**
	 * The nodes that lie between the two on a path of two edges (from → node → to), in the order
	 * their edges from {@code from} were added: the mediums through which {@code from} reaches
	 * {@code to}.
	 */
	List<V> visit(V from, V to);
}
