// Stands in for the host platform's privacy center; no field is desensitised.
package kd.bos.servicehelper.privacy;

public class PrivacyCenterServiceHelper {

    public static boolean isDesensitizeField(String entity, String field, String lang, String type, Object x) {
        return false;
    }
}
