package app.ui4;

import app.i18n.LanguageStrings;
import app.i18n.LanguageText;

/**
 * Handles permission results for DiscoveryFragment. Mode 2 follows the location request, and every
 * other mode reports the fine-location state.
 */
public final class PermissionResultCallback implements v1.s_2, v1.t_2, e.a_2 {
    public final int mode;
    public final DiscoveryFragment fragment;

    @Override
    public void c(Object result) {
        switch (mode) {
            case 2: {
                java.util.Map<String, Boolean> permissions = (java.util.Map<String, Boolean>) result;
                DiscoveryFragment routes = fragment;
                // The result map is not read. Permission is checked again through
                // locationProvider.
                if (!routes.isSessionValid()
                        || routes.locationProvider == null
                        || !routes.locationProvider.hasLocationPermission()) {
                    // A status message is shown only while the session is still valid.
                    if (routes.isSessionValid()) {
                        routes.showLocatingStatus("\u5b9a\u4f4d\u6743\u9650\u672a\u5f00\u542f \u00b7 \u70b9\u51fb\u9644\u8fd1\u8def\u7ebf\u6388\u6743");
                    }
                    return;
                }
                if (routes.publicMode) {
                    routes.disableRoutes();
                    routes.loadLocalRoutes();
                }
                routes.requestLocation(true);
                return;
            }
            default: {
                java.util.Map<String, Boolean> permissions = (java.util.Map<String, Boolean>) result;
                DiscoveryFragment routes = fragment;
                if (!routes.isSessionValid()) {
                    return;
                }
                // 0 表示已授予精确定位权限
                boolean finePermission = routes.currentLocation() != null
                        && C.g_2.a(routes.O(), android.Manifest.permission.ACCESS_FINE_LOCATION) == 0;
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
