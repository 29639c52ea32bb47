package kd.fi.bcm.common.log;

/**
 * Whether business rules run in debug mode (system property {@code bcm.debug}): then every call of
 * the engine's script objects is timed and the times are reported with the rule's log.
 */
public final class DebugServiceHelper {

	private DebugServiceHelper() {
	}

	public static boolean isDebugModel() {
		// Only the text "true", in any case, turns debug on; the property is read again on each
		// call.
		return Boolean.getBoolean("bcm.debug");
	}
}
