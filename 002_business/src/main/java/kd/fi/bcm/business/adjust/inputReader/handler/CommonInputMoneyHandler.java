package kd.fi.bcm.business.adjust.inputReader.handler;

import kd.fi.bcm.business.adjust.inputReader.CurrencyMoneyNode;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;

/**
 * Resolves the amounts of a single-currency adjustment row: the balance the row names (worked out
 * from its debit and credit when it names none) put on its side.
 */
public class CommonInputMoneyHandler extends AbstractInputMoneyHandler {

	public CommonInputMoneyHandler(AdjustOperationContext ctx) {
		super(ctx);
	}

	/** Changes the given node in place and returns it; null passes through. */
	@Override
	public CurrencyMoneyNode resolveInputValue(Object input) {
		CurrencyMoneyNode node = (CurrencyMoneyNode) input;
		if (node != null) {
			// A balance already given wins over the debit and credit. They are read only when it
			// is empty, and both are then rewritten from the balance.
			if (node.getSummoney() == null) {
				node.setSummoney(balanceOf(node));
			}
			dealCurrencyMoneyNode(node);
		}
		return node;
	}
}
