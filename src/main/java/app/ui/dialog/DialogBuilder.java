/*
 * Wraps one subject object, held in target, whose role is set by the constructor that built it;
 * index is a number whose meaning changes with that role, and kind is a tag that the JSON
 * callbacks read. Built from a Context, it collects alert-dialog settings through chained setters,
 * and buildDialog turns them into a dialog; create and show both call it. Built over a
 * FitnessDevicesFragment, it writes sensor status and search-progress text into that fragment's
 * views, but only while index still equals the fragment's scanSession. Over a byte array, index is
 * a read cursor for unsigned little-endian reads; over a bottom-sheet behavior, a click sets its
 * state. Each method casts target to the type it expects, so calling a method on an object built
 * for another role throws ClassCastException.
 */
package app.ui.dialog;

import app.ble.SensorType;
import app.ble.SensorUtil;

import app.plan.TaskRunnable;
import app.plan.RunSession;

import app.i18n.LanguageStrings;
import app.i18n.LanguageText;

import app.journey.TextJoiner;
import app.session.JsonCallback2;
import app.workout.Theme;
import app.ui4.FitnessDevicesFragment;
import app.accessibility.ViewCommand;

import compat.ColorResolver;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;


import com.example.relay_apk.R;
import com.example.relay_apk.ui.ActivityClickHandler;
import com.example.relay_apk.ui.DeviceStatusText;
import com.example.relay_apk.ui.DeferredUiTask2;
import com.example.relay_apk.ui.SessionViewModel2;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;

import org.json.JSONObject;

public class DialogBuilder implements JsonCallback2, ViewCommand {
    /**
     * The subject for this instance's role: an int array, byte array, ArrayList, Theme, dialog
     * settings object, bottom-sheet behavior, or a caller-supplied object such as a fragment,
     * RunSession or SessionViewModel2.
     */
    public final Object target;
    /** The dialog builder's settings (an androidx.appcompat.app.e_2), the target under that role. */
    public Object params;
    /**
     * Reused by role: a requested theme id, a byte cursor, a list position, a machine number, a
     * bottom-sheet state, a scan-session number, or a request number handed to posted tasks.
     */
    public int index;
    /**
     * Tag set by each constructor: 0 int array, 2 byte array, 4 dialog settings, 8 machine and
     * theme, 10 list. The two generic constructors take any value; only 3 is tested, in the JSON
     * callbacks.
     */
    public int kind;

    /**
     * Generic constructor; the caller picks kind, and the callbacks treat kind 3 as a RunSession
     * target and every other kind as a SessionViewModel2.
     */
    public DialogBuilder(int index, Object target, int kind) {
        this.kind = kind;
        this.index = index;
        this.target = target;
    }

    public DialogBuilder(Object session, int index, int kind) {
        this.kind = kind;
        this.target = session;
        this.index = index;
    }

    /**
     * Allocates a zeroed int array of cueCount slots and leaves index at 0; a negative count
     * throws NegativeArraySizeException.
     */
    public DialogBuilder(int cueCount) {
        this.kind = 0;
        this.target = new int[cueCount];
    }

    /**
     * Stores a machine and theme pair under kind 8 after two checks; index holds the machine
     * number.
     */
    public DialogBuilder(int machine, Theme theme) {
        this.kind = 8;
        if (machine == 0) {
            throw new IllegalArgumentException("machine is required");
        }
        // Accepts every pair except machine 1 with Theme.RIVER and machine 2 with Theme.FOREST;
        // those two pairs reach the throw below. For example, machine 3 with any theme is
        // accepted.
        if ((machine != 1 || theme != Theme.RIVER) && (machine != 2 || theme != Theme.FOREST)) {
            this.index = machine;
            this.target = theme;
            return;
        }
        throw new IllegalArgumentException("theme does not match machine");
    }

    /**
     * Wraps a list for sequential reading; index starts at 0, so hasMore is true exactly when the
     * list is non-empty.
     */
    public DialogBuilder(ArrayList target) {
        this.kind = 10;
        this.target = target;
    }

    /**
     * Null is rejected up front so readUnsignedByte can index the array without a null check;
     * index starts at 0 as the read cursor.
     */
    public DialogBuilder(byte[] target) {
        this.kind = 2;
        if (target == null) {
            throw new IllegalArgumentException("null bytes");
        }
        this.target = target;
    }

    public DialogBuilder(Context context) {
        // Resolves the default theme through the dialog helper before delegating, and the delegate
        // resolves the id once more.
        this(context, androidx.appcompat.app.i.i(context, 0));
    }

    public DialogBuilder(Context context, int themeResId) {
        this.kind = 4;
        // The resolved id themes the wrapper that the settings object is built on; that wrapper
        // later serves as the dialog's context in buildDialog and as the source of getText in the
        // int setters.
        int resolvedId = androidx.appcompat.app.i.i(context, themeResId);
        ContextThemeWrapper themed = new ContextThemeWrapper(context, resolvedId);
        this.target = new androidx.appcompat.app.e_2(themed);
        // params and target refer to the same settings object, so changes made through either are
        // seen by buildDialog.
        this.params = this.target;
        // Keeps the theme id exactly as the caller passed it, not the resolved one; buildDialog
        // hands this value to the dialog constructor.
        this.index = themeResId;
    }

    /**
     * Smooth ease between start and end: 0 at or below start, 1 at or above end, with zero slope
     * at both ends.
     */
    public static double smoothstep(double value, double start, double end) {
        // Normalises value into the range and clamps it, e.g. value 2.5, start 0, end 10 gives t
        // 0.25. With end equal to start the division yields infinity, clamped to 0 or 1, or NaN
        // when value also equals start, and NaN passes through the clamp.
        double t = Math.max(0.0, Math.min(1.0, (value - start) / (end - start)));
        // Cubic 3t² − 2t³; for t 0.25 this is 0.0625 × 2.5 = 0.15625, and for t 0.5 it gives
        // exactly 0.5.
        return t * t * (3.0 - 2.0 * t);
    }

    /**
     * Moves the bottom-sheet behavior held in target to the state stored in index.
     */
    @Override
    public boolean onClick(View view) {
        ((BottomSheetBehavior) this.target).setState(this.index);
        // Returning true reports the click as handled.
        return true;
    }

    /**
     * Copies every setting gathered by the setters into a new dialog and its controller; it does
     * not show the dialog.
     */
    public androidx.appcompat.app.i buildDialog() {
        androidx.appcompat.app.e_2 c2 = (androidx.appcompat.app.e_2) this.target;
        ContextThemeWrapper context = c2.a;
        int id = this.index;
        // Uses the same themed context the settings were built with, plus the theme id kept in
        // index.
        androidx.appcompat.app.i alertDialog = new androidx.appcompat.app.i(context, id);
        View view = c2.e;
        androidx.appcompat.app.h controller = alertDialog.f;
        // A custom title view replaces the plain title and icon entirely, so neither is applied
        // when one is set.
        if (view != null) {
            controller.w = view;
        } else {
            CharSequence title = c2.d;
            if (title != null) {
                controller.d = title;
                TextView textView = controller.u;
                if (textView != null) {
                    textView.setText(title);
                }
            }
            Drawable drawable = c2.c;
            if (drawable != null) {
                controller.s = drawable;
                ImageView imageView = controller.t;
                if (imageView != null) {
                    imageView.setVisibility(0);
                    controller.t.setImageDrawable(drawable);
                }
            }
        }
        CharSequence message = c2.f;
        if (message != null) {
            controller.e = message;
            TextView messageView = controller.v;
            if (messageView != null) {
                messageView.setText(message);
            }
        }
        CharSequence positiveButtonText = c2.g;
        if (positiveButtonText != null) {
            // Button ids -1, -2 and -3 are the positive, negative and neutral slots of
            // DialogInterface; a button exists only if its text was set.
            controller.c(-1, positiveButtonText, c2.h);
        }
        CharSequence negativeButtonText = c2.i;
        if (negativeButtonText != null) {
            controller.c(-2, negativeButtonText, c2.j);
        }
        CharSequence neutralButtonText = c2.k;
        if (neutralButtonText != null) {
            controller.c(-3, neutralButtonText, c2.l);
        }
        // A list is inflated only when items or a ready adapter was supplied.
        if (c2.q != null || c2.r != null) {
            android.widget.ListView listView = (android.widget.ListView) c2.b.inflate(controller.A, null);
            Object adapter;
            // In multi-choice mode a dedicated adapter is built over the items; otherwise a
            // supplied adapter wins over the plain items, and single-choice mode picks a different
            // row layout.
            if (c2.v) {
                adapter = new androidx.appcompat.app.b_2(c2, c2.a, controller.B, c2.q, listView);
            } else {
                int i = c2.w ? controller.C : controller.D;
                adapter = c2.r != null ? c2.r : new androidx.appcompat.app.g_2(c2.a, i, android.R.id.text1, c2.q);
            }
            controller.x = (ListAdapter) adapter;
            controller.y = c2.x;
            // A plain item-click listener takes precedence, so the second listener is attached
            // only when none was set.
            if (c2.s != null) {
                listView.setOnItemClickListener(new androidx.appcompat.app.c_2(c2, controller));
            } else if (c2.y != null) {
                listView.setOnItemClickListener(new androidx.appcompat.app.d_2(c2, listView, controller));
            }
            // setSingleChoiceItems sets the flag tested here, giving choice mode 1 (single); the
            // other flag gives mode 2 (multiple).
            if (c2.w) {
                listView.setChoiceMode(1);
            } else if (c2.v) {
                listView.setChoiceMode(2);
            }
            controller.f = listView;
        }
        // A custom content view is passed to the controller together with a false flag.
        View customView = c2.t;
        if (customView != null) {
            controller.g_3 = customView;
            controller.h = false;
        }
        // Cancelability also governs touch-outside cancel: it is turned on only when the dialog is
        // cancelable, and setNotCancelable clears the flag.
        alertDialog.setCancelable(c2.m);
        if (c2.m) {
            alertDialog.setCanceledOnTouchOutside(true);
        }
        // Cancel and dismiss listeners are always assigned, even when null, while the key listener
        // is set only if present.
        alertDialog.setOnCancelListener(c2.n);
        alertDialog.setOnDismissListener(c2.o);
        DialogInterface.OnKeyListener keyListener = c2.p;
        if (keyListener != null) {
            alertDialog.setOnKeyListener(keyListener);
        }
        return alertDialog;
    }

    /**
     * Only compares the position with the list size; nothing here advances index, so the caller
     * must move it between checks.
     */
    public boolean hasMore() {
        return this.index < ((ArrayList) this.target).size();
    }

    /**
     * Shows one device event in the fragment: heart-rate events update the fixed heart-rate row,
     * while every other sensor type gets its own row, created on the first event for its
     * deviceKey.
     */
    public void updateDevice(String deviceKey, String deviceName, SensorType sensorType, String state, String detail, boolean isPrimary) {
        FitnessDevicesFragment fragment = (FitnessDevicesFragment) this.target;
        // Drops events once the fragment is detached, when the list container is missing, or when
        // index no longer equals scanSession, so callbacks from an earlier scan cannot overwrite
        // the current one.
        if (!fragment.isAdded() || this.index != fragment.scanSession || fragment.deviceListContainer == null) {
            return;
        }
        // Heart-rate events always return from this block and never create a per-device row.
        if (sensorType == SensorType.HEART_RATE) {
            if ("SKIPPED".equals(state)) {
                return;
            }
            // CONNECTING and LIVE record the key as the active heart-rate device, which keeps the
            // remove button visible below.
            if ("CONNECTING".equals(state) || "LIVE".equals(state)) {
                ((FitnessDevicesFragment) this.target).activeSearchKey = deviceKey;
            }
            FitnessDevicesFragment statusFragment = (FitnessDevicesFragment) this.target;
            TextView textView = statusFragment.heartRateStatus;
            if (textView != null) {
                textView.setText(DeviceStatusText.appendDetail(deviceName, DeviceStatusText.describeStatus(LanguageText.resolveLanguage(statusFragment.requireContext()), sensorType.name(), state, detail)));
                FitnessDevicesFragment colorFragment = (FitnessDevicesFragment) this.target;
                // Colour rule shared with device rows: LIVE uses success, ERROR uses danger, and
                // any other state uses the brand colour.
                colorFragment.heartRateStatus.setTextColor(ColorResolver.getColor(colorFragment.requireContext(), "LIVE".equals(state) ? R.color.success : "ERROR".equals(state) ? R.color.danger : R.color.brand_neon));
            }
            View button = ((FitnessDevicesFragment) this.target).heartRateRemoveBtn;
            if (button != null) {
                // Hidden once removed, or when nothing is active and no heart-rate device is stored.
                button.setVisibility(("REMOVED".equals(state) || (((FitnessDevicesFragment) this.target).activeSearchKey == null && SensorUtil.INSTANCE.getHrsAddress(((FitnessDevicesFragment) this.target).requireContext()) == null)) ? 8 : 0);
                return;
            }
            return;
        }
        // Rows are looked up by deviceKey, so repeated events for one device update a single row
        // instead of adding new ones.
        FitnessDevicesFragment listFragment = (FitnessDevicesFragment) this.target;
        TextView statusView = (TextView) listFragment.cscCandidateMap.get(deviceKey);
        // First event for this key: builds a vertical layout with the status text and a remove
        // button, records both by key, and appends it to the container.
        if (statusView == null) {
            statusView = ((FitnessDevicesFragment) this.target).createStatusView();
            ((FitnessDevicesFragment) this.target).cscCandidateMap.put(deviceKey, statusView);
            LinearLayout linearLayout = new LinearLayout(((FitnessDevicesFragment) this.target).requireContext());
            linearLayout.setOrientation(1);
            linearLayout.addView(statusView);
            View removeButton = ((FitnessDevicesFragment) this.target).createRemoveButton(LanguageStrings.localize(LanguageText.app, "\u79fb\u9664\u8bbe\u5907"), new ActivityClickHandler(this, sensorType, deviceKey, 10));
            // The tag embeds the device key, so each remove button can be found by key.
            removeButton.setTag("device_remove_" + deviceKey);
            removeButton.setContentDescription(LanguageStrings.localize(LanguageText.app, "\u79fb\u9664 ") + deviceName + " " + sensorType.name());
            listFragment.cpsCandidates.put(deviceKey, removeButton);
            linearLayout.addView(removeButton);
            ((FitnessDevicesFragment) this.target).deviceListContainer.addView(linearLayout);
        }
        // The sensor label comes from the type name; types other than the four named ones fall
        // back to the generic exercise-sensor label.
        String typeName = sensorType.name();
        String sensorLabel = "HEART_RATE".equals(typeName) ? DeviceStatusText.chooseLocalized(LanguageText.resolveLanguage(((FitnessDevicesFragment) this.target).requireContext()), "\u5fc3\u7387", "Heart rate", "\u5fc3\u62cd\u6570", "Fréquence cardiaque") : "SMART_RING".equals(typeName) ? "Smart Ring" : "CSC".equals(typeName) ? DeviceStatusText.chooseLocalized(LanguageText.resolveLanguage(((FitnessDevicesFragment) this.target).requireContext()), "\u901f\u5ea6/\u8e0f\u9891 CSC", "Speed/cadence CSC", "\u901f\u5ea6・ケイデンス CSC", "Vitesse/cadence CSC") : "CPS".equals(typeName) ? DeviceStatusText.chooseLocalized(LanguageText.resolveLanguage(((FitnessDevicesFragment) this.target).requireContext()), "\u529f\u7387 CPS", "Power CPS", "\u30d1\u30ef\u30fc CPS", "Puissance CPS") : DeviceStatusText.chooseLocalized(LanguageText.resolveLanguage(((FitnessDevicesFragment) this.target).requireContext()), "\u8fd0\u52a8\u4f20\u611f\u5668", "Exercise sensor", "\u904b\u52d5\u30bb\u30f3\u30b5\u30fc", "Capteur sportif");
        String language = LanguageText.resolveLanguage(((FitnessDevicesFragment) this.target).requireContext());
        // Source note: a primary device reads 'Workout source' when LIVE and 'Verified source'
        // otherwise; a backup reads 'Connected backup on this page' when LIVE, 'Verified backup'
        // on FIRST_PACKET, and nothing in any other state.
        String sourceNote = isPrimary ? "LIVE".equals(state) ? DeviceStatusText.chooseLocalized(language, " \u00b7 \u8bad\u7ec3\u6765\u6e90", " \u00b7 Workout source", " \u00b7 運動データの取得元", " \u00b7 Source de la séance") : DeviceStatusText.chooseLocalized(language, " \u00b7 \u5df2\u9a8c\u8bc1\u6765\u6e90", " \u00b7 Verified source", " \u00b7 検証済みの取得元", " \u00b7 Source vérifiée") : "LIVE".equals(state) ? DeviceStatusText.chooseLocalized(language, " \u00b7 \u672c\u9875\u5df2\u8fde\u63a5\u5907\u7528", " \u00b7 Connected backup on this page", " \u00b7 この画面で接続中の予備機器", " \u00b7 Source de secours connectée sur cette page") : "FIRST_PACKET".equals(state) ? DeviceStatusText.chooseLocalized(language, " \u00b7 \u5df2\u9a8c\u8bc1\u5907\u7528", " \u00b7 Verified backup", " \u00b7 検証済みの予備機器", " \u00b7 Source de secours vérifiée") : "";
        String statusText = DeviceStatusText.describeStatus(LanguageText.resolveLanguage(((FitnessDevicesFragment) this.target).requireContext()), sensorType.name(), state, detail);
        // Row text is 'name · label note', a newline, then the described status, e.g. 'Pedal ·
        // Power CPS · Workout source' over the status line.
        TextJoiner.appendAndSet(new StringBuilder().append(deviceName).append(" · ").append(sensorLabel).append(sourceNote).append("\n"), statusText, statusView);
        statusView.setTextColor(ColorResolver.getColor(((FitnessDevicesFragment) this.target).requireContext(), "LIVE".equals(state) ? R.color.success : "ERROR".equals(state) ? R.color.danger : R.color.brand_neon));
        // The remove button stored for this key must be a TextView for this cast to succeed.
        TextView removeView = (TextView) ((FitnessDevicesFragment) this.target).cpsCandidates.get(deviceKey);
        if (removeView != null) {
            // The remove button shows only for LIVE, FIRST_PACKET, STALE and SUBSCRIBED;
            // CONNECTING, ERROR and unknown states hide it (8 is GONE, 0 is VISIBLE).
            removeView.setVisibility(("LIVE".equals(state) || "FIRST_PACKET".equals(state) || "STALE".equals(state) || "SUBSCRIBED".equals(state)) ? 0 : 8);
        }
        // For the primary device the summary view is also refreshed, CSC into cadenceStatus and
        // other types into powerStatus, then the fragment's sensor controls are updated.
        if (isPrimary) {
            FitnessDevicesFragment sourceFragment = (FitnessDevicesFragment) this.target;
            TextView sourceView;
            if (sensorType == SensorType.HEART_RATE) {
                sourceView = sourceFragment.heartRateStatus;
            } else {
                sourceView = sensorType == SensorType.CSC ? sourceFragment.cadenceStatus : sourceFragment.powerStatus;
            }
            if (sourceView != null) {
                // The CSC summary lists the stored wheel and cadence device names, with a waiting
                // label for an empty name; both names must be non-null, since isEmpty is called on
                // them.
                if (sensorType == SensorType.CSC) {
                    String wheelName = SensorUtil.INSTANCE.getWheelName(((FitnessDevicesFragment) this.target).requireContext());
                    String cadenceName = SensorUtil.INSTANCE.getCadenceName(((FitnessDevicesFragment) this.target).requireContext());
                    TextJoiner.appendAndSet(new StringBuilder().append(LanguageStrings.localize(LanguageText.app, "轮速 ")).append(wheelName.isEmpty() ? LanguageStrings.localize(LanguageText.app, "待连接") : wheelName).append(LanguageStrings.localize(LanguageText.app, " · 踏频 ")), cadenceName.isEmpty() ? LanguageStrings.localize(LanguageText.app, "待连接") : cadenceName, sourceView);
                } else {
                    sourceView.setText(DeviceStatusText.appendDetail(deviceName, statusText));
                }
            }
            ((FitnessDevicesFragment) this.target).updateSensorControls();
        }
    }

    /**
     * Turns a raw search-progress message into localized text for the heart-rate search status
     * view, under the same detach and scan-session guard as updateDevice.
     */
    public void showStatus(String message) {
        TextView textView;
        FitnessDevicesFragment fragment = (FitnessDevicesFragment) this.target;
        if (!fragment.isAdded() || this.index != fragment.scanSession || (textView = fragment.heartRateSearchStatus) == null) {
            return;
        }
        String language = LanguageText.resolveLanguage(fragment.requireContext());
        // Null becomes an empty string, which matches no pattern and ends in the generic searching
        // text.
        String status = message != null ? message : "";
        // Messages matching the open-candidate pattern keep only their captured count; Locale.ROOT
        // keeps the inserted numbers from being reformatted by locale.
        Matcher matcher = DeviceStatusText.OPEN_CANDIDATE_COUNT.matcher(status);
        if (matcher.matches()) {
            status = String.format(Locale.ROOT, DeviceStatusText.chooseLocalized(language, "发现 %s 台候选，继续搜索中", "Found %s candidate devices; continuing search", "候補を%s台検出・検索を継続中", "%s appareils candidats trouvés ; recherche en cours"), matcher.group(1));
        } else {
            Matcher summaryMatcher = DeviceStatusText.FULL_CANDIDATE_SUMMARY.matcher(status);
            if (summaryMatcher.matches()) {
                status = String.format(Locale.ROOT, DeviceStatusText.chooseLocalized(language, "候选 %s 台 · 服务 %s 项 · 连接槽位 %s/%s · 未尝试 %s 项", "%s candidates · %s services · connection slots %s/%s · %s not attempted", "候補%s台・サービス%s件・接続枠%s/%s・未試行%s件", "%s candidats · %s services · connexions %s/%s · %s non tentées"), summaryMatcher.group(1), summaryMatcher.group(2), summaryMatcher.group(3), summaryMatcher.group(4), summaryMatcher.group(5));
                // An optional sixth group in the summary pattern adds the slots-full note; the
                // five counts are always inserted.
                if (summaryMatcher.group(6) != null) {
                    status = status.concat(DeviceStatusText.chooseLocalized(language, "；槽位已满，失败或无有效数据后会继续尝试", "; slots are full; queued devices are tried after a failed or silent connection", "。接続枠は満杯です。失敗または有効データがない場合に次の候補を試します。", " ; connexions complètes, les candidats suivants seront essayés après un échec ou une absence de données"));
                }
            } else if (status.equals("蓝牙扫描/连接权限未授权")) {
                status = DeviceStatusText.chooseLocalized(language, "请允许蓝牙扫描和连接权限", "Allow Bluetooth scan and connect permissions", "Bluetoothの検索と接続を許可してください", "Autorisez la recherche et la connexion Bluetooth");
            } else if (status.equals("请打开手机蓝牙后重试")) {
                status = DeviceStatusText.chooseLocalized(language, "请开启手机蓝牙后重试", "Turn on phone Bluetooth and retry", "Bluetoothをオンにして再試行してください", "Activez le Bluetooth et réessayez");
            } else if (status.startsWith("扫描失败（") || status.equals("无法启动设备搜索 · 检查蓝牙及系统权限")) {
                status = DeviceStatusText.chooseLocalized(language, "搜索未完成，请检查蓝牙与权限后重试", "Search did not complete. Check Bluetooth and permissions, then retry.", "検索を完了できません。Bluetoothと権限を確認して再試行してください。", "Recherche incomplète ; vérifiez Bluetooth et les autorisations, puis réessayez.");
            } else if (status.equals("未发现运动传感器；请唤醒设备，Smart Ring 也可使用下方主动搜索")) {
                status = DeviceStatusText.chooseLocalized(language, "未发现运动传感器，请唤醒自己的设备后重试；Smart Ring可使用专用入口", "No exercise sensor found. Wake your device and retry; Smart Ring has a separate entry.", "運動センサーは見つかりません。自分の機器を起動して再試行してください。Smart Ringには専用の入口があります。", "Aucun capteur sportif trouvé. Réveillez votre appareil et réessayez ; Smart Ring dispose d’une entrée dédiée.");
            } else {
                // Any message not recognised above, including the empty one, is replaced by the
                // generic searching text, so its original wording is not shown.
                status = DeviceStatusText.chooseLocalized(language, "正在搜索运动传感器，名称不代表已验证", "Searching exercise sensors; a name does not prove compatibility", "運動センサーを検索中です。名前だけでは互換性を確認できません。", "Recherche de capteurs sportifs ; le nom ne prouve pas la compatibilité.");
            }
        }
        textView.setText(status);
    }

    /**
     * Clears the cancelable flag, which also prevents buildDialog from enabling cancel on touch
     * outside.
     */
    public DialogBuilder setNotCancelable() {
        ((androidx.appcompat.app.e_2) this.target).m = false;
        return this;
    }

    /**
     * Sets the same item and listener fields as setSingleChoiceItems, so whichever runs last wins,
     * and it does not clear the single-choice flag.
     */
    public DialogBuilder setItems(CharSequence[] items, DialogInterface.OnClickListener onClickListener) {
        androidx.appcompat.app.e_2 alertController = (androidx.appcompat.app.e_2) this.target;
        alertController.q = items;
        alertController.s = onClickListener;
        return this;
    }

    /**
     * The int overloads resolve text through the themed context at call time, not when the dialog
     * is built.
     */
    public DialogBuilder setNegativeButton(int textId, DialogInterface.OnClickListener onClickListener) {
        androidx.appcompat.app.e_2 alertController = (androidx.appcompat.app.e_2) this.target;
        alertController.i = alertController.a.getText(textId);
        alertController.j = onClickListener;
        return this;
    }

    public DialogBuilder setNegativeButton(CharSequence text, DialogInterface.OnClickListener onClickListener) {
        androidx.appcompat.app.e_2 alertController = (androidx.appcompat.app.e_2) this.target;
        alertController.i = text;
        alertController.j = onClickListener;
        return this;
    }

    public DialogBuilder setNeutralButton(int textId, DialogInterface.OnClickListener onClickListener) {
        androidx.appcompat.app.e_2 alertController = (androidx.appcompat.app.e_2) this.target;
        alertController.k = alertController.a.getText(textId);
        alertController.l = onClickListener;
        return this;
    }

    public DialogBuilder setNeutralButton(CharSequence text, DialogInterface.OnClickListener onClickListener) {
        androidx.appcompat.app.e_2 alertController = (androidx.appcompat.app.e_2) this.target;
        alertController.k = text;
        alertController.l = onClickListener;
        return this;
    }

    public DialogBuilder setPositiveButton(int textId, DialogInterface.OnClickListener onClickListener) {
        androidx.appcompat.app.e_2 alertController = (androidx.appcompat.app.e_2) this.target;
        alertController.g = alertController.a.getText(textId);
        alertController.h = onClickListener;
        return this;
    }

    public DialogBuilder setPositiveButton(CharSequence text, DialogInterface.OnClickListener onClickListener) {
        androidx.appcompat.app.e_2 alertController = (androidx.appcompat.app.e_2) this.target;
        alertController.g = text;
        alertController.h = onClickListener;
        return this;
    }

    /**
     * checkedItem becomes the list's initially checked position, and the single-choice flag
     * switches buildDialog to the single-choice layout and mode.
     */
    public DialogBuilder setSingleChoiceItems(CharSequence[] items, int checkedItem, DialogInterface.OnClickListener onClickListener) {
        androidx.appcompat.app.e_2 alertController = (androidx.appcompat.app.e_2) this.target;
        alertController.q = items;
        alertController.s = onClickListener;
        alertController.x = checkedItem;
        alertController.w = true;
        return this;
    }

    /**
     * Every setter returns this so calls can be chained before create or show.
     */
    public DialogBuilder setTitle(int titleId) {
        androidx.appcompat.app.e_2 alertController = (androidx.appcompat.app.e_2) this.target;
        alertController.d = alertController.a.getText(titleId);
        return this;
    }

    public DialogBuilder setTitle(CharSequence title) {
        ((androidx.appcompat.app.e_2) this.target).d = title;
        return this;
    }

    public DialogBuilder setMessage(CharSequence message) {
        ((androidx.appcompat.app.e_2) this.target).f = message;
        return this;
    }

    /**
     * Each call builds a new dialog from the current settings, so later setter calls affect only
     * dialogs built afterwards.
     */
    public androidx.appcompat.app.i create() {
        return buildDialog();
    }

    /**
     * Builds a dialog, shows it immediately, and returns it so the caller can dismiss it later.
     */
    public androidx.appcompat.app.i show() {
        androidx.appcompat.app.i dialog = buildDialog();
        dialog.show();
        return dialog;
    }

    /**
     * Hands a failure to the target's handler instead of acting here, so the follow-up runs on the
     * thread that handler posts to.
     */
    @Override
    public void onError(String message) {
        // Kind 3 means a RunSession target: code 1 marks failure and carries the message.
        switch (kind) {
            case 3:
                {
                    ((RunSession) target).handler.post(new TaskRunnable(index, 1, this, message));
                    return;
                }
            // Any other kind treats target as a SessionViewModel2; failure and success share code
            // 7 and differ only in the payload, which is null for a failure.
            default:
                {
                    ((SessionViewModel2) target).handler.post(new DeferredUiTask2(index, 7, this, null));
                    return;
                }
        }
    }

    /**
     * Mirrors onError: a RunSession target gets code 2 with the JSON result, and any other target
     * gets code 7 with it.
     */
    @Override
    public void onSuccess(JSONObject result) {
        switch (kind) {
            case 3:
                {
                    ((RunSession) target).handler.post(new TaskRunnable(index, 2, this, result));
                    return;
                }
            default:
                {
                    ((SessionViewModel2) target).handler.post(new DeferredUiTask2(index, 7, this, result));
                    return;
                }
        }
    }

    // Little-endian: low byte first.
    public int readUnsignedShort() {
        // The left call runs first because Java evaluates operands left to right, and << binds
        // tighter than |; bytes 0x34 then 0x12 give 0x1234, which is 4660.
        return readUnsignedByte() | readUnsignedByte() << 8;
    }

    /**
     * Reads the next byte at the cursor and advances it; callers rely on this order to walk the
     * array.
     */
    public int readUnsignedByte() {
        int position = this.index;
        byte[] bytes = (byte[]) this.target;
        // Reading past the end throws instead of returning a value; if this happens on a short's
        // second byte, the cursor has already moved past the first one.
        if (position >= bytes.length) {
            throw new IllegalArgumentException("truncated at " + this.index);
        }
        this.index = position + 1;
        // Masking with 0xff turns a signed byte into 0 to 255, e.g. byte -1 becomes 255.
        return bytes[position] & 0xff;
    }
}
