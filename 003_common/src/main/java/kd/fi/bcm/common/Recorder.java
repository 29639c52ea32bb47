package kd.fi.bcm.common;

/**
 * A value that code run later (a lambda) can read and replace, e.g. a running total kept while a
 * stream is walked.
 */
public class Recorder<T> {

	/**
	 * Not synchronized. A lambda cannot reassign a captured local, so it replaces the value held
	 * here instead.
	 */
	private T record;

	public Recorder(T record) {
		this.record = record;
	}

	public T getRecord() {
		return record;
	}

	public void setRecord(T record) {
		this.record = record;
	}

	@Override
	public String toString() {
		return String.valueOf(record);
	}
}
