// Stand-in for AppGallery Connect's ServiceRegistrar: a library's list of the SDK services it provides.
package com.huawei.agconnect.core;

import android.content.Context;
import java.util.List;

public interface ServiceRegistrar {
    void initialize(Context context);

    List<Service> getServices(Context context);
}
