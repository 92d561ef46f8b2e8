/*
 * Handles taps on the profile page's menu rows. Each instance is bound to one PageFragment and a
 * fixed actionId, and onClick switches on it. Most branches build an Intent, either for an in-app
 * screen or for an external web page, and pass it to host.S. Id 1 runs a Bluetooth LE scan for
 * heart-rate straps inside a dialog, and shares one seen-set, scanner and callback among
 * HeartRateScanCallback, a delayed ActionRunnable and the dismiss handler. Id 3 either reports an
 * existing glasses connection, re-checks a stored authorization, or starts a new one.
 */
package app.ui4;

import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.relay_apk.push.PushSettingsActivity;
import com.example.relay_apk.ui.ActionRunnable;
import com.example.relay_apk.ui.DialogDismissHandler;
import com.example.relay_apk.ui.OpenSourceLicensesActivity;
import com.example.relay_apk.ui.PublicInfoActivity148;
import com.example.relay_apk.ui.SettingsActivity;
import com.example.relay_apk.ui.SubScreenActivity;

import compat.ColorResolver;
import app.device.GlassAuthHelper;
import app.device.HudSessionManager;
import app.i18n.LanguageStrings;
import app.i18n.LanguageText;
import app.journey.TextJoiner;
import app.ui.dialog.DialogBuilder;

import java.util.HashSet;
import java.util.WeakHashMap;

/**
 * "我的"页各菜单与动作的点击监听器，按 actionId 分派到对应的操作。
 */
public final class ProfileClickListener implements android.view.View.OnClickListener {
    /**
     * Selects the branch. Ids 0 and 5 open the same tickets sub-screen, ids 9 and 10 open the same
     * settings screen, and any id outside 0 to 10 opens push settings.
     */
    public final int actionId;
    public final app.ui4.PageFragment host;

    public ProfileClickListener(app.ui4.PageFragment host, int actionId) {
        this.actionId = actionId;
        this.host = host;
    }

    @Override
    public final void onClick(android.view.View v) {
        switch (actionId) {
            case 0 -> {
                    Intent intent = new Intent(host.O(), SubScreenActivity.class);
                    intent.putExtra("screen", "tickets");
                    host.S(intent);
                }
            case 1 -> { // 扫描并连接 BLE 心率带
                    PageFragment host = this.host;
                    Context ctx = host.O();
                    // The runtime BLUETOOTH_SCAN and BLUETOOTH_CONNECT permissions are checked
                    // only from API 31. Older versions go straight to the adapter check.
                    if (Build.VERSION.SDK_INT >= 31) {
                        int scanPermission = ctx.checkSelfPermission("android.permission.BLUETOOTH_SCAN");
                        int connectPermission = ctx.checkSelfPermission("android.permission.BLUETOOTH_CONNECT");
                        // 0 is PackageManager.PERMISSION_GRANTED. If either grant is missing, both
                        // permissions are requested with request code 190 and this tap ends
                        // without scanning.
                        if (scanPermission != 0 || connectPermission != 0) {
                            host.requestPermissions(
                                    new String[]{"android.permission.BLUETOOTH_SCAN",
                                            "android.permission.BLUETOOTH_CONNECT"}, 190);
                            return;
                        }
                    }
                    BluetoothManager bm = (BluetoothManager)
                            ctx.getSystemService(Context.BLUETOOTH_SERVICE);
                    // A missing Bluetooth service, a device without an adapter and a switched-off
                    // adapter all produce the same message.
                    if (bm == null || bm.getAdapter() == null || !bm.getAdapter().isEnabled()) {
                        TextJoiner.show(LanguageText.DEFAULT, "请先打开手机蓝牙", ctx, 1);
                        return;
                    }
                    LinearLayout box = new LinearLayout(ctx);
                    box.setOrientation(LinearLayout.VERTICAL);
                    TextView hint = new TextView(ctx);
                    hint.setText(LanguageStrings.translate(LanguageText.DEFAULT, "扫描中… 把心率带靠近手机"));
                    hint.setTextColor(ColorResolver.resolve(ctx, 2131034927));
                    hint.setPadding(host.dp(16.0F), host.dp(16.0F), host.dp(16.0F), host.dp(8.0F));
                    box.addView(hint);
                    LinearLayout list = new LinearLayout(ctx);
                    list.setOrientation(LinearLayout.VERTICAL);
                    box.addView(list);
                    DialogBuilder builder = new DialogBuilder(ctx);
                    String title = LanguageStrings.translate(LanguageText.DEFAULT, "扫描 BLE 心率带");
                    androidx.appcompat.app.e_2 params = (androidx.appcompat.app.e_2) builder.params;
                    params.d = title;
                    params.t = box;
                    builder.setNegativeButton(LanguageStrings.translate(LanguageText.DEFAULT, "关闭"), null);
                    // The dialog is created and shown before the scan starts, and the list inside
                    // it is handed to the scan callback. Its negative button has a null listener.
                    androidx.appcompat.app.i dlg = builder.create();
                    dlg.show();
                    BluetoothLeScanner sc = bm.getAdapter().getBluetoothLeScanner();
                    // Shared by the scan callback and the delayed runnable. It is a raw HashSet,
                    // so its element type is not fixed here.
                    HashSet seen = new HashSet<>();
                    HeartRateScanCallback cb = new HeartRateScanCallback(host, seen, ctx, sc, dlg, list);
                    // If startScan throws, the error text replaces the hint and the method returns
                    // before the 12-second task and the dismiss handler are registered. The dialog
                    // stays open.
                    try { sc.startScan(cb); } catch (Exception ex) {
                        hint.setText(LanguageStrings.translate(LanguageText.DEFAULT, "扫描失败: ") + ex.getMessage());
                        return;
                    }
                    // Posted on box, so it runs on the UI thread 12000 ms (12 s) after the scan
                    // starts. It receives the scanner, callback, seen set and hint.
                    box.postDelayed(new ActionRunnable(ctx, sc, cb, seen, hint), 12000L);
                    // The dismiss handler gets the same scanner and callback that were passed to
                    // startScan.
                    dlg.setOnDismissListener(new DialogDismissHandler(ctx, sc, cb, 2));
                }
            case 2 -> {
                    // Opens an external activities web page through a view intent, then shows a
                    // message about bulk-uploading exported .fit files through the app's import.
                    host.S(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://connect.garmin.com/modern/activities")));
                    Context ctx = host.O();
                    TextJoiner.show(LanguageText.DEFAULT,
                            "导出 .fit 文件后用应用的『导入跑步』批量上传",
                            ctx, 1);
                }
            case 3 -> { // 连接 Qualerix 眼镜
                    WeakHashMap sessions = GlassAuthHelper.pendingActivities;
                    // Any exception from the session lookup or the authorization helpers is caught
                    // and shown in a long toast with its message.
                    try {
                        Context appContext = host.O().getApplicationContext();
                        // An existing HUD connection only produces a confirmation toast.
                        // Otherwise, a stored token leads to checkAuthorization, and with no token
                        // startAuthorization is called with false.
                        if (HudSessionManager.Companion.get(appContext).isConnected()) {
                            Toast.makeText(host.O(), LanguageStrings.translate(LanguageText.DEFAULT, "Qualerix 眼镜已连接 ✓"),
                                    Toast.LENGTH_SHORT).show();
                        } else if (GlassAuthHelper.hasToken(host.O())) {
                            GlassAuthHelper.checkAuthorization(host.N());
                        } else {
                            GlassAuthHelper.startAuthorization(host.N(), false);
                        }
                    } catch (Exception e) {
                        Toast.makeText(host.O(), LanguageStrings.translate(LanguageText.DEFAULT, "Qualerix 连接失败: ") + e.getMessage(),
                                Toast.LENGTH_LONG).show();
                    }
                }
            case 4 -> host.S(new Intent(host.O(), PublicInfoActivity148.class));
            case 5 -> {
                    Intent intent = new Intent(host.O(), SubScreenActivity.class);
                    intent.putExtra("screen", "tickets");
                    host.S(intent);
                }
            // Ids 6 and 7 open the terms page and the privacy page through view intents.
            case 6 -> host.S(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://app.example/legal/terms")));
            case 7 -> host.S(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://app.example/legal/privacy")));
            case 8 -> host.S(new Intent(host.O(), OpenSourceLicensesActivity.class));
            case 9 -> host.S(new Intent(host.O(), SettingsActivity.class));
            case 10 -> host.S(new Intent(host.O(), SettingsActivity.class));
            default -> host.S(new Intent(host.O(), PushSettingsActivity.class));
        }
    }
}
