package kd.fi.bcm.business.adjust.inputReader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The amounts of a multi-currency adjustment row: the row's own amounts are those of its default
 * currency; beside them the amounts before conversion (in the row's original currency) and those
 * of the other currencies it is converted into, the row's members by dimension number (what the
 * rates are looked up for), whether missing rates are fetched, and the messages of what failed.
 */
public class ConvertMoneyNode extends CurrencyMoneyNode {

	/**
	 * Owned by this node: it takes the row's account when it has none, and without amounts it
	 * stands on the row's side.
	 */
	private final CurrencyMoneyNode cvtBeforMoneyNode = new CurrencyMoneyNode(this);
	/**
	 * Ordered by when each currency was first asked for, the order toString lists them in.
	 */
	private final Map<String, CurrencyMoneyNode> otherMoneyNodeMap = new LinkedHashMap<>();
	private final Map<String, Long> dimComb = new HashMap<>();
	private final List<String> errorMsgs = new ArrayList<>();
	private boolean autoGainNewRate = true;

	/** The amounts before conversion. */
	public CurrencyMoneyNode getCvtBeforMoneyNode() {
		return cvtBeforMoneyNode;
	}

	/** The amounts of the default currency: the row's own. */
	public CurrencyMoneyNode getDefaultMoneyNode() {
		// The same object, so setting the default amounts sets the row's own.
		return this;
	}

	/** The amounts of another currency (made when first asked for). */
	public CurrencyMoneyNode getOtherMoneyNode(String currencyNumber) {
		return otherMoneyNodeMap.computeIfAbsent(currencyNumber, k -> {
			CurrencyMoneyNode node = new CurrencyMoneyNode(this);
			node.setCurrencyNumber(k);
			return node;
		});
	}

	/** The other currencies' amounts by currency number. */
	public Map<String, CurrencyMoneyNode> getOtherMoneyNodeMap() {
		return otherMoneyNodeMap;
	}

	/** The row's members: dimension number to member id. */
	public Map<String, Long> getDimComb() {
		return dimComb;
	}

	/** Whether a currency without a rate gets the rate of the period. */
	public boolean autoGainNewRate() {
		return autoGainNewRate;
	}

	public void setAutoGainNewRate(boolean autoGainNewRate) {
		this.autoGainNewRate = autoGainNewRate;
	}

	/**
	 * The side of the row: the one its default-currency amounts stand on, or, when these are
	 * empty, the one the amounts before conversion were entered on.
	 */
	@Override
	public boolean isCreditSide() {
		if (getRealDebit() == null && getRealCredit() == null) {
			// With no default amounts, a before-conversion credit of 100 and no debit puts the row
			// on the credit side; both or neither give debit.
			return cvtBeforMoneyNode.getRealCredit() != null && cvtBeforMoneyNode.getRealDebit() == null;
		}
		return super.isCreditSide();
	}

	/** Forgets the amounts of the row in every currency and its messages (the node is used for the next row). */
	@Override
	public void clear() {
		super.clear();
		cvtBeforMoneyNode.clear();
		// Other currencies are dropped, not emptied, so the next row starts with none;
		// autoGainNewRate is kept from row to row.
		otherMoneyNodeMap.clear();
		dimComb.clear();
		errorMsgs.clear();
	}

	public void addErrorMsg(String msg) {
		errorMsgs.add(msg);
	}

	/** The messages of what failed, joined by ";"; empty when nothing failed. */
	public String getErrorMsg() {
		return String.join(";", errorMsgs);
	}

	@Override
	public String toString() {
		return "{default=" + super.toString() + ", before=" + cvtBeforMoneyNode + ", others=" + otherMoneyNodeMap.values()
				+ (errorMsgs.isEmpty() ? "" : ", errors=" + errorMsgs) + "}";
	}
}
