/*
 * Collects init-finish callbacks in one static list shared by every dispatcher instance, and
 * notifyFinish runs each callback's onFinish in the order added. The copy-on-write list lets
 * callbacks be added while a notification loop is iterating.
 */
package com.huawei.agconnect.core.services;

import com.huawei.agconnect.AGCInitFinishManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class InitFinishDispatcher extends AGCInitFinishManager {

    private static final List<AGCInitFinishManager.AGCInitFinishCallback> callbacks = new CopyOnWriteArrayList();

    public InitFinishDispatcher() {
        super(0);
    }

    public InitFinishDispatcher(int i) {
        super(0);
    }

    @Override
    public final void addAGCInitFinishCallback(AGCInitFinishManager.AGCInitFinishCallback callback) {
        // Null callbacks are dropped, so notifyFinish never meets a null entry.
        if (callback != null) {
            callbacks.add(callback);
        }
    }

    public static void notifyFinish() {
        for (AGCInitFinishManager.AGCInitFinishCallback callback : callbacks) {
            callback.onFinish();
        }
    }
}
