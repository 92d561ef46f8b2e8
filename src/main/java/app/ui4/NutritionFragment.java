/*
 * Builds a nutrition screen entirely in code: a large calorie total, a tappable status line, a
 * meal text field with two buttons, a full-width manual-entry button and an empty list container,
 * all inside a swipe-to-refresh wrapper. onCreateView creates the session store, profile and API
 * client, and onResume then calls refresh, which fetches "/nutrition/today" for that profile.
 * Every request and UI-thread action carries a snapshot of the profile and of the generation
 * counter, and isCurrent compares both against the live fields. onCreateView and onDestroyView
 * both bump the generation, and onDestroyView also clears the profile and views, so results that
 * arrive for an earlier view or account fail that check.
 */
package app.ui4;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.callbacks.ResultDispatcher;
import app.dispatch.ActionDispatcher;
import app.i18n.LanguageStrings;
import app.i18n.LanguageText;
import app.session.Account;
import app.session.CoachApiClient;
import app.session.SessionManager;
import app.achievements.WeeklyDraftHolder;
import compat.ColorResolver;
import com.example.relay_apk.R;
import com.example.relay_apk.ui.DispatchRunnable;
import com.example.relay_apk.ui.RunShareHelper;
import org.json.JSONObject;
import work.scheduler.TimedCallback;

public class NutritionFragment extends androidx.fragment.app.u_2 {
    public CoachApiClient api;
    public SessionManager sessionStore;
    public Account profile;
    // Bumped whenever the view is created or destroyed so stale callbacks are ignored
    public long generation;
    public TextView kcalView;
    public TextView statusView;
    public EditText inputField;
    public LinearLayout listLayout;
    public ActivityResultLauncher<String> imagePicker;
    public Account lastProfile;
    public long pendingId;
    public boolean loaded = false;
    public boolean busy = false;

    /**
     * Prints whole values without a decimal part and rounds everything else to one decimal place.
     * For example, 250.0 gives "250", and 250.46 gives 2504.6, rounded to 2505, then 250.5.
     * Infinity and NaN go through the rounding branch: NaN becomes "0.0", and infinity is clamped
     * by Math.round to Long.MAX_VALUE / 10.0.
     */
    public static String formatCalories(double value) {
        return value == Math.rint(value) && !Double.isInfinite(value)
                ? String.valueOf((long) value)
                : String.valueOf(Math.round(value * 10.0) / 10.0);
    }

    @Override
    public final void onResume() {
        super.onResume();
        refresh(null);
    }

    /**
     * Makes a bold white text view with a drawable background, used as a button. It has
     * wrap-content size and an 8dp left margin to separate it from the view before it in a row.
     * Callers that need a different size replace the layout params afterwards.
     */
    public final TextView createButton(String text, View.OnClickListener listener) {
        TextView button = new TextView(requireContext());
        button.setText(text);
        button.setTextSize(15f);
        button.setTypeface(null, Typeface.BOLD);
        button.setGravity(Gravity.CENTER);
        button.setTextColor(Color.WHITE);
        button.setPadding(dp(16), dp(12), dp(16), dp(12));
        button.setBackgroundResource(2131165356);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(dp(8), 0, 0, 0);
        button.setLayoutParams(params);
        button.setOnClickListener(listener);
        return button;
    }

    /** True while this fragment is added and its views exist. */
    public final boolean isActive() {
        return s() && kcalView != null;
    }

    /**
     * Returns null when there is no profile or when the profile no longer passes isValidFor
     * against the current session store. Callers treat null as "no usable account" and skip any
     * network call.
     */
    public final Account currentProfile() {
        return (profile != null && profile.isValidFor(sessionStore)) ? profile : null;
    }

    /**
     * Converts dp to pixels with the screen density and rounds to the nearest pixel. At a density
     * of 2.75, dp(16) is 44.0, which rounds to 44.
     */
    public final int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Compares the profile by reference, so a snapshot stops matching as soon as onCreateView
     * loads a new Account or onDestroyView clears the profile, even if the account data is the
     * same.
     */
    public final boolean isCurrent(long gen, Account snap) {
        return gen == generation && snap == profile && snap.isValidFor(sessionStore);
    }

    /**
     * Returns without sending anything when the snapshot is stale, for example when the view was
     * rebuilt while the meal was being prepared.
     */
    public final void submitMeal(String text, JSONObject body, Account snap, long gen) {
        if (!isCurrent(gen, snap)) return;
        // The owner and token come from the snapshot taken when the meal was entered, not from the
        // current profile.
        api.postToSession(text, body, snap.ownerId, snap.token,
            new TimedCallback(this, snap, gen, text, body, 11));
    }

    /**
     * onDone runs on both early exits, so a caller such as the swipe-refresh listener is not left
     * waiting. On the request path, onDone is handed to the response callback instead.
     */
    public final void refresh(RefreshStopTask onDone) {
        if (api == null) {
            if (onDone != null) onDone.run();
            return;
        }
        Account snap = currentProfile();
        if (snap == null) {
            if (onDone != null) onDone.run();
            return;
        }
        // Captures the generation before the request starts, so the callback can detect a view
        // that was destroyed or recreated while the request was in flight.
        long gen = generation;
        api.getForSession("/nutrition/today", snap.ownerId, snap.token,
            new WeeklyDraftHolder(this, snap, gen, onDone, 15));
    }

    /**
     * Drops the action silently when the fragment has no host activity. Otherwise it posts a
     * wrapper that carries the snapshot and generation, so the action can be checked against
     * isCurrent when it runs.
     */
    public final void runOnUiThread(Account snap, long gen, Runnable action) {
        Activity host = getActivity();
        if (host == null) return;
        host.runOnUiThread(new DispatchRunnable(this, snap, gen, action, 15));
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The image picker is registered here, in onCreate, because AndroidX requires
        // activity-result launchers to be registered before the fragment is started.
        imagePicker = registerForActivityResult(new androidx.fragment.app.G_2(1),
            new ResultDispatcher(23, this));
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Increments the generation first, so callbacks still pending from an earlier view no
        // longer pass isCurrent.
        generation += 1L;
        sessionStore = new SessionManager(requireContext());
        profile = Account.fromSession(sessionStore);
        api = CoachApiClient.forSession(sessionStore);

        int ink = ColorResolver.resolve(requireContext(), 2131034925);
        int accent = ColorResolver.resolve(requireContext(), 2131034137);
        int inkMuted = ColorResolver.resolve(requireContext(), 2131034927);
        int labelInk = ColorResolver.resolve(requireContext(), 2131034926);

        // Create scrollable content
        ScrollView scrollView = new ScrollView(requireContext());
        scrollView.setBackgroundColor(ColorResolver.resolve(requireContext(), 2131034160));

        LinearLayout contentLayout = new LinearLayout(requireContext());
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setPadding(dp(20), dp(20), dp(20), dp(28));
        scrollView.addView(contentLayout);

        // Title and status
        kcalView = new TextView(requireContext());
        kcalView.setText("0 kcal");
        kcalView.setTextSize(40f);
        kcalView.setTypeface(null, Typeface.BOLD);
        kcalView.setTextColor(accent);
        contentLayout.addView(kcalView);

        statusView = new TextView(requireContext());
        statusView.setText(LanguageStrings.localize(LanguageText.app, "加载中…"));
        statusView.setTextSize(13f);
        statusView.setTextColor(inkMuted);
        statusView.setPadding(0, dp(2), 0, dp(14));
        statusView.setOnClickListener(new CoachClickListener2(this, 0));
        contentLayout.addView(statusView);

        // Caption
        TextView captionView = RunShareHelper.makeCaption(requireContext(), "识别结果由 AI 估算，过敏原与特殊饮食请勿依赖");
        captionView.setPadding(0, 0, 0, dp(14));
        contentLayout.addView(captionView);

        // Input row
        LinearLayout inputRowLayout = new LinearLayout(requireContext());
        inputRowLayout.setOrientation(LinearLayout.HORIZONTAL);
        inputRowLayout.setGravity(Gravity.CENTER_VERTICAL);

        inputField = new EditText(requireContext());
        inputField.setHint(LanguageStrings.localize(LanguageText.app, "记一餐 (例:午饭 一碗牛肉面 + 鸡蛋)"));
        inputField.setTextSize(14f);
        inputField.setMaxLines(1);
        inputField.setTextColor(ink);
        inputField.setHintTextColor(inkMuted);
        inputField.setPadding(dp(14), dp(12), dp(14), dp(12));
        inputField.setBackgroundResource(2131165315);
        // A zero width with weight 1 makes the field fill the row width that the two buttons do
        // not use.
        LinearLayout.LayoutParams inputFieldParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        inputField.setLayoutParams(inputFieldParams);
        inputRowLayout.addView(inputField);

        TextView buttonEstimate = createButton(LanguageStrings.localize(LanguageText.app, "识别"), new CoachClickListener2(this, 1));
        inputRowLayout.addView(buttonEstimate);

        TextView buttonImage = createButton("📷", new CoachClickListener2(this, 2));
        inputRowLayout.addView(buttonImage);

        contentLayout.addView(inputRowLayout);

        // Manual input button
        TextView manualLink = createButton(LanguageStrings.localize(LanguageText.app, "手动填写，不用 AI"), new CoachClickListener2(this, 3));
        manualLink.setId(R.id.nutritionManualLink);
        // Replaces the wrap-content params set by createButton, so this button spans the full
        // width and sits 12dp below the input row.
        LinearLayout.LayoutParams manualLinkParams = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        manualLinkParams.topMargin = dp(12);
        manualLink.setLayoutParams(manualLinkParams);
        contentLayout.addView(manualLink);

        // Today label
        String todayLabel = LanguageStrings.localize(LanguageText.app, "今日记录");
        TextView labelView = new TextView(requireContext());
        labelView.setText(todayLabel);
        labelView.setTextSize(12f);
        labelView.setTypeface(null, Typeface.BOLD);
        labelView.setTextColor(labelInk);
        labelView.setPadding(0, dp(22), 0, dp(10));
        contentLayout.addView(labelView);

        // List layout
        listLayout = new LinearLayout(requireContext());
        listLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.addView(listLayout);

        // SwipeRefreshLayout wrapper
        SwipeRefreshLayout swipeRefresh = new SwipeRefreshLayout(requireContext(), null);
        swipeRefresh.setColorSchemeColors(accent);
        swipeRefresh.addView(scrollView);
        swipeRefresh.setOnRefreshListener(new ActionDispatcher(this, 27, swipeRefresh));

        // The swipe wrapper is the root view, and the scroll view is its only child.
        return swipeRefresh;
    }

    @Override
    public final void onDestroyView() {
        // Bumps the generation and clears the profile, so any callback still in flight fails
        // isCurrent. Clearing kcalView also makes isActive return false until a new view is built.
        generation++;
        profile = lastProfile = null;
        loaded = false;
        kcalView = statusView = null;
        inputField = null;
        listLayout = null;
        super.onDestroyView();
    }
}
