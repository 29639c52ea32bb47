/*
 * Stores disclosure editor Word templates on the attachment file service and returns the URL it
 * reports after upload. Each saveAsNew overload wraps an InputStream in a FileItem whose display
 * name is the file name URL-encoded as UTF-8, with ".docx" added by the overload. The storage path
 * is either a caller-given URL or one built by getAttachmentFileName from the current request's
 * tenant and account. The overloads differ in whether an existing file with the same name is
 * overwritten, and in who closes the stream.
 */
package kd.fi.bcm.formplugin.disclosure.base;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.util.FileNameUtils;
import kd.bos.util.StringUtils;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;

/**
 * @Description 披露编辑器模版存储
 */

public class DisclosureFileHelper {

    protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(DisclosureFileHelper.class);

    /**
     * The path combines the current request's tenant and account IDs with appId, formId, pkId and
     * the file name, so a RequestContext must be set for the calling thread.
     */
    public static String getAttachmentFileName(String appId, String formId, Object pkId,
        String filename) {
        String tenantId = RequestContext.get().getTenantId();
        String accountId = RequestContext.get().getAccountId();
        return FileNameUtils.getAttachmentFileName(tenantId, accountId, appId, formId, pkId, filename);
    }

    public static String saveAsNew(String updateWordUrl, String fileName, InputStream in) {
        // 保存到文件服务器
        FileService service=FileServiceFactory.getAttachmentFileService();
        FileItem fileItem = null;
        if (StringUtils.isNotEmpty(updateWordUrl)) {
            String utf8FileName="";
            try{
                // ".docx" is added before encoding, so a name "annual report" becomes
                // "annual+report.docx".
                utf8FileName=URLEncoder.encode(fileName+".docx", "utf-8");
            }catch (UnsupportedEncodingException ex){
                logger.info(ex.getMessage());
            }
            fileItem = new FileItem(utf8FileName, updateWordUrl, in);
            //重名附件覆盖
            fileItem.setCreateNewFileWhenExists(false);
        }
        String turl= service.upload(fileItem);

        //关闭流
        try {
            // The caller's stream is closed here after the upload, so the caller must not reuse
            // it.
            in.close();
        } catch (IOException ex) {
            logger.info(ex.getMessage());
        }
        return turl;
    }
    //另存为
    public static String saveAsNew(String oldUrl, String fileName, Map fileNameData) {
        String appId=DisclosureConstants.APPID;
        // fileNameData must hold a String under "formId" and the primary key under "pkId"; the app
        // id is always the APPID constant.
        String formId=(String)fileNameData.get("formId");
        Object pkId=fileNameData.get("pkId");
        String url="";
        // The source bytes are read from the file already stored at oldUrl, so this overload
        // copies that file under a new name.
        InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(oldUrl);
        // 保存到文件服务器
        FileService service=FileServiceFactory.getAttachmentFileService();
        FileItem fileItem = null;
        String suffix=".docx";
        fileName=fileName+suffix;
        String utf8FileName=fileName;
        try{
           utf8FileName=URLEncoder.encode(utf8FileName, "utf-8");
        }catch (UnsupportedEncodingException ex){
           logger.info(ex.getMessage());
        }
        // The path here is built from the encoded name.
        fileItem = new FileItem(utf8FileName,getAttachmentFileName( appId,  formId,  pkId,  utf8FileName ), in);
        //重名附件不覆盖，另建新文件
        fileItem.setCreateNewFileWhenExists(true);
        url= service.upload(fileItem);

        //关闭流
        try {
            in.close();
        } catch (IOException ex) {
            logger.info(ex.getMessage());
        }

        return url;
    }

    public static String saveAsNew(InputStream in, String appId, String formId, Object pkId,
        String fileName) {
        // 保存到文件服务器
        FileService service = FileServiceFactory.getAttachmentFileService();
        FileItem fileItem = null;
        String suffix = ".docx";
        fileName = fileName + suffix;
        String utf8FileName = fileName;
        try {
            utf8FileName = URLEncoder.encode(utf8FileName, "utf-8");
        } catch (UnsupportedEncodingException ex) {
            logger.info(ex.getMessage());
        }
        // Unlike the copy overload, the path is built from the unencoded fileName, while the item
        // name stays encoded.
        fileItem = new FileItem(utf8FileName, getAttachmentFileName(appId, formId, pkId, fileName),
            in);
        //重名附件覆盖
        fileItem.setCreateNewFileWhenExists(false);
        // The stream is not closed here, so the caller keeps ownership of it.
        return service.upload(fileItem);
    }
}
