package kd.fi.bcm.business.adjust.inputReader.handler;

/**
 * Resolves what is typed into an adjustment's row (a member of a dimension, an amount) into what
 * the row keeps.
 */
public interface IInputHandler<T> {

	/** Reads what the handler resolves against; called once before the first resolve. */
	void initInputHandler();

	/** What the input resolves to. */
	T resolveInputValue(Object inputValue);

	/**
	 * Whether what the handler read depends on the scenario, year and period of its context, so a
	 * handler is kept per scenario, year and period.
	 */
	default boolean needInsulateVer() {
		// By default one handler serves every scenario, year and period. Return true when what it
		// reads varies with them.
		return false;
	}
}
