package kd.bos.fileservice;

import java.io.InputStream;

/**
 * Stand-in of the host's file to upload: its name, the path it is kept under and its content.
 */
public class FileItem {

	private final String fileName;
	private final String path;
	private final InputStream inputStream;

	public FileItem(String fileName, String path, InputStream inputStream) {
		this.fileName = fileName;
		this.path = path;
		this.inputStream = inputStream;
	}

	public String getFileName() {
		return fileName;
	}

	public String getPath() {
		return path;
	}

	public InputStream getInputStream() {
		return inputStream;
	}

	private boolean createNewFileWhenExists;

	/** Whether an upload to a path that holds a file keeps that file and makes a new one beside it. */
	public boolean isCreateNewFileWhenExists() {
		return createNewFileWhenExists;
	}

	public void setCreateNewFileWhenExists(boolean createNewFileWhenExists) {
		this.createNewFileWhenExists = createNewFileWhenExists;
	}
}
