package kd.bos.fileservice;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Stand-in of the host's file services. Their files live in one temp folder of the process: the
 * folder the setting "bos.temp.dir" names, else a new one in the system's temp folder.
 */
public class FileServiceFactory {

	private static Path root;
	private static FileService attachments;

	private FileServiceFactory() {
	}

	/** The stand-in's temp folder. */
	public static synchronized Path getRoot() {
		if (root == null) {
			try {
				String dir = System.getProperty("bos.temp.dir");
				root = dir != null ? Files.createDirectories(Paths.get(dir)) : Files.createTempDirectory("bos-files");
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
		return root;
	}

	/** The file service of attachments (and exported files). */
	public static synchronized FileService getAttachmentFileService() {
		if (attachments == null) {
			attachments = new FileService(getRoot());
		}
		return attachments;
	}
}
