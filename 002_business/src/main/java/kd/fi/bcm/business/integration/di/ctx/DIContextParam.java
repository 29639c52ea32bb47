package kd.fi.bcm.business.integration.di.ctx;

/**
 * Keys of the custom parameters a data-integration execution carries (IntegrateEntity's custom
 * parameters).
 */
public class DIContextParam {

	/**
	 * Where the execution was started: 1 by the schedule, 2 by a user on the execution detail page.
	 * The collection log records it.
	 */
	public static final String FIRST_TYPE = "firstType";

	/** The step to run: a DIOperationEnum. */
	public static final String OPERATION = "operation";

	/** The id of the execution record (bcm_isschemeexecuterec) the step works on. */
	public static final String EXECUTE_ID = "executeId";

	/**
	 * The class holds only constants and is not meant to be instantiated.
	 */
	private DIContextParam() {
	}
}
