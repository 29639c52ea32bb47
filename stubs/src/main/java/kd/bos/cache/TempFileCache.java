package kd.bos.cache;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.fileservice.FileServiceFactory;

/**
 * Stand-in of the host's cache of temporary files: a file saved here is kept in the stand-in's
 * temp folder (see FileServiceFactory.getRoot) under "tempfile/" and named by a URL; it lives until
 * it is removed or its time is up (checked when it is read).
 */
public class TempFileCache implements kd.bos.cache.tempfile.TempFileCacheDownloadable {

	private static final class Entry {
		final Path path;
		final long expires;

		Entry(Path path, long expires) {
			this.path = path;
			this.expires = expires;
		}
	}

	private final Map<String, Entry> files = new ConcurrentHashMap<>();

	TempFileCache() {
	}

	/** Saves the stream as a temporary file of the path's name for the time (seconds); its URL. */
	public String saveAsUrl(String path, InputStream in, int timeoutSeconds) {
		String id = UUID.randomUUID().toString().replace("-", "");
		String name = path == null ? id : path.replaceAll("[^A-Za-z0-9._-]", "_");
		Path file = FileServiceFactory.getRoot().resolve("tempfile").resolve(id + "_" + name);
		try {
			Files.createDirectories(file.getParent());
			Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		String url = "tempfile/download.do?id=" + id;
		files.put(url, new Entry(file, System.currentTimeMillis() + timeoutSeconds * 1000L));
		return url;
	}

	/** The content of the temporary file of the URL. */
	public InputStream getInputStream(String url) {
		Entry e = files.get(url);
		if (e == null || e.expires < System.currentTimeMillis()) {
			throw new IllegalStateException("no temporary file " + url);
		}
		try {
			return Files.newInputStream(e.path);
		} catch (IOException ex) {
			throw new UncheckedIOException(ex);
		}
	}

	/** Removes the temporary file of the URL (nothing when there is none). */
	public void remove(String url) {
		Entry e = files.remove(url);
		if (e != null) {
			try {
				Files.deleteIfExists(e.path);
			} catch (IOException ex) {
				throw new UncheckedIOException(ex);
			}
		}
	}

	/**
	 * The content of the temporary file of the id as its download URL names it; the configuration
	 * key names the store, which is the same for every file here.
	 */
	@Override
	public Content get(String configKey, String id) {
		String url = "tempfile/download.do?id=" + id;
		return () -> getInputStream(url);
	}

	/** Whether the URL names a temporary file that is still kept. */
	public boolean exists(String url) {
		Entry e = files.get(url);
		return e != null && e.expires >= System.currentTimeMillis();
	}
}
