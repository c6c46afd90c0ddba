// Stands in for the host platform's licence check result; the stand-in never grants a licence.
package kd.bos.license.api;

public class LicenseCheckResult {

    public Boolean getHasLicense() {
        return Boolean.FALSE;
    }
}
