package kd.bos.algo;

/**
 * Stand-in of the host's grouping: aggregates named fields per group of key fields.
 */
public interface GroupbyDataSet {

	GroupbyDataSet sum(String field);

	GroupbyDataSet max(String field);

	DataSet finish();
}
