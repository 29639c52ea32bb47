package kd.bos.trace;

import java.util.Arrays;
import java.util.Locale;

/**
 * Stand-in of the host's trace settings: whether spans are traced at all (system property
 * {@code trace.enable}, default false) and which span types get details such as the command text
 * ({@code trace.types}, a comma-separated list; {@code *} for all).
 */
public final class TraceConfig {

	private TraceConfig() {
	}

	public static boolean isEnable() {
		return Boolean.getBoolean("trace.enable");
	}

	public static boolean isTypeEnable(String type) {
		String types = System.getProperty("trace.types", "");
		if (!isEnable() || type == null || types.trim().isEmpty()) {
			return false;
		}
		return Arrays.stream(types.split(",")).map(t -> t.trim().toLowerCase(Locale.ROOT))
				.anyMatch(t -> "*".equals(t) || t.equals(type.toLowerCase(Locale.ROOT)));
	}
}
