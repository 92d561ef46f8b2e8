/*
 * Click listener with two behaviours, chosen by which constructor built it. Mode 0 sends
 * CoachPlanBuilderActivity to a tab of MainShellActivity or just closes it. Mode 1 dismisses a
 * sheet dialog from SportHomeFragment, then either builds an Intent for SportPreflightActivity or
 * switches the shell to tab 2. Host and payload are stored as Object and cast back in onClick
 * according to the mode.
 */
package com.example.relay_apk.ui;

import android.content.Intent;
import android.view.View;
import app.ui4.SportHomeFragment;

public final class NavigationClickListener implements View.OnClickListener {
    public final int mode;
    public final Object host;
    public final boolean closeOnly;
    public final Object payload;

    public NavigationClickListener(CoachPlanBuilderActivity activity, String tab, boolean closeOnly) {
        this.mode = 0;
        this.host = activity;
        this.closeOnly = closeOnly;
        this.payload = tab;
    }

    public NavigationClickListener(SportHomeFragment fragment, sheet.SheetDialog dialog, boolean closeSheet) {
        this.mode = 1;
        this.host = fragment;
        this.payload = dialog;
        this.closeOnly = closeSheet;
    }

    @Override
    public final void onClick(View v) {
        boolean flag = this.closeOnly;
        Object obj = this.payload;
        Object context = this.host;
        switch (this.mode) {
            case 0: {
                String tabName = (String) obj;
                CoachPlanBuilderActivity activity = (CoachPlanBuilderActivity) context;
                // With closeOnly set, the builder just finishes. Otherwise it starts
                // MainShellActivity with the tab name in the OPEN_TAB extra and then finishes.
                if (flag) {
                    activity.finish();
                    break;
                }
                Intent intent = new Intent(activity, MainShellActivity.class);
                intent.putExtra("com.example.relay_apk.extra.OPEN_TAB", tabName);
                activity.startActivity(intent.addFlags(603979776));
                activity.finish();
                break;
            }
            default: {
                SportHomeFragment fragment = (SportHomeFragment) context;
                // The dialog is dismissed either way; an inactive fragment stops there without
                // navigating.
                if (!fragment.isActive()) {
                    ((sheet.SheetDialog) obj).dismiss();
                    return;
                }
                ((sheet.SheetDialog) obj).dismiss();
                if (flag) {
                    // Logic for SportPreflightActivity launch
                    Intent intent = new Intent(fragment.O(), SportPreflightActivity.class);
                    fragment.S(intent);
                    return;
                }
                // The tab switch happens only when k() returns a MainShellActivity; otherwise only
                // the dismissal takes effect.
                if (fragment.k() instanceof MainShellActivity) {
                    ((MainShellActivity) fragment.k()).selectTab(2, false);
                    return;
                }
            }
        }
    }
}
