// Stands in for the host platform's licence service; it always refuses.
package kd.bos.servicehelper.license;

import java.util.HashMap;
import java.util.Map;

import kd.bos.license.api.LicenseCheckResult;

public class LicenseServiceHelper {

    public static LicenseCheckResult checkGroup(String groupId) {
        return new LicenseCheckResult();
    }

    public static LicenseCheckResult checkUserInGroup(long userId, long groupId) {
        return new LicenseCheckResult();
    }

    public static Map<String, String> getProductInfo() {
        return new HashMap<>();
    }

    public static String getProductVersion() {
        return "";
    }
}
