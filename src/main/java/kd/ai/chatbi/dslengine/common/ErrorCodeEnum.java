package kd.ai.chatbi.dslengine.common;

/**
 * Error codes of the DSL engine, handed to kd.bos.exception.ErrorCode.
 */
public enum ErrorCodeEnum {

    DATASETPROCESS_ERROR("12001", "DataSet后处理异常"),
    DSLPREPROCESS_ORSPLIT_ERROR("12002", "DSL预处理OR拆分异常"),
    DSLPREPROCESS_SELECTFUNCTIONSPLIT_ERROR("12003", "DSL预处理KC函数拆分异常"),
    DSLPREPROCESS_VMRANKINGFUNCTIONSPLIT_ERROR("12004", "DSL预处理虚拟指标Ranking函数拆分异常"),
    DSLPREPROCESS_VMTOPNANDBOTTOMNFUNCTIONSPLIT_ERROR("12005", "DSL预处理虚拟指标TopN和BottomN函数拆分异常");

    private final String errorCode;
    private final String message;

    ErrorCodeEnum(String errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }
}
