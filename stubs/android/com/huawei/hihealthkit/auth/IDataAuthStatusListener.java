// Stand-in for Huawei Health Kit's data authorization status listener: code, message and the per-type status.
package com.huawei.hihealthkit.auth;

public interface IDataAuthStatusListener {
    void a(int code, String message, int[] dataTypes, int[] statuses);
}
