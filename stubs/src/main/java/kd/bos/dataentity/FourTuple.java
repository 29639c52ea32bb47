package kd.bos.dataentity;

import java.io.Serializable;
import java.util.Objects;

/**
 * Stand-in of the host's four values held together (item1 to item4); equal when all four are.
 */
public class FourTuple<A, B, C, D> implements Serializable {

	private static final long serialVersionUID = 1L;

	public final A item1;
	public final B item2;
	public final C item3;
	public final D item4;

	public FourTuple(A item1, B item2, C item3, D item4) {
		this.item1 = item1;
		this.item2 = item2;
		this.item3 = item3;
		this.item4 = item4;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof FourTuple)) {
			return false;
		}
		FourTuple<?, ?, ?, ?> t = (FourTuple<?, ?, ?, ?>) o;
		return Objects.equals(item1, t.item1) && Objects.equals(item2, t.item2) && Objects.equals(item3, t.item3)
				&& Objects.equals(item4, t.item4);
	}

	@Override
	public int hashCode() {
		return Objects.hash(item1, item2, item3, item4);
	}

	@Override
	public String toString() {
		return "(" + item1 + ", " + item2 + ", " + item3 + ", " + item4 + ")";
	}
}
