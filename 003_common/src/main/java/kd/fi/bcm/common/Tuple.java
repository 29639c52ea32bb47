/*
 * Holds three values in public final fields. Equality and the hash code come from all three values
 * through Objects, so nulls are allowed, and tuples with equal values act as the same key.
 */
package kd.fi.bcm.common;

import java.io.Serializable;
import java.util.Objects;

/**
 * Three values held together; equal when all three values are equal.
 */
public class Tuple<A, B, C> implements Serializable {

	private static final long serialVersionUID = 1L;

	public final A p1;
	public final B p2;
	public final C p3;

	public Tuple(A p1, B p2, C p3) {
		this.p1 = p1;
		this.p2 = p2;
		this.p3 = p3;
	}

	public static <A, B, C> Tuple<A, B, C> create(A p1, B p2, C p3) {
		return new Tuple<>(p1, p2, p3);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		// Only another Tuple can be equal, whatever its type arguments, so a Pair is never equal
		// to a Tuple.
		if (!(o instanceof Tuple)) {
			return false;
		}
		Tuple<?, ?, ?> other = (Tuple<?, ?, ?>) o;
		return Objects.equals(p1, other.p1) && Objects.equals(p2, other.p2) && Objects.equals(p3, other.p3);
	}

	@Override
	public int hashCode() {
		return Objects.hash(p1, p2, p3);
	}

	@Override
	public String toString() {
		// This prints as "(a, b, c)", with a null value printed as "null".
		return "(" + p1 + ", " + p2 + ", " + p3 + ")";
	}
}
