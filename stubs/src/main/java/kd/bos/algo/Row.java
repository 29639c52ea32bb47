package kd.bos.algo;

/**
 * Stand-in of the host's data set row.
 */
public interface Row {

	Object get(int index);

	Object get(String field);

	String getString(String field);

	String getString(int index);

	Long getLong(String field);

	Long getLong(int index);

	java.math.BigDecimal getBigDecimal(String field);

	java.util.Date getDate(String field);
}
