// Stand-in for AppGallery Connect's AGConnectInstance: the SDK instance of an app, holding its context.
package com.huawei.agconnect;

import android.content.Context;

public abstract class AGConnectInstance {
    public abstract Context getContext();
}
