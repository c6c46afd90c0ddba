// Stands in for the host platform's config encryption; identity in both directions.
package kd.bos.encrypt;

public class Encrypters {

    public static String encode(String s) {
        return s;
    }

    public static String decode(String s) {
        return s;
    }
}
