/*
 * Holds one resolved date period; a consumer such as SqlPeriodConditionGenerator reads start and
 * end as an inclusive range, for example 2024-03 as 2024-03-01 to 2024-03-31.
 */
package kd.ai.chatbi.sqlengine.sql.dateutils;

import java.time.LocalDate;

import kd.ai.chatbi.sqlengine.api.QueryAggLevel;

/**
 * A period written as one date text: its first and last day and the level it was written at
 * ('2024' is a YEAR, '2024-03' a MONTH ...).
 */
public class ParsedDatePeriod {

    /**
     * Inclusive first and last day; the constructor does not check that start is not after end.
     */
    private final LocalDate start;
    private final LocalDate end;
    private final QueryAggLevel level;

    public ParsedDatePeriod(LocalDate start, LocalDate end, QueryAggLevel level) {
        this.start = start;
        this.end = end;
        this.level = level;
    }

    public LocalDate getStart() {
        return start;
    }

    public LocalDate getEnd() {
        return end;
    }

    public QueryAggLevel getLevel() {
        return level;
    }
}
