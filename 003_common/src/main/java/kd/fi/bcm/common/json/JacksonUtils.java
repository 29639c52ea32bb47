package kd.fi.bcm.common.json;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

/**
 * JSON text of plain values (maps, lists, numbers, strings) through one shared Jackson mapper.
 */
public final class JacksonUtils {

	/**
	 * One mapper is shared by all threads and is not configured again after this.
	 */
	private static final ObjectMapper MAPPER = new ObjectMapper()
			.disable(SerializationFeature.FAIL_ON_EMPTY_BEANS);

	private JacksonUtils() {
	}

	/** The value of a JSON text as the type (a List or Map gives plain lists, maps, numbers and strings). */
	public static <T> T fromJson(String json, Class<T> type) {
		// The IOException covers both unreadable text and a value that does not fit the type; both
		// become argument errors with the cause kept.
		try {
			return MAPPER.readValue(json, type);
		} catch (java.io.IOException e) {
			throw new IllegalArgumentException("cannot read JSON as " + type.getName() + ": " + e.getMessage(), e);
		}
	}

	/** The JSON text of a value; a value Jackson cannot write is reported as an argument error. */
	public static String toJson(Object value) {
		try {
			return MAPPER.writeValueAsString(value);
		} catch (JsonProcessingException e) {
			throw new IllegalArgumentException("cannot write " + value.getClass().getName() + " as JSON: " + e.getMessage(), e);
		}
	}
}
