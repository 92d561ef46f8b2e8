/*
 * Bundles several UI-thread jobs into one Runnable. Each job is chosen by kind and reads its
 * inputs from seven untyped slots. Each typed constructor fixes its kind and fills the slots in
 * its own order. The eight-argument constructor takes the kind explicitly and serves kinds 0 and
 * 3. run() casts the slots back according to kind. Kinds 1 and 2 work as a pair on a bike's tire
 * history: kind 1 requests a page of 50 events at the offset held in a shared int[1], and kind 2
 * renders a page and advances that offset. The other kinds handle a consent check, device status
 * text, a push action button and a heart-rate device row.
 */
package com.example.relay_apk.ui;

import app.i18n.LocalizedText;
import android.app.Dialog;
import android.bluetooth.le.BluetoothLeScanner;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.coach.GuidePlan;
import app.jaldaren.session.JaldaRenManager;
import app.device.GlassAuthHelper;
import app.device.HudSessionManager;
import app.i18n.LanguageStrings;
import app.i18n.LanguageText;
import app.relay.poll.RelayCallback;
import app.session.Account;
import app.session.CoachApiClient;
import app.session.SessionManager;
import app.ui4.HeartRateScanCallback;
import app.vehicle.VehicleCodec;
import compat.ColorResolver;
import push.PushStateStore;

import com.example.relay_apk.push.PushOpenActivity;
import com.example.relay_apk.push.PushReceiveWorker;

import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

import org.json.JSONArray;
import org.json.JSONObject;

public final class UiUpdateTask implements Runnable {
    /**
     * The same slot holds different types under different kinds, so the casts in run() must match
     * the constructor used.
     */
    public final int kind;
    public final Object target;
    public final Object dialog;
    public final Object data;
    public final Object view;
    public final Object extra;
    public final Object payload;
    public final Object container;

    public UiUpdateTask(GuidePlan target, androidx.appcompat.app.i dialog, JSONArray data, LinearLayout view,
                 int[] extra, TextView payload, Button container) {
        this.kind = 2;
        this.target = target;
        this.dialog = dialog;
        this.data = data;
        this.view = view;
        this.extra = extra;
        this.payload = payload;
        this.container = container;
    }

    /**
     * The slots are swapped here: the push id goes to view, the body text to extra, the push JSON
     * to dialog and the layout to container. Case 4 reads them back in exactly this arrangement.
     */
    public UiUpdateTask(PushOpenActivity target, PushStateStore data, JSONObject payload, String jsonObject,
                 String dialog, JSONObject container, LinearLayout view) {
        this.kind = 4;
        this.target = target;
        this.data = data;
        this.payload = payload;
        this.view = jsonObject;
        this.extra = dialog;
        this.dialog = container;
        this.container = view;
    }

    public UiUpdateTask(BikesActivity target, androidx.appcompat.app.i dialog, Button data, TextView view,
                 JSONObject payload, int[] extra, LinearLayout container) {
        this.kind = 1;
        this.target = target;
        this.dialog = dialog;
        this.data = data;
        this.view = view;
        this.payload = payload;
        this.extra = extra;
        this.container = container;
    }

    /**
     * The argument order differs from the field order. Case 0 expects an activity in data, a
     * SessionManager in view, an Account in extra and a Runnable in container. Case 3 expects
     * TextView[1] arrays in extra, dialog, payload and container.
     */
    public UiUpdateTask(Object target, Object data, Object view, Object extra,
                 Object dialog, Object payload, Object container, int kind) {
        this.kind = kind;
        this.target = target;
        this.data = data;
        this.view = view;
        this.extra = extra;
        this.dialog = dialog;
        this.payload = payload;
        this.container = container;
    }

    /**
     * The second argument is stored in data and the third in view. The default case reads data as
     * the device address and view as the device name.
     */
    public UiUpdateTask(HeartRateScanCallback target, String address, String data, Context view, BluetoothLeScanner extra, androidx.appcompat.app.i payload, LinearLayout dialog) {
        this.kind = 5;
        this.target = target;
        this.data = address;
        this.view = data;
        this.extra = view;
        this.payload = extra;
        this.dialog = payload;
        this.container = dialog;
    }

    @Override
    public final void run() {
        int i = 0;
        switch (kind) {
            case 0: {
                JSONObject update = (JSONObject) payload;
                RelayCallback targetCallback = (RelayCallback) target;
                androidx.appcompat.app.l_2 activity = (androidx.appcompat.app.l_2) data;
                SessionManager session = (SessionManager) view;
                Account account = (Account) extra;
                // A dead activity only dismisses the dialog.
                boolean alive = AiSharingUtils.isActivityAlive(activity, session, account);
                androidx.appcompat.app.AppCompatDialog dialog = (androidx.appcompat.app.i) this.dialog;
                if (!alive) {
                    dialog.dismiss();
                } else {
                    try {
                        // Any consent version other than 1, or a payload that cannot be parsed,
                        // shows the data notice and leaves the dialog open.
                        if (AiSharingUtils.parseConsentVersion(update, account) != 1) {
                            targetCallback.showDataNotice();
                            return;
                        }
                    } catch (IllegalArgumentException e) {
                        targetCallback.showDataNotice();
                        return;
                    }
                    dialog.dismiss();
                    // Liveness is checked again after the dismiss, so the follow-up in container
                    // runs only on a screen that is still alive.
                    if (AiSharingUtils.isActivityAlive(activity, session, account)) {
                        ((Runnable) container).run();
                    }
                }
                return;
            }
            case 1: {
                BikesActivity activity = (BikesActivity) target;
                androidx.appcompat.app.i dialog = (androidx.appcompat.app.i) this.dialog;
                Button button = (Button) data;
                TextView text = (TextView) view;
                JSONObject payload = (JSONObject) this.payload;
                int[] counter = (int[]) extra;
                LinearLayout container = (LinearLayout) this.container;
                // Nothing happens once the session is invalid or the dialog has closed.
                if (!activity.checkSession() || !dialog.isShowing()) return;
                // The load-more button stays disabled until case 2 re-enables it, which prevents
                // overlapping page requests.
                button.setEnabled(false);
                text.setText(LanguageStrings.localize(LanguageText.app, "\u6b63\u5728\u8bfb\u53d6\u8f66\u80ce\u5386\u53f2\u2026"));
                CoachApiClient api = activity.api;
                // counter[0] is the offset. For example, after one full page the next request asks
                // for offset=50 with limit=50.
                String path = "/me/bikes/" + payload.optLong("id") + "/tire-events?limit=50&offset=" + counter[0];
                Account session = activity.session;
                api.getWithOwnerResult(path, session.userId, session.token,
                        new GuidePlan(activity, dialog, container, counter, text, button));
                return;
            }
            case 2: {
                GuidePlan guide = (GuidePlan) target;
                Dialog dialog = (androidx.appcompat.app.i) this.dialog;
                JSONArray records = (JSONArray) data;
                LinearLayout list = (LinearLayout) view;
                int[] counter = (int[]) extra;
                TextView text = (TextView) payload;
                Button container = (Button) this.container;
                BikesActivity activity = (BikesActivity) guide.source;
                if (!activity.checkSession() || !dialog.isShowing()) return;
                for (i = 0; i < records.length(); i++) {
                    JSONObject rec = records.optJSONObject(i);
                    // Entries that are not objects get no card, but they still count toward the
                    // offset below because it adds records.length().
                    if (rec == null) continue;
                    ViewGroup group = RunShareHelper.addCard((BikesActivity) guide.source, list);
                    BikesActivity a2 = (BikesActivity) guide.source;
                    String kind = BikesActivity.mapLabel(rec.optString("kind"), VehicleCodec.recordKinds, BikesActivity.SERVICE_TYPES);
                    String when = "\u65f6\u95f4\u672a\u77e5";
                    try {
                        // recorded_at must be an ISO offset date-time. It is converted to the
                        // device's zone and printed as month-day hour:minute. Any parse failure
                        // keeps the fallback text.
                        when = OffsetDateTime.parse(rec.optString("recorded_at"))
                                .atZoneSameInstant(ZoneId.systemDefault())
                                .format(DateTimeFormatter.ofPattern("MM-dd HH:mm"));
                    } catch (RuntimeException ignored) {}
                    String timeLine = kind + " \u00b7 " + when;
                    group.addView(RunShareHelper.makeTextLine(a2, 15, timeLine));
                    a2 = (BikesActivity) guide.source;
                    String body = "\u524d\u80ce " + BikesActivity.describeValue("front_pressure", rec)
                            + " \u00b7 "
                            + BikesActivity.mapLabel(rec.optString("front_condition"), VehicleCodec.conditions, BikesActivity.CONDITION_LABELS)
                            + "\n\u540e\u80ce " + BikesActivity.describeValue("rear_pressure", rec)
                            + " \u00b7 "
                            + BikesActivity.mapLabel(rec.optString("rear_condition"), VehicleCodec.conditions, BikesActivity.CONDITION_LABELS);
                    group.addView(RunShareHelper.makeTextLine(a2, 14, body));
                    a2 = (BikesActivity) guide.source;
                    // The odometer_m value is passed through formatSeconds and the result gets a "
                    // km" suffix.
                    String odometerLine = BikesActivity.formatSeconds(rec.optLong("odometer_m"))
                            + " km \u00b7 \u68c0\u67e5\u65f6\u91cc\u7a0b";
                    group.addView(RunShareHelper.makeTextLine(a2, 13, odometerLine));
                    String notes = rec.optString("notes", "");
                    // An absent or empty notes field adds no fourth line.
                    if (notes.isEmpty()) continue;
                    a2 = (BikesActivity) guide.source;
                    notes = rec.optString("notes");
                    group.addView(RunShareHelper.makeTextLine(a2, 13, notes));
                }
                i = counter[0];
                // Adds this page to the running total. For example, 50 shown plus a page of 20
                // gives 70. A total of 0 selects the empty-state text.
                counter[0] = i + records.length();
                i = counter[0];
                String label;
                if (i == 0) {
                    label = LanguageStrings.localize(LanguageText.app, "\u8fd8\u6ca1\u6709\u8f66\u80ce\u8bb0\u5f55\u3002\u8fd4\u56de\u540e\u9009\u62e9\u300c\u8bb0\u5f55\u8f66\u80ce\u300d\u3002");
                } else {
                    StringBuilder builder = new StringBuilder()
                            .append(LanguageStrings.localize(LanguageText.app, "\u5df2\u663e\u793a ")).append(counter[0]);
                    label = LocalizedText.appendLocalized(LanguageText.app, " \u6761\u771f\u5b9e\u8bb0\u5f55 \u00b7 \u6700\u8fd1\u5728\u524d", builder);
                }
                text.setText(label);
                container.setText(LanguageStrings.localize(LanguageText.app, "\u52a0\u8f7d\u66f4\u591a"));
                container.setEnabled(true);
                // A full page means more records may follow
                container.setVisibility(records.length() == 50 ? 0 : 8);
                return;
            }
            case 3: {
                JaldaRenManager ciq = (JaldaRenManager) data;
                HudSessionManager hud = (HudSessionManager) view;
                RunActivity activity = (RunActivity) target;
                boolean hasDevice;
                String connectedName, primaryName;
                boolean hudReady, hudAcked, hasToken;
                // Each device query is wrapped so that a throwing call counts as disconnected, or
                // as no name.
                try {
                    hasDevice = ciq.hasConnectedDevice();
                } catch (Throwable t) {
                    hasDevice = false;
                }
                try {
                    connectedName = ciq.getConnectedDeviceName();
                } catch (Throwable t) {
                    connectedName = null;
                }
                try {
                    primaryName = ciq.getPrimaryDeviceName();
                } catch (Throwable t) {
                    primaryName = null;
                }
                try {
                    hudReady = hud.isReady();
                } catch (Throwable t) {
                    hudReady = false;
                }
                // The acknowledgement is queried only when the HUD reports ready. Otherwise it
                // stays false.
                hudAcked = false;
                if (hudReady) {
                    try {
                        hudAcked = hud.isHudAcked();
                    } catch (Throwable t) {}
                }
                hasToken = GlassAuthHelper.hasToken(activity);
                TextView[] connectionTexts = (TextView[]) extra;
                // When a device is connected, the text is a prefix plus its name, or a fallback
                // string if the name is null. Otherwise one of two strings is chosen by whether a
                // primary device name exists.
                connectionTexts[0].setText(hasDevice
                        ? activity.getString(2131825130) + (connectedName != null ? connectedName : activity.getString(2131825131))
                        : activity.getString(primaryName != null ? 2131825132 : 2131825133));
                connectionTexts[0].setTextColor(ColorResolver.getColor(activity,
                        hasDevice ? 2131034931 : 2131034927));
                ((TextView[]) dialog)[0].setText(activity.getString(
                        hasDevice ? 2131825134 : 2131825135));
                TextView[] hudTexts = (TextView[]) payload;
                hudTexts[0].setText(activity.describeHud(hud));
                // The colour shows connected only when the HUD is both ready and acknowledged.
                boolean hudConnected = hudReady && hudAcked;
                hudTexts[0].setTextColor(ColorResolver.getColor(activity,
                        hudConnected ? 2131034931 : 2131034927));
                ((TextView[]) container)[0].setText(activity.getString(
                        hudReady ? 2131825137 : hasToken ? 2131825138 : 2131825139));
                activity.updateSensorStatus();
                return;
            }
            case 4: {
                PushOpenActivity activity = (PushOpenActivity) target;
                PushStateStore store = (PushStateStore) data;
                JSONObject response = (JSONObject) payload;
                String pushId = (String) view;
                String body = (String) extra;
                JSONObject pushPayload = (JSONObject) dialog;
                LinearLayout container = (LinearLayout) this.container;
                // Three guards each drop the update silently: a finishing activity, a binding that
                // no longer matches the store, or a push that is no longer current.
                if (activity.isFinishing()) return;
                if (!store.bindingMatches(activity.binding)) return;
                if (!PushReceiveWorker.isCurrentPush(activity.binding, pushId, response)) return;
                activity.bodyView.setText(body);
                Button button = new Button(activity);
                button.setText(LanguageStrings.localize(app.i18n.LanguageText.app,
                        "\u8fdb\u5165\u672c\u4eba\u6559\u7ec3\uff0c\u67e5\u770b\u6216\u8c03\u6574\u7ea6\u5b9a"));
                // The button carries the store, the response, the push id and the push JSON into
                // its click handler.
                button.setOnClickListener(new ActionClickListener2(activity, store,
                        response, pushId, pushPayload));
                container.addView(button);
                return;
            }
            default: {
                HeartRateScanCallback callback = (HeartRateScanCallback) target;
                app.ui4.PageFragment aiding = callback.fragment;
                String address = (String) data;
                String name = (String) view;
                // The row label is the address followed by the name.
                String display = "\ud83d\udc93 " + address + "  \u00b7 " + name;
                // The row's listener gets the context, name, address, scanner, scan callback and
                // dialog, so picking the device can act on all of them.
                LinearLayout item = aiding.actionRow(display,
                        new MultiActionClickListener2((Context) extra, name, address,
                                (BluetoothLeScanner) payload, callback, (androidx.appcompat.app.i) dialog));
                ((LinearLayout) container).addView(item);
            }
        }
    }
}
