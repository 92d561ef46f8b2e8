package app.sync;

import android.app.Activity;
import android.widget.TextView;

import app.i18n.LanguageStrings;
import app.i18n.LanguageText;
import app.session.Account;
import app.session.JsonCallback2;
import app.ui4.NutritionFragment;
import app.ui4.RefreshStopTask;
import app.ui4.WaterLogFragment;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Today's log for a page, chosen by kind: 13 the water log, 15 the nutrition page's meals. The
 * page shows it only while it is still the view and account of the request; the refresh indicator
 * stops either way.
 */
public final class ResponseHandler implements JsonCallback2 {
    public final Object fragment;
    public final Account snapshot;
    public final long generation;
    public final RefreshStopTask onDone;
    public final int kind;

    public ResponseHandler(Object fragment, Account snapshot, long generation, RefreshStopTask onDone, int kind) {
        this.fragment = fragment;
        this.snapshot = snapshot;
        this.generation = generation;
        this.onDone = onDone;
        this.kind = kind;
    }

    @Override
    public void onSuccess(JSONObject data) {
        post(data);
    }

    @Override
    public void onError(String reason) {
        post(null);
    }

    private void post(JSONObject data) {
        if (kind == 13) {
            WaterLogFragment water = (WaterLogFragment) fragment;
            Activity host = water.getActivity();
            if (host == null) return;
            host.runOnUiThread(() -> {
                if (water.isAdded() && water.isCurrent(generation, snapshot)) {
                    if (data == null) {
                        if (water.statusText != null) water.statusText.setText(
                                LanguageStrings.localize(LanguageText.app, "补水记录读取失败，点此重试"));
                    } else {
                        WaterLogFragment.renderSummary(water, data);
                    }
                }
                if (onDone != null) onDone.run();
            });
            return;
        }
        NutritionFragment fragment = (NutritionFragment) this.fragment;
        Activity host = fragment.getActivity();
        if (host == null) return;
        host.runOnUiThread(() -> {
            if (fragment.isActive() && fragment.isCurrent(generation, snapshot)) {
                if (data == null) {
                    fragment.statusView.setText(LanguageStrings.localize(LanguageText.app, "今日记录读取失败，点此重试"));
                } else {
                    show(data);
                }
            }
            if (onDone != null) onDone.run();
        });
    }

    private void show(JSONObject data) {
        NutritionFragment fragment = (NutritionFragment) this.fragment;
        fragment.kcalView.setText(NutritionFragment.formatCalories(data.optDouble("total_kcal", 0)) + " kcal");
        JSONArray meals = data.optJSONArray("meals");
        int count = meals == null ? 0 : meals.length();
        fragment.statusView.setText(count == 0
                ? LanguageStrings.localize(LanguageText.app, "今天还没有记录")
                : LanguageStrings.localize(LanguageText.app, "今日已记录 ") + count
                        + LanguageStrings.localize(LanguageText.app, " 餐"));
        fragment.listLayout.removeAllViews();
        for (int i = 0; i < count; i++) {
            JSONObject meal = meals.optJSONObject(i);
            if (meal == null) continue;
            TextView row = new TextView(fragment.requireContext());
            row.setText(meal.optString("meal_type", "") + " · " + meal.optString("description", "")
                    + " · " + NutritionFragment.formatCalories(meal.optDouble("kcal", 0)) + " kcal");
            row.setPadding(0, fragment.dp(6), 0, fragment.dp(6));
            fragment.listLayout.addView(row);
        }
    }
}
