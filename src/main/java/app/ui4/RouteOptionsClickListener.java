/*
 * Click handler for HistoryFragment: any nonzero mode fetches the next page, while mode 0 opens a
 * dialog with four actions, three of them labelled with the current sport type. The chosen item
 * goes to DialogClickHandler2 together with the userId and sportType read when the dialog was
 * built, plus the value 13.
 */
package app.ui4;

import android.view.View;

import app.ui.dialog.DialogBuilder;

import com.example.relay_apk.ui.DialogClickHandler2;
import com.example.relay_apk.ui.RunShareHelper;

public final class RouteOptionsClickListener implements View.OnClickListener {
    public final int mode;
    public final HistoryFragment host;
    public RouteOptionsClickListener(HistoryFragment f, int mode) { this.mode = mode; host = f; }
    @Override public final void onClick(View v) {
        if (mode != 0) { host.fetchNextPage(); return; }
        String uid = host.userId; String sportType = host.sportType;
        String[] items = new String[]{
            host.getString(2131823881, RunShareHelper.sportTypeLabel(host.O(), host.sportType)),
            host.getString(2131823880, RunShareHelper.sportTypeLabel(host.O(), host.sportType)),
            host.getString(2131824290),
            host.getString(2131823882, RunShareHelper.sportTypeLabel(host.O(), host.sportType)),
        };
        DialogBuilder builder = new DialogBuilder(host.O());
        String title = host.getString(2131824180);
        ((androidx.appcompat.app.e_2) builder.params).d = title;
        builder.setItems(items, new DialogClickHandler2(host, uid, sportType, 13));
        builder.setNegativeButton(host.getString(2131823992), null);
        builder.show();
    }
}
