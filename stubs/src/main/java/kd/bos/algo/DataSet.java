package kd.bos.algo;

import java.util.Iterator;

/**
 * Stand-in of the host's data set: a single pass over rows with named fields.
 */
public interface DataSet extends Iterator<Row>, Iterable<Row>, AutoCloseable {

	RowMeta getRowMeta();

	boolean isEmpty();

	/** The remaining rows split into one data set per distinct value of the fields, in order of appearance. */
	DataSet[] splitByGroup(String... fields);

	GroupbyDataSet groupBy(String[] fields);

	JoinDataSet join(DataSet right);

	@Override
	void close();
}
