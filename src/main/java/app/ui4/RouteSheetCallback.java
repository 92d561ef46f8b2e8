/*
 * Bottom sheet callback with two modes. Mode 0, with a DiscoveryFragment owner and a View target,
 * hides emptyText and the target when expanded, shows them when collapsed, updates the toggle
 * description and map tools, and hides the sport selector while sliding up. Any other mode treats
 * owner and target as RouteMapLayoutTask and, once the sheet settles, runs the target before the
 * next map draw.
 */
package app.ui4;

import android.view.View;

import app.i18n.LanguageStrings;
import app.i18n.LanguageText;

public final class RouteSheetCallback extends com.google.android.material.bottomsheet.BottomSheetBehavior.BottomSheetCallback {
    public final int mode;
    public final Object owner;
    public final Object target;
    public RouteSheetCallback(Object o, int mode, Object t) { super(); this.mode = mode; owner = o; target = t; }
    private void ignoreSlide(View bottomSheet, float slideOffset) {}
    @Override public void onStateChanged(View bottomSheet, int newState) {
        if (mode != 0) {
            RouteMapLayoutTask layouts = (RouteMapLayoutTask) owner;
            DiscoveryFragment panel = layouts.panel;
            // A callback that is no longer the panel's current one ignores events.
            if (panel.sheetCallback != this) return;
            // Ignore dragging and settling states
            if (newState == 2 || newState == 1) return;
            panel.detachSheetCallback();
            RouteMapLayoutTask t = (RouteMapLayoutTask) target;
            View mapView = layouts.mapView;
            androidx.core.view.OneShotPreDrawListener.add(mapView, t);
            // Invalidating forces a draw pass, so the one-shot pre-draw listener runs.
            mapView.invalidate();
            return;
        }
        boolean p3 = newState == 3;
        ((DiscoveryFragment) owner).emptyText.setVisibility(p3 ? 8 : 0);
        if (newState == 3 || newState == 4) ((View) target).setVisibility(p3 ? 8 : 0);
        ((DiscoveryFragment) owner).hintText.setContentDescription(LanguageStrings.localize(LanguageText.app, p3 ? "收起路线列表" : "展开路线列表"));
        ((DiscoveryFragment) owner).updateMapTools();
    }
    @Override public void onSlide(View bottomSheet, float slideOffset) {
        if (mode != 0) return;
        if (slideOffset > 0) { View bar = ((DiscoveryFragment) owner).sportSelector; if (bar != null) bar.setVisibility(8); }
    }
}
