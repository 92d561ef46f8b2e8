/*
 * Builds the bikes screen entirely in code and keeps it in step with the coach service. onCreate
 * lays out the refresh and add buttons, a status line and a scrolling list. onResume calls reload,
 * which numbers each load through loadSeq so that ResponseCallback can tell a current answer from
 * an old one. The edit form and the tyre history run as dialogs built from the row helpers, and
 * each is kept in dialogs so that onDestroy can close it. Every entry point first asks
 * checkSession, and the static helpers turn stored metres, pressures, status keys and errors into
 * display text.
 */
package com.example.relay_apk.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.math.BigDecimal;
import java.util.ArrayList;

import org.json.JSONObject;

import app.i18n.LanguageStrings;
import app.i18n.LanguageText;
import app.session.Account;
import app.session.CoachApiClient;
import app.session.SessionManager;
import app.ui.dialog.DialogBuilder;
import app.vehicle.VehicleCodec;

/**
 * The account's bikes from the coach service (/me/bikes): one card each with mileage and status,
 * the edit form, tyre records and the tyre history. Everything is tied to the account the screen
 * was opened with; once the session no longer matches, nothing is sent or shown.
 */
public class BikesActivity extends androidx.appcompat.app.l_2 {
    /** Labels of VehicleCodec.statuses, in the same order. */
    public static final String[] STATUS_LABELS = {"使用中", "保养中", "已退役"};
    /**
     * LABELS and bikeTypes are the same array object as STATUS_LABELS, so changing an element
     * through any of the three names changes all of them.
     */
    public static final String[] LABELS = STATUS_LABELS;
    public static final String[] bikeTypes = STATUS_LABELS;
    /** Labels of VehicleCodec.recordKinds, in the same order. */
    public static final String[] SERVICE_TYPES = {"检查", "充气", "补胎", "换胎"};
    /** Labels of VehicleCodec.conditions, in the same order. */
    public static final String[] CONDITION_LABELS = {"未知", "良好", "磨损", "损坏"};

    public SessionManager sessionManager;
    public Account account;
    public Account session;
    public CoachApiClient api;
    public CoachApiClient apiClient;
    public TextView statusText;
    public TextView statusView;
    public LinearLayout listContainer;
    /** Raised by every list load; an answer for an older load is dropped. */
    public long loadSeq;
    /**
     * Every dialog from showEditDialog, showTireHistory and createDialog is added here and stays
     * until onDestroy dismisses and clears the list.
     */
    public final ArrayList<Dialog> dialogs = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sessionManager = new SessionManager(this);
        // One Account is read here and both fields point to it; the screen then stays tied to that
        // account, and checkSession fails once it no longer matches the live session, until the
        // screen is opened again.
        account = session = Account.fromSession(sessionManager);
        api = apiClient = CoachApiClient.getInstance(sessionManager);
        LinearLayout root = RunShareHelper.buildTrainerLayout(this, LanguageStrings.localize(LanguageText.app, "我的爱车"));
        LinearLayout actions = new LinearLayout(this);
        Button refresh = RunShareHelper.makeButton(this, LanguageStrings.localize(LanguageText.app, "刷新"), null);
        refresh.setTag("bikes_refresh");
        refresh.setOnClickListener(new BikesClickListener(this, 1));
        Button add = RunShareHelper.makeButton(this, LanguageStrings.localize(LanguageText.app, "添加爱车"), null);
        add.setTag("bikes_add");
        add.setOnClickListener(new BikesClickListener(this, 2));
        // A zero width with weight 1 and a height of -2 (wrap content) splits the row evenly
        // between refresh and add.
        actions.addView(refresh, new LinearLayout.LayoutParams(0, -2, 1f));
        actions.addView(add, new LinearLayout.LayoutParams(0, -2, 1f));
        root.addView(actions);
        statusText = statusView = RunShareHelper.makeTextLine(this, 14, "");
        statusText.setTag("bikes_status");
        root.addView(statusText);
        ScrollView scroll = new ScrollView(this);
        listContainer = new LinearLayout(this);
        listContainer.setOrientation(LinearLayout.VERTICAL);
        listContainer.setTag("bikes_list");
        scroll.addView(listContainer);
        // A width of -1 (match parent), a zero height and weight 1 let the list take all the
        // height left below the header and status line.
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1f));
    }

    @Override
    public void onResume() {
        super.onResume();
        reload();
    }

    @Override
    public void onDestroy() {
        // Raising the counter before the dialogs close makes any list answer still on its way
        // count as an older load.
        loadSeq++;
        for (Dialog dialog : dialogs) dialog.dismiss();
        dialogs.clear();
        super.onDestroy();
    }

    /** True while the screen is alive and still belongs to the signed-in account it was opened with. */
    public final boolean checkSession() {
        return !isFinishing() && !isDestroyed() && account != null && account.matches(sessionManager);
    }

    public final boolean isAlive() {
        return checkSession();
    }

    public final boolean isActive() {
        return checkSession();
    }

    /** Loads the bike list again; guests and switched accounts only get a notice. */
    public final void reload() {
        // The number is taken before the session check, so even the guest branch invalidates
        // earlier loads, and an older answer cannot refill the list that is cleared just below.
        long seq = ++loadSeq;
        if (!checkSession()) {
            listContainer.removeAllViews();
            statusText.setText(LanguageStrings.localize(LanguageText.app, "登录账号后可管理爱车与车胎记录。"));
            return;
        }
        statusText.setText(LanguageStrings.localize(LanguageText.app, "正在读取爱车…"));
        // The request uses the user id and token of the account the screen opened with, and the
        // callback carries seq so it can be matched against loadSeq.
        api.getWithOwnerResult("/me/bikes", account.userId, account.token, new app.intercom.ResponseCallback(this, seq));
    }

    /** The add (bike null) or edit form; saving goes through BikeSaveListener. */
    public final void showEditDialog(JSONObject bike) {
        if (!checkSession()) return;
        LinearLayout form = createFormLayout();
        EditText name = createEditRow(64, form, "名称", bike == null ? "" : bike.optString("name"), false);
        EditText brand = createEditRow(64, form, "品牌（可留空）", bike == null ? "" : textField("brand", bike), false);
        EditText model = createEditRow(64, form, "型号（可留空）", bike == null ? "" : textField("model", bike), false);
        // A new bike starts at "0"; an edit shows current_m in km, e.g. 1500000 m gives "1500",
        // because toPlainString keeps the stripped value out of exponent form.
        EditText odometer = createEditRow(16, form, "累计里程（km）", bike == null ? "0" : formatKm(bike.optLong("current_m")), true);
        // An unknown status makes indexOf return -1, which max turns into 0, so such a bike opens
        // with the first status selected.
        int status = bike == null ? 0 : Math.max(0, indexOf(bike.optString("status"), VehicleCodec.statuses));
        Spinner type = createSpinnerRow(form, "状态", STATUS_LABELS, status);
        EditText notes = createEditRow(1000, form, "备注（可留空）", bike == null ? "" : bike.optString("notes", ""), false);
        TextView message = RunShareHelper.makeTextLine(this, 13, "");
        form.addView(message);
        DialogBuilder builder = new DialogBuilder(this);
        androidx.appcompat.app.e_2 params = (androidx.appcompat.app.e_2) builder.params;
        params.d = LanguageStrings.localize(LanguageText.app, bike == null ? "添加爱车" : "编辑爱车");
        params.t = wrap(form);
        builder.setNegativeButton(LanguageStrings.localize(LanguageText.app, "取消"), null);
        builder.setPositiveButton(LanguageStrings.localize(LanguageText.app, "保存"), null);
        androidx.appcompat.app.i dialog = builder.create();
        dialogs.add(dialog);
        // Save was added with no listener; DialogShowListener is attached for the moment the
        // dialog shows and receives every input, the message line, the dialog, this screen and the
        // bike (null when adding).
        dialog.setOnShowListener(new DialogShowListener(name, brand, model, odometer, notes, form, type, message, dialog, this, bike));
        dialog.show();
    }

    /** The bike's tyre records, newest first, fifty per page. */
    public final void showTireHistory(JSONObject bike) {
        if (!checkSession()) return;
        LinearLayout box = createFormLayout();
        TextView message = RunShareHelper.makeTextLine(this, 13, "");
        box.addView(message);
        LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        box.addView(list);
        Button more = RunShareHelper.makeButton(this, LanguageStrings.localize(LanguageText.app, "加载更多"), null);
        box.addView(more);
        DialogBuilder builder = new DialogBuilder(this);
        androidx.appcompat.app.e_2 params = (androidx.appcompat.app.e_2) builder.params;
        params.d = bike.optString("name") + LanguageStrings.localize(LanguageText.app, " · 车胎历史");
        params.t = wrap(box);
        builder.setNegativeButton(LanguageStrings.localize(LanguageText.app, "关闭"), null);
        androidx.appcompat.app.i dialog = builder.create();
        dialogs.add(dialog);
        dialog.show();
        // The one-element int array is state the page task can change between runs, and both the
        // first load and each "more" tap run this same task, so later pages continue from where
        // the last one stopped.
        UiUpdateTask page = new UiUpdateTask(this, dialog, more, message, bike, new int[]{0}, list);
        more.setOnClickListener(v -> page.run());
        // The first page is requested only after the dialog is showing.
        page.run();
    }

    public final LinearLayout createFormLayout() {
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        // The padding is 20 dp on both sides and 8 dp on top, with none at the bottom.
        int pad = RunShareHelper.dpToPx(this, 20);
        form.setPadding(pad, RunShareHelper.dpToPx(this, 8), pad, 0);
        return form;
    }

    public final Spinner createSpinnerRow(LinearLayout form, String label, String[] items, int selected) {
        form.addView(RunShareHelper.makeTextLine(this, 13, LanguageStrings.localize(LanguageText.app, label)));
        Spinner spinner = new Spinner(this);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setSelection(selected);
        form.addView(spinner, new LinearLayout.LayoutParams(-1, -2));
        return spinner;
    }

    public final EditText createEditRow(int maxLength, LinearLayout form, String label, String value, boolean numeric) {
        form.addView(RunShareHelper.makeTextLine(this, 13, LanguageStrings.localize(LanguageText.app, label)));
        EditText input = new EditText(this);
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        // Numeric rows accept digits and a decimal point but no sign, because the signed flag is
        // not set.
        input.setInputType(numeric ? InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL : InputType.TYPE_CLASS_TEXT);
        // Only text rows of at most 64 characters are single-line, so notes with their
        // 1000-character limit and the numeric rows can wrap.
        input.setSingleLine(!numeric && maxLength <= 64);
        input.setText(value);
        form.addView(input, new LinearLayout.LayoutParams(-1, -2));
        return input;
    }

    /** A dialog around a form, with cancel and a save button whose tap the caller takes over on show. */
    public final AlertDialog createDialog(LinearLayout form, String title) {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(title)
                .setView(wrap(form))
                .setNegativeButton(LanguageStrings.localize(LanguageText.app, "取消"), null)
                .setPositiveButton(LanguageStrings.localize(LanguageText.app, "保存"), null)
                .create();
        dialogs.add(dialog);
        return dialog;
    }

    private View wrap(LinearLayout form) {
        ScrollView scroll = new ScrollView(this);
        scroll.addView(form);
        return scroll;
    }

    /** While busy the dialog cannot be cancelled and its form and buttons take no input. */
    public static void setDialogBusy(Dialog dialog, LinearLayout form, boolean busy) {
        // A busy dialog also ignores back presses and outside taps, so it cannot be dismissed
        // while a request it started is running.
        dialog.setCancelable(!busy);
        setEnabled(form, !busy);
        // Dialogs from createDialog are AlertDialogs and those from DialogBuilder are the other
        // type; either may lack a button, so each button is null-checked before use.
        if (dialog instanceof AlertDialog) {
            Button positive = ((AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE);
            Button negative = ((AlertDialog) dialog).getButton(Dialog.BUTTON_NEGATIVE);
            if (positive != null) positive.setEnabled(!busy);
            if (negative != null) negative.setEnabled(!busy);
        } else if (dialog instanceof androidx.appcompat.app.i) {
            Button positive = ((androidx.appcompat.app.i) dialog).h(Dialog.BUTTON_POSITIVE);
            Button negative = ((androidx.appcompat.app.i) dialog).h(Dialog.BUTTON_NEGATIVE);
            if (positive != null) positive.setEnabled(!busy);
            if (negative != null) negative.setEnabled(!busy);
        }
    }

    /**
     * Walks the view tree recursively, so every nested input in the form changes state, not just
     * the container.
     */
    private static void setEnabled(View view, boolean enabled) {
        view.setEnabled(enabled);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) setEnabled(group.getChildAt(i), enabled);
        }
    }

    /** The text shown for a failed request. */
    public static String errorMessage(String error) {
        String base = LanguageStrings.localize(LanguageText.app, "操作未完成");
        // A null or empty error gives the localized base followed by "。"; the error "timeout"
        // gives the base followed by "（timeout）。".
        return error == null || error.isEmpty() ? base + "。" : base + "（" + error + "）。";
    }

    public static String formatError(String error) {
        return errorMessage(error);
    }

    /** A text field of a bike; JSON null or a missing key gives "". */
    public static String textField(String key, JSONObject bike) {
        // isNull is true both for a missing key and for JSON null; other values are trimmed, e.g.
        // "  Trek " gives "Trek".
        return bike.isNull(key) ? "" : bike.optString(key, "").trim();
    }

    /** The label at the index of value in keys; an unknown value is shown as is. */
    public static String mapLabel(String value, String[] keys, String[] labels) {
        int index = indexOf(value, keys);
        // The bounds check also keeps a labels array shorter than keys from failing; such a value
        // is shown raw.
        return index < 0 || index >= labels.length ? value : labels[index];
    }

    public static String labelFor(String value, String[] keys, String[] labels) {
        return mapLabel(value, keys, labels);
    }

    /** Metres as km with at most three decimals, the form VehicleCodec reads back: 12345 gives "12.345". */
    public static String formatKm(long meters) {
        return BigDecimal.valueOf(Math.max(0L, meters), 3).stripTrailingZeros().toPlainString();
    }

    /**
     * Gives exactly the km text of formatKm for the same input.
     */
    public static String formatSeconds(long meters) {
        return formatKm(meters);
    }

    /** A measured pressure with its unit, or "未测" when the record has none. */
    public static String describeValue(String key, JSONObject record) {
        if (record.isNull(key) || !record.has(key)) return LanguageStrings.localize(LanguageText.app, "未测");
        // Trailing zeros are dropped, e.g. 3.0 with unit "bar" gives "3 bar"; with no unit the
        // text ends in a space.
        return BigDecimal.valueOf(record.optDouble(key)).stripTrailingZeros().toPlainString() + " " + record.optString("unit", "");
    }

    private static int indexOf(String value, String[] keys) {
        // The first matching key wins, and a null value matches nothing, so it returns -1.
        for (int i = 0; i < keys.length; i++) if (keys[i].equals(value)) return i;
        return -1;
    }
}
