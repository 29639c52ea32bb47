package kd.fi.bcm.formplugin.dimension.batchimp.helper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

/**
 * Dates written as text in a dimension sheet: "yyyy-MM-dd", e.g. 2020-01-31.
 */
public final class ImportText2DateUtils {

    public static final String DATE_FORMAT = "yyyy-MM-dd";

    private ImportText2DateUtils() {
    }

    /**
     * The date of a text; null for an empty text. A text that is no such date fails the row with
     * the import's row error.
     */
    public static Date dateStr2Date(String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        Date date = parse(text.trim());
        if (date == null) {
            // The message reports the trimmed text; the error offset is always 0.
            throw new KDBizException(new ParseException(
                    ImportMsgUtils.wrongFormat(
                    ResManager.loadKDString("日期", "ImportText2DateUtils_0", "fi-bcm-formplugin"), text.trim(), DATE_FORMAT), 0), ImportMsgUtils.getSysErrCode());
        }
        return date;
    }

    /** The text is such a date (an empty text is not). */
    public static boolean isDate(String text) {
        return text != null && !text.trim().isEmpty() && parse(text.trim()) != null;
    }

    private static Date parse(String text) {
        // SimpleDateFormat is not thread-safe, so each parse makes its own.
        SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT);
        // Non-lenient, so "2020-02-30" is rejected instead of rolling over into March.
        format.setLenient(false);
        try {
            Date d = format.parse(text);
            // Round trip, since parse ignores trailing text and accepts short fields: "2020-1-5"
            // and "2020-01-31x" both parse but do not format back to the same text, so both are
            // rejected.
            return format.format(d).equals(text) ? d : null;
        } catch (ParseException e) {
            return null;
        }
    }
}
