// Stand-in for Huawei Health Kit's authorization listener: a result code and its message.
package com.huawei.hihealthkit.auth;

public interface IAuthorizationListener {
    void a(int code, Object message);
}
