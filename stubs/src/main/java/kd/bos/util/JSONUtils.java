package kd.bos.util;

import java.io.IOException;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Stand-in of the host's JSON helper: an object as JSON text.
 */
public final class JSONUtils {

	private static final ObjectMapper MAPPER = new ObjectMapper();

	private JSONUtils() {
	}

	/** The object as JSON text (maps as objects, collections as arrays). */
	public static String toString(Object value) throws IOException {
		try {
			return MAPPER.writeValueAsString(value);
		} catch (JsonProcessingException e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	/** The JSON text read as an object of the type (a Map for an object, a List for an array). */
	public static <T> T cast(String json, Class<T> type) throws IOException {
		try {
			return MAPPER.readValue(json, type);
		} catch (JsonProcessingException e) {
			throw new IOException(e.getMessage(), e);
		}
	}
}
