/*
 * Turns a date text into a ParsedDatePeriod that holds the first and last day of the period and
 * the level the text names. parse tries the patterns in turn, each against the whole trimmed text,
 * and the first that matches decides the level.
 */
package kd.ai.chatbi.sqlengine.sql.dateutils;

import java.time.DateTimeException;
import java.time.LocalDate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.ai.chatbi.sqlengine.api.QueryAggLevel;
import kd.ai.chatbi.sqlengine.exceptions.SqlEngineException;

/**
 * Reads the date texts of the logical SQL: 'yyyy', 'yyyy-MM', 'yyyy-MM-dd' (also 'yyyyMM',
 * 'yyyyMMdd' and a trailing time), 'yyyy-Qn' and 'yyyy-Hn'.
 */
public final class DateParser {

    private static final Pattern YEAR = Pattern.compile("(\\d{4})");
    private static final Pattern MONTH = Pattern.compile("(\\d{4})-?(\\d{2})");
    /**
     * Needs eight digits with optional dashes, so 20240115 is a day while the six-digit 202401
     * falls through to MONTH; a trailing time of day is accepted and dropped.
     */
    private static final Pattern DAY = Pattern.compile("(\\d{4})-?(\\d{2})-?(\\d{2})(?:[ T]\\d{2}:\\d{2}(?::\\d{2})?)?");
    private static final Pattern QUARTER = Pattern.compile("(\\d{4})-?Q([1-4])", Pattern.CASE_INSENSITIVE);
    private static final Pattern HALF_YEAR = Pattern.compile("(\\d{4})-?H([12])", Pattern.CASE_INSENSITIVE);

    private DateParser() {
    }

    public static ParsedDatePeriod parse(String text) {
        // Null is treated as empty text, which no pattern matches, so it ends in the
        // unrecognised-date error.
        String value = text == null ? "" : text.trim();
        try {
            Matcher m = DAY.matcher(value);
            if (m.matches()) {
                LocalDate day = LocalDate.of(num(m, 1), num(m, 2), num(m, 3));
                return new ParsedDatePeriod(day, day, QueryAggLevel.DAY);
            }
            m = MONTH.matcher(value);
            if (m.matches()) {
                LocalDate start = LocalDate.of(num(m, 1), num(m, 2), 1);
                // The last day is the next month's first day minus one: 2024-02 gives 2024-02-01
                // to 2024-02-29.
                return new ParsedDatePeriod(start, start.plusMonths(1).minusDays(1), QueryAggLevel.MONTH);
            }
            m = QUARTER.matcher(value);
            if (m.matches()) {
                // Quarter n starts in month (n-1)*3+1: 2024-Q3 gives 2024-07-01 to 2024-09-30.
                LocalDate start = LocalDate.of(num(m, 1), (num(m, 2) - 1) * 3 + 1, 1);
                return new ParsedDatePeriod(start, start.plusMonths(3).minusDays(1), QueryAggLevel.QUARTER);
            }
            m = HALF_YEAR.matcher(value);
            if (m.matches()) {
                // Half n starts in month (n-1)*6+1: 2024-H2 gives 2024-07-01 to 2024-12-31.
                LocalDate start = LocalDate.of(num(m, 1), (num(m, 2) - 1) * 6 + 1, 1);
                return new ParsedDatePeriod(start, start.plusMonths(6).minusDays(1), QueryAggLevel.HALF_YEAR);
            }
            m = YEAR.matcher(value);
            if (m.matches()) {
                LocalDate start = LocalDate.of(num(m, 1), 1, 1);
                return new ParsedDatePeriod(start, start.plusYears(1).minusDays(1), QueryAggLevel.YEAR);
            }
        } catch (DateTimeException e) {
            // Text that fits a pattern but not the calendar, such as 2024-13 or 2023-02-30, is
            // reported as SqlEngineException carrying the java.time message.
            throw new SqlEngineException("invalid date '" + text + "': " + e.getMessage());
        }
        throw new SqlEngineException("unrecognised date '" + text + "'");
    }

    private static int num(Matcher m, int group) {
        // Every group read here matches digits only, so the parse cannot fail.
        return Integer.parseInt(m.group(group));
    }
}
