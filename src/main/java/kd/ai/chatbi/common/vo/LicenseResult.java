/*
 * Holds the outcome of a license check: whether a license is held and, on failure, the ErrorCode
 * that explains it. The ok and fail factories are the short ways to build the two cases, and ok
 * leaves errorCode null.
 */
package kd.ai.chatbi.common.vo;

import kd.bos.exception.ErrorCode;

public class LicenseResult {

    private boolean hasLicense;
    private ErrorCode errorCode;

    public LicenseResult() {
    }

    public LicenseResult(boolean hasLicense) {
        this.hasLicense = hasLicense;
    }

    public LicenseResult(boolean hasLicense, ErrorCode errorCode) {
        this.hasLicense = hasLicense;
        this.errorCode = errorCode;
    }

    /**
     * Always sets hasLicense to false and stores errorCode as given, including null.
     */
    public static LicenseResult fail(ErrorCode errorCode) {
        return new LicenseResult(false, errorCode);
    }

    public static LicenseResult ok() {
        return new LicenseResult(true);
    }

    public boolean isHasLicense() {
        return hasLicense;
    }

    public void setHasLicense(boolean hasLicense) {
        this.hasLicense = hasLicense;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(ErrorCode errorCode) {
        this.errorCode = errorCode;
    }
}
