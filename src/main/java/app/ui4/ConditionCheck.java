/*
 * Supplies one of two currency tests as a BooleanSupplier. The constructor that is used fixes mode
 * and fills the untyped owner and context fields, and getAsBoolean casts them back to match that
 * mode. Mode 0 asks the DiscoveryFragment held by a RecordDraft whether a city result is still
 * current. Mode 1 reports true when any value captured for a route map render has moved on.
 */
package app.ui4;

import android.content.Context;

import app.map.RecordSupport;
import app.session.Account;
import app.workout.RecordDraft;

import com.example.relay_apk.ui.widget.RouteMapView;

import java.util.function.BooleanSupplier;

public final class ConditionCheck implements BooleanSupplier {
    public final int mode;
    public final Object owner;
    public final long startTime;
    public final Object context;
    public final String sourceName;
    public final String label;
    public final long endTime;
    public ConditionCheck(RecordDraft owner, Account context, long startTime, long endTime, String sourceName, String label) {
        this.mode = 0;
        this.owner = owner;
        this.context = context;
        this.startTime = startTime;
        this.endTime = endTime;
        this.sourceName = sourceName;
        this.label = label;
    }
    /**
     * The parameter order differs from the other constructor. Here startTime receives the render
     * serial and endTime the consent generation, which are what getAsBoolean compares them
     * against.
     */
    public ConditionCheck(RouteMapView owner, long startTime, Context context, String sourceName, String label, long endTime) {
        this.mode = 1;
        this.owner = owner;
        this.startTime = startTime;
        this.context = context;
        this.sourceName = sourceName;
        this.label = label;
        this.endTime = endTime;
    }
    @Override
    public boolean getAsBoolean() {
        switch (mode) {
            case 0:
                // The draft's date field must hold a DiscoveryFragment, or this cast throws
                // ClassCastException.
                DiscoveryFragment h = (DiscoveryFragment) ((RecordDraft) owner).date;
                return h.isCityResultCurrent((Account) context, startTime, endTime, sourceName, label);

            default:
                var v = (RouteMapView) owner;
                // True if the render serial changed, the session identity no longer matches
                // sourceName and label, the consent generation differs from endTime, or consent is
                // no longer held. For example, serial 5 captured against a current serial of 6
                // gives true.
                return (startTime != v.renderSerial || !RecordSupport.matchesSessionIdentity((Context) context, sourceName, label) || endTime != RecordSupport.getConsentGeneration((Context) context)) || !RecordSupport.hasConsent((Context) context);
        }

    }

}
