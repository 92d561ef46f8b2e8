package androidx.appcompat.app;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;

import java.util.ArrayList;

import broadcast2.LocalBroadcastManager;
import broadcast2.ReceiverRecord;

/**
 * A main-thread handler under its shrunk name, in two roles chosen by kind: 1 delivers the queued
 * broadcasts of a LocalBroadcastManager to the receivers still registered; 2 redraws its view when
 * a message (e.g. a loaded map tile) arrives.
 */
public class f_2 extends Handler {
    public final Object target;
    public final int kind;

    public f_2(Object target, Looper looper, int kind) {
        super(looper);
        this.target = target;
        this.kind = kind;
    }

    @Override
    public void handleMessage(Message msg) {
        if (kind == 1) {
            if (msg.what != 1) {
                super.handleMessage(msg);
                return;
            }
            LocalBroadcastManager manager = (LocalBroadcastManager) target;
            while (true) {
                ArrayList<u_2> pending;
                synchronized (manager.receivers) {
                    if (manager.pendingBroadcasts.isEmpty()) return;
                    pending = new ArrayList<>(manager.pendingBroadcasts);
                    manager.pendingBroadcasts.clear();
                }
                for (u_2 broadcast : pending) {
                    Intent intent = (Intent) broadcast.b;
                    @SuppressWarnings("unchecked")
                    ArrayList<ReceiverRecord> records = (ArrayList<ReceiverRecord>) broadcast.c;
                    for (ReceiverRecord record : records) {
                        if (!record.dead) record.receiver.onReceive(manager.context, intent);
                    }
                }
            }
        }
        if (target instanceof View view) view.invalidate();
    }
}
