package kd.fi.bcm.business.invest.function;

/**
 * Takes five values (the cells heading a relation unit of a work paper and the extension member
 * cell of a line).
 */
@FunctionalInterface
public interface PentaConsumer<A, B, C, D, E> {

	/**
	 * The arguments arrive in the order of the type parameters, A to E.
	 */
	void accept(A a, B b, C c, D d, E e);
}
