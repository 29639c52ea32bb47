package kd.fi.bcm.common.enums.integration;

/**
 * The state of an integration execution record (bcm_isschemeexecuterec "collectstatus") and of a
 * collection log row (di_isschemecollectlog "collectorstate"). A record that is queued or running
 * takes no other operation until it ends.
 */
public enum CollectStatusEnum {

	READY(0),
	SUCCESS(1),
	RUNNING(2),
	FAIL(3),
	/**
	 * QUEUE is 8, so the codes are not consecutive; use getValue() and never ordinal().
	 */
	QUEUE(8);

	private final int value;

	CollectStatusEnum(int value) {
		this.value = value;
	}

	/** The code the record keeps. */
	public int getValue() {
		return value;
	}
}
