package app.session;

import org.json.JSONObject;

public interface JsonCallback2 {

    /**
     * 业务成功。@param data 完整响应 JSON
     */
    void onSuccess(JSONObject data);

    /**
     * 请求失败（HTTP 错误 / 网络异常 / 解析失败）。
     */
    void onError(String reason);

    /**
     * By default an HTTP error becomes onError. retryAfter is dropped, and the status code is kept
     * only inside the message.
     */
    default void onHttpError(int statusCode, String body, String retryAfter) {
        onError("HTTP " + statusCode + ": " + body);
    }
}
