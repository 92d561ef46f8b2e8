/*
 * checkAuthorization runs a permission-version migration and then, if a token exists, either
 * restarts authorization (only for an Activity context) or asks the HudSessionManager instance to
 * reconnect with it. startAuthorization admits one flow per activity through pendingActivities. It
 * shows an install dialog when neither phone-side app is found, and otherwise asks
 * AuthorizationHelper for authorization. onAuthResult handles the result whether it came back at
 * once or is passed in later with the same request code. It clears the pending entry, then saves
 * or clears the token and resets or reconnects the manager. Every member shown is static.
 */
package app.device;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Pair;
import android.widget.Toast;


import app.i18n.LanguageStrings;
import app.i18n.LanguageText;
import app.journey.DialogActionListener;
import app.journey.TextJoiner;
import app.ui.dialog.DialogBuilder;

import com.qualerix.sprite.aiapp.externalapp.auth.AuthResult;
import com.qualerix.sprite.aiapp.externalapp.auth.AuthorizationHelper;
import com.qualerix.sprite.aiapp.externalapp.auth.GlassPermission;

import java.util.Locale;
import java.util.WeakHashMap;

/**
 * Keeps the glasses auth token in the "fpsr_qualerix" preferences and drives the phone-side
 * authorization flow, allowing at most one request or dialog per activity at a time.
 */
public abstract class GlassAuthHelper {
    /**
     * onAuthResult ignores any result whose request code differs from this one.
     */
    private static final int AUTH_REQUEST_CODE = 5889;
    private static final String KEY_TOKEN = "cxr_token";
    private static final String KEY_TOKEN_TIME = "cxr_token_ts";

    // Tokens stored under an older permission set are discarded.
    private static final String KEY_PERMS_VERSION = "perms_version";
    /**
     * Any stored version lower than this makes checkAuthorization discard the token. Raising it
     * forces every user to authorize again.
     */
    private static final int    PERMS_VERSION = 3;

    /**
     * hasRequiredPermissions checks only these two permissions, even when a request also asked for
     * the microphone.
     */
    public static final GlassPermission[] requiredPermissions = new GlassPermission[]{
            GlassPermission.MEDIA,
            GlassPermission.DEVICE_MANAGE
    };

    // Activities with an authorization request or dialog in flight.
    public static final WeakHashMap<Activity, Boolean> pendingActivities = new WeakHashMap<>();

    /**
     * Returns true for any non-empty token. It does not check permissions or the permission
     * version.
     */
    public static boolean hasToken(Context context) {
        String token = getPrefs(context).getString(KEY_TOKEN, null);
        return token != null && !token.isEmpty();
    }

    public static void checkAuthorization(Context context) {

        SharedPreferences prefs = getPrefs(context);
        // A missing key reads as 0. A first run therefore counts as outdated: 0 < 3, so the token
        // is cleared and 3 is written.
        int savedVersion = prefs.getInt(KEY_PERMS_VERSION, 0);
        if (savedVersion < PERMS_VERSION) {
            clearToken(context);
            // apply() writes in the background; the version is stored after clearToken has queued
            // its removal.
            prefs.edit().putInt(KEY_PERMS_VERSION, PERMS_VERSION).apply();
        }

        // Reads the preferences again after a possible clear, so a token discarded just above ends
        // the check here.
        String token = getPrefs(context).getString(KEY_TOKEN, null);
        if (token == null || token.isEmpty()) return;
        try {
            if (!hasRequiredPermissions()) {
                // Only an Activity can launch the authorization flow. Other contexts return and
                // leave the token in place.
                if (context instanceof Activity) startAuthorization((Activity) context, false);
                return;
            }
            HudSessionManager glassManager = HudSessionManager.factory.getInstance(context);
            // Reconnects only when the manager is neither ready nor already connecting, so
            // repeated checks do not start parallel connections.
            if (!glassManager.isReady() && !glassManager.isConnecting()) glassManager.reconnectIfAllowed(token);
        } catch (Throwable t) {
            t.getMessage();
        }
    }

    public static void startAuthorization(Activity activity, boolean micmode) {
        // A finishing or destroyed activity cannot host a dialog or an authorization request, so
        // nothing is marked pending.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;
        // Check and insert happen under one lock, so a second call for the same activity returns
        // while the first is pending. Weak keys let destroyed activities drop out of the map.
        synchronized (pendingActivities) {
            if (Boolean.TRUE.equals(pendingActivities.get(activity))) return;
            pendingActivities.put(activity, true);
        }

        boolean availableInstalled;
        try {
            // Either app is enough. An exception from the check counts as not installed.
            availableInstalled = AuthorizationHelper.INSTANCE.isRequiredQualerixAppInstalled(activity)
                    || AuthorizationHelper.INSTANCE.isRequiredHiQualerixInstalled(activity);
        } catch (Throwable t) {
            availableInstalled = false;
            t.getMessage();
        }
        // This path returns with the activity still marked pending. The dialog's dismiss listener
        // is the only other hook set here.
        if (!availableInstalled) {
            boolean zh;
            try {
                // The locale picks which app name the dialog shows. If the lookup fails, the
                // Chinese-locale name is used.
                zh = Locale.getDefault().getLanguage().startsWith("zh");
            } catch (Throwable t) {
                zh = true;
            }
            String appName = zh ? "Qualerix AI" : "Hi Qualerix";

            DialogBuilder builder = new DialogBuilder(activity);
            ((androidx.appcompat.app.e_2) builder.params).d =
                    LanguageStrings.localize(LanguageText.app, "手机官方授权应用未就绪");
            // Locale.ROOT keeps the formatting itself locale-neutral; %1$s receives appName.
            StringBuilder message = new StringBuilder(String.format(Locale.ROOT,
                    LanguageStrings.localize(LanguageText.app, "请在手机上安装或更新官方「%1$s」，再回来授权。"), appName));
            ((androidx.appcompat.app.e_2) builder.params).f = TextJoiner.appendLocalized(LanguageText.app,
                    "运动大师通过 Qualerix-L SDK 显示眼镜 HUD；眼镜端无需安装运动大师 APK。", message);
            builder.setPositiveButton(LanguageStrings.localize(LanguageText.app, "安装或更新手机应用"),
                    new DialogActionListener(activity, 16, appName));
            builder.setNegativeButton(LanguageStrings.localize(LanguageText.app, "取消"), null);
            ((androidx.appcompat.app.e_2) builder.params).o = new DialogDismissListener(0, activity);
            builder.show();
            return;
        }

        try {
            // Microphone mode requests the two default permissions plus MICROPHONE; otherwise the
            // shared default array is passed.
            GlassPermission[] perms = micmode? new GlassPermission[]{
                    GlassPermission.MEDIA,
                    GlassPermission.DEVICE_MANAGE,
                    GlassPermission.MICROPHONE
            }:requiredPermissions;
            Pair<Integer, Intent> startResult = AuthorizationHelper.INSTANCE.requestAuthorization(activity, perms, AUTH_REQUEST_CODE);
            // A null pair means no immediate result, and the activity stays pending until
            // onAuthResult runs.
            if (startResult == null) return;
            // An immediate result is handled at once; a null result code becomes 0.
            onAuthResult(activity, AUTH_REQUEST_CODE, startResult.first == null ? 0 : startResult.first, startResult.second);
        } catch (Throwable t) {
            // Removing the entry on failure lets the user try again right away.
            synchronized (pendingActivities) {
                pendingActivities.remove(activity);
            }
            Toast.makeText(activity, LanguageStrings.localize(LanguageText.app, "授权调起失败：") + t.getMessage(),
                    Toast.LENGTH_SHORT).show();
        }
    }

    public static boolean onAuthResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // Returns false for other request codes so the caller can pass the result on; true means
        // the result was consumed.
        if (requestCode != AUTH_REQUEST_CODE) return false;
        synchronized (pendingActivities) {
            // The pending entry is removed before parsing, so even a parse failure allows a new
            // attempt.
            pendingActivities.remove(activity);
        }
        AuthResult result;
        try {
            result = AuthorizationHelper.INSTANCE.parseAuthorizationResult(resultCode, data);
        } catch (Throwable t) {
            Toast.makeText(activity, LanguageStrings.localize(LanguageText.app, "授权解析失败"), Toast.LENGTH_SHORT).show();
            return true;
        }

        if (result instanceof AuthResult.AuthSuccess) {
            String token = ((AuthResult.AuthSuccess) result).getToken();
            // A success still counts as failure when the token is blank or a required permission
            // is missing. The token is cleared and the manager reset.
            if (token == null || token.trim().isEmpty() || !hasRequiredPermissions()) {
                clearToken(activity);
                HudSessionManager.factory.getInstance(activity).reset();
                Toast.makeText(activity, LanguageStrings.localize(LanguageText.app, "眼镜显示或设备状态权限未就绪，请重新授权"),
                        Toast.LENGTH_LONG).show();
                return true;
            }
            // commit() is synchronous and returns whether the write succeeded, so a failed save is
            // caught. Storing the version here keeps the next checkAuthorization from discarding
            // this token.
            boolean saved = getPrefs(activity).edit()
                    .putString(KEY_TOKEN, token).putLong(KEY_TOKEN_TIME, System.currentTimeMillis())
                    .putInt(KEY_PERMS_VERSION, PERMS_VERSION).commit();
            if (!saved) {
                clearToken(activity);
                Toast.makeText(activity, LanguageStrings.localize(LanguageText.app, "授权信息保存失败，请重试"),
                        Toast.LENGTH_LONG).show();
                return true;
            }
            Toast.makeText(activity, LanguageStrings.localize(LanguageText.app, "Qualerix 眼镜已授权"), Toast.LENGTH_SHORT).show();
            try {
                // A failed reconnect is ignored; the saved token stays for the next
                // checkAuthorization.
                HudSessionManager.factory.getInstance(activity).reconnectIfAllowed(token);
            } catch (Throwable ignored) {
            }
        } else if (result instanceof AuthResult.AuthFail) {
            clearToken(activity);
            HudSessionManager.factory.getInstance(activity).reset();
            Toast.makeText(activity, LanguageStrings.localize(LanguageText.app, "Qualerix 授权失败"), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(activity, LanguageStrings.localize(LanguageText.app, "已取消授权"), Toast.LENGTH_SHORT).show();
        }
        return true;
    }

    public static boolean hasRequiredPermissions() {
        try {
            for (GlassPermission permission : requiredPermissions) {
                if (!AuthorizationHelper.INSTANCE.hasGlassPermission(permission)) return false;
            }
            return true;
        } catch (Throwable t) {
            // Any exception from the permission query is reported as missing permissions.
            return false;
        }
    }

    public static void clearToken(Context context) {
        // Leaves perms_version in place, so clearing the token does not trigger the version
        // migration again.
        getPrefs(context).edit().remove(KEY_TOKEN).remove(KEY_TOKEN_TIME).apply();
    }

    public static SharedPreferences getPrefs(Context context) {
        // Uses the application context, so the preferences never hold on to an activity.
        return context.getApplicationContext().getSharedPreferences("fpsr_qualerix", Context.MODE_PRIVATE);
    }
}
