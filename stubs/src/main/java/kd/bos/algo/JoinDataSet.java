package kd.bos.algo;

/**
 * Stand-in of the host's inner join of two data sets on equal fields.
 */
public interface JoinDataSet {

	JoinDataSet on(String leftField, String rightField);

	JoinDataSet select(String[] fields);

	DataSet finish();
}
