package kd.fi.bcm.common.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Base64;

import kd.bos.exception.KDBizException;

/**
 * Turns a serializable object (a map, a list of row indexes...) into text that a page cache can
 * keep, and back: the object's Java serialization, Base64-encoded.
 */
public class ObjectSerialUtil {

	private ObjectSerialUtil() {
	}

	/** The object as JSON text; null for null. */
	public static String toJson(Object obj) {
		return obj == null ? null : com.alibaba.fastjson.JSON.toJSONString(obj);
	}

	/** The object of the type that JSON text stands for; null for a null or empty text. */
	public static <T> T parseObject(String json, Class<T> type) {
		return json == null || json.isEmpty() ? null : com.alibaba.fastjson.JSON.parseObject(json, type);
	}

	/** The object as text; null for null. */
	public static String toByteSerialized(Object obj) {
		if (obj == null) {
			return null;
		}
		// A DynamicObject is let through although it is not Serializable; the DynamicObjectStreams
		// writer writes it.
		if (!(obj instanceof Serializable) && !(obj instanceof kd.bos.dataentity.entity.DynamicObject)) {
			throw new KDBizException("not serializable: " + obj.getClass().getName());
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new DynamicObjectStreams.Writer(bytes)) {
			out.writeObject(obj);
		} catch (IOException e) {
			throw new KDBizException(e.getMessage());
		}
		// The bytes are read only after the stream is closed, which flushes what
		// ObjectOutputStream still buffers; read earlier, they may fall short.
		return Base64.getEncoder().encodeToString(bytes.toByteArray());
	}

	/** The object a text of {@link #toByteSerialized} stands for; null for a null or empty text. */
	public static Object deSerializedBytes(String text) {
		if (text == null || text.isEmpty()) {
			return null;
		}
		// Text that is no Base64 fails here with IllegalArgumentException, not KDBizException.
		try (ObjectInputStream in = new DynamicObjectStreams.Reader(new ByteArrayInputStream(Base64.getDecoder().decode(text)))) {
			return in.readObject();
		} catch (IOException | ClassNotFoundException e) {
			throw new KDBizException(e.getMessage());
		}
	}

	/**
	 * The sheet model an adjustment keeps in its data field (written by {@link #toByteSerialized}
	 * when the adjustment was saved).
	 */
	public static Object deSerializedBytesAdjust(String text) {
		return deSerializedBytes(text);
	}

	/**
	 * The text a client sent compressed (gzip, Base64-encoded), as the spread control sends the
	 * formulas of a sheet; null or empty text stays as it is.
	 */
	public static String uncompress(String compressed) {
		if (compressed == null || compressed.isEmpty()) {
			return compressed;
		}
		byte[] bytes = kd.fi.bcm.spread.util.GZIPUtils.uncompress(Base64.getDecoder().decode(compressed));
		// The unpacked gzip bytes are read as UTF-8.
		return new String(bytes, java.nio.charset.StandardCharsets.UTF_8);
	}

	/** A dynamic object as text (its type's description and its values, see DynamicObjectStreams). */
	public static String toSerializedToDynaObj(kd.bos.dataentity.entity.DynamicObject obj) {
		return toByteSerialized(obj);
	}

	/** The dynamic object (of the entity named) a text of {@link #toSerializedToDynaObj} stands for. */
	public static Object deSerializedToDynaObj(String entityNumber, String text) {
		return deSerializedBytes(text);
	}
}
