/*
 * Click listener for the share-maker screen, where the mode picks the action. Modes 0 and 1 switch
 * the layout mode, mode 2 picks an image, mode 3 discards generated posters, mode 4 resets the
 * editor, mode 5 closes, and modes 6 and 7 open options. Any other mode opens ShareVideoActivity,
 * copying the run identifiers from the screen's own launch intent.
 */
package com.example.relay_apk.ui;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import java.util.ArrayList;

public final class ShareMakerClickListener implements View.OnClickListener {

    public final int mode;
    public final ShareMakerActivity activity;

    public ShareMakerClickListener(ShareMakerActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        ShareMakerActivity self = activity;
        switch (mode) {
            case 0:
                int defaultMode = ShareMakerActivity.DEFAULT_ROLE;
                self.setLayoutMode(false);
                return;
            case 1:
                int defaultRole = ShareMakerActivity.DEFAULT_ROLE;
                self.setLayoutMode(true);
                return;
            case 2:
                int defaultValue = ShareMakerActivity.DEFAULT_ROLE;
                // Without a usable source the screen closes instead of opening the picker.
                if (self.isSourceAvailable()) {
                    // Launches the picker with an image-only MIME filter.
                    self.imagePicker.launch("image/*");
                } else {
                    self.finish();
                }
                return;
            case 3:
                // Each generated poster is deleted through RunShareHelper before the list is
                // cleared, so none is left behind untracked.
                for (Uri generated : self.generatedUris) {
                    RunShareHelper.deleteSharePoster(self, self.getIntent(), self.ownerNamespace, generated.toString());
                }
                self.generatedUris.clear();
                self.currentPoster = null;
                // After clearing, the share items become an empty list, and then the preview and
                // controls are redrawn to match.
                self.shareState.setItems(new ArrayList());
                self.refreshPreview();
                self.updateControls();
                return;
            case 4:
                self.posterEditor.reset();
                return;
            case 5:
                int defaultLine = ShareMakerActivity.DEFAULT_ROLE;
                self.finish();
                return;
            case 6:
                int defaultX = ShareMakerActivity.DEFAULT_ROLE;
                self.showOptions();
                return;
            case 7:
                int defaultY = ShareMakerActivity.DEFAULT_ROLE;
                self.showOptions();
                return;
            default:
        int defaultKey = ShareMakerActivity.DEFAULT_ROLE;
        // Same source check as the picker: without a source the screen closes instead of opening
        // the video screen.
        if (!self.isSourceAvailable()) {
            self.finish();
            return;
        }
        // The current items are stored in shareState before the intent is built, and the
        // hidden-device list is then read from that state.
        self.shareState.setItems(self.collectItems());
        Intent intent = new Intent(self, ShareVideoActivity.class);
        intent.putExtra("share_owner_namespace", self.ownerNamespace);
        // Missing extras are forwarded as 0 or false, the defaults of the get calls.
        intent.putExtra("share_local_run_id", self.getIntent().getLongExtra("share_local_run_id", 0));
        intent.putExtra("server_run_id", self.getIntent().getLongExtra("server_run_id", 0));
        intent.putExtra("record_cloud_source", self.getIntent().getBooleanExtra("record_cloud_source", false));
        intent.putExtra("record_started_at_ms", self.getIntent().getLongExtra("record_started_at_ms", 0));
        intent.putExtra("share_confirmed_complete_route", ShareRouteButton.hasConfirmedCompleteRoute(self.getIntent()));
        intent.putExtra("share_hidden_devices", self.shareState.getHiddenDevices());
        self.startActivity(intent);
        }
    }
}
