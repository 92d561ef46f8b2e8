// Stand-in for AppGallery Connect's AGCInitFinishManager: callbacks run once the SDK has initialized.
package com.huawei.agconnect;

public abstract class AGCInitFinishManager {
    public interface AGCInitFinishCallback {
        void onFinish();
    }

    protected AGCInitFinishManager(int flags) {
    }

    public abstract void addAGCInitFinishCallback(AGCInitFinishCallback callback);
}
