/*
 * Turns the DSL's KC_ date functions into date texts relative to a per-thread base date.
 * setBaseDate fixes that date for the current thread, and every getter and parseDateFunction read
 * it, so it must be set on the same thread that later evaluates the functions. isDateFunction
 * tests a text against the same three patterns that parseDateFunction dispatches on, so the two
 * agree on which texts are date functions.
 */
package kd.ai.chatbi.dslengine.utils;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.ai.chatbi.sqlengine.sql.dateutils.DateParser;

/**
 * Relative dates of the DSL. The base date ("today") is set per request and per thread; the KC_
 * date functions are evaluated against it into the date texts of the logical SQL: yyyy-MM-dd,
 * yyyy-MM, yyyy-Qn, yyyy-Hn, yyyy.
 */
public final class DateParseUtil {

    /**
     * withInitial gives today on a thread's first read; a value that has been set stays with the
     * thread until it is set again.
     */
    private static final ThreadLocal<LocalDate> BASE_DATE = ThreadLocal.withInitial(LocalDate::now);

    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    private static final DateTimeFormatter MONTH = DateTimeFormatter.ofPattern("yyyy-MM");

    /**
     * KC_CurrentX(), KC_PastX(n) and KC_FutureX(n) with X a period; n defaults to 1.
     */
    private static final Pattern PERIOD_FUNCTION = Pattern.compile(
            "KC_(Current|Past|Future)(Day|Month|Quarter|HalfYear|Year)\\s*\\(\\s*(-?\\d*)\\s*\\)");
    private static final Pattern START_OF_YEAR = Pattern.compile("KC_StartOfYear\\s*\\((.*)\\)");
    private static final Pattern START_OF_CURRENT_YEAR = Pattern.compile("KC_StartOfCurrentYear\\s*\\(\\s*\\)");

    private DateParseUtil() {
    }

    public static void setBaseDate(LocalDate baseDate) {
        // A null base falls back to today by the system clock.
        BASE_DATE.set(baseDate == null ? LocalDate.now() : baseDate);
    }

    public static LocalDate getBaseLocalDate() {
        return BASE_DATE.get();
    }

    public static String getCurrentDayOffset(int days) {
        return getBaseLocalDate().plusDays(days).format(DAY);
    }

    public static String getStartOfCurrentMonth() {
        return getStartOfOffsetMonth(0);
    }

    public static String getStartOfOffsetMonth(int months) {
        // plusMonths clamps the day first, so base 2025-03-31 with -1 gives 2025-02-28, and then
        // the day becomes 1, giving 2025-02-01.
        return getBaseLocalDate().plusMonths(months).withDayOfMonth(1).format(DAY);
    }

    public static String getStartOfCurrentYear() {
        return getStartOfOffsetYear(0);
    }

    public static String getStartOfOffsetYear(int years) {
        return getBaseLocalDate().plusYears(years).withDayOfYear(1).format(DAY);
    }

    public static boolean isDateFunction(String text) {
        String value = text.trim();
        return PERIOD_FUNCTION.matcher(value).matches() || START_OF_YEAR.matcher(value).matches()
                || START_OF_CURRENT_YEAR.matcher(value).matches();
    }

    /**
     * The date text a KC_ date function stands for, e.g. KC_PastMonth(1) on 2025-09-15 gives
     * 2025-08 and KC_StartOfYear(KC_PastMonth(9)) gives 2024-01-01.
     */
    public static String parseDateFunction(String function) {
        String value = function.trim();
        if (START_OF_CURRENT_YEAR.matcher(value).matches()) {
            return getStartOfCurrentYear();
        }
        Matcher m = START_OF_YEAR.matcher(value);
        if (m.matches()) {
            // The inner text is evaluated first, which is what lets calls nest. DateParser then
            // reads that text, and the year of its start date is used. An empty inner text ends in
            // the IllegalArgumentException below.
            LocalDate start = DateParser.parse(parseDateFunction(m.group(1))).getStart();
            return start.withDayOfYear(1).format(DAY);
        }
        m = PERIOD_FUNCTION.matcher(value);
        if (!m.matches()) {
            throw new IllegalArgumentException("不支持的日期函数：" + function);
        }
        // An empty argument means 1. A negative one flips the direction, so KC_PastDay(-2) moves
        // two days forward.
        int n = m.group(3).isEmpty() ? 1 : Integer.parseInt(m.group(3));
        int offset = "Current".equals(m.group(1)) ? 0 : "Past".equals(m.group(1)) ? -n : n;
        LocalDate base = getBaseLocalDate();
        switch (m.group(2)) {
            case "Day":
                return base.plusDays(offset).format(DAY);
            case "Month":
                return base.plusMonths(offset).format(MONTH);
            case "Quarter":
                // 3L keeps the product long. KC_PastQuarter(2) on 2025-09-15 goes to 2025-03-15;
                // month 3 gives (3-1)/3+1 = 1, so the result is 2025-Q1.
                LocalDate quarter = base.plusMonths(3L * offset);
                return quarter.getYear() + "-Q" + ((quarter.getMonthValue() - 1) / 3 + 1);
            case "HalfYear":
                // KC_FutureHalfYear() on 2025-09-15 has n = 1 and moves six months to 2026-03-15;
                // (3-1)/6+1 = 1, so the result is 2026-H1.
                LocalDate half = base.plusMonths(6L * offset);
                return half.getYear() + "-H" + ((half.getMonthValue() - 1) / 6 + 1);
            // Only Year reaches this branch, since the pattern admits no other period.
            default:
                return String.valueOf(base.plusYears(offset).getYear());
        }
    }
}
