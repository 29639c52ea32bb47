package kd.fi.bcm.business.adjust.model;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * The debit and credit totals of a part of an adjustment that must balance (a group, a group's
 * org, the whole adjustment) and the rows that make it up.
 */
public class AdjustBalanceCheckModel {

	private final String key;
	private BigDecimal debitSum = BigDecimal.ZERO;
	private BigDecimal creditSum = BigDecimal.ZERO;
	/**
	 * Row numbers are kept in the order added. A row added twice is listed and counted twice.
	 */
	private final List<Integer> rows = new ArrayList<>();

	public AdjustBalanceCheckModel(String key) {
		this.key = key;
	}

	/** What the part is: the group number, "group|org", or "" for lines of no group or the whole adjustment. */
	public String getKey() {
		return key;
	}

	/** Adds a row with its amounts (null counts as 0). */
	public void add(int row, BigDecimal debit, BigDecimal credit) {
		rows.add(row);
		debitSum = debitSum.add(debit == null ? BigDecimal.ZERO : debit);
		creditSum = creditSum.add(credit == null ? BigDecimal.ZERO : credit);
	}

	public BigDecimal getDebitSum() {
		return debitSum;
	}

	public BigDecimal getCreditSum() {
		return creditSum;
	}

	public List<Integer> getRows() {
		return rows;
	}

	public boolean isBalance() {
		// compareTo ignores scale, so 100.0 and 100.00 balance. Using equals here would not treat
		// them as equal.
		return debitSum.compareTo(creditSum) == 0;
	}
}
