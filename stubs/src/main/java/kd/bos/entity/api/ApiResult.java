// Stand-in for the host platform's web-API result: success with data, or failure with a message.
package kd.bos.entity.api;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;

public class ApiResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean success;
    private String errorCode;
    private String message;
    private Object data;

    public static ApiResult success(Object data) {
        ApiResult result = new ApiResult();
        result.success = true;
        result.errorCode = "0";
        result.data = data;
        return result;
    }

    public static ApiResult fail(String message) {
        ApiResult result = new ApiResult();
        result.errorCode = "1";
        result.message = message;
        return result;
    }

    public static ApiResult ex(Exception exception, boolean showStack) {
        ApiResult result = fail(exception.getMessage());
        result.errorCode = exception.getClass().getSimpleName();
        return result;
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

    public Object getData() {
        return data;
    }

    @Override
    public String toString() {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("success", success);
        json.put("errorCode", errorCode);
        json.put("message", message);
        json.put("data", data);
        return SerializationUtils.toJsonString(json);
    }
}
