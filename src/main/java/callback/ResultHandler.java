package callback;

import android.app.Activity;
import androidx.appcompat.app.AlertDialog;
import android.widget.TextView;

import app.i18n.LanguageStrings;
import app.i18n.LanguageText;
import app.session.Account;
import app.session.JsonCallback2;
import app.ui4.WaterLogFragment;

import org.json.JSONObject;

/**
 * The answer to a water-log request, handled on the page's thread while the page, the account
 * and the request sequence still match. kind 10: the daily goal save of the goal dialog.
 */
public final class ResultHandler implements JsonCallback2 {
    public final WaterLogFragment fragment;
    public final Account snapshot;
    public final long seq;
    public final AlertDialog dialog;
    public final TextView statusBox;
    public final int kind;

    public ResultHandler(WaterLogFragment fragment, Account snapshot, long seq, AlertDialog dialog,
                         TextView statusBox, int kind) {
        this.fragment = fragment;
        this.snapshot = snapshot;
        this.seq = seq;
        this.dialog = dialog;
        this.statusBox = statusBox;
        this.kind = kind;
    }

    private boolean post(Runnable action) {
        Activity host = fragment.getActivity();
        if (host == null) return false;
        host.runOnUiThread(() -> {
            // A page rebuilt, another request or another account makes the answer stale.
            if (!fragment.isAdded() || seq != fragment.requestSeq || !snapshot.isValid(fragment.session)) {
                fragment.saveInProgress = false;
                return;
            }
            action.run();
        });
        return true;
    }

    @Override
    public void onSuccess(JSONObject data) {
        post(() -> {
            fragment.saveInProgress = false;
            dialog.dismiss();
            fragment.loadToday(null);
        });
    }

    @Override
    public void onError(String reason) {
        post(() -> {
            fragment.saveInProgress = false;
            statusBox.setText(LanguageStrings.localize(LanguageText.app, "目标保存失败：") + reason);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setEnabled(true);
        });
    }
}
