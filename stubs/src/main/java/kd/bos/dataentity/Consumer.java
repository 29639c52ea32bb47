package kd.bos.dataentity;

/**
 * Stand-in of the host's Consumer: an action on one value, as the host's data-entity helpers take it.
 */
@FunctionalInterface
public interface Consumer<T> {

	void accept(T t);
}
