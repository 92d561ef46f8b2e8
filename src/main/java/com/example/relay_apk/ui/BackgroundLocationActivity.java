/*
 * Shows a screen that explains background precise location and reports whether it is granted. The
 * status line and request button texts are recomputed from the live permission state on every
 * resume and whenever the prompt with request code 4207 returns. The static helpers treat
 * background access as granted below API 29, where the platform has no separate background
 * permission. onCreate must run before refreshStatus, because it creates the statusText and
 * requestButton fields that refreshStatus writes to.
 */
package com.example.relay_apk.ui;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.l_2;

import com.example.relay_apk.App;

import app.i18n.LanguageStrings;
import app.i18n.LanguageText;
import app.compat.PermissionChecker;
import app.journey.TextJoiner;

public class BackgroundLocationActivity extends l_2 {
    public static final int NONE = 0;

    public TextView statusText;

    public Button requestButton;

    /**
     * Below API 29 this returns true without any check, so every caller sees background access as
     * granted on those systems.
     */
    public static boolean isBackgroundLocationGranted(Context context) {
        return Build.VERSION.SDK_INT < 29
            || PermissionChecker.check(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    public static String getLocationPermissionStatus(Context context) {
        boolean fine = PermissionChecker.check(context, Manifest.permission.ACCESS_FINE_LOCATION)
            == PackageManager.PERMISSION_GRANTED;
        // The extra API 29 test is needed because isBackgroundLocationGranted is always true below
        // 29, so without it an older system would wrongly report background allowed while precise
        // location is not.
        if (!fine) {
            return isBackgroundLocationGranted(context) && Build.VERSION.SDK_INT >= 29
                ? "后台已允许，精确位置未允许"
                : "先允许精确位置";
        }
        // When precise location is granted on API 28 or lower, the status says it is allowed and
        // that this system has no separate background setting.
        if (Build.VERSION.SDK_INT < 29) return "已允许（本系统不单独设置后台权限）";
        return isBackgroundLocationGranted(context) ? "已允许精确位置" : "尚未选择始终允许";
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout content = RunShareHelper.buildTrainerLayout(this, LanguageStrings.localize(LanguageText.app, 
            "后台精确定位"));
        ViewGroup panel = RunShareHelper.addScrollSection(this, content);
        statusText = RunShareHelper.makeTextLine(this, 18, "");
        statusText.setTag("background_location_status");
        panel.addView(statusText);
        panel.addView(RunShareHelper.makeTextLine(this, 16, 
                LanguageStrings.localize(LanguageText.app, 
                        "运动大师在你主动开启的运动记录、路线导航中，需要在锁屏或切换应用时继续获取位置，")
                        + LanguageStrings.localize(LanguageText.app, 
                        "用于记录路线、距离和显示眼镜导航。开启权限不会自动开始运动。")));
        CharSequence backgroundLabel = null;
        // From API 30, the system supplies its own wording for the background option, so the
        // instructions match the settings screen; a null or empty label falls back to the fixed
        // text.
        if (Build.VERSION.SDK_INT >= 30) {
            backgroundLabel = getPackageManager().getBackgroundPermissionOptionLabel();
        }
        String optionText = backgroundLabel != null && backgroundLabel.length() > 0
            ? backgroundLabel.toString()
            : "始终允许";
        String settingsText = LanguageStrings.localize(LanguageText.app, "先允许精确位置，再单独开启后台定位。");
        if (Build.VERSION.SDK_INT >= 30) {
            // The prefix ends with an opening quote and the suffix starts with the closing quote,
            // so optionText sits between them in the settings path.
            settingsText += TextJoiner.appendLocalized(LanguageText.app,
                            "”；若有“使用精确位置”开关，请同时开启。",
                            new StringBuilder()
                                    .append(LanguageStrings.localize(LanguageText.app, 
                                    "\n进入应用设置 → 权限 → 位置，选择“"))
                                    .append(optionText));
        } else if (Build.VERSION.SDK_INT == 29) {
            settingsText += LanguageStrings.localize(LanguageText.app, 
                "\n在下一次定位授权中选择“始终允许”。");
        } else {
            settingsText += LanguageStrings.localize(LanguageText.app, 
                "\n当前系统不单独提供后台位置开关，允许精确位置即可。");
        }
        panel.addView(RunShareHelper.makeTextLine(this, 16,
            settingsText
                + LanguageStrings.localize(LanguageText.app, 
                "\n若系统不再弹出授权，请使用下方“应用权限与电池设置”。")
                + LanguageStrings.localize(LanguageText.app, 
                "\n\n在手机页面开始运动，确认录制通知；"
                        + "电池设置选择允许后台运行或无限制。")
                + LanguageStrings.localize(LanguageText.app, 
                "\n可以暂不开启后台权限，继续使用应用。"
                        + "设置返回后会重新检查实际授权。")));

        // The button starts with empty text; refreshStatus fills it in from onResume, which runs
        // after onCreate. Each of the three buttons gets a LocationPermissionTask with its own
        // index: 0, 1 or 2.
        requestButton = RunShareHelper.makeButton(this, "", new LocationPermissionTask(this, 0));
        requestButton.setTag("background_location_request");
        panel.addView(requestButton);
        panel.addView(RunShareHelper.makeButton(this, LanguageStrings.localize(LanguageText.app, 
                "应用权限与电池设置"),
            new LocationPermissionTask(this, 1)));
        Button skipButton = RunShareHelper.makeButton(this, LanguageStrings.localize(LanguageText.app, "暂不开启，返回"),
            new LocationPermissionTask(this, 2));
        skipButton.setTag("background_location_skip");
        panel.addView(skipButton);
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 4207 is the request code of the location permission prompt.
        if (requestCode == 4207) refreshStatus();
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Returning from system settings gives no permission callback, so the state is checked
        // again here.
        refreshStatus();
    }

    public final void openAppSettings() {
        try {
            // Opens this app's details page in system settings; if no activity handles that
            // intent, a long toast gives the path to follow by hand.
            startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + getPackageName())));
        } catch (ActivityNotFoundException ignored) {
            Toast.makeText(this, 
                    LanguageStrings.localize(LanguageText.app, 
                    "请打开系统设置 → 运动大师 → 权限 → 位置"), Toast.LENGTH_LONG).show();
        }
    }

    public final void refreshStatus() {
        statusText.setText(LanguageStrings.localize(LanguageText.app, "后台定位：")
                + getLocationPermissionStatus(this));
        boolean fine = PermissionChecker.check(this, Manifest.permission.ACCESS_FINE_LOCATION)
            == PackageManager.PERMISSION_GRANTED;
        App app = LanguageText.app;
        // With precise location denied, the label asks for it. With it granted and background
        // granted (always so below API 29), the label offers to view settings; otherwise it offers
        // to turn on background location.
        String buttonText = !fine ? "允许精确位置"
            : isBackgroundLocationGranted(this) ? "查看定位设置" : "开启后台定位";
        requestButton.setText(LanguageStrings.localize(app, buttonText));
    }

}
