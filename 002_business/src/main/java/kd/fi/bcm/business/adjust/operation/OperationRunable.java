package kd.fi.bcm.business.adjust.operation;

import java.util.Map;

/**
 * An adjustment operation run in the background: how many items it handles (the count of its
 * progress record) and the run itself, which reports its progress to the record's log.
 */
public interface OperationRunable {

	/**
	 * The number of items the run handles, which the progress record counts against.
	 */
	int getCount();

	void run(Map<String, Object> params, AdjRecordLog log);
}
