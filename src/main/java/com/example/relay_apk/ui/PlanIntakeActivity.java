package com.example.relay_apk.ui;

import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.ble.PlanStore;
import app.i18n.LanguageStrings;
import app.i18n.LanguageText;
import app.session.Account;
import app.session.CoachApiClient;
import app.session.SessionManager;

import java.time.LocalDate;

import org.json.JSONObject;

/**
 * The questions of one plan preset: sessions per week, current weekly distance and start date; the
 * last step asks the coach service to start the plan.
 */
public class PlanIntakeActivity extends androidx.appcompat.app.l_2 {
    public static final int DEFAULT_CODE = 0;
    static final int LAST_STEP = 2;

    public JSONObject preset;
    public int step;
    public Account session;
    public SessionManager apiClient;
    /** Bumped for each start request; only the current one may act on the screen. */
    public final PlanStore requestGate = new PlanStore();
    public long requestToken;
    public int sessionsPerWeek;
    public String weeklyKm = "";
    public String startDate;
    LinearLayout content;
    EditText input;
    /** The answers by question and the questions asked, as the shared choice handler fills them (ActivityClickHandler 2). */
    public final JSONObject answers = new JSONObject();
    public final org.json.JSONArray questions = new org.json.JSONArray().put("sessions_per_week").put("weekly_km").put("start_date");

    /** Asks the coach service to start the plan with the answers given (the last step). */
    public void startPlanGeneration() {
        step = LAST_STEP;
        nextStep();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            preset = new JSONObject(getIntent().getStringExtra("preset_json"));
        } catch (Exception e) {
            finish();
            return;
        }
        apiClient = new SessionManager(this);
        session = Account.fromSession(apiClient);
        sessionsPerWeek = preset.optInt("sessions_per_week", 3);
        LocalDate today = LocalDate.now();
        startDate = today.plusDays(8 - today.getDayOfWeek().getValue()).toString();
        ScrollView scroll = new ScrollView(this);
        content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        int pad = Math.round(16 * getResources().getDisplayMetrics().density);
        content.setPadding(pad, pad, pad, pad);
        scroll.addView(content, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(scroll);
        renderStep();
    }

    String localize(String text) {
        return LanguageStrings.localize(LanguageText.app, text);
    }

    /** Draws the current question. */
    public void renderStep() {
        content.removeAllViews();
        input = null;
        TextView title = new TextView(this);
        title.setTextSize(20);
        title.setText(preset.optString("title") + " · " + localize("第 " + (step + 1) + " / 3 步"));
        content.addView(title);
        TextView question = new TextView(this);
        question.setTextSize(16);
        content.addView(question);
        switch (step) {
            case 0: {
                question.setText(localize("每周训练几次？"));
                LinearLayout row = new LinearLayout(this);
                for (int count = 2; count <= 6; count++) {
                    Button choice = new Button(this);
                    int value = count;
                    choice.setText(count == sessionsPerWeek ? "[" + count + "]" : String.valueOf(count));
                    choice.setOnClickListener(v -> {
                        sessionsPerWeek = value;
                        renderStep();
                    });
                    row.addView(choice, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
                }
                content.addView(row);
                break;
            }
            case 1:
                question.setText(localize("最近每周大约跑多少公里？（0–300）"));
                input = new EditText(this);
                input.setText(weeklyKm);
                content.addView(input);
                break;
            default:
                question.setText(localize("从哪天开始？（YYYY-MM-DD）"));
                input = new EditText(this);
                input.setText(startDate);
                content.addView(input);
                break;
        }
        Button next = new Button(this);
        next.setText(localize(step < LAST_STEP ? "下一步" : "生成计划"));
        next.setOnClickListener(v -> nextStep());
        content.addView(next);
        Button back = new Button(this);
        back.setText(localize("上一步"));
        back.setOnClickListener(new ClickDispatcher(5, this));
        content.addView(back);
    }

    /** Takes the answer of the current step and moves on, or starts the plan after the last one. */
    public void nextStep() {
        if (step == 1 && input != null) weeklyKm = input.getText().toString().trim();
        if (step == LAST_STEP && input != null) startDate = input.getText().toString().trim();
        if (step == 1 && !weeklyKm.isEmpty()) {
            try {
                double km = Double.parseDouble(weeklyKm);
                if (!(km >= 0 && km <= 300)) throw new NumberFormatException();
            } catch (NumberFormatException e) {
                showFailure(localize("每周里程请填 0–300 km"));
                return;
            }
        }
        if (step < LAST_STEP) {
            step++;
            renderStep();
            return;
        }
        if (session == null || !session.isValidFor(apiClient)) {
            showFailure(localize("请先登录"));
            return;
        }
        JSONObject body;
        try {
            body = new JSONObject()
                    .put("preset_key", preset.optString("key"))
                    .put("sessions_per_week", sessionsPerWeek)
                    .put("start_date", LocalDate.parse(startDate).toString())
                    .put("client_action_id", java.util.UUID.randomUUID().toString());
            if (!weeklyKm.isEmpty()) body.put("weekly_km", Double.parseDouble(weeklyKm));
        } catch (Exception e) {
            showFailure(localize("请填写有效的开始日期"));
            return;
        }
        // The gate answers only for its current request once a request has been made.
        requestGate.ready = true;
        requestGate.bumpSequence();
        requestToken = requestGate.getSequence();
        TextView progress = new TextView(this);
        progress.setText(localize("正在生成计划…"));
        content.addView(progress);
        // Starting a plan is an agent operation that needs the user's confirmation: this request's action id.
        CoachApiClient.getInstance(apiClient).sendAgentRequest("POST", "/coach/plan/preset/start", body, session,
                body.optString("client_action_id"), 0L, new PlanCallback(this, requestToken));
    }

    /** Shows a message under the question; tapping it sends the last step again. */
    public void showFailure(String message) {
        TextView text = new TextView(this);
        text.setText(message);
        if (step == LAST_STEP) text.setOnClickListener(v -> nextStep());
        content.addView(text);
    }
}
