// Stand-in for the host platform's string helpers (data-entity flavour).
package kd.bos.dataentity.utils;

public class StringUtils {

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean isJavaIdentifier(String s) {
        if (s == null || s.isEmpty() || !Character.isJavaIdentifierStart(s.charAt(0))) {
            return false;
        }
        return s.chars().skip(1).allMatch(Character::isJavaIdentifierPart);
    }

    public static int lastIndexOfIgnoreCase(String s, String t) {
        return s == null || t == null ? -1 : s.toLowerCase().lastIndexOf(t.toLowerCase());
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static boolean isBlank(Object s) {
        return s == null || s.toString().trim().isEmpty();
    }

    public static boolean isNotBlank(Object s) {
        return !isBlank(s);
    }
}
