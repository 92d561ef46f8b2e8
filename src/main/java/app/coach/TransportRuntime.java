/*
 * Holds the clocks, event store and task runner used to send events, and queues a cleanup task on
 * the cleanup scheduler's executor as soon as it is built. initialize creates one process-wide
 * component with double-checked locking on a volatile field. getInstance then obtains the runtime
 * through that component's provider and throws if initialize has not run. newEvent builds a "cct"
 * transport context whose extras encode the destination, and returns it with an encoding set in a
 * BindingScreen.
 */
package app.coach;

import android.content.Context;

import app.dispatch.CleanupScheduler;
import app.dispatch.DispatchRunnable;
import app.dispatch.RelayTaskRunner;
import app.events.Encoding;
import app.relay.dispatch.EventStore;
import destinations.BackendDestination;
import timing.TimeSource;

import java.nio.charset.Charset;
import java.util.Collections;
import java.util.Set;

public final class TransportRuntime {
    /**
     * Volatile so the unlocked read in initialize and getInstance sees a fully built component.
     */
    public static volatile ClickHandler instance;
    public final TimeSource wallClock;
    public final TimeSource uptimeClock;
    public final EventStore eventStore;
    public final RelayTaskRunner scheduler;

    public TransportRuntime(TimeSource wallClock, TimeSource uptimeClock, EventStore eventStore, RelayTaskRunner scheduler, CleanupScheduler cleaningScheduler) {
        this.wallClock = wallClock;
        this.uptimeClock = uptimeClock;
        this.eventStore = eventStore;
        this.scheduler = scheduler;
        // getClass() acts as a null check: a null scheduler throws NullPointerException here.
        cleaningScheduler.getClass();
        cleaningScheduler.executor.execute(new DispatchRunnable(0, cleaningScheduler));
    }

    public static TransportRuntime getInstance() {
        ClickHandler component = instance;
        if (component == null) {
            throw new IllegalStateException("Not initialized!");
        }
        return (TransportRuntime) component.runtimeProvider.get();
    }

    public static void initialize(Context context) {
        // After the first successful call, later calls return at once and their context is
        // ignored.
        if (instance != null) {
            return;
        }
        synchronized (TransportRuntime.class) {
            if (instance == null) {
                DialogShowListener builder = new DialogShowListener();
                // A null context throws NullPointerException before anything is stored.
                context.getClass();
                builder.context = context;
                instance = builder.build();
            }
        }
    }

    public final BindingScreen newEvent(BackendDestination destination) {
        Set unmodifiableSet;
        // With a destination, its encodings are exposed read-only; without one, the only encoding
        // is "proto".
        if (destination != null) {
            unmodifiableSet = Collections.unmodifiableSet(BackendDestination.ENCODINGS);
        } else {
            unmodifiableSet = Collections.singleton(new Encoding("proto"));
        }
        CoachErrorHandler builder = TransportContext.builder();
        if (destination != null) {
            destination.getClass();
        }
        // The backend name is "cct" whether or not a destination is given.
        builder.backendName = "cct";
        // With no destination both values are null, so the extras stay null. With address "h" and
        // key null, they become the UTF-8 bytes of "1$h\". A null address with key "k" gives
        // "1$null\k", because Java concatenation prints null.
        String address = destination == null ? null : destination.address;
        String key = destination == null ? null : destination.key;
        // Extras carry the destination as "1$<address>\<key>".
        builder.extras = key == null && address == null ? null : ("1$" + address + "\\" + (key == null ? "" : key)).getBytes(Charset.forName("UTF-8"));
        TransportContext context = builder.build();
        // The result keeps a reference to this runtime along with the encodings and context.
        return new BindingScreen(unmodifiableSet, context, this);
    }
}
