package kd.fi.bcm.formplugin.dimension.batchimp.helper;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;

/**
 * The messages of the dimension import: the error code of a row that could not be processed and
 * the texts of the checks a row may fail.
 */
public final class ImportMsgUtils {

    private static final String MODULE = "fi-bcm-formplugin";

    private ImportMsgUtils() {
    }

    /** The error of a row whose data could not be processed (a cell the import cannot read). */
    public static ErrorCode getSysErrCode() {
        // Built on each call, so the text is loaded in the language current at the call.
        return new ErrorCode("bcm.dimension.import.rowError",
                ResManager.loadKDString("该行数据无法处理，请检查数据格式。", "ImportMsgUtils_0", MODULE));
    }

    /** The message of a row that failed with an exception: the error's text and its cause's. */
    public static String getErrMsg(Throwable e) {
        // Falls back to the class name so the message is never null, e.g. a NullPointerException
        // without text gives "NullPointerException".
        String msg = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
        Throwable cause = e.getCause();
        // The cause's text is added only when the message does not already hold it, so a wrapper
        // that repeats its cause is not shown twice.
        if (cause != null && cause.getMessage() != null && !msg.contains(cause.getMessage())) {
            msg = msg + " " + cause.getMessage();
        }
        return msg;
    }

    public static String required(String field) {
        return String.format(ResManager.loadKDString("%s不能为空。", "ImportMsgUtils_1", MODULE), field);
    }

    public static String notExist(String field, Object value) {
        // Positional arguments let a translation put the value before the field.
        return String.format(ResManager.loadKDString("%1$s“%2$s”不存在。", "ImportMsgUtils_2", MODULE), field, value);
    }

    public static String repeated(String number) {
        return String.format(ResManager.loadKDString("编码“%s”在导入文件中重复。", "ImportMsgUtils_3", MODULE), number);
    }

    public static String memberExists(String number) {
        return String.format(ResManager.loadKDString("成员“%s”已存在，不能新增。", "ImportMsgUtils_4", MODULE), number);
    }

    public static String memberNotExists(String number) {
        return String.format(ResManager.loadKDString("成员“%s”不存在，不能更新。", "ImportMsgUtils_5", MODULE), number);
    }

    public static String parentChanged(String number, String storedParent) {
        // Positional, as in notExist, so translations may reorder the number and the parent.
        return String.format(ResManager.loadKDString("成员“%1$s”已在上级“%2$s”下，导入不能调整成员的上级。", "ImportMsgUtils_6", MODULE),
                number, storedParent);
    }

    public static String parentIsSelfOrChild(String number) {
        return String.format(ResManager.loadKDString("成员“%s”的上级不能是其自身或其下级。", "ImportMsgUtils_7", MODULE), number);
    }

    public static String parentNotFound(String parentNumber) {
        return String.format(ResManager.loadKDString("上级成员“%s”不存在或未导入成功。", "ImportMsgUtils_8", MODULE), parentNumber);
    }

    public static String wrongFormat(String field, Object value, String format) {
        return String.format(ResManager.loadKDString("%1$s“%2$s”格式不正确，应为：%3$s。", "ImportMsgUtils_9", MODULE),
                field, value, format);
    }
}
