/*
 * Finds the bcm_entitymembertree record that is valid at the end of a given model, year and
 * period. The year number and the period's expiry month and day build that last day, and the
 * model's beginyearofmonth decides whether the calendar year is shifted back by one. The entity's
 * business-change and name-change rows are then scanned for the first row whose two ranges both
 * contain that day. Dates are parsed by a strict SimpleDateFormat whose pattern is chosen by
 * string length.
 */
package kd.fi.bcm.computing.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.enums.FyEnum;
import kd.fi.bcm.fel.common.StringUtils;

public class EntityVersioningUtil {
    /**
     * firstDate is only checked for null; the match uses lastDate alone. Returns null when either
     * date cannot be built or a row lacks a business effective date or a name. Otherwise it
     * returns the first matching row, or a new empty bcm_entitymembertree object when none
     * matches.
     */
    public static DynamicObject getOrgBizInfo(long orgId, Object modelId, Object yearId, Object periodId) {
        DynamicObject modelDo = getModelFilter(modelId);
        String yearNum = getYearFilter(yearId).getString("number");
        DynamicObject periodDo = getPeriodFilter(periodId);
        Date firstDate = getFilterDay(true,modelDo,yearNum,periodDo);
        Date lastDate = getFilterDay(false,modelDo,yearNum,periodDo);
        if (firstDate==null || lastDate==null){
            return null;
        }
        // Rows come ordered by the business-change and name-change sequences, so the earliest
        // matching row wins.
        DynamicObjectCollection allData = QueryServiceHelper.query("bcm_entitymembertree", "id, name,isleaf," +
                        "bizchangerds.changetype, bizchangerds.bizeffdate, bizchangerds.bizexpdate, " +
                        "namechangerds.namerds,namechangerds.nameeffdate,namechangerds.nameexpdate",
                new QFilter[]{new QFilter("id", "=", orgId)},
                "bizchangerds.seq, namechangerds.seq");
        for (DynamicObject tmp : allData) {
            String name = tmp.getString("namechangerds.namerds");
            Date bizeffdate = tmp.getDate("bizchangerds.bizeffdate");
            if (bizeffdate==null || name==null) {
                return null;
            }
            // A null expiry date counts as open-ended in the check below.
            Date bizexpdate = tmp.getDate("bizchangerds.bizexpdate");
            Date nameeffdate = tmp.getDate("namechangerds.nameeffdate");
            Date nameexpdate = tmp.getDate("namechangerds.nameexpdate");
            //返回change bizeffdate<=lastDay and bizexpdate>=lastDay 与 name nameeffdate<=lastDay and nameexpdate>=lastDay
            if (bizeffdate.compareTo(lastDate) <= 0 &&
                    (bizexpdate == null || bizexpdate.compareTo(lastDate) >= 0)
                    && nameeffdate.compareTo(lastDate) <= 0 &&
                    (nameexpdate == null || nameexpdate.compareTo(lastDate) >= 0)) {
                return tmp;
            }
        }
        return BusinessDataServiceHelper.newDynamicObject("bcm_entitymembertree");
    }

    /**
     * Loaded from cache by id; the string form of modelId is parsed as a long.
     */
    public static DynamicObject getModelFilter(Object modelId) {
        return BusinessDataServiceHelper.loadSingleFromCache(
                Long.valueOf(modelId.toString()), "bcm_model", "id, beginyearofmonth");
    }

    /**
     * This and the period lookup load from cache by id through convertObjToLong, so a null id
     * looks up 0.
     */
    public static DynamicObject getYearFilter(Object yearId) {
        return BusinessDataServiceHelper.loadSingleFromCache("bcm_fymembertree", "id, number",
                new QFilter[]{new QFilter("id", "=", convertObjToLong(yearId))});
    }

    public static DynamicObject getPeriodFilter(Object periodId) {
        return BusinessDataServiceHelper.loadSingleFromCache("bcm_periodmembertree",
                "id, effmonth, effday, expmonth, expday",
                new QFilter[]{new QFilter("id", "=", convertObjToLong(periodId))});
    }

    /**
     * The year is yearNum from its third character on, e.g. a number FY2023 gives 2023, or 2022
     * when beginyearofmonth equals FyEnum.PRE's index. Month and day come from the period's
     * effective or expiry fields and are zero-padded, e.g. 2022-03-31.
     */
    public static Date getFilterDay(boolean isFirst,DynamicObject modelDo,String yearNum,DynamicObject periodDo){
        int year = 0;
        try {
            year = Integer.parseInt(yearNum.substring(2));
            String beginyearofmonth = modelDo.getString("beginyearofmonth");
            if (FyEnum.PRE.index.equals(beginyearofmonth)) {
                year -= 1;
            }
            int month = 0;
            int day = 0;
            if (isFirst){
                month = periodDo.getInt("effmonth");
                day = periodDo.getInt("effday");
            }else {
                month = periodDo.getInt("expmonth");
                day = periodDo.getInt("expday");
            }
            String dateStr = String.valueOf(year).concat("-").concat(month < 10 ? "0" + month : String.valueOf(month)).concat("-").concat(day < 10 ? "0" + day : String.valueOf(day));
            try {
                return parseDate(dateStr);
            }catch (ParseException e){
                // The strict parser rejects February 29 in a non-leap year, so day 29 is retried
                // as 28, e.g. 2023-02-29 becomes 2023-02-28; any other failure reaches the outer
                // catch.
                if (day==29){
                    day = day - 1;
                    dateStr = String.valueOf(year).concat("-").concat(month < 10 ? "0" + month : String.valueOf(month)).concat("-").concat(day < 10 ? "0" + day : String.valueOf(day));
                }
                return parseDate(dateStr);
            }
        }catch (Exception e){
            // Any failure, such as a non-numeric year, a missing record or an invalid date, gives
            // null.
            return null;
        }
    }


    /**
     * A String is parsed and anything else is cast to Long, so an Integer id throws
     * ClassCastException.
     */
    private static Long convertObjToLong(Object obj) {
        if (obj == null) {
            return 0L;
        } else if (obj instanceof String) {
            return Long.valueOf((String) obj);
        } else {
            return (Long)obj;
        }
    }

    /**
     * Chooses the pattern by length: 19 characters means a date-time, with a dash picking
     * yyyy-MM-dd over MM/dd/yyyy; 8 means a time and 10 a date. Other lengths and empty strings
     * fall back to yyyy-MM-dd HH:mm:ss. getFilterDay's strings, such as 2023-02-28, take the
     * 10-character dash branch.
     */
    private static Date parseDate(String s) throws ParseException {
        try {
            if (StringUtils.isNotEmpty(s)) {
                int length = s.length();
                if (19 == length) {
                    if (s.indexOf("-") > 0) {
                        return parseDate(s, "yyyy-MM-dd HH:mm:ss");
                    }

                    return parseDate(s, "MM/dd/yyyy HH:mm:ss");
                }

                if (8 == length) {
                    return parseDate(s, "HH:mm:ss");
                }

                if (10 == length) {
                    if (s.indexOf("-") > 0) {
                        return parseDate(s, "yyyy-MM-dd");
                    }

                    return parseDate(s, "MM/dd/yyyy");
                }
            }

            return parseDate(s, "yyyy-MM-dd HH:mm:ss");
        } catch (ParseException e) {
            throw e;
        }
    }

    private static Date parseDate(String s, String fmt) throws ParseException {
        return parseDate(s, fmt, (TimeZone)null);
    }

    public static Date parseDate(String s, String fmt, TimeZone timezone) throws ParseException {
        return parseDate(s, fmt, timezone, (Locale)null);
    }

    /**
     * A new SimpleDateFormat is built per call, which avoids sharing a non-thread-safe instance. A
     * null timezone or locale means the JVM default, and non-lenient parsing throws ParseException
     * for out-of-range fields instead of rolling them over.
     */
    public static Date parseDate(String s, String fmt, TimeZone timezone, Locale locale) throws ParseException {
        SimpleDateFormat df;
        if (locale == null) {
            df = new SimpleDateFormat(fmt);
        } else {
            df = new SimpleDateFormat(fmt, locale);
        }

        if (timezone == null) {
            timezone = TimeZone.getDefault();
        }

        df.setTimeZone(timezone);
        df.setLenient(false);
        return df.parse(s);
    }
}
