// Stand-in for the host platform's multi-language text resources: returns the given text, formatted with the args.
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String text, String key, String project, Object... args) {
        if (text == null || args == null || args.length == 0) {
            // Key and project are never used, so no translated text is looked up.
            return text;
        }
        return String.format(text, args);
    }
}
