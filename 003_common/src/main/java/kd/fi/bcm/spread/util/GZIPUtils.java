/*
 * Turns a text into GZIP bytes of its UTF-8 encoding, and GZIP bytes back into the uncompressed
 * bytes; the two methods share no state and report I/O errors as UncheckedIOException.
 */
package kd.fi.bcm.spread.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * GZIP of the texts a spreadsheet is kept as (its JSON): compress a text (UTF-8) and uncompress
 * the bytes back.
 */
public final class GZIPUtils {

	private GZIPUtils() {
	}

	public static byte[] compress(String text) {
		if (text == null) {
			return null;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Closing the GZIP stream writes its trailer, so out is read only after the try block
		// ends.
		try (GZIPOutputStream gz = new GZIPOutputStream(out)) {
			gz.write(text.getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return out.toByteArray();
	}

	public static byte[] uncompress(byte[] bytes) {
		// Null and empty input are returned as given, without being decompressed.
		if (bytes == null || bytes.length == 0) {
			return bytes;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(bytes))) {
			byte[] buf = new byte[4096];
			int n;
			// Copies in 4 KB chunks until read reports the end of the stream with -1.
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return out.toByteArray();
	}
}
