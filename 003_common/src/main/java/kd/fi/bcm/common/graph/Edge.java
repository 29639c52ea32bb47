/*
 * A directed edge with fixed ends whose equality and hash use both ends in order, so b -> a
 * differs from a -> b and equal edges count once in sets.
 */
package kd.fi.bcm.common.graph;

import java.util.Objects;

/**
 * A directed edge of a {@link DGraph}: from one node to another.
 */
public class Edge<V> {

	private final V from;
	private final V to;

	public Edge(V from, V to) {
		this.from = from;
		this.to = to;
	}

	public V getFrom() {
		return from;
	}

	public V getTo() {
		return to;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Edge)) {
			return false;
		}
		Edge<?> e = (Edge<?>) o;
		// Objects.equals lets either end be null, so an edge with a null end still compares and
		// hashes.
		return Objects.equals(from, e.from) && Objects.equals(to, e.to);
	}

	@Override
	public int hashCode() {
		return Objects.hash(from, to);
	}

	@Override
	public String toString() {
		return from + " -> " + to;
	}
}
