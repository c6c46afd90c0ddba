// Stands in for the host platform's date helper; the work is done by commons-lang.
package kd.bos.login.utils;

import java.text.ParseException;
import java.util.Date;

public class DateUtils {

    public static Date parseDate(String s, String... patterns) throws ParseException {
        return org.apache.commons.lang.time.DateUtils.parseDate(s, patterns);
    }

    public static Date addYears(Date d, int n) {
        return org.apache.commons.lang.time.DateUtils.addYears(d, n);
    }
}
