/*
 * Checks whether text is a plain decimal number, whether Long.parseLong accepts it, and pulls out
 * all unsigned numbers found in text. All methods treat null as "no number".
 */
package kd.ai.chatbi.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 数字判断与提取
 */
public class NumberUtil {

    /**
     * Digits with an optional dot and more digits; no sign, exponent or thousands separator.
     */
    private static final Pattern NUMBER = Pattern.compile("\\d+(\\.\\d+)?");

    private NumberUtil() {
    }

    /**
     * 是否为整数或小数（只含数字，可带一个小数部分）
     */
    public static boolean isNumber(String str) {
        // matches() needs the whole string to fit: "12.5" is true, while "-3", ".5" and "5." are
        // false.
        return str != null && NUMBER.matcher(str).matches();
    }

    /**
     * 能否解析为 long
     */
    public static boolean isLong(String str) {
        if (str == null) {
            return false;
        }
        try {
            // Looser than isNumber on sign: "-3" and "+3" pass, but "1.0" and values beyond the
            // long range fail.
            Long.parseLong(str);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * 文本中依次出现的数字
     */
    public static List<String> getNumberList(String str) {
        List<String> numbers = new ArrayList<>();
        if (str == null) {
            return numbers;
        }
        // find() scans left to right without overlap: "a-1.5b20" gives ["1.5", "20"] with the sign
        // dropped, and "1.2.3" gives ["1.2", "3"].
        Matcher matcher = NUMBER.matcher(str);
        while (matcher.find()) {
            numbers.add(matcher.group());
        }
        return numbers;
    }
}
