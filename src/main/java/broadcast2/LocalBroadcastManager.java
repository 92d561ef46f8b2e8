/*
 * Keeps an in-process registry of broadcast receivers and their intent filters, and queues
 * matching broadcasts for the main thread. Each registration is filed twice. It goes under its
 * receiver, so unregistering can find all of that receiver's records. It also goes under every
 * action its filter lists, so sending only scans records for the intent's action. sendBroadcast
 * gathers the matching records into one pending entry and posts message 1 to a handler bound to
 * the main looper. Within this class, both maps and the pending list are changed only while
 * holding the receivers map's monitor.
 */
package broadcast2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import androidx.appcompat.app.f_2;
import androidx.appcompat.app.u_2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;
import java.util.Set;

public final class LocalBroadcastManager {
    /**
     * Guards lazy creation of the shared instance in getInstance.
     */
    public static final Object lock = new Object();
    public static LocalBroadcastManager instance;
    public final Context context;
    /**
     * Maps each receiver to every record it registered; one receiver may hold several records, one
     * per registerReceiver call.
     */
    public final HashMap<BroadcastReceiver, ArrayList<ReceiverRecord>> receivers = new HashMap<>();
    /**
     * Maps an action string to the records whose filter lists that action. A key is dropped once
     * its list empties, so lookups return null rather than an empty list.
     */
    public final HashMap<String, ArrayList<ReceiverRecord>> actions = new HashMap<>();
    public final ArrayList<u_2> pendingBroadcasts = new ArrayList<>();
    public final f_2 handler;

    /**
     * Builds the single instance on the first call from the application context, so the shared
     * object never holds on to an activity. Later calls return the existing instance whatever
     * context they pass.
     */
    public static LocalBroadcastManager getInstance(Context context) {
        synchronized (lock) {
            if (instance == null) {
                instance = new LocalBroadcastManager(context.getApplicationContext());
            }
            return instance;
        }
    }

    public LocalBroadcastManager(Context context) {
        this.context = context;
        // Handler on the main looper; message code 1 is the one sendBroadcast posts after queuing
        // a pending entry.
        this.handler = new f_2(this, context.getMainLooper(), 1);
    }

    public final void registerReceiver(BroadcastReceiver receiver, IntentFilter intentFilter) {
        synchronized (this.receivers) {
            ReceiverRecord record = new ReceiverRecord(intentFilter, receiver);
            ArrayList<ReceiverRecord> arrayList = this.receivers.get(receiver);
            if (arrayList == null) {
                arrayList = new ArrayList<>(1);
                this.receivers.put(receiver, arrayList);
            }
            arrayList.add(record);
            // A filter with no actions is kept in receivers but is never reached by sendBroadcast,
            // which looks records up by action.
            for (int i = 0; i < intentFilter.countActions(); i++) {
                String action = intentFilter.getAction(i);
                ArrayList<ReceiverRecord> arrayList2 = this.actions.get(action);
                if (arrayList2 == null) {
                    arrayList2 = new ArrayList<>(1);
                    this.actions.put(action, arrayList2);
                }
                arrayList2.add(record);
            }
        }
    }

    public final void sendBroadcast(Intent intent) {
        synchronized (this.receivers) {
            String action = intent.getAction();
            String typeIfNeeded = intent.resolveTypeIfNeeded(this.context.getContentResolver());
            Uri data = intent.getData();
            String scheme = intent.getScheme();
            Set<String> categories = intent.getCategories();
            boolean debug = (intent.getFlags() & 8) != 0;
            if (debug) {
                intent.toString();
            }
            // Only records filed under the exact action are checked, so an action nobody
            // registered delivers nothing.
            ArrayList<ReceiverRecord> arrayList = this.actions.get(intent.getAction());
            if (arrayList != null) {
                if (debug) {
                    arrayList.toString();
                }
                ArrayList<ReceiverRecord> arrayList2 = null;
                for (int i = 0; i < arrayList.size(); i++) {
                    ReceiverRecord record = arrayList.get(i);
                    if (debug) {
                        Objects.toString(record.filter);
                    }
                    // broadcasting marks records already collected in this pass, so a record
                    // listed twice is queued once. The flags are cleared below before the lock is
                    // released, so the next send starts fresh.
                    if (!record.broadcasting) {
                        // IntentFilter.match returns a non-negative code on a match and a negative
                        // reason code on failure; the last argument is only a log tag.
                        int match = record.filter.match(action, typeIfNeeded, scheme, data, categories, "LocalBroadcastManager");
                        if (match >= 0) {
                            if (debug) {
                                Integer.toHexString(match);
                            }
                            if (arrayList2 == null) {
                                arrayList2 = new ArrayList<>();
                            }
                            arrayList2.add(record);
                            record.broadcasting = true;
                        }
                    }
                }
                if (arrayList2 != null) {
                    for (int i2 = 0; i2 < arrayList2.size(); i2++) {
                        arrayList2.get(i2).broadcasting = false;
                    }
                    // The matches are stored with the intent as one pending entry. Posting message
                    // 1 only when none is already waiting avoids stacking duplicate messages when
                    // several sends happen before the handler runs.
                    this.pendingBroadcasts.add(new u_2(24, intent, arrayList2, false));
                    if (!this.handler.hasMessages(1)) {
                        this.handler.sendEmptyMessage(1);
                    }
                }
            }
        }
    }

    public final void unregisterReceiver(BroadcastReceiver receiver) {
        synchronized (this.receivers) {
            // Removing the receiver first means a second unregister finds nothing and does no
            // work.
            ArrayList<ReceiverRecord> remove = this.receivers.remove(receiver);
            if (remove != null) {
                for (int i = remove.size() - 1; i >= 0; i--) {
                    ReceiverRecord record = remove.get(i);
                    record.dead = true;
                    for (int i2 = 0; i2 < record.filter.countActions(); i2++) {
                        String action = record.filter.getAction(i2);
                        ArrayList<ReceiverRecord> arrayList = this.actions.get(action);
                        if (arrayList != null) {
                            // Walking backwards lets remove(i3) shift later entries without
                            // skipping any. Every record of this receiver under the action is
                            // removed, not just the current one.
                            for (int i3 = arrayList.size() - 1; i3 >= 0; i3--) {
                                ReceiverRecord record2 = arrayList.get(i3);
                                if (record2.receiver == receiver) {
                                    record2.dead = true;
                                    arrayList.remove(i3);
                                }
                            }
                            if (arrayList.size() <= 0) {
                                this.actions.remove(action);
                            }
                        }
                    }
                }
            }
        }
    }
}
