// Stand-in for Huawei Health Kit's caller context: the context of a quick app or H5 app with its out-of-band data.
package com.huawei.hihealthkit.context;

import android.content.Context;
import android.content.ContextWrapper;

public class b_2 extends ContextWrapper {
    public b_2(Context base) {
        super(base);
    }
}
