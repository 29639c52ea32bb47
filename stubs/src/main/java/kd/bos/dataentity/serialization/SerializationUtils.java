package kd.bos.dataentity.serialization;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicRefIdProperty;

/**
 * Stand-in of the host's serialization helpers: JSON through fastjson, and Java serialization in
 * Base64. Dynamic objects are written as maps of their property values.
 */
public class SerializationUtils {

	private SerializationUtils() {
	}

	public static String toJsonString(Object value) {
		return JSON.toJSONString(plain(value));
	}

	private static Object plain(Object v) {
		if (v instanceof DynamicObject) {
			DynamicObject o = (DynamicObject) v;
			Map<String, Object> m = new LinkedHashMap<>();
			for (IDataEntityProperty p : o.getDynamicObjectType().getProperties()) {
				if (p instanceof DynamicRefIdProperty) {
					continue;
				}
				Object pv = o.get(p.getName());
				m.put(p.getName(), pv instanceof DynamicObject ? ((DynamicObject) pv).getPkValue() : plain(pv));
			}
			return m;
		}
		if (v instanceof ILocaleString) {
			return ((ILocaleString) v).getLocaleValue();
		}
		if (v instanceof Collection) {
			List<Object> l = new ArrayList<>();
			for (Object e : (Collection<?>) v) {
				l.add(plain(e));
			}
			return l;
		}
		return v;
	}

	/**
	 * The JSON read as the type; read as a map or a list, the objects and arrays in it are plain
	 * LinkedHashMaps (their names texts, as JSON has them) and ArrayLists, as the host gives them.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T fromJsonString(String json, Class<T> type) {
		if (Map.class.equals(type) || List.class.equals(type)) {
			return (T) javaOf(JSON.parse(json));
		}
		return JSON.parseObject(json, type);
	}

	private static Object javaOf(Object v) {
		if (v instanceof Map) {
			Map<String, Object> m = new LinkedHashMap<>();
			for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
				m.put(String.valueOf(e.getKey()), javaOf(e.getValue()));
			}
			return m;
		}
		if (v instanceof Collection) {
			List<Object> l = new ArrayList<>();
			for (Object e : (Collection<?>) v) {
				l.add(javaOf(e));
			}
			return l;
		}
		return v;
	}

	/** The list of the JSON array's elements read as the type (a raw list, as the host gives it). */
	@SuppressWarnings("rawtypes")
	public static <T> List fromJsonStringToList(String json, Class<T> type) {
		return JSON.parseArray(json, type);
	}

	public static String serializeToBase64(Object value) {
		try (ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(value);
			out.flush();
			return Base64.getEncoder().encodeToString(bytes.toByteArray());
		} catch (IOException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}
}
