/*
 * A b_2 context that also carries H5 app details, exposed as its out-of-band data.
 */
package com.huawei.hihealthkit.context;

import android.content.Context;

public class H5AppContext extends b_2 {
    private H5ProAppInfo h5AppInfo;

    public final H5ProAppInfo getOutOfBandData() {
        return h5AppInfo;
    }

    public H5AppContext(Context context, H5ProAppInfo info) {
        super(context);
        h5AppInfo = info;
    }
}
