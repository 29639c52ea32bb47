package kd.fi.bcm.business.convert.query;

import java.math.BigDecimal;

/**
 * The rates of a currency pair in a period: the average and the period-end rate, and whether an
 * amount is multiplied by them (a rate kept for the pair as asked) or divided (a rate kept for the
 * reverse pair).
 */
public class RateModel {

	private final BigDecimal averageRate;
	private final BigDecimal periodendRate;
	private final boolean multiply;

	public RateModel(BigDecimal averageRate, BigDecimal periodendRate, boolean multiply) {
		this.averageRate = averageRate;
		this.periodendRate = periodendRate;
		this.multiply = multiply;
	}

	/** The average rate; null when none is kept. */
	public BigDecimal getAverageRate() {
		return averageRate;
	}

	/** The period-end rate; null when none is kept. */
	public BigDecimal getPeriodendRate() {
		return periodendRate;
	}

	/**
	 * When true, the amount is multiplied by the rate; when false, it is divided. A model holding
	 * no rates is always true.
	 */
	public boolean isMultiply() {
		return multiply;
	}
}
