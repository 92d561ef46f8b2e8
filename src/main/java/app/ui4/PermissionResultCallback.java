/*
 * Reacts to the outcome of a location permission request for DiscoveryFragment. Mode 2 starts
 * locating when permission is now held and otherwise shows a map hint. Every other mode reports in
 * statusText whether precise location was granted. Both branches read the current permission state
 * instead of the result map, and both do nothing once the session is inactive.
 */
package app.ui4;

import app.i18n.LanguageStrings;
import app.i18n.LanguageText;

public final class PermissionResultCallback implements app.recap.PublicCellClickListener,
        app.recap.PublicRouteClickListener, androidx.activity.result.ActivityResultCallback<Object> {
    public final int mode;
    public final DiscoveryFragment fragment;

    @Override
    public void onActivityResult(Object result) {
        switch (mode) {
            case 2: {
                java.util.Map<String, Boolean> permissions = (java.util.Map<String, Boolean>) result;
                DiscoveryFragment routes = fragment;
                if (!routes.isActiveSession()
                        || routes.locationProvider == null
                        || !routes.locationProvider.hasLocationPermission()) {
                    // The hint is set only while the session is still active, and an inactive
                    // session just returns.
                    if (routes.isActiveSession()) {
                        routes.setMapHint("\u5b9a\u4f4d\u6743\u9650\u672a\u5f00\u542f \u00b7 \u70b9\u51fb\u9644\u8fd1\u8def\u7ebf\u6388\u6743");
                    }
                    return;
                }
                // With permission held, the fragment leaves public mode and reloads local routes
                // before requestLocation(true). These are the same steps RouteActionListener mode
                // 4 takes when permission was already granted.
                if (routes.publicMode) {
                    routes.leavePublicMode();
                    routes.loadLocalRoutes();
                }
                routes.requestLocation(true);
                return;
            }
            default: {
                java.util.Map<String, Boolean> permissions = (java.util.Map<String, Boolean>) result;
                DiscoveryFragment routes = fragment;
                if (!routes.isActiveSession()) {
                    return;
                }
                // 0 表示已授予精确定位权限
                boolean finePermission = routes.m() != null
                        && androidx.core.content.ContextCompat.checkSelfPermission(routes.O(), android.Manifest.permission.ACCESS_FINE_LOCATION) == 0;
                // finePermission is false whenever m() returns null, and in that case
                // checkSelfPermission is not called.
                routes.statusText.setText(finePermission
                        ? LanguageStrings.localize(LanguageText.app, "\u7cbe\u786e\u5b9a\u4f4d\u5df2\u6388\u6743\uff0c\u8bf7\u518d\u6b21\u6cbf\u8def\u7ebf\u5f00\u8dd1")
                        : LanguageStrings.localize(LanguageText.app, "\u8bf7\u5f00\u542f\u7cbe\u786e\u5b9a\u4f4d\u540e\u518d\u6cbf\u8def\u7ebf\u5f00\u59cb\uff1b\u4ecd\u53ef\u4e0d\u8ddf\u968f\u8def\u7ebf\u81ea\u7531\u8dd1"));
                return;
            }
        }
    }

    public PermissionResultCallback(DiscoveryFragment fragment, int mode) {
        this.mode = mode;
        this.fragment = fragment;
    }
}
