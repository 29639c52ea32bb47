/*
 * Reports whether a string contains a CJK ideograph or one of a fixed set of full-width and
 * typographic punctuation marks.
 */
package kd.fi.bcm.computing.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ExpCommonValidateUtil {


    public static boolean isContainChinese(String str) {
        Pattern p = Pattern.compile("[\u4E00-\u9FA5]");
        Matcher m = p.matcher(str);
        // Ideographs are checked first; the punctuation pattern runs only when none is found, and
        // both patterns are compiled on each call.
        if (m.find()) {
            return true;
        }
        p = Pattern.compile("[\\uff01]|[\\uff0c-\\uff0e]|[\\uff1a-\\uff1b]|[\\uff1f]|[\\uff08-\\uff09]|[\\u3001-\\u3002]|[\\u3010-\\u3011]|[\\u201c-\\u201d]|[\\u2013-\\u2014]|[\\u2018-\\u2019]|[\\u2026]|[\\u3008-\\u300f]|[\\u3014-\\u3015]");
        m = p.matcher(str);
        return m.find();
    }

}
