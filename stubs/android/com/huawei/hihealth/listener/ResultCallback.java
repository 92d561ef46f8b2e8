// Stand-in for Huawei Health Kit's ResultCallback: a result code with its data or message.
package com.huawei.hihealth.listener;

public interface ResultCallback {
    void onResult(int code, Object data);

    default void onFailure(int code, Object message) {
        onResult(code, message);
    }
}
