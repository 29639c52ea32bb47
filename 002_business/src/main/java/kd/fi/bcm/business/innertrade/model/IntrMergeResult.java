package kd.fi.bcm.business.innertrade.model;

/**
 * What a merge of inner-trade data gives: the merge table when it succeeded.
 */
public class IntrMergeResult {

	private final boolean success;
	private final IntrTable table;

	/**
	 * Only success builds a result, so every result made here is successful and holds the table
	 * given.
	 */
	private IntrMergeResult(boolean success, IntrTable table) {
		this.success = success;
		this.table = table;
	}

	public static IntrMergeResult success(IntrTable table) {
		return new IntrMergeResult(true, table);
	}

	public boolean isSuccess() {
		return success;
	}

	public IntrTable getTable() {
		return table;
	}
}
