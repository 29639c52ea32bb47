package kd.fi.bcm.business.invest.function;

/**
 * Takes four values (the cells heading a relation unit of a work paper: its relation type, merge
 * unit, shareholder and investee).
 */
@FunctionalInterface
public interface QuadraConsumer<A, B, C, D> {

	/**
	 * The arguments are relation type, merge unit, shareholder and investee, in that order.
	 */
	void accept(A a, B b, C c, D d);
}
