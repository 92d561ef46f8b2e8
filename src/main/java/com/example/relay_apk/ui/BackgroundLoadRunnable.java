/*
 * Runnable that does one of two jobs chosen by kind, with the six fields reused under different
 * meanings by each constructor. For kind 0 it builds a PhotoStore off the UI thread, loads a list
 * of photo names, and hands either the list or a failure back to the gallery activity through
 * runOnUiThread. For kind 1, or any other value, it checks under the holder's lock that the holder
 * is still armed for this key, index and time window. It then clears the pending action, picks a
 * retry delay, and posts a new GattTask to the holder's main handler.
 */
package com.example.relay_apk.ui;

import app.device.DelayedTaskHolder;
import app.ble2.GattTask;
import app.codec.PhotoStore;
import app.relay.dispatch.TaggedTask;

public final class BackgroundLoadRunnable implements Runnable {
    /**
     * 0 selects the photo-load path, and every other value selects the delayed redelivery path.
     */
    public final int kind;
    public final Object owner;
    public final long id;
    public final Object key;
    public final long from;
    public final long to;

    public BackgroundLoadRunnable(RunPhotoGalleryActivity activity, long runId, String file, long prevDelete, long pageCache) {
        this.kind = 0;
        this.owner = activity;
        this.id = runId;
        this.key = file;
        this.from = prevDelete;
        this.to = pageCache;
    }

    public BackgroundLoadRunnable(DelayedTaskHolder holder, Object deliveryKey, long commandIndex, long precomputedNow, long endExclusive) {
        this.kind = 1;
        this.owner = holder;
        this.key = deliveryKey;
        this.id = commandIndex;
        this.from = precomputedNow;
        this.to = endExclusive;
    }

    /** kind 0 = 后台加载照片列表并回到 UI 线程；其他 = 按重试次数延时重新投递任务。 */
    @Override public void run() {
        switch (kind) {
            case 1:
            default: {
                DelayedTaskHolder holder = (DelayedTaskHolder) owner;
                Object deliveryKey = key;
                long commandIndex = id;
                long precomputedNow = from;
                long endExclusive = to;
                final Object lock = holder.lock;
                long delay;
                GattTask callback;
                synchronized (lock) {
                    // If the holder is no longer armed for exactly these four values, the run
                    // returns without changing any state and without posting anything.
                    if (!holder.isArmed(deliveryKey, commandIndex, precomputedNow, endExclusive)) return;
                    holder.pendingAction = null;
                    holder.armed = false;
                    // The delay alternates through state: with state 0 it picks 1000 ms and sets
                    // state to 1, and a run that sees state 1 picks 30000 ms and resets state to
                    // 0.
                    if (holder.state < 1) {
                        delay = 1000L;
                        holder.state++;
                    } else {
                        delay = 30000L;
                        holder.state = 0;
                    }
                    callback = new GattTask(holder, deliveryKey, commandIndex, precomputedNow, 8);
                    // The new callback is recorded while the lock is still held, so code that
                    // synchronizes on the same lock sees it together with the cleared armed flag.
                    holder.pendingCallback = callback;
                }
                // The post happens after the lock is released, so the handler is not called while
                // holding it.
                holder.h.mainHandler.postDelayed(callback, delay);
                return;
            }
            case 0: {
                long id = this.id;
                String dirKey = (String) this.key;
                long prevDelete = this.from;
                long pageCache = this.to;
                int page = RunPhotoGalleryActivity.NONE;
                RunPhotoGalleryActivity a = (RunPhotoGalleryActivity) owner;
                try {
                    PhotoStore store = new PhotoStore(a.getApplicationContext());
                    java.util.List<String> names;
                    // A positive id lists photos through listPhotos with prevDelete; otherwise the
                    // owner directory is read inside store.withLock on that directory.
                    if (id > 0) names = store.listPhotos(dirKey, id, prevDelete);
                    else {
                        java.nio.file.Path d = store.ownerDir(dirKey);
                        names = (java.util.List<String>) store.withLock(d, new TaggedTask(store, d, dirKey, 14));
                    }
                    a.runOnUiThread(new TaskRunnable(a, pageCache, names, 6));
                    return;
                } catch (Exception e) { /* 失败时改为在 UI 线程走失败回调 */ }
                // This line is reached only when an exception occurred above, and the failure task
                // still carries pageCache.
                a.runOnUiThread(new app.ble.ViewUpdateTask(a, pageCache, 18));
                return;
            }
        }
    }
}
