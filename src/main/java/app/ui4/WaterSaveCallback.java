package app.ui4;

import android.view.View;

import app.i18n.LanguageStrings;
import app.i18n.LanguageText;
import app.journey.TextJoiner;
import app.session.Account;
import app.session.JsonCallback2;

import org.json.JSONObject;

/**
 * Kind 0: the answer to saving the pending water record; kind 1: to deleting a logged one. A saved record leaves the retry state and
 * the summary shows the new total; a failed one stays pending for the retry button.
 */
public final class WaterSaveCallback implements JsonCallback2 {
    public final WaterLogFragment fragment;
    public final Account snapshot;
    public final long seq;
    public final int kind;

    public WaterSaveCallback(WaterLogFragment fragment, Account snapshot, long seq, int kind) {
        this.fragment = fragment;
        this.snapshot = snapshot;
        this.seq = seq;
        this.kind = kind;
    }

    @Override
    public void onSuccess(JSONObject data) {
        if (kind == 1) {
            // Kind 1: a logged record was deleted; today's log is read again.
            WaterLogFragment.runWhenActive(fragment, snapshot, seq, () -> fragment.loadToday(null));
            return;
        }
        WaterLogFragment.runWhenActive(fragment, snapshot, seq, () -> {
            fragment.saveInProgress = false;
            fragment.pendingWater = null;
            fragment.pendingAccount = null;
            if (fragment.retryButton != null) fragment.retryButton.setVisibility(View.GONE);
            WaterLogFragment.renderSummary(fragment, data);
        });
    }

    @Override
    public void onError(String reason) {
        if (kind == 1) {
            WaterLogFragment.runWhenActive(fragment, snapshot, seq, () -> TextJoiner.showToast(LanguageText.app,
                    LanguageStrings.localize(LanguageText.app, "删除失败：") + reason, fragment.requireContext(), 0));
            return;
        }
        WaterLogFragment.runWhenActive(fragment, snapshot, seq, () -> {
            fragment.saveInProgress = false;
            if (fragment.retryButton != null) {
                fragment.retryButton.setText(LanguageStrings.localize(LanguageText.app, "补水记录未保存，点此重试"));
                fragment.retryButton.setVisibility(View.VISIBLE);
            }
        });
    }
}
