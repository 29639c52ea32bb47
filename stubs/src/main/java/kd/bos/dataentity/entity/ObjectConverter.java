package kd.bos.dataentity.entity;

/**
 * Stand-in of the host's value converter: turns a value read from a data entity (a number, a
 * flag kept as '1'/'0', a text) into the type asked for, as the data entity's own getters do.
 */
public final class ObjectConverter {

	private ObjectConverter() {
	}

	/**
	 * The value as the type; the default when the value is null (or an empty text) or cannot be
	 * converted.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T convert(Object value, Class<T> type, T defaultValue) {
		if (value == null || (value instanceof String && ((String) value).trim().isEmpty())) {
			return defaultValue;
		}
		try {
			Object converted = DynamicObject.convert(value, type);
			return type.isInstance(converted) ? (T) converted : defaultValue;
		} catch (RuntimeException e) {
			return defaultValue;
		}
	}
}
