/* Stand-in for the platform's API call result: success, or failure with an error code and message. */
package kd.bos.entity.api;

public class ApiResult {

    private final boolean success;
    private final String errorCode;
    private final String message;

    private ApiResult(boolean success, String errorCode, String message) {
        this.success = success;
        this.errorCode = errorCode;
        this.message = message;
    }

    public static ApiResult success() {
        return new ApiResult(true, null, null);
    }

    public static ApiResult fail(String errorCode, String message) {
        return new ApiResult(false, errorCode, message);
    }

    public boolean getSuccess() {
        return success;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }
}
