// Stand-in for the host platform's in-memory data set API: value conversion, comparison and arithmetic shared by its operations.
package kd.bos.algo;

import java.math.BigDecimal;
import java.math.MathContext;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.temporal.TemporalAccessor;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

final class Values {
    private Values() {
    }

    static boolean isIntegral(Object v) {
        return v instanceof Integer || v instanceof Long || v instanceof Short || v instanceof Byte;
    }

    /** The value as a number, or null when it is null or not numeric text. */
    static BigDecimal toDecimal(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (isIntegral(v)) {
            return BigDecimal.valueOf(((Number) v).longValue());
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof CharSequence) {
            try {
                return new BigDecimal(v.toString().trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    static BigDecimal toNumber(Object v) {
        BigDecimal d = toDecimal(v);
        if (d == null && v != null) {
            throw new IllegalArgumentException("not a number: " + v);
        }
        return d;
    }

    /** Text of a value; dates as yyyy-MM-dd, or yyyy-MM-dd HH:mm:ss when they carry a time. */
    static String text(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof java.sql.Date || v instanceof LocalDate) {
            return v.toString();
        }
        if (v instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
        }
        if (v instanceof LocalDateTime) {
            return java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").format((LocalDateTime) v);
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        return v.toString();
    }

    /** Orders values; null first, numbers (and numeric text beside a number) by value, else by natural order or text. */
    @SuppressWarnings("unchecked")
    static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Number || b instanceof Number) {
            BigDecimal x = toDecimal(a);
            BigDecimal y = toDecimal(b);
            if (x != null && y != null) {
                return x.compareTo(y);
            }
        }
        if (a instanceof Date && b instanceof Date) {
            return Long.compare(((Date) a).getTime(), ((Date) b).getTime());
        }
        if (a.getClass() == b.getClass() && a instanceof Comparable) {
            return ((Comparable<Object>) a).compareTo(b);
        }
        return text(a).compareTo(text(b));
    }

    /** A grouping / distinct / join key: equal for values equal by compare within a column. */
    static List<Object> key(Object[] row, int[] columns) {
        List<Object> key = new ArrayList<>(columns.length);
        for (int c : columns) {
            key.add(keyOf(row[c]));
        }
        return key;
    }

    static Object keyOf(Object v) {
        if (v instanceof Number) {
            BigDecimal d = toDecimal(v).stripTrailingZeros();
            return d.scale() < 0 ? d.setScale(0) : d;
        }
        if (v instanceof Date) {
            return ((Date) v).getTime();
        }
        return v;
    }

    static Object add(Object a, Object b) {
        if (a == null || b == null) {
            return null;
        }
        if (isIntegral(a) && isIntegral(b)) {
            return ((Number) a).longValue() + ((Number) b).longValue();
        }
        return toNumber(a).add(toNumber(b));
    }

    static Object arith(char op, Object a, Object b) {
        if (a == null || b == null) {
            return null;
        }
        boolean integral = isIntegral(a) && isIntegral(b);
        switch (op) {
            case '+':
                return add(a, b);
            case '-':
                return integral ? ((Number) a).longValue() - ((Number) b).longValue() : toNumber(a).subtract(toNumber(b));
            case '*':
                return integral ? ((Number) a).longValue() * ((Number) b).longValue() : toNumber(a).multiply(toNumber(b));
            default:
                BigDecimal divisor = toNumber(b);
                // A zero divisor gives no value, like a missing one.
                return divisor.signum() == 0 ? null : plain(toNumber(a).divide(divisor, MathContext.DECIMAL64));
        }
    }

    static BigDecimal plain(BigDecimal d) {
        d = d.stripTrailingZeros();
        return d.scale() < 0 ? d.setScale(0) : d;
    }

    /** Formats a date (or date text) with a java.text pattern such as yyyy-MM. */
    static String formatDate(Object v, String pattern) {
        if (v == null) {
            return null;
        }
        if (v instanceof Date) {
            return new SimpleDateFormat(pattern).format((Date) v);
        }
        if (v instanceof TemporalAccessor) {
            return java.time.format.DateTimeFormatter.ofPattern(pattern).format((TemporalAccessor) v);
        }
        String s = v.toString().trim();
        for (String p : new String[] {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd", "yyyy-MM", "yyyy"}) {
            if (s.length() == p.length()) {
                try {
                    SimpleDateFormat in = new SimpleDateFormat(p);
                    in.setLenient(false);
                    return new SimpleDateFormat(pattern).format(in.parse(s));
                } catch (java.text.ParseException e) {
                    // not this form
                }
            }
        }
        return s;
    }

    /** A value as stored in a column of the given type. */
    static Object convert(Object v, DataType type) {
        if (v == null) {
            return null;
        }
        if (type == DataType.StringType) {
            return v instanceof String ? v : text(v);
        }
        if (type == DataType.BigDecimalType && !(v instanceof BigDecimal)) {
            BigDecimal d = toDecimal(v);
            return d == null ? v : d;
        }
        if ((type == DataType.IntegerType || type == DataType.LongType) && !(v instanceof Integer || v instanceof Long)) {
            BigDecimal d = toDecimal(v);
            if (d != null) {
                return type == DataType.IntegerType ? (Object) d.intValue() : (Object) d.longValue();
            }
        }
        return v;
    }
}
