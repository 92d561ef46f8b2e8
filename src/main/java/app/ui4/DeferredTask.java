/*
 * Runs one of several deferred DiscoveryFragment jobs chosen by action: refreshing the location
 * text, confirming deletion of checked local routes, reloading routes when the account or sport
 * changed, refreshing the city, or opening the route library. Action 1 only posts a new task with
 * action 7 to the fragment's mainHandler, so the city refresh runs as a later message. Most
 * branches first check isActiveSession or isSessionReady and that a needed view field is non-null,
 * so a task that runs after the view is gone does nothing.
 */
package app.ui4;

import com.example.relay_apk.ui.RouteLibraryActivity;

import app.route.SportType;
import app.workout.CoachHelpers;
import app.achievements.AppSupport;
import app.i18n.LanguageStrings;
import app.i18n.LanguageText;

public final class DeferredTask implements Runnable {
    public final int action;
    public final DiscoveryFragment fragment;

    @Override
    public final void run() {
        switch (action) {
            case 0:
                fragment.updateLocationText();
                break;
            case 1: {
                DiscoveryFragment fragment = this.fragment;
                fragment.mainHandler.post(new DeferredTask(fragment, 7));
                break;
            }
            case 2:
                // Re-applies lastLocationLabel and the map tools only while locationText exists.
                if (fragment.isActiveSession() && fragment.locationText != null) {
                    fragment.setLocationLabel(fragment.lastLocationLabel);
                    fragment.updateMapTools();
                    break;
                }
                break;
            case 3:
                fragment.openActivity(RouteLibraryActivity.class);
                break;
            case 4:
                DiscoveryFragment fragment2 = this.fragment;
                if (fragment2.isActiveSession() && !fragment2.checkedKeys.isEmpty()) {
                    // Copies checkedKeys and captures ownerId and sportType when the dialog is
                    // built, so the delete listener works on that snapshot even if the selection
                    // changes while the dialog is open.
                    java.util.ArrayList arrayList = new java.util.ArrayList(fragment2.checkedKeys);
                    String ownerId = fragment2.ownerId;
                    String sportType = fragment2.sportType;
                    app.ui.dialog.DialogBuilder dialogBuilder = new app.ui.dialog.DialogBuilder(fragment2.O());
                    StringBuilder sb = new StringBuilder();
                    // The title is built from localized pieces with the checked count and the
                    // sport label placed between them, then joined by TextJoiner.
                    sb.append(LanguageStrings.localize(LanguageText.app, "\u5220\u9664 ")).append(arrayList.size());
                    sb.append(LanguageStrings.localize(LanguageText.app, " \u6761")).append(app.route.SportType.sportLabel(fragment2.sportType));
                    String join = app.journey.TextJoiner.join(LanguageText.app, "\u672c\u673a\u8def\u7ebf\uff1f", sb);
                    ((androidx.appcompat.app.e_2) dialogBuilder.params).d = join;
                    String localize = LanguageStrings.localize(LanguageText.app, "\u53ea\u5220\u9664\u672c\u4eba\u5f53\u524d\u8fd0\u52a8\u7684\u52fe\u9009\u526f\u672c\uff0c\u516c\u5f00\u8def\u7ebf\u548c\u4e91\u7aef\u539f\u4ef6\u4fdd\u7559\u3002");
                    ((androidx.appcompat.app.e_2) dialogBuilder.params).f = localize;
                    dialogBuilder.setNegativeButton(LanguageStrings.localize(LanguageText.app, "\u4fdd\u7559"), null);
                    dialogBuilder.setPositiveButton(LanguageStrings.localize(LanguageText.app, "\u5220\u9664"), new app.journey.DialogOptionListener(fragment2, ownerId, sportType, arrayList));
                    fragment2.regionDialog = dialogBuilder.show();
                    break;
                }
                break;
            case 5:
                fragment.openActivity(RouteLibraryActivity.class);
                break;
            case 6:
                DiscoveryFragment fragment3 = this.fragment;
                if (fragment3.isSessionReady() && fragment3.listContainer != null) {
                    String currentUserKey = AppSupport.currentUserKey(fragment3.session);
                    String normalizeSport = SportType.normalizeSport(CoachHelpers.getCurrentSportMode(fragment3.O()));
                    // 账号、运动类型或会话任一变化时重新加载
                    boolean z = java.util.Objects.equals(fragment3.ownerId, currentUserKey)
                            && java.util.Objects.equals(fragment3.sportType, normalizeSport)
                            && java.util.Objects.equals(fragment3.accountKey, fragment3.session.getClientEpoch());
                    // For example, if only the sport mode changed, the second equality fails, z is
                    // false and routes are reloaded. Objects.equals treats two nulls as equal, so
                    // a null owner and a null key count as unchanged.
                    if (!z) {
                        // checkAccountChanged runs on every mismatch, but local routes and
                        // hotspots reload only when a login session exists.
                        fragment3.checkAccountChanged();
                        if (fragment3.hasLoginSession()) {
                            fragment3.loadLocalRoutes();
                            fragment3.loadHotspots(true, false);
                            break;
                        } else {
                            return;
                        }
                    } else {
                        break;
                    }
                }
                break;
            case 7:
                DiscoveryFragment fragment4 = this.fragment;
                if (fragment4.isSessionReady() && fragment4.listContainer != null) {
                    fragment4.refreshCity(fragment4.hasLoginSession());
                    break;
                }
                break;
            default:
                DiscoveryFragment fragment5 = this.fragment;
                // Every action outside 0 to 7 clears the checked selection before reloading local
                // routes, so the list is rebuilt with nothing checked.
                fragment5.checkedKeys.clear();
                fragment5.loadLocalRoutes();
                break;
        }
    }

    public DeferredTask(DiscoveryFragment fragment, int action) {
        this.action = action;
        this.fragment = fragment;
    }
}
