/*
 * Handles clicks for several NutritionFragment controls, and the mode fixed at construction
 * chooses the action: 0 refreshes, 1 submits the typed text, 2 runs a ViewUpdateTask, and any
 * other value opens a confirm screen for the current account. Modes 1 and 2 hand their task to
 * RunShareHelper.requirePaidAccess under the "ai_coach" key instead of running it directly.
 */
package app.ui4;

import android.content.Context;
import android.content.Intent;

import com.example.relay_apk.ui.NutritionConfirmActivity;
import com.example.relay_apk.ui.RunShareHelper;
import com.example.relay_apk.ui.TaskRunnable;
import app.ble.ViewUpdateTask;
import app.i18n.LanguageText;
import app.journey.TextJoiner;
import app.session.Account;

public final class CoachClickListener2 implements android.view.View.OnClickListener {
    public final int mode;
    public final NutritionFragment fragment;

    public CoachClickListener2(NutritionFragment fragment, int mode) {
        this.mode = mode;
        this.fragment = fragment;
    }

    @Override
    public final void onClick(android.view.View view) {
        switch (mode) {
            case 0: {
                // Modes 0 to 2 do nothing while the fragment is busy, so repeated taps don't start
                // overlapping work.
                if (!fragment.busy) {
                    fragment.refresh(null);
                }
                return;
            }
            case 1: {
                if (!fragment.busy && fragment.inputField != null) {
                    // Only the trimmed text is checked for emptiness, but the untrimmed text is
                    // what gets sent, so "  eggs " keeps its spaces.
                    if (!fragment.inputField.getText().toString().trim().isEmpty()) {
                        String text = fragment.inputField.getText().toString();
                        // generation is read at tap time, before the access gate, and travels with
                        // the task.
                        long profileId = fragment.generation;
                        RunShareHelper.requirePaidAccess(fragment.k(), "ai_coach", new TaskRunnable(fragment, profileId, text, 29));
                    }
                }
                return;
            }
            case 2: {
                if (!fragment.busy) {
                    long profileId = fragment.generation;
                    RunShareHelper.requirePaidAccess(fragment.k(), "ai_coach", new ViewUpdateTask(fragment, profileId, 25));
                }
                return;
            }
            default: {
                Account currentProfile = fragment.currentProfile();
                if (currentProfile == null) {
                    Context context = fragment.O();
                    TextJoiner.showToast(LanguageText.app, "\u8bf7\u5148\u767b\u5f55", context, 0);
                    return;
                }
                Intent intent = NutritionConfirmActivity.createIntent(fragment.O(), currentProfile, null);
                fragment.S(intent);
                return;
            }
        }
    }
}
