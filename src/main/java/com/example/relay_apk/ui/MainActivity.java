/*
 * Shows live workout readings relayed from a watch and starts the relay service. Once both
 * location permissions are held, either at onCreate or when request 1001 returns, it reads the
 * saved token, launches RelayService and begins glass authorization, with the status line
 * reporting progress. The activity registers as the HUD status listener in onCreate and clears
 * that link in onDestroy. Between onStart and onStop a local broadcast receiver takes status and
 * data updates, and applyDataUpdate writes each JSON field present into its view.
 */
package com.example.relay_apk.ui;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.achievements.AppSupport;
import app.workout.CoachHelpers;
import compat.ColorResolver;
import services.ServiceLauncher;
import app.device.GlassAuthHelper;
import app.device.HudSessionManager;
import app.i18n.LanguageStrings;
import app.i18n.LanguageText;
import app.session.SessionManager;

import com.example.relay_apk.run.RunRecordingService;
import com.example.relay_apk.service.RelayService;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements HudSessionManager.StatusListener {
    public static final int DEFAULT_MODE = 0;
    public ImageView logoView;
    public TextView titleView;
    public TextView activityTypeView;
    public TextView timeView;
    public TextView elapsedView;
    public TextView heartRateView;
    public TextView zoneView;
    public TextView paceView;
    public TextView gapView;
    public TextView distanceView;
    public TextView cadenceView;
    public TextView stepsView;
    public TextView caloriesView;
    public TextView altitudeView;
    public TextView ascentView;
    public TextView gradeView;
    public TextView latitudeView;
    public TextView longitudeView;
    public TextView gpsStatusView;
    public View activityTypeBar;
    public Button serviceButton;
    public ImageView iconView;
    public TextView statusView;
    /**
     * Set only after a launch in startRelayService; the early returns there leave it untouched.
     */
    public boolean serviceRunning = false;
    /**
     * Token read from the "cxr_token" preference, null when none is stored; it is forwarded to the
     * service as an extra only when non-null.
     */
    public String cxrToken = null;
    public String relayOwner = null;
    /**
     * Fresh per launch: "watch:" plus a random UUID, so each service start gets its own session
     * id.
     */
    public String watchSession = null;
    /**
     * Last activity type applied; the type label and bar are rewritten only when an update carries
     * a different value.
     */
    public String lastActivityType = "";
    /**
     * Registered in onStart and unregistered in onStop, so updates reach the screen only while it
     * is started.
     */
    public final StatusBroadcastReceiver statusReceiver = new StatusBroadcastReceiver(this, 0);

    public MainActivity() {
        new StatusBroadcastReceiver(this, 1);
    }

    /**
     * Static so a caller can pass the activity in. Null input is ignored and every key is
     * optional, so a partial update changes only the views it names.
     */
    public static void applyDataUpdate(MainActivity activity, String str) {
        if (str == null) {
            return;
        }
        try {
            JSONObject jSONObject = new JSONObject(str);
            if (jSONObject.has("activityType") && !jSONObject.getString("activityType").equals(activity.lastActivityType)) {
                activity.lastActivityType = jSONObject.getString("activityType");
                String string = activity.lastActivityType;
                // The bar is shown only for off-road types; unknown types show their raw name.
                boolean showBar;
                // Matching is case-insensitive: "Trail_Running" gets the trail running label with
                // the bar shown, while a type such as "cycling" keeps its original spelling.
                switch (string.toLowerCase()) {
                    case "trail_running":
                        string = "越野跑";
                        showBar = true;
                        break;
                    case "hiking":
                        string = "徒步";
                        showBar = true;
                        break;
                    case "running_treadmill":
                    case "running":
                        string = "跑步";
                        showBar = false;
                        break;
                    default:
                        showBar = false;
                        break;
                }
                activity.activityTypeView.setText(string);
                activity.activityTypeBar.setVisibility(showBar ? 0 : 8);
            }
            if (jSONObject.has("time")) {
                activity.timeView.setText(jSONObject.getString("time"));
            }
            if (jSONObject.has("elapsed")) {
                activity.elapsedView.setText(jSONObject.getString("elapsed"));
            }
            if (jSONObject.has("heartRate")) {
                // Heart rate is truncated, so 152.7 shows as 152. The zone defaults to 0 and shows
                // as Z0, and a reading of zero or below gets the second text color.
                int optDouble = (int) jSONObject.optDouble("heartRate", 0.0d);
                activity.heartRateView.setText(String.valueOf(optDouble));
                int optInt = jSONObject.optInt("zone", 0);
                activity.zoneView.setText("Z" + optInt);
                activity.heartRateView.setTextColor(optDouble > 0 ? -1513240 : -5592406);
            }
            if (jSONObject.has("pace")) {
                activity.paceView.setText(jSONObject.getString("pace") + "/km");
            }
            if (jSONObject.has("gap")) {
                activity.gapView.setText("GAP " + jSONObject.getString("gap"));
            }
            if (jSONObject.has("distance")) {
                activity.distanceView.setText(jSONObject.getString("distance") + " km");
            }
            if (jSONObject.has("cadence")) {
                activity.cadenceView.setText(String.valueOf((int) jSONObject.optDouble("cadence", 0.0d)));
            }
            if (jSONObject.has("steps")) {
                // Cast to long, so a count sent as 1234.0 shows as 1234.
                activity.stepsView.setText(String.valueOf((long) jSONObject.optDouble("steps", 0.0d)));
            }
            if (jSONObject.has("calories")) {
                activity.caloriesView.setText(jSONObject.optString("calories", "0") + " kcal");
            }
            if (jSONObject.has("altitude")) {
                activity.altitudeView.setText(String.format("%.0f", Double.valueOf(jSONObject.optDouble("altitude", 0.0d))) + "m");
            }
            if (jSONObject.has("ascent")) {
                // Descent defaults to 0 when absent: {"ascent":120.4} gives +120/-0m.
                activity.ascentView.setText(String.format("+%.0f/-%.0fm", Double.valueOf(jSONObject.optDouble("ascent", 0.0d)), Double.valueOf(jSONObject.optDouble("descent", 0.0d))));
            }
            if (jSONObject.has("grade")) {
                double optDouble2 = jSONObject.optDouble("grade", 0.0d);
                // A grade of exactly zero shows as --. Otherwise the sign is always printed, so
                // 3.24 gives +3.2% and -1 gives -1.0%.
                if (optDouble2 != 0.0d) {
                    activity.gradeView.setText(String.format("%+.1f%%", Double.valueOf(optDouble2)));
                } else {
                    activity.gradeView.setText("--");
                }
            }
            if (jSONObject.has("lat") && jSONObject.has("lng")) {
                double optDouble3 = jSONObject.optDouble("lat", 0.0d);
                double optDouble4 = jSONObject.optDouble("lng", 0.0d);
                // A zero in either coordinate is treated as no fix; a latitude of 31.23041 shows
                // as 31.2304 alongside GPS OK.
                if (optDouble3 != 0.0d && optDouble4 != 0.0d) {
                    activity.latitudeView.setText(String.format("%.4f", Double.valueOf(optDouble3)));
                    activity.longitudeView.setText(String.format("%.4f", Double.valueOf(optDouble4)));
                    activity.gpsStatusView.setText("GPS OK");
                    return;
                }
                activity.latitudeView.setText("--");
                activity.longitudeView.setText("--");
                activity.gpsStatusView.setText("GPS...");
            }
        } catch (JSONException e) {
            // Parse errors are dropped; views set before the failing key keep their new values.
            e.getMessage();
        }
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(2131427367);
        this.logoView = (ImageView) findViewById(2131231047);
        this.titleView = (TextView) findViewById(2131231048);
        this.activityTypeView = (TextView) findViewById(2131230803);
        this.timeView = (TextView) findViewById(2131232209);
        this.elapsedView = (TextView) findViewById(2131231011);
        this.heartRateView = (TextView) findViewById(2131231107);
        this.zoneView = (TextView) findViewById(2131231108);
        this.paceView = (TextView) findViewById(2131231517);
        this.gapView = (TextView) findViewById(2131231046);
        this.distanceView = (TextView) findViewById(2131230981);
        this.cadenceView = (TextView) findViewById(2131230883);
        this.stepsView = (TextView) findViewById(2131232123);
        this.caloriesView = (TextView) findViewById(2131230905);
        this.altitudeView = (TextView) findViewById(2131230830);
        this.ascentView = (TextView) findViewById(2131230838);
        this.gradeView = (TextView) findViewById(2131231056);
        this.latitudeView = (TextView) findViewById(2131231259);
        this.longitudeView = (TextView) findViewById(2131231283);
        this.gpsStatusView = (TextView) findViewById(2131231055);
        this.activityTypeBar = findViewById(2131232229);
        this.serviceButton = (Button) findViewById(2131230950);
        this.iconView = (ImageView) findViewById(2131231677);
        this.statusView = (TextView) findViewById(2131231678);
        // Registering here lets onHudStatusChanged update the status line for the life of this
        // instance.
        HudSessionManager.instance.get(this).listener = this;
        this.serviceButton.setOnClickListener(new ClickDispatcher(3, this));
        // Without both location permissions nothing is started here. onRequestPermissionsResult
        // runs the same steps once request 1001 comes back with every permission granted.
        if (hasLocationPermission()) {
            this.cxrToken = getApplicationContext().getSharedPreferences("fpsr_qualerix", 0).getString("cxr_token", null);
            startRelayService();
            this.statusView.setText(LanguageStrings.localize(LanguageText.app, "授权中..."));
            GlassAuthHelper.startAuthorization(this, false);
        }
    }

    @Override
    public final void onActivityResult(int i, int i2, Intent intent) {
        super.onActivityResult(i, i2, intent);
        // onAuthResult reports whether the result was handled. The token is reread because the
        // flow may have stored one, and the status line reflects whether a token now exists.
        if (GlassAuthHelper.onAuthResult(this, i, i2, intent)) {
            this.cxrToken = getApplicationContext().getSharedPreferences("fpsr_qualerix", 0).getString("cxr_token", null);
            this.statusView.setText(LanguageStrings.localize(LanguageText.app, this.cxrToken != null ? "连接中..." : "未授权"));
        }
    }

    @Override
    public final void onRequestPermissionsResult(int i, String[] strArr, int[] iArr) {
        super.onRequestPermissionsResult(i, strArr, iArr);
        if (i == 1001) {
            // Any non-zero result aborts with a toast; an empty result array passes the loop and
            // takes the granted path.
            for (int i2 : iArr) {
                if (i2 != 0) {
                    Toast.makeText(this, "Location permissions required for service", 1).show();
                    return;
                }
            }
            Toast.makeText(this, "Permissions granted", 0).show();
            this.cxrToken = getApplicationContext().getSharedPreferences("fpsr_qualerix", 0).getString("cxr_token", null);
            startRelayService();
            this.statusView.setText(LanguageStrings.localize(LanguageText.app, "授权中..."));
            GlassAuthHelper.startAuthorization(this, false);
        }
    }

    /** The HUD session's state shows in the status line. */
    @Override
    public final void onHudStatusChanged(HudSessionManager manager) {
        // Skips the update while statusView is unset.
        if (this.statusView != null) this.statusView.setText(manager.getStatusText());
    }

    @Override
    public final void onStart() {
        super.onStart();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.example.relay_apk.STATUS_UPDATE");
        intentFilter.addAction("com.example.relay_apk.DATA_UPDATE");
        broadcast2.LocalBroadcastManager.getInstance(this).registerReceiver(this.statusReceiver, intentFilter);
        new IntentFilter("com.example.relay_apk.DEBUG_SEND");
    }

    @Override
    public final void onStop() {
        super.onStop();
        broadcast2.LocalBroadcastManager.getInstance(this).unregisterReceiver(this.statusReceiver);
    }

    @Override
    public final void onDestroy() {
        HudSessionManager manager = HudSessionManager.instance.get(this);
        // Cleared only if it still points here, so a listener registered by a newer instance is
        // left in place.
        if (manager.listener == this) {
            manager.listener = null;
        }
        super.onDestroy();
    }

    public final boolean hasLocationPermission() {
        boolean z = C.g_2.a(this, "android.permission.ACCESS_FINE_LOCATION") == 0;
        boolean z2 = C.g_2.a(this, "android.permission.ACCESS_COARSE_LOCATION") == 0;
        // Both the fine and the coarse check must return 0; one denial is enough to block the
        // service.
        return z && z2;
    }

    /**
     * Checks run in order: permission, a signed-in user or guest key, then no competing service.
     * Each failure shows a toast and returns before any intent extra is set or the button changes.
     */
    public final void startRelayService() {
        if (!hasLocationPermission()) {
            Toast.makeText(this, "Please grant location permissions first", 1).show();
            return;
        }
        Intent intent = new Intent(this, RelayService.class);
        String currentUserKey = AppSupport.currentUserKey(new SessionManager(this));
        // Assigned before the null check, so a failed start leaves relayOwner null.
        this.relayOwner = currentUserKey;
        if (currentUserKey == null) {
            Toast.makeText(this, LanguageStrings.localize(LanguageText.app, "请先登录或进入游客模式"), 1).show();
            return;
        }
        RunRecordingService instance = RunRecordingService.instance;
        // If CoachHelpers reports a service running, the relay is not started and a toast explains
        // why.
        if (CoachHelpers.isServiceRunning()) {
            Toast.makeText(this, LanguageStrings.localize(LanguageText.app, "手机正在记录，手表数据由记录服务处理"), 1).show();
            return;
        }
        this.watchSession = "watch:" + UUID.randomUUID();
        intent.putExtra("relay_owner", this.relayOwner);
        intent.putExtra("relay_watch_session", this.watchSession);
        if (this.cxrToken != null) {
            intent.putExtra("qualerix_token", this.cxrToken);
        }
        // The button text and color switch to the stop state only after the launch call.
        ServiceLauncher.start(this, intent);
        this.serviceButton.setText("Stop Service");
        this.serviceButton.setBackgroundColor(ColorResolver.getColor(this, android.R.color.holo_red_dark));
        this.serviceRunning = true;
    }
}
