/*
 * Runs against the NutritionFragment held as the dispatcher's target: mode 0 shows a toast and any
 * other mode refreshes the fragment.
 */
package app.ui4;

import android.content.Context;

import app.i18n.LanguageText;
import app.intercom.CallbackDispatcher;
import app.journey.TextJoiner;

public final class FailureTask implements Runnable {
    public final int mode;

    public final CallbackDispatcher holder;

    public FailureTask(CallbackDispatcher holder, int mode) {
        this.mode = mode;
        this.holder = holder;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                // The cast assumes holder.target is a NutritionFragment, and any other type throws
                // ClassCastException.
                Context context = ((NutritionFragment) holder.target).O();
                TextJoiner.showToast(LanguageText.app, "\u5220\u9664\u5931\u8d25", context, 0);
                return;
            }
            default:
                ((NutritionFragment) holder.target).refresh(null);
        }
    }
}
