package com.example.relay_apk.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;
import org.robolectric.Robolectric;

import testsupport.Launcher;

/** Steps the coach, plan and social job tests share: waiting, reading and clicking screens, asking the stand-in. */
public final class JobSteps {
    private JobSteps() { }

    /** Lets the main looper and the network threads run until done holds (at most 10 s). */
    public static void await(BooleanSupplier done) {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
        }
    }

    /** All texts under view, one a line. */
    public static String text(View view) {
        if (view instanceof TextView) return ((TextView) view).getText().toString();
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) all.append(text(((ViewGroup) view).getChildAt(i))).append('\n');
        }
        return all.toString();
    }

    /** The first view under view whose text starts with prefix, or null. */
    public static View withText(View view, String prefix) {
        if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(prefix)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), prefix);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Clicks the view of activity whose text starts with prefix, once it is shown. */
    public static void click(Activity activity, String prefix) {
        View root = activity.getWindow().getDecorView();
        await(() -> withText(root, prefix) != null);
        View view = withText(root, prefix);
        if (view == null) throw new AssertionError("no view \"" + prefix + "\" in:\n" + text(root));
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The shown dialog's item at index, as a tap on it picks it. */
    public static void chooseItem(int index) {
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        dialog.getListView().performItemClick(null, index, index);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The run screen's finish button, then "finish and save" in its finish dialog (the name it proposes). */
    public static void finishRun(RunActivity run) {
        run.finishButton.performClick();
        // The dialog's positive button is bound once the dialog has shown.
        shadowOf(Looper.getMainLooper()).idle();
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** From the app's start: Profile, then "My devices". */
    public static FragmentActivity openMyDevices() {
        MainShellActivity shell = (MainShellActivity) Launcher.launch();
        shell.tabLayout4.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        shell.findViewById(com.example.relay_apk.R.id.menu_connection_settings_row).performClick();
        return (FragmentActivity) Launcher.follow();
    }

    /**
     * The glasses companion app is installed with one pair of glasses, and the user authorizes them
     * on "My devices" (from the launcher); gives the glasses once the link is up.
     */
    public static com.qualerix.sprite.aiapp.externalapp.GlassesCompanionStandIn pairGlasses() throws Exception {
        com.qualerix.sprite.aiapp.externalapp.GlassesCompanionStandIn glasses = installGlasses();
        android.app.Application application = Launcher.app();
        FragmentActivity devices = openMyDevices();
        ((app.ui4.FitnessDevicesFragment) devices.getSupportFragmentManager().getFragments().get(0)).getQualerixActionBtn().performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult auth = shadowOf(devices).getNextStartedActivityForResult();
        shadowOf(devices).receiveResult(auth.intent, Activity.RESULT_OK,
                new Intent().putExtra("auth_result", 2001).putExtra("auth_token", "glasses-token"));
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        if (!app.device.HudSessionManager.getInstance(application).isReady()) throw new AssertionError("glasses not ready");
        shadowOf(application).clearNextStartedActivities();
        shadowOf(application).clearStartedServices();
        return glasses;
    }

    /** The glasses companion app is installed with one pair of glasses, not yet authorized for this app; gives the glasses. */
    public static com.qualerix.sprite.aiapp.externalapp.GlassesCompanionStandIn installGlasses() throws Exception {
        java.lang.reflect.Field shared = app.device.HudSessionManager.class.getDeclaredField("shared");
        shared.setAccessible(true);
        shared.set(null, null);
        android.app.Application application = Launcher.app();
        android.content.pm.PackageInfo companion = new android.content.pm.PackageInfo();
        companion.packageName = "com.qualerix.sprite.aiapp";
        companion.versionCode = 10110000;
        shadowOf(application.getPackageManager()).installPackage(companion);
        com.qualerix.sprite.aiapp.externalapp.GlassesCompanionStandIn glasses = new com.qualerix.sprite.aiapp.externalapp.GlassesCompanionStandIn();
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(com.qualerix.sprite.aiapp.externalapp.GlassesCompanionStandIn.ACTION).setPackage(companion.packageName),
                new android.content.ComponentName(companion.packageName, "MediaStreamService"), glasses);
        return glasses;
    }

    /** Starts the activity the given one started last, as the system would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T follow(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null) next = shadowOf(Launcher.app()).getNextStartedActivity();
        if (next == null) throw new AssertionError("nothing started by " + from);
        try {
            return (T) Robolectric.buildActivity((Class<T>) Class.forName(next.getComponent().getClassName()), next).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** GET path on the coach service stand-in as the account with token. */
    public static JSONObject get(String path, String token) throws Exception {
        try (Response r = new OkHttpClient().newCall(new Request.Builder()
                .url("https://coach-backend.example/api/coach-svc" + path)
                .header("Authorization", "Bearer " + token).build()).execute()) {
            String body = r.body().string();
            return new JSONObject(body.startsWith("[") ? "{\"items\":" + body + "}" : body);
        }
    }

    /** Lets the account with token allow AI data sharing, as the consent dialog does (PUT /me). */
    public static void allowAiSharing(String token) throws Exception {
        try (Response r = new OkHttpClient().newCall(new Request.Builder().url("https://coach-backend.example/api/coach-svc/me")
                .header("Authorization", "Bearer " + token).put(okhttp3.RequestBody.create("{\"accepted_ai_sharing_v\": 1}",
                        okhttp3.MediaType.get("application/json"))).build()).execute()) {
            if (r.code() != 200) throw new IllegalStateException("PUT /me: HTTP " + r.code());
        }
    }

    /** An /me/ai-entitlements answer that allows every paid AI feature for uid (test code only). */
    public static String paid(long uid) {
        try {
            JSONObject features = new JSONObject();
            for (String f : new String[] {"ai_coach", "ai_training", "realtime_companion"}) {
                features.put(f, new JSONObject().put("allowed", true).put("available", true)
                        .put("reason", "allowed").put("expires_at", JSONObject.NULL));
            }
            return new JSONObject().put("schema_version", 1).put("user_id", uid).put("token_version", 1)
                    .put("server_time", java.time.Instant.now().toString()).put("expires_at", JSONObject.NULL)
                    .put("features", features).toString();
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
