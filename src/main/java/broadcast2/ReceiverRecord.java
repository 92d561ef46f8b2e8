package broadcast2;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;

/** One registration of a receiver: its filter, and whether it is unregistered or being matched. */
public final class ReceiverRecord {
    public final IntentFilter filter;
    public final BroadcastReceiver receiver;
    public boolean broadcasting;
    public boolean dead;

    public ReceiverRecord(IntentFilter filter, BroadcastReceiver receiver) {
        this.filter = filter;
        this.receiver = receiver;
    }
}
