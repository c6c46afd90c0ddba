// Stands in for the host platform's licence cache; no group is ever bound, so checks fall through to a refusal.
package kd.bos.license.service.cache;

import kd.bos.license.bean.LicenseGroupCtrl;

public class LicenseCache {

    public static LicenseGroupCtrl getLicenseGroupCtrl(String a, String b) {
        return new LicenseGroupCtrl();
    }
}
