/*
 * A b_2 context that also carries quick-app details, exposed as its out-of-band data.
 */
package com.huawei.hihealthkit.context;

import android.content.Context;

public class QuickAppContext extends b_2 {
    private QuickAppInfo quickAppInfo;

    public final QuickAppInfo getOutOfBandData() {
        return quickAppInfo;
    }

    public QuickAppContext(Context context, QuickAppInfo info) {
        super(context);
        quickAppInfo = info;
    }
}
