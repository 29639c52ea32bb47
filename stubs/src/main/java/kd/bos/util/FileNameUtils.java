package kd.bos.util;

/**
 * Stand-in of the host's naming of stored files: where an export of an application keeps its
 * file in the file service.
 */
public class FileNameUtils {

	private FileNameUtils() {
	}

	/**
	 * The path of an attachment of an object: tenant, account, application, the form (entity), the
	 * object's id, the file's name.
	 */
	public static String getAttachmentFileName(String tenantId, String accountId, String appId, String formId,
			Object pkId, String fileName) {
		return "/" + tenantId + "/" + accountId + "/" + appId + "/" + formId + "/" + pkId + "/" + fileName;
	}

	/** The path of an exported file: tenant, account, "export", application, a unique part, the file's name. */
	public static String getExportFileName(String tenantId, String accountId, String appId, String uniqueId,
			String fileName) {
		return "/" + tenantId + "/" + accountId + "/export/" + appId + "/" + uniqueId + "/" + fileName;
	}
}
