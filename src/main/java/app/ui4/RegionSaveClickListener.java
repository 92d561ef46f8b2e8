/*
 * Confirm handler for the region dialog. It acts when isCurrent accepts the captured account and
 * epoch and neither loading nor busy is set. It builds the region payload, locks the dialog, sets
 * loading and posts to /leaderboard/me/region with a kind-0 ActionCallback holding the fragment,
 * account and dialog. DialogDismissRunnable handles the end of the save, either closing the dialog
 * or unlocking it.
 */
package app.ui4;

import android.view.View;

import app.i18n.LanguageStrings;
import app.i18n.LanguageText;
import app.session.Account;
import app.ble.RegionLabel;
import androidx.appcompat.app.AlertDialog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Saves the user's own leaderboard region chosen in the region dialog, as long
 * as the dialog still belongs to the fragment's current session.
 */
public final class RegionSaveClickListener implements View.OnClickListener {
    public final LeaderboardFragment fragment;
    public final Account region;
    public final int epoch;
    public final RegionLabel pendingRegion;
    public final AlertDialog pendingDialog;

    public RegionSaveClickListener(int epoch, RegionLabel pendingRegion, AlertDialog pendingDialog, Account captured, LeaderboardFragment caller) {
        this.fragment = caller;
        this.region = captured;
        this.epoch = epoch;
        this.pendingRegion = pendingRegion;
        this.pendingDialog = pendingDialog;
    }

    @Override
    public final void onClick(View view) {
        LeaderboardFragment f = fragment;
        Account region = this.region;
        int epoch = this.epoch;
        RegionLabel selectedRegion = pendingRegion;
        AlertDialog dialog = pendingDialog;

        if (f.isCurrent(region, epoch) && !f.loading && !f.busy) {
            JSONObject payload;
            try {
                // A null selection opts out: both codes are JSON null and participate is false. A
                // region with a parentCode and no childCode sends province_code set, city_code
                // null and participate true.
                payload = new JSONObject()
                        .put("province_code", selectedRegion == null ? JSONObject.NULL : selectedRegion.parentCode)
                        .put("city_code", selectedRegion != null && selectedRegion.childCode != null ? selectedRegion.childCode : JSONObject.NULL)
                        .put("participate", selectedRegion != null);
            } catch (JSONException e) {
                // The error text is shown before any flag or dialog state changes, so nothing
                // needs to be undone.
                f.ownRegionText.setText(LanguageStrings.localize(LanguageText.app, "地区数据异常，未保存"));
                return;
            }
            // Setting loading first makes a second click here, or the public leaderboard listener,
            // refuse to act until the save ends.
            f.loading = true;
            f.updatePublicButton("正在保存本人参榜地区，请稍候");
            f.requestSeq++;
            dialog.setCancelable(false);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(false);
            f.ownRegionText.setText(LanguageStrings.localize(LanguageText.app, "正在保存本人参榜地区…"));
            CallbackWrapper helper = f.client;
            // The account captured when the dialog opened, not the fragment's current session,
            // supplies the ids posted here.
            ActionCallback callback = new ActionCallback(f, region, dialog, 0);
            ((LeaderboardFragment) helper.target).repository.post("/leaderboard/me/region", payload, region.accountId, region.accountKey, callback);
        }
    }
}
