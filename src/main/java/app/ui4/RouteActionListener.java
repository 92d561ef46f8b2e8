/*
 * Dispatches clicks on DiscoveryFragment's route screen buttons, with mode choosing one action.
 * The actions cover building the training-matched route dialog, moving the bottom sheet, choosing
 * sport or distance filters, locating the user or asking for location permission, switching
 * between local and public routes, zooming the map, opening route activities, and starting or
 * cancelling a route. Branches that depend on a live session or a loaded catalog check for it
 * first. Otherwise they show a status message or start loading hotspots.
 */
package app.ui4;

import android.view.View;

import app.achievements.AppSupport;
import app.i18n.LanguageStrings;
import app.i18n.LanguageText;
import app.route.SportType;
import app.session.Account;
import app.workout.CoachHelpers;

import com.example.relay_apk.ui.CloudRouteLibraryActivity;
import com.example.relay_apk.ui.OfflineMapsActivity;
import com.example.relay_apk.ui.JalvenorLibraryActivity;
import com.example.relay_apk.ui.RouteDrawActivity;
import com.example.relay_apk.ui.RouteLibraryActivity;
import com.example.relay_apk.ui.RunShareHelper;
import com.example.relay_apk.ui.StringArrayFactory;
import com.example.relay_apk.ui.widget.RouteMapView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

public final class RouteActionListener implements View.OnClickListener {
    // 按钮编号，决定点击后执行的动作
    public final int mode;
    public final DiscoveryFragment fragment;

    public RouteActionListener(DiscoveryFragment fragment, int mode) {
        this.mode = mode;
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        switch (mode) {
            case 0: {
                DiscoveryFragment routes = fragment;
                // Nothing happens without an active login session. If Account.fromSession yields
                // no owner for the session, the user gets a login prompt instead.
                if (!routes.isActiveSession() || !routes.hasLoginSession()) {
                    return;
                }
                Account owner = Account.fromSession(routes.session);
                if (owner == null) {
                    routes.statusText.setText(LanguageStrings.localize(LanguageText.app, "\u8bf7\u767b\u5f55\u540e\u6309\u4eca\u65e5\u8bad\u7ec3\u5339\u914d\u8def\u7ebf"));
                    return;
                }
                // Without the public route catalog no dialog is shown. Hotspots are loaded and the
                // user is asked to retry.
                if (routes.catalog == null) {
                    routes.statusText.setText(LanguageStrings.localize(LanguageText.app, "\u8bf7\u7b49\u5f85\u5f53\u524d\u57ce\u5e02\u516c\u5f00\u8def\u7ebf\u52a0\u8f7d\u5b8c\u6210\u540e\u91cd\u8bd5"));
                    routes.loadHotspots(false, true);
                    return;
                }
                routes.dismissRouteLoading();
                // The token is incremented before it is read, so each dialog gets a new value (for
                // example, 4 becomes 5). It is handed to DialogShowListener2 together with
                // hotspotToken, city and sport as they stood when the dialog was built.
                routes.cityRequestToken++;
                long token = routes.cityRequestToken;
                long epoch = routes.hotspotToken;
                String cityName = routes.cityName;
                String sport = CoachHelpers.getCurrentSportMode(routes.O());
                android.widget.LinearLayout body = new android.widget.LinearLayout(routes.O());
                body.setOrientation(android.widget.LinearLayout.VERTICAL);
                int pad = RunShareHelper.dpToPx(routes.N(), 18);
                body.setPadding(pad, pad, pad, pad);
                body.addView(routes.createText(13, 0xffbbbbbb, cityName + " \u00b7 \u516c\u5f00\u8def\u7ebf\n\u7559\u7a7a\u4f7f\u7528\u4eca\u65e5\u8bfe\u7a0b\u7684\u771f\u5b9e\u8ddd\u79bb\uff1b\u6ca1\u6709\u8ddd\u79bb\u5904\u65b9\u65f6\u4f1a\u8bf7\u4f60\u8865\u5145\u3002"));
                android.widget.EditText targetInput = new android.widget.EditText(routes.O());
                targetInput.setHint(LanguageStrings.localize(LanguageText.app, "\u672c\u6b21\u76ee\u6807\u516c\u91cc\u6570\uff08\u53ef\u7559\u7a7a\uff09"));
                // Numeric input with the decimal flag accepts values such as 12.5 but has no sign
                // flag, so a minus sign cannot be typed.
                targetInput.setInputType(android.text.InputType.TYPE_CLASS_NUMBER | android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL);
                targetInput.setTag("route_recommendation_target");
                body.addView(targetInput);
                android.widget.CheckBox climbSafe = new android.widget.CheckBox(routes.O());
                climbSafe.setText(LanguageStrings.localize(LanguageText.app, "\u722c\u5347\u4e0d\u8d85\u8fc750\u7c73\uff08\u6392\u9664\u9ad8\u7a0b\u672a\u77e5\u8def\u7ebf\uff09"));
                body.addView(climbSafe);
                app.ui.dialog.DialogBuilder dialogBuilder = new app.ui.dialog.DialogBuilder(routes.O());
                androidx.appcompat.app.e_2 params = (androidx.appcompat.app.e_2) dialogBuilder.params;
                params.d = LanguageStrings.localize(LanguageText.app, "\u6309\u8bad\u7ec3\u9009\u8def\u7ebf");
                params.t = body;
                dialogBuilder.setNegativeButton(LanguageStrings.localize(LanguageText.app, "\u53d6\u6d88"), null);
                // The positive button gets no listener here, and the inputs reach
                // DialogShowListener2, which is set as the show listener below.
                dialogBuilder.setPositiveButton(LanguageStrings.localize(LanguageText.app, "\u67e5\u770b\u63a8\u8350"), null);
                routes.routeLoadingDialog = dialogBuilder.buildDialog();
                routes.routeLoadingDialog.setOnShowListener(new DialogShowListener2(routes, owner, token, epoch, cityName, sport, targetInput, climbSafe));
                routes.routeLoadingDialog.show();
                return;
            }
            case 1: {
                BottomSheetBehavior<View> behavior = fragment.sheetBehavior;
                // Toggles the sheet between BottomSheetBehavior's expanded state 3 and collapsed
                // state 4. From 3 it goes to 4, and from 4 or any other state, dragging included,
                // it goes to 3.
                behavior.setState(behavior.getState() == 3 ? 4 : 3);
                return;
            }
            case 2: {
                fragment.sheetBehavior.setState(3);
                return;
            }
            case 3: {
                DiscoveryFragment routes = fragment;
                // The sport picker opens only when the session is ready and
                // AppSupport.isCurrentUser accepts the fragment's ownerId.
                if (!routes.isSessionReady() || !AppSupport.isCurrentUser(routes.session, routes.ownerId)) {
                    return;
                }
                String owner = routes.ownerId;
                java.util.List<String> sportKeys = SportType.supportedSports;
                // Each sport key is mapped to a label in list order, so label i belongs to
                // sportKeys.get(i). A sportType missing from the list gives -1 as the checked
                // index.
                String[] labels = (String[]) sportKeys.stream()
                        .map(new app.journey.ValueMapper(6))
                        .toArray(new StringArrayFactory(3));
                app.ui.dialog.DialogBuilder dialogBuilder = new app.ui.dialog.DialogBuilder(routes.O());
                ((androidx.appcompat.app.e_2) dialogBuilder.params).d = LanguageStrings.localize(LanguageText.app, "\u8def\u7ebf\u8fd0\u52a8");
                // owner is read now and passed to the listener, so a later change to ownerId does
                // not affect what this dialog's choice applies to.
                dialogBuilder.setSingleChoiceItems(labels, sportKeys.indexOf(routes.sportType), new app.journey.DialogActionListener(routes, 19, owner));
                dialogBuilder.setNegativeButton(LanguageStrings.localize(LanguageText.app, "\u53d6\u6d88"), null);
                dialogBuilder.show();
                return;
            }
            case 4: {
                DiscoveryFragment routes = fragment;
                // With permission held, it leaves public mode and reloads local routes before
                // locating. Otherwise it only launches the request for fine and coarse location,
                // and this click requests no location.
                boolean hasLocation = routes.locationProvider != null && routes.locationProvider.hasLocationPermission();
                if (hasLocation) {
                    if (routes.publicMode) {
                        routes.leavePublicMode();
                        routes.loadLocalRoutes();
                    }
                    routes.requestLocation(true);
                } else {
                    routes.permissionLauncher.a(new String[]{
                            android.Manifest.permission.ACCESS_FINE_LOCATION,
                            android.Manifest.permission.ACCESS_COARSE_LOCATION
                    });
                }
                return;
            }
            case 5: {
                DiscoveryFragment routes = fragment;
                // publicMode is set before either path runs, so it is already true while hotspots
                // load.
                routes.publicMode = true;
                if (routes.catalog == null) {
                    routes.loadHotspots(false, false);
                } else {
                    routes.showHotspotDialog();
                }
                return;
            }
            case 6: {
                DiscoveryFragment routes = fragment;
                routes.switchToLocal();
                routes.sheetBehavior.setState(3);
                // The map is recentred on the user only if they have not panned it, so a manual
                // pan is kept.
                if (!routes.mapView.userPanned) {
                    routes.requestLocation(false);
                }
                return;
            }
            case 7: {
                // 以地图中心为基准放大一级
                RouteMapView map = fragment.mapView;
                // markUserInteraction runs before the zoom, both here and in mode 8.
                map.markUserInteraction();
                // The pivot is the view centre.
                map.osmMapView.getController().zoomIn();
                return;
            }
            case 8: {
                // 以地图中心为基准缩小一级
                RouteMapView map = fragment.mapView;
                map.markUserInteraction();
                map.osmMapView.getController().zoomOut();
                return;
            }
            case 9:
                // Modes 9 and 15 both open the plan dialog, and modes 11 and 12 both open
                // RouteLibraryActivity.
                fragment.showPlanDialog();
                return;
            case 10:
                fragment.openActivity(JalvenorLibraryActivity.class);
                return;
            case 11:
                fragment.openActivity(RouteLibraryActivity.class);
                return;
            case 12:
                fragment.openActivity(RouteLibraryActivity.class);
                return;
            case 13:
                fragment.openActivity(OfflineMapsActivity.class);
                return;
            case 14:
                fragment.openActivity(RouteDrawActivity.class);
                return;
            case 15:
                fragment.showPlanDialog();
                return;
            case 16:
                fragment.openActivity(CloudRouteLibraryActivity.class);
                return;
            case 17: {
                DiscoveryFragment routes = fragment;
                routes.dismissRouteLoading();
                routes.cancelRouteLoad();
                // Leaving a route in progress takes these steps: the loading dialog is dismissed,
                // the route load is cancelled and selectionToken is bumped, then public mode is
                // entered and the preview cleared. The sheet is expanded whether routes render now
                // or only after hotspots load.
                routes.selectionToken++;
                routes.publicMode = true;
                routes.clearPreview();
                if (routes.catalog == null) {
                    routes.loadHotspots(false, false);
                } else {
                    routes.renderPublicRoutes();
                }
                routes.sheetBehavior.setState(3);
                return;
            }
            case 18: {
                DiscoveryFragment routes = fragment;
                // Checked in order: a selected public hotspot first, then a previewed local route,
                // and otherwise a status message is shown.
                if (routes.publicMode && routes.catalog != null) {
                    routes.selectHotspot(routes.hotspotId);
                } else if (routes.previewRouteId != null) {
                    routes.previewLocalRoute(routes.previewRouteId, false);
                } else {
                    routes.statusText.setText(LanguageStrings.localize(LanguageText.app, "\u5c1a\u672a\u9009\u62e9\u8def\u7ebf \u00b7 \u8bf7\u4ece\u5217\u8868\u9009\u62e9 \u8def\u7ebf\u6587\u4ef6"));
                }
                return;
            }
            case 19: {
                DiscoveryFragment routes = fragment;
                app.ui.dialog.DialogBuilder builder = new app.ui.dialog.DialogBuilder(routes.O());
                ((androidx.appcompat.app.e_2) builder.params).d = LanguageStrings.localize(LanguageText.app, "\u8def\u7ebf\u8ddd\u79bb");
                // Option indexes run from 0 to 3 and distanceFilter is used as the checked one, so
                // it must stay in that range to match an option. The third label is fixed range
                // text that does not go through localize. The unqualified DialogActionListener is
                // app.ui4's own class, not the app.journey one used in mode 3.
                builder.setSingleChoiceItems(
                        new String[]{
                                LanguageStrings.localize(LanguageText.app, "\u5168\u90e8\u8ddd\u79bb"),
                                LanguageStrings.localize(LanguageText.app, "10 km \u4ee5\u5185"),
                                "10\u201330 km",
                                LanguageStrings.localize(LanguageText.app, "30 km \u4ee5\u4e0a")
                        },
                        routes.distanceFilter,
                        new DialogActionListener(routes, 2));
                builder.setNegativeButton(LanguageStrings.localize(LanguageText.app, "\u53d6\u6d88"), null);
                builder.show();
                return;
            }
            case 20: {
                DiscoveryFragment routes = fragment;
                // The same button cancels a pending route load if one exists and otherwise departs
                // along selectedRouteId. With neither set, the click does nothing.
                if (routes.pendingRouteLoad != null) {
                    routes.dismissRouteLoading();
                    routes.statusText.setText(LanguageStrings.localize(LanguageText.app, "\u5df2\u53d6\u6d88\u51c6\u5907\u8def\u7ebf"));
                    routes.updateRouteBar();
                } else if (routes.selectedRouteId != null) {
                    routes.departAlongRoute(routes.selectedRouteId);
                }
                return;
            }
            case 21: {
                DiscoveryFragment routes = fragment;
                if (!routes.isActiveSession() || routes.mapView == null) {
                    return;
                }
                routes.mapView.refreshMapState();
                routes.setLocationLabel(routes.lastLocationLabel);
                return;
            }
            case 22:
                fragment.showProvinceDialog();
                return;
            default: {
                DiscoveryFragment routes = fragment;
                // Any mode not handled above uses this branch. With no catalog it loads hotspots
                // with (false, true), and with an expired sample it reloads with (true, true).
                // Only a current catalog opens the hotspot dialog directly. Unlike mode 5, this
                // branch does not set publicMode.
                if (routes.catalog == null) {
                    routes.loadHotspots(false, true);
                } else if (routes.sampleExpired) {
                    routes.loadHotspots(true, true);
                } else {
                    routes.showHotspotDialog();
                }
                return;
            }
        }
    }

}
