package kd.bos.cache.tempfile;

import java.io.InputStream;

/**
 * Stand-in of the host's view of the cache of temporary files as downloads: a file is addressed by
 * the configuration key and the id its download URL carries ("...download.do?configKey=K&id=I").
 */
public interface TempFileCacheDownloadable {

	/** The content of a downloadable temporary file. */
	interface Content {
		InputStream getInputStream();
	}

	/** The content of the temporary file of the id (under the configuration key). */
	Content get(String configKey, String id);
}
