package kd.fi.bcm.spread.common.variant;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * A cell's value seen as a variant: null, a text or a number. A text that reads as a number is
 * numeric (isNumeric, toBigDecimal) but not a number (isNumber): only a Number is. Two variants are
 * equal when their values are: numbers by their amount (1 equals 1.00), others by equals.
 */
public class Variant implements Serializable {

	private static final long serialVersionUID = 1L;

	private final Object value;

	public Variant(Object value) {
		this.value = value;
	}

	public Object getValue() {
		return value;
	}

	/** No value at all. */
	public boolean isNull() {
		return value == null;
	}

	/** A text of blanks only (or none). */
	public boolean isEmpty() {
		// A null value is not empty here; isNull covers it.
		return value instanceof String && ((String) value).trim().isEmpty();
	}

	/** A Number value. */
	public boolean isNumber() {
		return value instanceof Number;
	}

	/** A text value. */
	public boolean isString() {
		return value instanceof String;
	}

	/** A number, or a text that reads as one. */
	public boolean isNumeric() {
		return toBigDecimalOrNull() != null;
	}

	/** The value as a decimal; one that is not numeric throws. */
	public BigDecimal toBigDecimal() {
		BigDecimal d = toBigDecimalOrNull();
		if (d == null) {
			throw new NumberFormatException("not a number: " + value);
		}
		return d;
	}

	private BigDecimal toBigDecimalOrNull() {
		if (value instanceof BigDecimal) {
			return (BigDecimal) value;
		}
		if (value instanceof Number || value instanceof String) {
			try {
				// Commas are dropped, so "1,234.5" reads as 1234.5. A Double NaN or Infinity fails
				// to parse and counts as not numeric.
				return new BigDecimal(value.toString().trim().replace(",", ""));
			} catch (NumberFormatException e) {
				return null;
			}
		}
		return null;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Variant)) {
			return false;
		}
		Object other = ((Variant) o).value;
		// Only two Number values compare by amount; the number 1 and the text "1" are not equal.
		if (value instanceof Number && other instanceof Number) {
			return toBigDecimal().compareTo(((Variant) o).toBigDecimal()) == 0;
		}
		return value == null ? other == null : value.equals(other);
	}

	@Override
	public int hashCode() {
		// Trailing zeros are stripped so equal amounts hash alike: 1.00 and 1 both hash as 1,
		// matching equals.
		return value instanceof Number ? toBigDecimal().stripTrailingZeros().hashCode() : (value == null ? 0 : value.hashCode());
	}

	@Override
	public String toString() {
		return String.valueOf(value);
	}
}
