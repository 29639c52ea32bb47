package kd.bos.fileservice;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in of the host's file service: a file uploaded is written under the stand-in's temp folder
 * (FileServiceFactory.getRoot) at its path, which is also its URL.
 */
public class FileService {

	private final Path root;
	private final List<String> uploaded = Collections.synchronizedList(new ArrayList<>());

	FileService(Path root) {
		this.root = root;
	}

	/**
	 * Writes the file at its path; the URL (the path) to read it by. A file already at the path is
	 * replaced, unless the item asks for a new file then: it is written beside it as "NAME(1).EXT"
	 * (the first number free) and that path is the URL.
	 */
	public String upload(FileItem item) {
		if (item.isCreateNewFileWhenExists() && exists(item.getPath())) {
			String path = item.getPath();
			int slash = path.lastIndexOf('/');
			int dot = path.lastIndexOf('.');
			String stem = dot > slash ? path.substring(0, dot) : path;
			String ext = dot > slash ? path.substring(dot) : "";
			int n = 1;
			while (exists(stem + "(" + n + ")" + ext)) {
				n++;
			}
			item = new FileItem(item.getFileName(), stem + "(" + n + ")" + ext, item.getInputStream());
		}
		Path file = resolve(item.getPath());
		try {
			Files.createDirectories(file.getParent());
			Files.copy(item.getInputStream(), file, StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		uploaded.add(item.getPath());
		return item.getPath();
	}

	/** The content of the file of the URL. */
	public InputStream getInputStream(String url) {
		try {
			return Files.newInputStream(resolve(url));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** Whether the URL names a file the service keeps. */
	public boolean exists(String url) {
		return url != null && Files.isRegularFile(resolve(url));
	}

	/** The URLs of the files uploaded so far, oldest first. */
	public List<String> getUploaded() {
		synchronized (uploaded) {
			return new ArrayList<>(uploaded);
		}
	}

	private Path resolve(String url) {
		String rel = url.startsWith("/") ? url.substring(1) : url;
		Path p = root.resolve("files").resolve(rel).normalize();
		if (!p.startsWith(root)) {
			throw new IllegalArgumentException("not a path of the file service: " + url);
		}
		return p;
	}
}
