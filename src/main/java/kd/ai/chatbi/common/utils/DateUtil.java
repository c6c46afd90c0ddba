/*
 * Turns loosely written date text, including Chinese 年/月/日/时/分/秒 markers, into LocalDate,
 * LocalDateTime or Date values, and computes a date some days before a formatted one. Both text
 * converters share one normalization chain. They then try the short-date, date-time, year-month
 * and year patterns in that order and return the first successful parse. Each failed attempt is
 * logged at debug level before the next pattern is tried. toDate sends String input through those
 * converters and converts java.time values to Date through the system default zone.
 */
package kd.ai.chatbi.common.utils;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.Year;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.lang.time.DateUtils;

/**
 * 日期转换工具类
 */
public class DateUtil extends DateUtils {
    private static final Log log = LogFactory.getLog(DateUtil.class);
    //短日期格式
    private static final List<String> LOCALDATE_PATTERNS = Arrays.asList("yyyy-M-d", "yyyy/M/d", "yyyyMd", "yyyyMMdd");
    //短日期+短时间格式
    private static final List<String> LOCALDATETIME_PATTERNS   = Arrays.asList("yyyy-M-d H:m:s", "yyyy/M/d H:m:s", "yyyyMd H:m:s", "yyyyMMdd H:m:s",
            "yyyy-M-d H:m", "yyyy/M/d H:m", "yyyyMd H:m", "yyyyMMdd H:m"
    );
    /**
     * Year-month text has no day, so the converters resolve it to day 1 of the month; these
     * patterns are reached only after every day and date-time pattern has failed.
     */
    private static final List<String> YEARMONTH_PATTERNS = Arrays.asList("yyyy-M", "yyyy/M", "yyyyMM");


    /**
     * 文本转日期，依次尝试日期、日期时间、年月、年格式
     *
     * @param dateText 日期文本
     * @return 解析出的日期，无法解析时返回null
     */
    public static LocalDate converterShortDate(String dateText) {
        if(StringUtils.isEmpty(dateText)){return null;}
        // Normalizes separators so that one pattern list fits many spellings: 2023年7月5日 14时30分
        // becomes 2023-7-5 14:30: after the replacements, the space collapse joins the gap left by
        // 日, and the final strip of trailing colons leaves 2023-7-5 14:30, which later matches
        // yyyy-M-d H:m.
        dateText = dateText.replaceAll("[年月.]", "-")
                .replaceAll("日", " ")
                .replaceAll("[时分]", ":")
                .replaceAll("秒", "")
                .replaceAll("\\s+", " ") // 合并多个空格
                .replaceAll("-+$", "")  // 删除末尾的-
                .trim().replaceAll(":+$", "");
        // Text carrying a time fails every pattern here and falls through to the date-time list,
        // whose result is truncated to its date.
        for (String pattern : LOCALDATE_PATTERNS) {
            try {
                return LocalDate.parse(dateText, DateTimeFormatter.ofPattern(pattern));
            } catch (Exception e) {
                log.debug("DateUtils.converterShortDate LocalDate.parse转换异常");
            }
        }
        for (String pattern : LOCALDATETIME_PATTERNS) {
            try {
                return LocalDateTime.parse(dateText, DateTimeFormatter.ofPattern(pattern)).toLocalDate();
            } catch (Exception e) {
                log.debug("DateUtils.converterShortDate LocalDateTime.parse转换异常");
            }
        }
        for (String pattern : YEARMONTH_PATTERNS) {
            try {
                return YearMonth.parse(dateText, DateTimeFormatter.ofPattern(pattern)).atDay(1);
            } catch (Exception e) {
                log.debug("converterShortDate YearMonth.parse转换异常");
            }
        }
        // Last resort for bare year text such as 2023, resolved to the first day of the year; if
        // this also fails the method returns null rather than throwing.
        try {
            return  Year.parse(dateText, DateTimeFormatter.ofPattern("yyyy")).atDay(1);
        } catch (Exception e) {
            log.debug("converterShortDate Year.parse转换异常");
        }
        return  null;
    }
    /**
     * Uses the same normalization and pattern order as converterShortDate but keeps the parsed
     * time of day; date-only, year-month and year text yield midnight of the resolved day.
     */
    public static LocalDateTime converterShortDateToLocalDateTime(String dateText) {
        if(StringUtils.isEmpty(dateText))return null;
        dateText = dateText.replaceAll("[年月.]", "-")
                .replaceAll("日", " ")
                .replaceAll("[时分]", ":")
                .replaceAll("秒", "")
                .replaceAll("\\s+", " ") // 合并多个空格
                .replaceAll("-+$", "")  // 删除末尾的-
                .trim().replaceAll(":+$", "");
        for (String pattern : LOCALDATE_PATTERNS) {
            try {
                return LocalDate.parse(dateText, DateTimeFormatter.ofPattern(pattern)).atStartOfDay();
            } catch (Exception e) {
                log.debug("DateUtils.converterShortDate LocalDate.parse转换异常");
            }
        }
        for (String pattern : LOCALDATETIME_PATTERNS) {
            try {
                return LocalDateTime.parse(dateText, DateTimeFormatter.ofPattern(pattern));
            } catch (Exception e) {
                log.debug("DateUtils.converterShortDate LocalDateTime.parse转换异常");
            }
        }
        for (String pattern : YEARMONTH_PATTERNS) {
            try {
                return YearMonth.parse(dateText, DateTimeFormatter.ofPattern(pattern)).atDay(1).atStartOfDay();
            } catch (Exception e) {
                log.debug("converterShortDate YearMonth.parse转换异常");
            }
        }
        try {
            return  Year.parse(dateText, DateTimeFormatter.ofPattern("yyyy")).atDay(1).atStartOfDay();
        } catch (Exception e) {
            log.debug("converterShortDate Year.parse转换异常");
        }
        return  null;
    }
    /**
     * 获取指定日期前N天的日期数据
     *
     * @param dateStr 起始日期
     * @param daysBefore 向前的天数
     * @param format 日期格式
     * @return 返回目标日期
     */
    public static LocalDate getDaysBefore(String dateStr, int daysBefore, String format) {
        // Unlike the converters, a malformed format or text that doesn't match it throws instead
        // of returning null; a negative daysBefore moves the date forward.
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern(format);
        LocalDate date = LocalDate.parse(dateStr, formatter);
        return date.minusDays(daysBefore);
    }

    public static Date toDate(Object value){
        if(value==null)return null;
        if(value instanceof Date){
            // An existing Date is returned as the same instance, not copied.
            return (Date)value;
        }else if(value instanceof LocalDate){
            return Date.from(((LocalDate)value).atStartOfDay(ZoneId.systemDefault()).toInstant());
        }else if(value instanceof LocalDateTime){
            return Date.from(((LocalDateTime)value).atZone(ZoneId.systemDefault()).toInstant());
        }else if(value instanceof String){
            String dateText = (String)value;
            // This chain omits the trailing-colon strip, but converterShortDateToLocalDateTime
            // normalizes the text again, so colon-ended input still parses there.
            dateText = dateText.replaceAll("[年月.]", "-")
                    .replaceAll("日", " ")
                    .replaceAll("[时分]", ":")
                    .replaceAll("秒", "")
                    .replaceAll("\\s+", " ") // 合并多个空格
                    .replaceAll("-+$", "")  // 删除末尾的-
                    .trim();
            // Text with a time of day keeps its time here, and text without one resolves to
            // midnight in the system zone.
            LocalDateTime localDateTime = converterShortDateToLocalDateTime(dateText);
            if(localDateTime!=null){
                return Date.from(localDateTime.atZone(ZoneId.systemDefault()).toInstant());
            }
            LocalDate localDate = converterShortDate(dateText);
            if(localDate!=null){
                return Date.from(localDate.atStartOfDay(ZoneId.systemDefault()).toInstant());
            }
        }
        // Null input, unparseable text and any other value type all return null.
        return null;
    }
}
