/*
 * Formats a BigDecimal with a spreadsheet-like pattern. The constructor splits the pattern into
 * sections and parses each into a RichFormatString holding prefix, digit pattern, suffix and unit
 * power. format picks the section by sign, scales the value by that power and renders the digits
 * with a DecimalFormat. The section getters expose the parsed parts.
 */
package kd.ai.chatbi.sdk.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Excel-style number pattern such as {@code #,##0.00}, {@code 0.00%}, {@code ¥#,##0.00"万元"} or
 * {@code {-2}0.00%}: literal prefix, digits with optional grouping and decimals, literal suffix.
 * Sections are separated by ";" (positive;negative). The value is divided by ten to the unit
 * power: a leading {@code {n}} gives it, else a unit word starting the suffix (万 is 4), else a
 * "%" in the suffix (-2, i.e. times 100).
 */
public class NumberFormater {

    /**
     * Searched in insertion order and the first startsWith match wins, so a two-character unit
     * must come before the one-character unit it begins with: a suffix starting 百万元 has to hit 百万
     * (6) before 百 (2).
     */
    private static final Map<String, Integer> UNITS = new LinkedHashMap<>();

    static {
        UNITS.put("十万", 5);
        UNITS.put("百万", 6);
        UNITS.put("千万", 7);
        UNITS.put("亿", 8);
        UNITS.put("百", 2);
        UNITS.put("千", 3);
        UNITS.put("万", 4);
    }

    private final List<RichFormatString> sections = new ArrayList<>();

    public NumberFormater(String pattern) {
        // The -1 limit keeps empty trailing sections, so "0.00;" has a second, empty section; a
        // null or empty pattern gives one section that formats as "0".
        for (String section : (pattern == null ? "" : pattern).split(";", -1)) {
            sections.add(new RichFormatString(section));
        }
    }

    public RichFormatString getFirstRichFormatString() {
        return sections.get(0);
    }

    /**
     * The value in the pattern; a negative value takes the second section (without a minus sign)
     * when there is one. A value that rounds to zero has no minus sign.
     */
    public String format(BigDecimal value) {
        RichFormatString section = sections.get(0);
        String sign = "";
        if (value.signum() < 0) {
            value = value.negate();
            if (sections.size() > 1) {
                section = sections.get(1);
            } else {
                sign = "-";
            }
        }
        // Example: 123456789 with power 4 becomes 12345.6789, which "#,##0.00" renders as
        // 12,345.68; power -2 turns 0.1234 into 12.34 for a "%" suffix.
        BigDecimal scaled = value.movePointLeft(section.unitPower);
        // Example: -0.004 with two decimals rounds to 0.00, so it prints 0.00 with no minus sign.
        if (scaled.setScale(section.decimals, RoundingMode.HALF_UP).signum() == 0) {
            sign = "";
        }
        // Locale.ROOT keeps "." as the decimal point and "," for grouping whatever the default
        // locale; the "%" stays in the suffix, not in this pattern, so DecimalFormat does not
        // multiply by 100 a second time.
        DecimalFormat format = new DecimalFormat(section.digits, DecimalFormatSymbols.getInstance(Locale.ROOT));
        format.setRoundingMode(RoundingMode.HALF_UP);
        return section.prefix + sign + format.format(scaled) + section.suffix;
    }

    /**
     * One section of the pattern.
     */
    public static class RichFormatString {

        private final String prefix;
        private final String suffix;
        private final String digits;
        private final int decimals;
        private final String decimalPure;
        private final String separator;
        private final int unitPower;

        RichFormatString(String section) {
            Integer power = null;
            // An explicit {n} wins over any unit word or "%" in the suffix; a non-integer between
            // the braces throws NumberFormatException.
            if (section.startsWith("{") && section.indexOf('}') > 0) {
                power = Integer.parseInt(section.substring(1, section.indexOf('}')).trim());
                section = section.substring(section.indexOf('}') + 1);
            }
            int start = 0;
            // The prefix ends at the first "#" or "0" and the digit run continues over "#", "0",
            // "," and "."; the rest is the suffix. For ¥#,##0.00"万元" that gives prefix ¥, digits
            // #,##0.00 and suffix 万元 once the quotes are dropped.
            while (start < section.length() && "#0".indexOf(section.charAt(start)) < 0) {
                start++;
            }
            int end = start;
            while (end < section.length() && "#0,.".indexOf(section.charAt(end)) >= 0) {
                end++;
            }
            this.prefix = literal(section.substring(0, start));
            this.suffix = literal(section.substring(end));
            String number = section.substring(start, end);
            this.digits = number.isEmpty() ? "0" : number;
            this.separator = number.contains(",") ? "," : "";
            int point = number.indexOf('.');
            // Counts the characters after the point: in "#,##0.00" the point is at index 5 of
            // length 8, so 8 - 5 - 1 = 2 decimals.
            this.decimals = point < 0 ? 0 : number.length() - point - 1;
            StringBuilder pure = new StringBuilder("0");
            if (decimals > 0) {
                pure.append('.');
                for (int i = 0; i < decimals; i++) {
                    pure.append('0');
                }
            }
            this.decimalPure = pure.toString();
            if (power == null) {
                // "%" gives -2 unless the suffix also starts with a unit word, which then
                // overrides it.
                power = suffix.contains("%") ? -2 : 0;
                for (Map.Entry<String, Integer> unit : UNITS.entrySet()) {
                    if (suffix.startsWith(unit.getKey())) {
                        power = unit.getValue();
                        break;
                    }
                }
            }
            this.unitPower = power;
        }

        private static String literal(String text) {
            // Removes every double quote and backslash, so quoted or escaped text shows as plain
            // characters.
            return text.replace("\"", "").replace("\\", "");
        }

        public String getPrefix() {
            return prefix;
        }

        /**
         * The literal text after the digits, unit word included (e.g. "万元").
         */
        public String getSuffix() {
            return suffix;
        }

        /**
         * The digits without grouping: "0" and, with decimals, "." and one "0" per decimal.
         */
        public String getDecimalPure() {
            return decimalPure;
        }

        /**
         * The grouping separator, "," or "".
         */
        public String getSeparator() {
            return separator;
        }

        public int getUnitPower() {
            return unitPower;
        }
    }
}
