/*
 * Applies one page's today-log reply on the UI thread. One constructor stores an error string and
 * the other a JSON reply in result. run switches on kind to update the water-log or nutrition
 * fragment found in holder.weekStart, then runs onDone. For the nutrition answer, show rebuilds
 * the meal list from the reply's meals array.
 */
package app.sync;

import android.widget.TextView;

import app.achievements.WeeklyDraftHolder;
import app.i18n.LanguageStrings;
import app.i18n.LanguageText;
import app.ui4.DeleteLongClickListener;
import app.ui4.NutritionFragment;
import app.ui4.RefreshStopTask;
import app.ui4.WaterLogFragment;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Today's log reply of a page, shown on the UI thread once the page has found it still current;
 * kind 16/17 is the water log's error/answer, 24/25 the nutrition page's. The refresh indicator
 * stops either way.
 */
public final class ResponseHandler implements Runnable {
    public final int kind;
    public final WeeklyDraftHolder holder;
    public final RefreshStopTask onDone;
    public final Object result;

    /**
     * Error form: run never reads this string, because cases 16 and 24 show a fixed localized
     * retry text instead.
     */
    public ResponseHandler(int kind, WeeklyDraftHolder holder, RefreshStopTask onDone, String error) {
        this.kind = kind;
        this.holder = holder;
        this.onDone = onDone;
        this.result = error;
    }

    /**
     * Answer form: case 17 and the default branch cast result back to JSONObject.
     */
    public ResponseHandler(WeeklyDraftHolder holder, JSONObject data, RefreshStopTask onDone, int kind) {
        this.kind = kind;
        this.holder = holder;
        this.onDone = onDone;
        this.result = data;
    }

    @Override
    public void run() {
        // Every kind other than 16, 17 and 24 takes the default branch, which casts
        // holder.weekStart to NutritionFragment and result to JSONObject, so kind 25 must carry
        // exactly those.
        switch (kind) {
            case 16: {
                WaterLogFragment water = (WaterLogFragment) holder.weekStart;
                // The water page's status text is null-checked here, unlike the nutrition status
                // view in case 24.
                if (water.statusText != null) water.statusText.setText(
                        LanguageStrings.localize(LanguageText.app, "补水记录读取失败，点此重试"));
                break;
            }
            case 17:
                WaterLogFragment.renderSummary((WaterLogFragment) holder.weekStart, (JSONObject) result);
                break;
            case 24:
                ((NutritionFragment) holder.weekStart).statusView.setText(
                        LanguageStrings.localize(LanguageText.app, "今日记录读取失败，点此重试"));
                break;
            default:
                show((NutritionFragment) holder.weekStart, (JSONObject) result);
        }
        // Reached after every branch, so the refresh indicator stops on both error and answer.
        if (onDone != null) onDone.run();
    }

    private static void show(NutritionFragment fragment, JSONObject data) {
        // A missing total_kcal shows as 0 kcal.
        fragment.kcalView.setText(NutritionFragment.formatCalories(data.optDouble("total_kcal", 0)) + " kcal");
        JSONArray meals = data.optJSONArray("meals");
        // A missing meals array counts as empty, so the loop below never reads the null meals.
        int count = meals == null ? 0 : meals.length();
        fragment.statusView.setText(count == 0
                ? LanguageStrings.localize(LanguageText.app, "今天还没有记录")
                : LanguageStrings.localize(LanguageText.app, "今日已记录 ") + count
                        + LanguageStrings.localize(LanguageText.app, " 餐"));
        // Removes the rows of an earlier reply first, so repeated refreshes do not duplicate
        // meals.
        fragment.listLayout.removeAllViews();
        for (int i = 0; i < count; i++) {
            JSONObject meal = meals.optJSONObject(i);
            // Entries that are not objects are skipped, though they still count in the status text
            // above.
            if (meal == null) continue;
            TextView row = new TextView(fragment.requireContext());
            // Missing meal_type or description become empty text and a missing kcal shows as 0.
            row.setText(meal.optString("meal_type", "") + " · " + meal.optString("description", "")
                    + " · " + NutritionFragment.formatCalories(meal.optDouble("kcal", 0)) + " kcal");
            // Vertical padding of 6 dp, converted to pixels by the fragment.
            row.setPadding(0, fragment.dp(6), 0, fragment.dp(6));
            // A long press offers to delete the meal.
            row.setOnLongClickListener(new DeleteLongClickListener(fragment, meal.optInt("id", 0), 1));
            fragment.listLayout.addView(row);
        }
    }
}
