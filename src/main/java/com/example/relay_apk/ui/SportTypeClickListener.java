package com.example.relay_apk.ui;

import android.content.DialogInterface;
import tianditu.TiandituTileSource;

/**
 * Dialog click handler that previews the pending file again as one sport type. Mode 0 means
 * running and any other mode means cycling. The clicked index is not used.
 */
public final class SportTypeClickListener implements DialogInterface.OnClickListener {
    public final SportsPlatformsActivity activity;
    public final TiandituTileSource sportItem;
    public final int mode;
    public SportTypeClickListener(SportsPlatformsActivity activity, TiandituTileSource sportItem, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.sportItem = sportItem;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (mode) {
            case 0:
                activity.previewWithSource(sportItem, "running");
                break;
            default:
                activity.previewWithSource(sportItem, "cycling");
                break;
        }
    }
}
