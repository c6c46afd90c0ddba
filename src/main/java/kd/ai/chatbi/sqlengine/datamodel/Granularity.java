/*
 * Lists the date levels from DAY to YEAR and parses them from text.
 */
package kd.ai.chatbi.sqlengine.datamodel;

/**
 * The finest date level a physical table holds.
 */
public enum Granularity {
    DAY,
    MONTH,
    QUARTER,
    HALF_YEAR,
    YEAR;

    /**
     * Case-insensitive match on the name; null for an unknown value.
     */
    public static Granularity fromValue(String value) {
        // For example "half_year" gives HALF_YEAR, while "half-year" and null give null.
        for (Granularity granularity : values()) {
            if (granularity.name().equalsIgnoreCase(value)) {
                return granularity;
            }
        }
        return null;
    }
}
