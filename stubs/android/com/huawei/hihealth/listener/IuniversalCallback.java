// Stand-in for Huawei Health Kit's IuniversalCallback: a result code, the records and a message.
package com.huawei.hihealth.listener;

import java.util.List;

public interface IuniversalCallback {
    void a(int code, List result, String message);
}
