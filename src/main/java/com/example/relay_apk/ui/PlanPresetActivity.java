/*
 * Builds a scrolling column with a title, an empty preset list and a back button, and sets it as
 * the screen before any presets load. Signed-out users get the locally built presets at once, with
 * a note. Otherwise the coach service's preset list is requested with the account's user id and
 * token. Its body, or the error reason, is handed to PresetLoadTask on the UI thread, with kind 1
 * for an answer and 0 for an error. populatePresets turns a presets array into tappable rows, each
 * bound to its own preset.
 */
package com.example.relay_apk.ui;

import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.u_2;

import app.i18n.LanguageStrings;
import app.i18n.LanguageText;
import app.journey.ActionClickListener;
import app.session.Account;
import app.session.CoachApiClient;
import app.session.SessionManager;
import app.session.TokenCallback;

import org.json.JSONArray;
import org.json.JSONObject;

/** Training plan presets (5 km to marathon, fat loss): pick one to answer its intake questions. */
public class PlanPresetActivity extends androidx.appcompat.app.l_2 {
    public static final int DEFAULT_FLAG = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ScrollView scroll = new ScrollView(this);
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        // 16 dp converted to pixels; for example, a density of 1.5 gives Math.round(24.0) = 24 px
        // on every side.
        int pad = Math.round(16 * getResources().getDisplayMetrics().density);
        column.setPadding(pad, pad, pad, pad);
        scroll.addView(column, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView title = new TextView(this);
        title.setTextSize(22);
        title.setText(LanguageStrings.localize(LanguageText.app, "训练计划模板"));
        column.addView(title);
        // The list sits between the title and the back button and stays empty until presets
        // arrive, which can be after onCreate returns.
        LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        column.addView(list);
        Button back = new Button(this);
        back.setText(LanguageStrings.localize(LanguageText.app, "返回"));
        back.setOnClickListener(new ClickDispatcher(7, this));
        column.addView(back);
        setContentView(scroll);

        // A single host instance is shared by both callbacks below.
        u_2 host = new u_2(this, 0, null);
        Account account = Account.fromSession(new SessionManager(this));
        // With no signed-in account, no request is made at all.
        if (account == null) {
            populatePresets(this, list, app.achievements.AppSupport.buildPlans(), "未登录 · 显示本地版本");
            return;
        }
        // The service's presets are shown when it answers; otherwise the local ones are.
        CoachApiClient.getInstance(new SessionManager(this)).getWithOwnerResult("/coach/plan/presets",
                account.userId, account.token, new TokenCallback() {
                    @Override public void onToken(String body) {
                        // The callback can run off the UI thread, and views may only be touched on
                        // it.
                        runOnUiThread(new PresetLoadTask(host, body, list, 1));
                    }

                    @Override public void onError(String reason) {
                        runOnUiThread(new PresetLoadTask(host, reason, list, 0));
                    }
                });
    }

    /** Lists the presets in layout; note, when not null, says why local presets are shown. */
    public static void populatePresets(PlanPresetActivity activity, LinearLayout layout, JSONArray presets, String note) {
        // Clearing first means a second call replaces the rows instead of appending to them.
        layout.removeAllViews();
        if (note != null) {
            TextView noteView = new TextView(activity);
            noteView.setText(LanguageStrings.localize(LanguageText.app, note));
            layout.addView(noteView);
        }
        for (int i = 0; i < presets.length(); i++) {
            JSONObject preset = presets.optJSONObject(i);
            // Entries that are not JSON objects are skipped rather than shown as blank rows.
            if (preset == null) continue;
            Button row = new Button(activity);
            // For example, weeks 8 and sessions_per_week 3 give "title\nsummary · 8 周 · 每周 3 次"
            // (localized); a missing number shows as 0.
            row.setText(preset.optString("title") + "\n" + preset.optString("summary") + " · "
                    + preset.optInt("weeks") + LanguageStrings.localize(LanguageText.app, " 周 · 每周 ")
                    + preset.optInt("sessions_per_week") + LanguageStrings.localize(LanguageText.app, " 次"));
            row.setAllCaps(false);
            // Each row's listener keeps its own preset object for the intake step.
            row.setOnClickListener(new ActionClickListener(activity, 7, preset));
            layout.addView(row);
        }
    }
}
