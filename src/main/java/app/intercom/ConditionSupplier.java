/*
 * Evaluates one of several unrelated yes/no checks against the object held in ref, and kind, fixed
 * at construction, chooses which check. Each branch casts ref to the type it expects, so a kind
 * must be paired with a matching ref or getAsBoolean throws ClassCastException.
 */
package app.intercom;

import android.content.Context;
import android.view.ViewParent;

import com.example.relay_apk.intercom.IntercomActivity;
import com.example.relay_apk.push.PushSettingsActivity;
import com.example.relay_apk.ui.RunShareHelper;
import com.example.relay_apk.ui.widget.RecordMapScrollView;
import com.example.relay_apk.ui.widget.RouteMapView;

import app.ui.BluetoothAction;
import app.ui.PhotoTask;
import app.util.EventStoreAdapter;

import java.util.function.BooleanSupplier;

/** 各处使用的布尔条件，按 kind 分支。 */
public final class ConditionSupplier implements BooleanSupplier {
    public final int kind;
    public final Object ref;

    public ConditionSupplier(int kind, Object ref) {
        this.kind = kind;
        this.ref = ref;
    }

    @Override
    public final boolean getAsBoolean() {
        switch (kind) {
            case 0: { IntercomActivity activity = (IntercomActivity) ref; return activity.getAccount().isCurrent(activity.getSessionManager()); }
            case 1: {
                PushSettingsActivity activity = (PushSettingsActivity) ref;
                // Only a result of exactly 0 from checkAvailability counts as true; any other
                // value gives false.
                return PhotoTask.instance.checkAvailability(activity, BluetoothAction.minimumVersion) == 0;
            }
            case 2: { return !((EventStoreAdapter) ref).isAvailable(); }
            case 3: {
                // 仅在可交互且位于 RecordMapScrollView 内时成立
                RouteMapView view = (RouteMapView) ref;
                if (!view.paused && !view.shareMode && !view.thumbnailMode && !view.recordPreviewMode
                        && view.touchEnabled) {
                    // Walks every ancestor up to the root, so the scroll view may sit any number
                    // of levels above the map, not just as its direct parent.
                    for (ViewParent parent = view.getParent(); parent != null; parent = parent.getParent()) {
                        if (parent instanceof RecordMapScrollView) {
                            return true;
                        }
                    }
                    return false;
                }
                return false;
            }
            // Any kind outside 0 to 3 lands here and needs a Context in ref.
            default: return RunShareHelper.needsConsentPrompt((Context) ref);
        }
    }
}
