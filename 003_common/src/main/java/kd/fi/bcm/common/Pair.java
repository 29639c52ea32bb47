/*
 * Holds two values in public final fields. Equality and the hash code both come from the two
 * values through Objects, so nulls are allowed, and pairs with equal values act as the same key.
 */
package kd.fi.bcm.common;

import java.io.Serializable;
import java.util.Objects;

/**
 * Two values held together; equal when both values are equal.
 */
public class Pair<A, B> implements Serializable {

	private static final long serialVersionUID = 1L;

	public final A p1;
	public final B p2;

	public Pair(A p1, B p2) {
		this.p1 = p1;
		this.p2 = p2;
	}

	public static <A, B> Pair<A, B> onePair(A p1, B p2) {
		return new Pair<>(p1, p2);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		// Only another Pair can be equal, whatever its type arguments.
		if (!(o instanceof Pair)) {
			return false;
		}
		Pair<?, ?> other = (Pair<?, ?>) o;
		return Objects.equals(p1, other.p1) && Objects.equals(p2, other.p2);
	}

	@Override
	public int hashCode() {
		return Objects.hash(p1, p2);
	}

	@Override
	public String toString() {
		return "(" + p1 + ", " + p2 + ")";
	}
}
