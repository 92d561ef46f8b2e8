package app.ui4;

import android.view.View;

import app.i18n.LanguageStrings;
import app.i18n.LanguageText;
import app.session.Account;
import app.session.JsonCallback2;
import app.ui.dialog.DialogBuilder;

import org.json.JSONObject;

/** Kind 0: a long press on a water log row offers to delete that record. */
public final class LogLongClickListener implements View.OnLongClickListener {
    public final WaterLogFragment fragment;
    public final long logId;
    public final int kind;

    public LogLongClickListener(WaterLogFragment fragment, long logId, int kind) {
        this.fragment = fragment;
        this.logId = logId;
        this.kind = kind;
    }

    @Override
    public boolean onLongClick(View view) {
        // A row without an id cannot be deleted on the server.
        if (logId <= 0 || fragment.saveInProgress) return false;
        Account snapshot = fragment.activeAccount();
        if (snapshot == null) return false;
        long seq = fragment.requestSeq;
        DialogBuilder builder = new DialogBuilder(fragment.requireContext());
        ((androidx.appcompat.app.e_2) builder.params).d = LanguageStrings.localize(LanguageText.app, "删除这条饮水记录？");
        builder.setNegativeButton(LanguageStrings.localize(LanguageText.app, "取消"), null);
        builder.setPositiveButton(LanguageStrings.localize(LanguageText.app, "删除"), (dialog, which) ->
                fragment.api.delete("/nutrition/water/" + logId, snapshot.ownerId, snapshot.token, new JsonCallback2() {
                    @Override
                    public void onSuccess(JSONObject data) {
                        WaterLogFragment.runWhenActive(fragment, snapshot, seq,
                                () -> WaterLogFragment.renderSummary(fragment, data));
                    }

                    @Override
                    public void onError(String reason) {
                        WaterLogFragment.runWhenActive(fragment, snapshot, seq, () -> fragment.statusText.setText(
                                LanguageStrings.localize(LanguageText.app, "删除未完成，请稍后重试")));
                    }
                }));
        builder.show();
        return true;
    }
}
