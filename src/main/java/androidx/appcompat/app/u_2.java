package androidx.appcompat.app;

import android.content.Context;
import android.content.SharedPreferences;

import com.example.relay_apk.ui.RunShareHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A small shared holder under its shrunk name, in several roles chosen by constructor:
 * <ul>
 * <li>(target, kind, payload): a callback bound to its screen, c the target, b the payload;</li>
 * <li>(kind, first, second, flag): a pair, b the first value, c the second;</li>
 * <li>(context, baseUrl): the stored coach agent sessions of one server, b the preferences, c the
 * key prefix, H() the entries;</li>
 * <li>B(devices, hidden): the devices of a record to show on a share, b every device name in
 * order, c the hidden names, Q() the shown ones;</li>
 * <li>(manager, 19, key): the answer to an agent session close request, key the stored session;</li>
 * <li>(screen, kind, view): a TokenCallback or JsonCallback2 whose answer the screen of that kind
 * shows.</li>
 * </ul>
 */
public class u_2 implements okhttp3.Callback, app.session.TokenCallback, app.session.JsonCallback2 {
    public final int a;
    public Object b;
    public Object c;
    public final boolean d;

    public u_2(Object target, int kind, Object payload) {
        this.a = kind;
        this.c = target;
        this.b = payload;
        this.d = false;
    }

    public u_2(int kind, Object first, Object second, boolean flag) {
        this.a = kind;
        this.b = first;
        this.c = second;
        this.d = flag;
    }

    /** The agent session store of the coach server at baseUrl. */
    public u_2(Context context, String baseUrl) {
        this.a = 0;
        this.b = context.getApplicationContext().getSharedPreferences("coach_agent_sessions", Context.MODE_PRIVATE);
        this.c = baseUrl + "|";
        this.d = false;
    }

    /** The stored entries of this store's server, keyed without the prefix. */
    public final Map<String, String> H() {
        String prefix = (String) c;
        HashMap<String, String> entries = new HashMap<>();
        for (Map.Entry<String, ?> entry : ((SharedPreferences) b).getAll().entrySet()) {
            if (entry.getKey().startsWith(prefix) && entry.getValue() instanceof String) {
                entries.put(entry.getKey().substring(prefix.length()), (String) entry.getValue());
            }
        }
        return entries;
    }

    // ─── devices shown on a share ───

    /**
     * The devices of a record (JSON array of names) with those hidden on the share (JSON array);
     * hidden names that the record does not have are dropped.
     */
    public static u_2 B(String devicesJson, String hiddenJson) {
        List<String> devices = Collections.unmodifiableList(RunShareHelper.parseDeviceList(devicesJson));
        LinkedHashSet<String> hidden = new LinkedHashSet<>(RunShareHelper.parseDeviceList(hiddenJson));
        hidden.retainAll(devices);
        return new u_2(0, devices, Collections.unmodifiableSet(hidden), false);
    }

    /** The devices shown, in record order. */
    @SuppressWarnings("unchecked")
    public final List<String> Q() {
        ArrayList<String> shown = new ArrayList<>();
        Set<String> hidden = (Set<String>) c;
        for (String device : (List<String>) b) if (!hidden.contains(device)) shown.add(device);
        return shown;
    }

    /** A copy with device shown (checked) or hidden. */
    @SuppressWarnings("unchecked")
    public final u_2 U(String device, boolean shown) {
        LinkedHashSet<String> hidden = new LinkedHashSet<>((Set<String>) c);
        if (shown) hidden.remove(device);
        else if (((List<String>) b).contains(device)) hidden.add(device);
        return new u_2(0, b, Collections.unmodifiableSet(hidden), false);
    }

    // ─── outdoor goals store keys ───

    /** The key prefix of an owner's outdoor goals. */
    public static String L(String owner) {
        return owner + ":";
    }

    /** The saved outdoor goal of owner for sport, or null when there is none or it is unreadable. */
    public static training.TrainingPlan G(Context context, String owner, String sport) {
        if (owner == null || sport == null) return null;
        String json = context.getApplicationContext().getSharedPreferences("outdoor_session_plans_v1", Context.MODE_PRIVATE)
                .getString(L(owner) + sport, null);
        if (json == null) return null;
        try {
            training.TrainingPlan plan = training.TrainingPlan.fromJson(new org.json.JSONObject(json));
            return sport.equals(plan.sportType) ? plan : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** Stores plan as owner's goal for its sport; false when it was not written. */
    public static boolean P(Context context, String owner, training.TrainingPlan plan) {
        if (owner == null || plan == null) return false;
        return context.getApplicationContext().getSharedPreferences("outdoor_session_plans_v1", Context.MODE_PRIVATE).edit()
                .putString(L(owner) + plan.sportType, plan.toJson().toString()).commit();
    }

    /** Checks stored goal entries of owner: each key is L(owner) + a sport, each value a goal of that sport. */
    public static void T(Map<String, ?> values, String owner) {
        for (Map.Entry<String, ?> entry : values.entrySet()) {
            if (!entry.getKey().startsWith(L(owner)) || !(entry.getValue() instanceof String)) throw new IllegalArgumentException("invalid_plan");
            training.TrainingPlan plan;
            try {
                plan = training.TrainingPlan.fromJson(new org.json.JSONObject((String) entry.getValue()));
            } catch (org.json.JSONException e) {
                throw new IllegalArgumentException("invalid_plan");
            }
            if (!entry.getKey().equals(L(owner) + plan.sportType)) throw new IllegalArgumentException("invalid_plan");
        }
    }

    // ─── okhttp answers ───

    /** A close request that failed is retried by the next close, 30 s later. */
    @Override
    public void onFailure(okhttp3.Call call, java.io.IOException e) {
    }

    @Override
    public void onResponse(okhttp3.Call call, okhttp3.Response response) {
        try (okhttp3.Response closing = response) {
            switch (a) {
                case 19: // an agent session close answered: c the manager, b the stored session's key
                    // A session the server closed, or no longer knows, is forgotten; others are
                    // closed again by the next close.
                    if (closing.isSuccessful() || closing.code() == 404) {
                        ((app.session.AgentSessionManager) c).forgetSession((String) b);
                    }
                    return;
                default:
            }
        }
    }

    /** The answers of the screens' kinds; a kind that no screen handles ignores them. */
    @Override
    public void onToken(String body) {
        switch (a) {
            case 10: { // the glasses agent binding of the account, on the settings screen (b its line)
                String text;
                try {
                    List<app.session.BindingRecord> bindings = aiui.util.BindingSupport.parseBindingList(body);
                    text = bindings.isEmpty() ? app.i18n.LanguageStrings.localize(app.i18n.LanguageText.app, "未绑定眼镜智能体")
                            : app.i18n.LanguageStrings.localize(app.i18n.LanguageText.app, "已绑定眼镜智能体 · AIUI ID ")
                              + aiui.util.BindingSupport.formatId(bindings.get(0).aiuiId);
                } catch (Exception e) {
                    showHint(1);
                    return;
                }
                showOnSettings(text);
                return;
            }
            case 18: // the Apple Watch review status fetched anew (b the app context, c the devices page's listener)
                ((Context) b).getSharedPreferences("fpsr_api_cache", Context.MODE_PRIVATE).edit()
                        .putString("/release-status/apple-watch", body).apply();
                ((app.session.StatusListener) c).onStatus(body, false);
                return;
            default:
        }
    }

    @Override
    public void onSuccess(org.json.JSONObject data) {
        switch (a) {
            case 5: // AI sharing status or save; b is the version sent, null for a read
                ((android.app.Activity) c).runOnUiThread(new app.task.ActionRunnable(this, data, b, 6));
                return;
            case 6: // a bike deleted; b is the confirm dialog
                ((android.app.Activity) c).runOnUiThread(new app.task.BackgroundTask(this, 26, b));
                return;
            case 11: // cloud export; b is the account it was asked for
                ((android.app.Activity) c).runOnUiThread(new app.task.ActionRunnable(this, b, data, 22));
                return;
            case 8: // a cloud run's note saved on the run detail screen; b is the note sent
                ((android.app.Activity) c).runOnUiThread(new com.example.relay_apk.ui.RunDetailUpdateTask2(this, (String) b, 1));
                return;
            default:
        }
    }

    @Override
    public void onError(String reason) {
        switch (a) {
            case 5:
                ((android.app.Activity) c).runOnUiThread(new app.task.BackgroundTask(this, 23, b));
                return;
            case 6:
                ((android.app.Activity) c).runOnUiThread(new app.task.ActionRunnable(this, b, reason, 7));
                return;
            case 10:
                showHint(0);
                return;
            case 18:
                ((app.session.StatusListener) c).onError(reason);
                return;
            case 8:
                ((android.app.Activity) c).runOnUiThread(new com.example.relay_apk.ui.RunDetailUpdateTask2(this, reason, 0));
                return;
            case 11: {
                com.example.relay_apk.ui.SettingsActivity activity = (com.example.relay_apk.ui.SettingsActivity) c;
                activity.runOnUiThread(() -> {
                    activity.busy = false;
                    if (!activity.isFinishing() && !activity.isDestroyed()) activity.showError(new IllegalStateException(reason));
                });
                return;
            }
            default:
        }
    }

    /** Kind 10: shows text on the settings screen's binding line while the screen is alive. */
    private void showOnSettings(String text) {
        android.app.Activity activity = (android.app.Activity) c;
        activity.runOnUiThread(() -> {
            if (!activity.isFinishing() && !activity.isDestroyed()) ((android.widget.TextView) b).setText(text);
        });
    }

    /** Kind 10: the binding line asks to be tapped for the binding status while the screen is alive. */
    private void showHint(int mode) {
        android.app.Activity activity = (android.app.Activity) c;
        if (!activity.isFinishing() && !activity.isDestroyed()) {
            activity.runOnUiThread(new com.example.relay_apk.ui.BindingHintRunnable((android.widget.TextView) b, mode));
        }
    }

    /** As a ride's fastest stretch (b a RideFastSegment): the line the share card shows for it. */
    public final String R() {
        com.example.relay_apk.ui.RideFastSegment segment = (com.example.relay_apk.ui.RideFastSegment) b;
        return segment == null ? null
                : String.format(java.util.Locale.getDefault(), "1 km \u00b7 %.1f km/h", segment.speedKmh);
    }

    /** As a ride's fastest stretch: the line on the ride's average speed (c). */
    public final String z() {
        return (String) c;
    }
}
