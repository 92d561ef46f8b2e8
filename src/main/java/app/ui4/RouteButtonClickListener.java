/*
 * One listener per route-card button. Kind 0 opens navigation and any other kind except 1 opens
 * drawing, both only while the session is active. Kind 1 calls previewLocalRoute for the card's
 * route.
 */
package app.ui4;

import android.view.View;

import app.route.RouteSummary;

import com.example.relay_apk.ui.RouteDrawActivity;
import com.example.relay_apk.ui.RouteNavigationActivity;

/**
 * Handles the navigate, import and draw buttons of a route card.
 */
public final class RouteButtonClickListener implements View.OnClickListener {
    public final int kind;
    public final DiscoveryFragment owner;
    public final RouteSummary item;

    public RouteButtonClickListener(DiscoveryFragment owner, RouteSummary item, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onClick(View view) {
        DiscoveryFragment fragment = owner;
        switch (this.kind) {
            case 0:
                if (fragment.isActiveSession()) {
                    // The route id reaches the navigation screen as the route_id extra.
                    fragment.startActivity(fragment.sportIntent(RouteNavigationActivity.class).putExtra("route_id", item.id));
                }
                return;
            case 1:
                // Unlike the other two buttons, the preview runs without the isActiveSession
                // check.
                fragment.previewLocalRoute(item.id, true);
                return;
            default:
                if (fragment.isActiveSession()) {
                    // Any kind other than 0 and 1, negative values included, lands here and opens
                    // the drawing screen.
                    fragment.startActivity(fragment.sportIntent(RouteDrawActivity.class).putExtra("route_id", item.id));
                }
                return;
        }
    }
}
