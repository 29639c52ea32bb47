package kd.fi.bcm.common.graph;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * A {@link DGraph} kept as adjacency lists: each node with the nodes its edges lead to, in the order
 * the edges were added.
 */
public class ListDGraph<V> implements DGraph<V> {

	private final Map<V, Set<V>> next = new LinkedHashMap<>();

	@Override
	public void add(V node) {
		next.computeIfAbsent(node, k -> new LinkedHashSet<>());
	}

	@Override
	public void add(Edge<V> edge) {
		// The target joins the graph as a node even when no edges lead out of it.
		add(edge.getTo());
		next.computeIfAbsent(edge.getFrom(), k -> new LinkedHashSet<>()).add(edge.getTo());
	}

	@Override
	public List<V> visit(V from, V to) {
		List<V> mediums = new ArrayList<>();
		// An unknown from node gives an empty list rather than null.
		for (V medium : next.getOrDefault(from, new LinkedHashSet<>())) {
			// Self-loops at either end are skipped. For example, with edges A→B, B→C, A→C and A→A,
			// visit(A, C) gives [B].
			if (!Objects.equals(medium, from) && !Objects.equals(medium, to)
					&& next.getOrDefault(medium, new LinkedHashSet<>()).contains(to)) {
				mediums.add(medium);
			}
		}
		return mediums;
	}
}
