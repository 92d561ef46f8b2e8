// Stand-in for Huawei Health Kit's HiHealthError: the message of each Health Kit result code.
package com.huawei.hihealth.error;

/**
 * Codes other than the five listed yield "unknown error" followed by the number.
 */
public final class HiHealthError {
    public static final int SUCCESS = 0;
    public static final int ERR_HEALTH_APP_NOT_EXIST = 1;
    public static final int ERR_PARAMETER_ERROR = 2;
    public static final int ERR_SERVICE_UNAVAILABLE = 3;
    public static final int ERR_CONTEXT_NULL = 4;

    private HiHealthError() {
    }

    public static String getErrorMessage(int code) {
        switch (code) {
            case SUCCESS: return "success";
            case ERR_HEALTH_APP_NOT_EXIST: return "Health application does not exist";
            case ERR_PARAMETER_ERROR: return "parameter error";
            case ERR_SERVICE_UNAVAILABLE: return "Health service unavailable";
            case ERR_CONTEXT_NULL: return "context is null";
            default: return "unknown error " + code;
        }
    }
}
