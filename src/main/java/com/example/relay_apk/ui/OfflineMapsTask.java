/*
 * Runs one of two actions for an offline map entry. Mode 0 shows a confirmation dialog before
 * deleting the map. Any other mode passes a MapFileOperation for the map to the activity's
 * executeTask. The dialog's positive button fires DialogActionListener with action 3 and the same
 * map, and the negative button has no listener.
 */
package com.example.relay_apk.ui;

import app.ui.dialog.DialogBuilder;
import app.i18n.LanguageStrings;
import app.i18n.LanguageText;
import app.journey.DialogActionListener;
import app.route.MapFileRef;

public final class OfflineMapsTask implements Runnable {
    public final MapFileRef mapItem;
    public final OfflineMapsActivity activity;
    public final int mode;
    public OfflineMapsTask(OfflineMapsActivity activity, MapFileRef mapItem, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.mapItem = mapItem;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0:
                {
                    OfflineMapsActivity activity = this.activity;
                    MapFileRef map = mapItem;
                    DialogBuilder builder = new DialogBuilder(activity);
                    // The title and message are written straight into the builder's params fields
                    // d and f. The message tells the user that only the imported copy on the
                    // device is removed and the original file is kept.
                    String title = LanguageStrings.localize(LanguageText.app, "删除此离线地图？");
                    ((androidx.appcompat.app.e_2) builder.params).d = title;
                    String message = LanguageStrings.localize(LanguageText.app, "只删除本机导入副本，原文件保留。");
                    ((androidx.appcompat.app.e_2) builder.params).f = message;
                    builder.setNegativeButton(LanguageStrings.localize(LanguageText.app, "保留"), null);
                    builder.setPositiveButton(LanguageStrings.localize(LanguageText.app, "删除"), new DialogActionListener(activity, 3, map));
                    builder.show();
                    break;
                }
            default:
                {
                    // The MapFileOperation receives the map entry and mode 0.
                    activity.executeTask(new MapFileOperation(mapItem, 0));
                    break;
                }
        }
    }
}
