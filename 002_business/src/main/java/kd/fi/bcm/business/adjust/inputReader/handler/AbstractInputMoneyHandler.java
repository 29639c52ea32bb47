package kd.fi.bcm.business.adjust.inputReader.handler;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.adjust.inputReader.CurrencyMoneyNode;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.common.enums.DrCRDirectEnum;

/**
 * Resolves the amounts typed into an adjustment row. An amount is kept as the row's balance
 * (summoney, two decimals) and shown on the side it was entered on: a debit account's positive
 * balance as a debit, a credit account's as a credit (the other way round for a negative one, or
 * when the amount was entered on the other side). The directions of the model's accounts are read
 * once.
 */
public abstract class AbstractInputMoneyHandler implements IInputHandler<CurrencyMoneyNode> {

	private final AdjustOperationContext ctx;
	/** account number -> debit/credit direction */
	private final Map<String, String> accountDirects = new HashMap<>(64);

	protected AbstractInputMoneyHandler(AdjustOperationContext ctx) {
		this.ctx = ctx;
	}

	public AdjustOperationContext getCtx() {
		return ctx;
	}

	/** Reads the debit/credit directions of the model's accounts. */
	@Override
	public void initInputHandler() {
		// The directions are keyed by account number, so a number met twice keeps the direction of
		// the last row read.
		for (DynamicObject account : QueryServiceHelper.query("bcm_accountmembertree", "number,drcrdirect",
				new QFilter("model", "=", ctx.getModelId()).toArray())) {
			accountDirects.put(account.getString("number"), account.getString("drcrdirect"));
		}
	}

	/** Whether the amount is empty or zero (0.00 too). */
	protected boolean isZero(BigDecimal value) {
		return value == null || BigDecimal.ZERO.compareTo(value) == 0;
	}

	/**
	 * Puts the node's balance on its side: an empty or zero balance clears the node; otherwise the
	 * balance is rounded to two decimals and becomes the debit or the credit, the other side empty.
	 */
	protected void dealCurrencyMoneyNode(CurrencyMoneyNode node) {
		// Null, 0 and 0.00 all clear the node, so a zero amount leaves neither a debit nor a
		// credit behind.
		if (isZero(node.getSummoney())) {
			node.setSummoney(null);
			node.setDebit(null);
			node.setCredit(null);
			return;
		}
		// Rounded HALF_UP to two decimals: 12.345 becomes 12.35 and -12.345 becomes -12.35.
		BigDecimal sum = node.getSummoney().setScale(2, RoundingMode.HALF_UP);
		node.setSummoney(sum);
		// Only the credit direction marks a credit account. An account missing from the directions
		// read counts as a debit account. Example: a balance of 100 on a credit account, entered
		// on the debit side, becomes a debit of -100.00.
		boolean debitAccount = !DrCRDirectEnum.CREDIT.getOIndex().equals(accountDirects.get(node.getAccNum()));
		if (node.isCreditSide()) {
			node.setCredit(debitAccount ? sum.negate() : sum);
			node.setDebit(null);
		} else {
			node.setDebit(debitAccount ? sum : sum.negate());
			node.setCredit(null);
		}
	}

	/** The balance of the node's debit and credit on its account (empty when both are). */
	protected BigDecimal balanceOf(CurrencyMoneyNode node) {
		if (node.getRealDebit() == null && node.getRealCredit() == null) {
			return null;
		}
		BigDecimal debit = node.getDebit();
		BigDecimal credit = node.getCredit();
		// Example: a debit of 30 and a credit of 100 give -70 on a debit account and 70 on a
		// credit account.
		return DrCRDirectEnum.CREDIT.getOIndex().equals(accountDirects.get(node.getAccNum())) ? credit.subtract(debit)
				: debit.subtract(credit);
	}
}
