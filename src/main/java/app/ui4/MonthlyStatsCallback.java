/*
 * Receives the monthly calendar statistics response and forwards both outcomes to the fragment's
 * UI thread. Each is wrapped in ActionRunnable2 together with the fragment's namespace, displayed
 * month and load generation, read when the callback fires.
 */
package app.ui4;

import android.view.View;

import app.ble2.DeviceCommandTask;
import app.session.Account;
import app.session.JsonCallback2;

import com.example.relay_apk.ui.ActionRunnable2;
import com.example.relay_apk.ui.ActionRunnable3;

import java.time.YearMonth;

import org.json.JSONObject;

public final class MonthlyStatsCallback implements JsonCallback2 {
    public final HistoryCalendarFragment owner;
    public final View rootView;
    public final Account loader;
    public final double scale;

    public MonthlyStatsCallback(HistoryCalendarFragment owner, View rootView, Account loader, double scale) {
        this.owner = owner;
        this.rootView = rootView;
        this.loader = loader;
        this.scale = scale;
    }

    @Override
    public void onSuccess(JSONObject data) {
        HistoryCalendarFragment frg = owner;
        // The success action is built from `scale` with mode 2.
        Runnable uiAction = new DeviceCommandTask(this, scale, 2);
        // Namespace, month and generation are read now and travel with the action, so the wrapper
        // gets the values from the moment the response arrived.
        String ownerKey = frg.ownerNamespace;
        YearMonth month = frg.displayedMonth;
        long generation = frg.loadGeneration;
        frg.runOnUiThread(new ActionRunnable2(frg, month, rootView, ownerKey, loader, generation, uiAction));
    }

    @Override
    public void onError(String message) {
        HistoryCalendarFragment frg = owner;
        // The error path uses the same wrapper and the same captured values as success; only the
        // inner action differs, mode 24 with the message.
        Runnable uiAction = new ActionRunnable3(this, 24, message);
        String ownerKey = frg.ownerNamespace;
        YearMonth month = frg.displayedMonth;
        long generation = frg.loadGeneration;
        frg.runOnUiThread(new ActionRunnable2(frg, month, rootView, ownerKey, loader, generation, uiAction));
    }
}
