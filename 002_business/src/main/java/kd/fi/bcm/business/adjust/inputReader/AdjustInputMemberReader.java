package kd.fi.bcm.business.adjust.inputReader;

import java.util.Set;

import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;

/**
 * What the adjustment pages resolve typed input with, on the page's context: members of a
 * dimension (by id, number, name or "name|number") and the amounts of a row, single-currency or
 * converted between currencies. The handlers are made once per reader (per scenario, year and
 * period where what they read depends on it).
 */
public class AdjustInputMemberReader {

	private final AdjustOperationContext ctx;
	private final InputHandlerProxy proxy = InputHandlerProxy.getInstance();

	public AdjustInputMemberReader(AdjustOperationContext ctx) {
		this.ctx = ctx;
	}

	/** The members of the dimension the input names (none when it names none). */
	@SuppressWarnings("unchecked")
	public Set<DimMemberNode> resolveDimMemInputValue(String dimNum, Object input) {
		// The handler is looked up by dimension number on each call; its result is cast unchecked,
		// so it must return a set of members.
		return (Set<DimMemberNode>) proxy.invokeHandler(ctx, dimNum).resolveInputValue(input);
	}

	/** The member of the dimension the input names; the first when it names several, null when none. */
	public DimMemberNode resolveSingleDimMemInputValue(String dimNum, Object input) {
		Set<DimMemberNode> nodes = resolveDimMemInputValue(dimNum, input);
		// With several members, the one returned is the first in the iteration order of the set
		// the handler gave.
		return nodes.isEmpty() ? null : nodes.iterator().next();
	}

	/** The amounts of a single-currency row put on their side (the node itself). */
	public CurrencyMoneyNode resolveInputMoney(CurrencyMoneyNode moneyNode) {
		// "CommonMoney" and "ConvertMoney" are passed where a dimension number goes; the node is
		// filled in place and returned.
		return (CurrencyMoneyNode) proxy.invokeHandler(ctx, "CommonMoney").resolveInputValue(moneyNode);
	}

	/** The amounts of a multi-currency row converted at the period's rates (the node itself). */
	public ConvertMoneyNode resolveConvertInputMoney(ConvertMoneyNode moneyNode) {
		return (ConvertMoneyNode) proxy.invokeHandler(ctx, "ConvertMoney").resolveInputValue(moneyNode);
	}
}
