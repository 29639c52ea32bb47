package kd.fi.bcm.common.util;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileServiceFactory;

/**
 * Files the user downloads from a form of the application.
 */
public class DownFileUtil {

	private DownFileUtil() {
	}

	/**
	 * Lets the user of the form (of the entity) download the file of the URL: the file must be one
	 * the file service keeps. (The host also grants the user's session access to the URL; the
	 * stand-in's files are open to the session anyway.)
	 */
	public static void authorizedDownLoadFileUrl4CM(String url, String entityId) {
		// A URL the file service does not hold stops the download with a business error that names
		// the URL.
		if (!FileServiceFactory.getAttachmentFileService().exists(url)) {
			throw new KDBizException(String.format(ResManager.loadKDString("文件%s不存在。", "DownFileUtil_0",
					"fi-bcm-common"), url));
		}
	}
}
