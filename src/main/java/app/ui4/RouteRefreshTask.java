/*
 * Delivers the result of a route hotspot refresh to DiscoveryFragment. run applies nothing unless
 * the fragment's t() check passes and the request id, user, sport and city captured with the task
 * still match the fragment. A failed request sets refreshFailed and writes status texts that
 * differ by whether a catalog is already loaded. A successful one applies the cached RouteDetail
 * for the request, or marks the sample expired when there is none, and schedules the next refresh.
 */
package app.ui4;

import app.achievements.AppSupport;
import app.i18n.LanguageStrings;
import app.i18n.LanguageText;
import app.route.SportType;
import app.session.RoutePreloader;
import app.workout.CoachHelpers;

import java.util.Objects;

public final class RouteRefreshTask implements Runnable {
    public final DiscoveryFragment owner;
    public final long requestId;
    public final String userKey;
    public final String sportKey;
    public final String cityKey;
    public final Throwable error;
    public final RoutePreloader resultLoader;
    public final app.cache.RouteCacheKey request;
    public final String label;
    public final Long version;
    public final boolean showSample;

    public RouteRefreshTask(DiscoveryFragment owner, long requestId, String userKey, String sportKey, String cityKey, Throwable error,
                            RoutePreloader resultLoader, app.cache.RouteCacheKey request, String label, Long version, boolean showSample) {
        this.owner = owner;
        this.requestId = requestId;
        this.userKey = userKey;
        this.sportKey = sportKey;
        this.cityKey = cityKey;
        this.error = error;
        this.resultLoader = resultLoader;
        this.request = request;
        this.label = label;
        this.version = version;
        this.showSample = showSample;
    }

    @Override public final void run() {
        DiscoveryFragment o = owner;
        long requestId = this.requestId;
        String userKey = this.userKey;
        String sportKey = this.sportKey;
        String cityKey = this.cityKey;
        Throwable error = this.error;
        RoutePreloader resultLoader = this.resultLoader;
        app.cache.RouteCacheKey request = this.request;
        String label = this.label;
        Long version = this.version;
        boolean showSample = this.showSample;
        // Only apply the result if it still belongs to the current user, sport and city
        if (o.t() && requestId == o.hotspotToken
                && Objects.equals(userKey, o.ownerId)
                && AppSupport.isCurrentUser(o.session, userKey)
                && Objects.equals(sportKey, o.sportType)
                && Objects.equals(cityKey, o.cityName)
                && Objects.equals(sportKey, SportType.normalizeSport(CoachHelpers.getCurrentSportMode(o.O())))) {
            if (error != null) {
                o.refreshFailed = true;
                // Public routes are cleared only when nothing is cached for this request, so
                // cached routes remain after a failed refresh.
                if (resultLoader.lookup(request) == null) o.clearPublicRoutes();
                o.sampleStatusView.setText(LanguageStrings.localize(LanguageText.app, o.catalog == null ? "路线热区暂不可用 · 点击重试" : "路线更新失败 · 正在显示近期公开样本 · 点击重试"));
                o.statusText.setText(LanguageStrings.localize(LanguageText.app, o.catalog == null ? "网络或服务暂不可用，可使用本机路线" : "保留当前路线与选区；近期样本将在五分钟内过期"));
                if (o.catalog == null) o.emptyText.setText(LanguageStrings.localize(LanguageText.app, "读取失败 · 点击热区重试"));
            } else {
                app.session.RouteDetail m = resultLoader.lookup(request);
                if (m == null) {
                    o.markSampleExpired();
                } else {
                    // While a catalog is loaded and the map shows poster routes, the fragment's
                    // own hotspotId and selectedRouteId replace the reply's label and version and
                    // the last argument is false, so the current selection is kept.
                    boolean showingSample = o.catalog != null && o.mapView.hasPosterRoutes();
                    if (showingSample) label = o.hotspotId;
                    if (showingSample) version = o.selectedRouteId;
                    // Reference comparison: the same RouteDetail object is not applied twice.
                    if (m != o.catalog) o.applyCatalog(m, label, version, !showingSample);
                    o.refreshFailed = false;
                    // Only this success path schedules another refresh; the error path schedules
                    // none.
                    o.scheduleRefresh(request, requestId);
                    if (showSample && o.publicMode) o.showHotspotDialog();
                }
            }
        }
    }
}
