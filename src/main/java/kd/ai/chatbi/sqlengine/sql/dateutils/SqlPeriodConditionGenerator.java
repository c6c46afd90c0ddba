/*
 * Turns a ParsedDatePeriod and a comparison operator into SQL text over a date column, formatting
 * both period bounds with one formatter built from the column's pattern.
 * generateSinglePeriodCondition handles one period with any comparison, and
 * generateInPeriodCondition ORs several EQUAL ranges together for an IN list. The strings are
 * plain SQL, so quoted dates compare correctly only when the pattern sorts in the same order as
 * the dates.
 */
package kd.ai.chatbi.sqlengine.sql.dateutils;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.stream.Collectors;

import kd.ai.chatbi.sqlengine.sql.tree.ComparisonExpression;

/**
 * Writes a date condition as a range over the column, in SQL text that SqlParser reads. Values
 * are formatted with the column's date pattern; the pattern "date" stands for a native date column
 * and is compared as yyyy-MM-dd.
 */
public final class SqlPeriodConditionGenerator {

    private SqlPeriodConditionGenerator() {
    }

    /**
     * An operator applies to the whole period: "> period" means after its last day and "< period"
     * means before its first day. For March 2024 with the "date" pattern, EQUAL gives "d >=
     * '2024-03-01' AND d <= '2024-03-31'" and GREATER_THAN gives "d > '2024-03-31'".
     */
    public static String generateSinglePeriodCondition(String dateField, ComparisonExpression.Operator operator,
                                                       ParsedDatePeriod period, String dateFormat) {
        DateTimeFormatter formatter = formatter(dateFormat);
        String start = quote(period.getStart(), formatter);
        String end = quote(period.getEnd(), formatter);
        switch (operator) {
            case EQUAL:
                return dateField + " >= " + start + " AND " + dateField + " <= " + end;
            case NOT_EQUAL:
                // Parentheses keep the OR together when the caller ANDs this text with other
                // conditions.
                return "(" + dateField + " < " + start + " OR " + dateField + " > " + end + ")";
            case GREATER_THAN_OR_EQUAL:
                return dateField + " >= " + start;
            case GREATER_THAN:
                return dateField + " > " + end;
            case LESS_THAN_OR_EQUAL:
                return dateField + " <= " + end;
            case LESS_THAN:
                return dateField + " < " + start;
            default:
                throw new IllegalArgumentException("unsupported operator " + operator);
        }
    }

    /**
     * Each period becomes an EQUAL range in its own parentheses, joined by OR, so two months read
     * "((d >= .. AND d <= ..) OR (d >= .. AND d <= ..))".
     */
    public static String generateInPeriodCondition(String dateField, List<ParsedDatePeriod> periods, String dateFormat) {
        return "(" + periods.stream()
                .map(period -> "(" + generateSinglePeriodCondition(dateField, ComparisonExpression.Operator.EQUAL, period, dateFormat) + ")")
                .collect(Collectors.joining(" OR ")) + ")";
    }

    private static DateTimeFormatter formatter(String dateFormat) {
        // A null pattern is treated like "date".
        String pattern = dateFormat == null || "date".equalsIgnoreCase(dateFormat) ? "yyyy-MM-dd" : dateFormat;
        return DateTimeFormatter.ofPattern(pattern);
    }

    private static String quote(LocalDate date, DateTimeFormatter formatter) {
        return "'" + date.format(formatter) + "'";
    }
}
