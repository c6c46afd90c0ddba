// Stand-in for the host platform's open-API string helpers.
package kd.bos.openapi.common.util;

public class StringUtil {

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
