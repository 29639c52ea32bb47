package kd.fi.bcm.common;

import java.util.ArrayList;
import java.util.List;

/**
 * An ordered list of pairs, e.g. (dimension number, member number) coordinates of a cube cell or
 * (dimension number, members) of a cube scope. {@link #addPair} returns the list itself, so pairs
 * can be chained.
 */
public class PairList<A, B> extends ArrayList<Pair<A, B>> {

	private static final long serialVersionUID = 1L;

	public PairList() {
		super();
	}

	/** A list holding one pair. */
	public static <A, B> PairList<A, B> newWithParam(A p1, B p2) {
		PairList<A, B> list = new PairList<>();
		list.addPair(p1, p2);
		return list;
	}

	/** Adds a pair and returns this list. */
	public PairList<A, B> addPair(A p1, B p2) {
		// Appended at the end, so order is kept and duplicate pairs are allowed.
		add(Pair.onePair(p1, p2));
		return this;
	}

	/** The pairs as a plain list (a copy). */
	public List<Pair<A, B>> toList() {
		// A new list, so adding to or removing from it leaves this one unchanged; the Pair objects
		// themselves are shared.
		return new ArrayList<>(this);
	}
}
