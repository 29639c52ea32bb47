package kd.fi.bcm.common.util;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * Texts of objects for logs and for rule authors: their fields by reflection.
 */
public final class ToStringHelper {

	/**
	 * Levels of application objects written in full; deeper ones are written as Type@....
	 */
	private static final int MAX_DEPTH = 4;
	/**
	 * Elements shown per array, collection or map; the rest is written as ", ...".
	 */
	private static final int MAX_ELEMENTS = 20;

	private ToStringHelper() {
	}

	/** The object's class and its fields, each by its own text: {@code Type[a=1,b=x]}. */
	public static String reflectionToString(Object object) {
		if (object == null) {
			return "null";
		}
		// Texts, numbers, arrays and containers go through deepToString, since the reflection
		// builder would list their internal fields instead of their contents.
		if (object instanceof CharSequence || object instanceof Number || object instanceof Boolean
				|| object.getClass().isArray() || object instanceof Collection || object instanceof Map) {
			return deepToString(object);
		}
		return ReflectionToStringBuilder.toString(object, ToStringStyle.SHORT_PREFIX_STYLE);
	}

	/**
	 * The object's class and its fields, the fields of the application's own objects (not the
	 * JDK's) rendered the same way down to {@value #MAX_DEPTH} levels; elements of arrays,
	 * collections and maps too (at most {@value #MAX_ELEMENTS} each). An object met again inside
	 * itself (a node's parent) is written as {@code Type@...}.
	 */
	public static String deepToString(Object object) {
		StringBuilder sb = new StringBuilder();
		append(sb, object, new IdentityHashMap<>(), 0);
		return sb.toString();
	}

	private static void append(StringBuilder sb, Object o, IdentityHashMap<Object, Boolean> seen, int depth) {
		if (o == null) {
			sb.append("null");
		} else if (o instanceof CharSequence || o instanceof Number || o instanceof Boolean || o instanceof Character
				|| o instanceof Enum || o.getClass().getName().startsWith("java.")) {
			if (o instanceof Collection) {
				elements(sb, ((Collection<?>) o).iterator(), seen, depth, '[', ']');
			} else if (o instanceof Map) {
				sb.append('{');
				int n = 0;
				for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
					// n is counted before the check, so the 21st entry gives ", ..." instead: a
					// map of 25 entries shows 20.
					if (n++ == MAX_ELEMENTS) {
						sb.append(", ...");
						break;
					}
					// n is already 1 for the first entry, so no separator precedes it.
					sb.append(n > 1 ? ", " : "");
					append(sb, e.getKey(), seen, depth + 1);
					sb.append('=');
					append(sb, e.getValue(), seen, depth + 1);
				}
				sb.append('}');
			} else {
				sb.append(o);
			}
		} else if (o.getClass().isArray()) {
			sb.append('[');
			int len = Array.getLength(o);
			for (int i = 0; i < len && i < MAX_ELEMENTS; i++) {
				sb.append(i > 0 ? ", " : "");
				append(sb, Array.get(o, i), seen, depth + 1);
			}
			// An array of exactly 20 elements ends without the ", ..." mark; one of 21 shows 20
			// and the mark.
			sb.append(len > MAX_ELEMENTS ? ", ...]" : "]");
		} else if (seen.containsKey(o) || depth >= MAX_DEPTH) {
			sb.append(o.getClass().getSimpleName()).append("@...");
		} else {
			// Seen holds only the objects on the current path and is cleared on the way out, so an
			// object shared by two fields is written in full twice; only a true cycle gives
			// Type@....
			seen.put(o, Boolean.TRUE);
			sb.append(o.getClass().getSimpleName()).append('[');
			boolean first = true;
			// Inherited fields are included, up to but not counting Object.
			for (Class<?> c = o.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
				for (Field f : c.getDeclaredFields()) {
					// Synthetic fields are skipped, such as an inner class's reference to its
					// outer object.
					if (Modifier.isStatic(f.getModifiers()) || f.isSynthetic()) {
						continue;
					}
					sb.append(first ? "" : ",").append(f.getName()).append('=');
					first = false;
					try {
						f.setAccessible(true);
						append(sb, f.get(o), seen, depth + 1);
					} catch (ReflectiveOperationException | RuntimeException e) {
						sb.append('?');
					}
				}
			}
			sb.append(']');
			seen.remove(o);
		}
	}

	private static void elements(StringBuilder sb, Iterator<?> it, IdentityHashMap<Object, Boolean> seen, int depth, char open, char close) {
		sb.append(open);
		int n = 0;
		while (it.hasNext()) {
			Object e = it.next();
			// The same counting as for maps: at most 20 elements, then ", ...".
			if (n++ == MAX_ELEMENTS) {
				sb.append(", ...");
				break;
			}
			sb.append(n > 1 ? ", " : "");
			append(sb, e, seen, depth + 1);
		}
		sb.append(close);
	}
}
