/*
 * Supplies generic system and business errors with English messages as CbiError implementations,
 * which can be passed straight to the CbiException constructors.
 */
package kd.ai.chatbi.common.exception;

public enum CbiSystemError implements CbiError {
    /**
     * Unlike the other codes here, this one is the three-digit string "500".
     */
    SYSTEM_ERROR("500", "ai system service error"),
	BIZ_ERROR("200001", "business exception"),
    NOT_PERMIT_ERROR("200002", "There is no license for the indicator platform module in the data intelligence user. Please contact the administrator."),
    NOT_DEPLOYED_ERROR("200003", "The table model that the lightweight modeling indicator model depends on is not deployed");

    private String code;
    private String message;

    CbiSystemError(String code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public String getCode() {
        return code;
    }

    @Override
    public String getMessage() {
        return message;
    }
}
