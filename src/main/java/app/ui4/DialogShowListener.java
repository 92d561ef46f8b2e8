/*
 * Holds the mode, city, session and fragment that a LeaderboardFragment region dialog needs until
 * the dialog shows, then wires them into RegionSaveClickListener.
 */
package app.ui4;

import android.content.DialogInterface;

import app.ble.RegionLabel;
import app.session.Account;

/**
 * On show, it replaces the positive button's click handling and passes mode, city, session and
 * fragment on to RegionSaveClickListener.
 */
public final class DialogShowListener implements DialogInterface.OnShowListener {
    public final int mode;
    public final Account session;
    public final RegionLabel cityInfo;
    public final androidx.appcompat.app.i dialog;
    public final LeaderboardFragment fragment;

    /**
     * Each time the dialog shows, a new RegionSaveClickListener is built from the values captured
     * at construction, so showing the dialog again reuses the original mode, city and session.
     */
    @Override
    public final void onShow(DialogInterface dialogInterface) {
        // 接管确定按钮，避免点击后对话框自动关闭
        dialog.h(DialogInterface.BUTTON_POSITIVE)
                .setOnClickListener(new RegionSaveClickListener(mode, cityInfo, dialog, session, fragment));
    }

    public DialogShowListener(int mode, RegionLabel cityInfo, androidx.appcompat.app.i dialog, Account session, LeaderboardFragment fragment) {

        this.fragment = fragment;
        this.dialog = dialog;
        this.session = session;
        this.mode = mode;
        this.cityInfo = cityInfo;
    }
}
