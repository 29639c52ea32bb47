package kd.fi.bcm.business.invest.function;

/**
 * Takes six values (the cells heading a relation unit of a work paper, the extension member cell of
 * a line and the value cell where the two meet).
 */
@FunctionalInterface
public interface HexaConsumer<A, B, C, D, E, F> {

	/**
	 * The arguments arrive in the order of the type parameters, A to F.
	 */
	void accept(A a, B b, C c, D d, E e, F f);
}
