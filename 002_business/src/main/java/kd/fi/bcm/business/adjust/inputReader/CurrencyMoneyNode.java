package kd.fi.bcm.business.adjust.inputReader;

import java.math.BigDecimal;

import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DrCRDirectEnum;

/**
 * The amounts of an adjustment row in one currency: debit, credit, the balance (summoney: debit
 * minus credit on a debit account, credit minus debit on a credit account), the rate it was
 * converted at, and whether the user changed it. The account is the row's (a node of a converted
 * row takes its row's account).
 */
public class CurrencyMoneyNode {

	/**
	 * Null for a row's own node; set for the nodes of its currencies, whose account and side fall
	 * back to the row's.
	 */
	private final CurrencyMoneyNode owner;
	private String accNum;
	private String currencyNumber;
	private BigDecimal debit;
	private BigDecimal credit;
	private BigDecimal summoney;
	private BigDecimal rate;
	private boolean ischanged;

	public CurrencyMoneyNode() {
		this(null);
	}

	/** A node of the row of the owner (whose account it takes when it names none). */
	CurrencyMoneyNode(CurrencyMoneyNode owner) {
		this.owner = owner;
	}

	/** The number of the row's account. */
	public String getAccNum() {
		// A node's own account wins; otherwise the owner's, followed up the chain.
		return accNum == null && owner != null ? owner.getAccNum() : accNum;
	}

	public void setAccNum(String accNum) {
		this.accNum = accNum;
	}

	public String getCurrencyNumber() {
		return currencyNumber;
	}

	public void setCurrencyNumber(String currencyNumber) {
		this.currencyNumber = currencyNumber;
	}

	/** The debit, 0 when none was entered (see getRealDebit). */
	public BigDecimal getDebit() {
		return debit == null ? BigDecimal.ZERO : debit;
	}

	/** The debit as entered, null when none was. */
	public BigDecimal getRealDebit() {
		return debit;
	}

	public void setDebit(BigDecimal debit) {
		this.debit = debit;
	}

	/** The credit, 0 when none was entered (see getRealCredit). */
	public BigDecimal getCredit() {
		return credit == null ? BigDecimal.ZERO : credit;
	}

	/** The credit as entered, null when none was. */
	public BigDecimal getRealCredit() {
		return credit;
	}

	public void setCredit(BigDecimal credit) {
		this.credit = credit;
	}

	/**
	 * Unlike getDebit and getCredit, null rather than 0 when there is no balance.
	 */
	public BigDecimal getSummoney() {
		return summoney;
	}

	/** The balance as computed or entered, null when there is none. */
	public BigDecimal getRealSummoney() {
		return summoney;
	}

	/** Forgets the amounts and the rate (the node is used for the next row). */
	public void clear() {
		debit = null;
		credit = null;
		summoney = null;
		rate = null;
		// The changed flag, currency number and account are reset as well, so a reused node names
		// no currency until set again.
		ischanged = false;
		currencyNumber = null;
		accNum = null;
	}

	public void setSummoney(BigDecimal summoney) {
		this.summoney = summoney;
	}

	public BigDecimal getRate() {
		return rate;
	}

	public void setRate(BigDecimal rate) {
		this.rate = rate;
	}

	/** Whether the user changed the amounts of this currency. */
	public boolean isChanged() {
		return ischanged;
	}

	public void setIschanged(boolean ischanged) {
		this.ischanged = ischanged;
	}

	/**
	 * Whether the amount stands on the credit side: a credit was entered and no debit; with neither,
	 * the side of the row's node it belongs to (debit for a row's own node).
	 */
	public boolean isCreditSide() {
		if (debit == null && credit == null) {
			// A node without an owner and without amounts counts as debit side.
			return owner != null && owner.isCreditSide();
		}
		// With both debit and credit entered, the amount counts as debit side.
		return credit != null && debit == null;
	}

	/**
	 * Whether the row's account of the model takes its balance on the debit side (an account with no
	 * direction set counts as debit).
	 */
	public boolean isDebitDirect(long modelId) {
		if (getAccNum() == null) {
			return true;
		}
		IDNumberTreeNode account = MemberReader.findMemberByNumber(MemberReader.findModelNumberById(modelId), "Account",
				getAccNum());
		// Only a direction equal to the CREDIT index makes a credit account; any other or none
		// counts as debit.
		return !DrCRDirectEnum.CREDIT.getOIndex().equals(account.getProperty("drcrdirect"));
	}

	@Override
	public String toString() {
		return currencyNumber + "{debit=" + debit + ", credit=" + credit + ", summoney=" + summoney + ", rate=" + rate + "}";
	}
}
