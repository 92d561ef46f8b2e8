package app.ui4;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.relay_apk.run.RunRecordingService;
import com.example.relay_apk.ui.DialogClickHandler2;
import com.example.relay_apk.ui.RunShareHelper;
import com.example.relay_apk.ui.SportPreflightActivity;
import com.example.relay_apk.ui.StringArrayFactory;
import com.example.relay_apk.ui.widget.RouteMapView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import app.achievements.AppSupport;
import app.cache.RouteCacheKey;
import app.coach.GuidePlan;
import compat.ColorResolver;
import app.compat.PermissionChecker;
import app.i18n.LanguageStrings;
import app.i18n.LanguageText;
import app.journey.TextJoiner;
import app.journey.ValueMapper;
import app.net.PanelRef;
import app.region.RegionCatalog;
import app.relay.Utils;
import app.relay.support.ExperienceRenderer;
import okhttp3.internal.connection.RealCall;
import app.route.RouteSummary;
import app.route.Route;
import app.route.LocationTracker;
import app.route.RoutePoint;
import app.route.RouteUtils;
import app.route.SessionStateHolder;
import app.route.SportType;
import app.session.Account;
import app.session.CacheEntry;
import app.session.CoachApiClient;
import app.session.RouteDetail;
import app.session.RouteLeg;
import app.session.RoutePreloader;
import app.session.PublicRoutePoint;
import app.session.SessionManager;
import app.session.TrainingLap;
import app.sort.RouteOrder;
import app.tasks.ActionCallback2;
import app.ui.dialog.DialogBuilder;
import app.recap.ViewState;
import app.workout.ActivityTypes;
import app.workout.CoachHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

public class DiscoveryFragment extends androidx.fragment.app.u_2 {
    /**
     * Filter labels indexed by distanceFilter: 0 means no distance limit, 1 up to 10 km, 2 above
     * 10 and up to 30 km, 3 above 30 km. filteredRoutes and renderLocalRoutes apply the same
     * ranges. I() indexes this array directly with the restored value, so distanceFilter has to
     * stay within 0..3.
     */
    private static final String[] DISCOVERY_DISTANCE_FILTERS = {"\u7b5b\u9009", "\u2264 10 km", "10\u201330 km", "> 30 km"};

    /**
     * Delay before the DeferredTask that onNetworkChanged posts after a new network appears. A
     * further network change inside this window removes the pending task and starts the wait
     * again.
     */
    private static final long OFFLINE_MESSAGE_DEBOUNCE_MS = 750L;
    /**
     * Folder under getNoBackupFilesDir() that holds the per-owner route files; hasPreviewFile
     * resolves a route as local_routes/<owner>/<id>.gpx.
     */
    private static final String LOCAL_ROOT = "local_routes";

    public TextView cityView;
    /**
     * Index into DISCOVERY_DISTANCE_FILTERS. It is saved and restored with the instance state, and
     * selectPublicRoute resets it to 0 when the requested route is hidden by the current filter.
     */
    public int distanceFilter;
    public TextView sampleStatusView;
    public androidx.appcompat.app.i regionDialog;
    public LinearLayout listContainer;
    public LinearLayout detailContainer;
    public TextView statusText;
    public TextView hintText;
    public TextView locationText;
    public TextView mapHintText;
    public TextView countText;
    public TextView emptyText;
    public TextView sportSelector;
    public TextView filterText;
    /**
     * Main-looper handler backed by OfflineMapMessageHandler. I() adds it to mapView as a tile
     * listener, checkAccountChanged adds it again after the tile source is reset, and z() removes
     * it from the map and from the osmdroid tile provider before clearing its messages.
     */
    public Handler routeHandler;
    public boolean tileReloadPending;
    /** Some base-map tile has loaded since the map was set up. */
    public boolean autoFitPending;
    /** The last background refresh of the public catalog failed. */
    public boolean refreshFailed;
    /** A route choice is being put back after a recommendation. */
    public boolean restoringSelection;
    public ConnectivityManager connectivityManager;
    /**
     * Non-null only while registered with connectivityManager. E() registers a new callback only
     * when this is null, and C() unregisters and clears it, so at most one callback is registered
     * at a time.
     */
    public PanelRef networkCallback;
    /**
     * Network last seen by onNetworkChanged; callbacks that report the same network return early
     * after comparing against this value.
     */
    public Network activeNetwork;
    public boolean networkAvailable;
    /**
     * Pending task posted on mainHandler by onNetworkChanged; it is removed whenever the network
     * changes again, and in C().
     */
    public DeferredTask debounceRunnable;
    public String lastLocationLabel;
    public RouteDetail catalog;
    public String locationLabel;
    /**
     * Incremented by cancelHotspotLoad. Catalog preloads, scheduled refreshes, route loads and
     * downloads capture it and are treated as stale once it differs. Declared volatile so reads
     * from other threads see the latest value.
     */
    public volatile long hotspotToken;
    public boolean locating;
    /**
     * Refresh task queued by scheduleRefresh; only the newest one is kept on mainHandler, and
     * cancelHotspotLoad removes it.
     */
    public MainThreadTask pendingRefresh;
    public EditText searchBox;
    public boolean sampleExpired;
    public RouteMapView mapView;
    public boolean localLoaded;
    public Route previewTrack;
    /**
     * Incremented on each local route load and on account change or teardown, so a slower earlier
     * load cannot overwrite a newer result.
     */
    public long localLoadToken;
    public String previewRouteId;
    /**
     * Incremented by cancelFit; FitTask receives the value current when it was posted and can
     * compare it against this field.
     */
    public long fitToken;
    public boolean previewActive;
    public RouteSheetCallback sheetCallback;
    public boolean keepPreview;
    public LinearLayout routeBar;
    /**
     * Number of stored routes not yet assigned to a sport; while it is positive, renderLocalRoutes
     * adds a button for them and the status and empty texts use a count message.
     */
    public int unclassifiedCount;
    public TextView routeTitleView;
    public RegionCatalog regionCatalog;
    public TextView routeNameView;
    public androidx.appcompat.app.i provinceDialog;
    public TextView routeStatsView;
    public androidx.appcompat.app.i cityDialog;
    public TextView departButton;
    public androidx.appcompat.app.i cityLoadingDialog;
    /**
     * The in-flight public route download started by departAlongRoute. While it is set, the depart
     * label switches to its cancel text and departAlongRoute returns without starting another
     * download. Completion code compares requests by identity with this field, so clearing or
     * replacing it marks older requests stale.
     */
    public volatile SessionConfig pendingRouteLoad;
    /**
     * Incremented by cancelCityRequest; isCityResultCurrent requires the captured value to match.
     */
    public long cityRequestToken;
    public volatile androidx.appcompat.app.i routeLoadingDialog;
    /** The list of recommended routes shown after a recommendation request (ListUiTask). */
    public androidx.appcompat.app.AlertDialog recommendationDialog;
    /**
     * Network call for a route download; cancelDownload clears the field before cancelling the
     * call.
     */
    public volatile RealCall downloadTask;
    public SharedPreferences sessionPrefs;
    /**
     * Incremented by cancelDownload; isDownloadCurrent compares the captured value with it.
     */
    public volatile long downloadToken;
    public SharedPreferences sportPrefs;
    /**
     * Temporary file for a downloaded track; cancelDownload deletes it and clears the field.
     */
    public File tempGpxFile;
    public SharedPreferences routePrefs;
    /**
     * Selected public route id. It is boxed so that null means no selection, and comparisons use
     * Objects.equals with Long.valueOf so a null field never matches.
     */
    public Long selectedRouteId;
    public String cityName;
    public BottomSheetBehavior sheetBehavior;
    public String hotspotId;
    public SessionManager session;
    public String savedCity;
    public String ownerId;
    public String sportType;
    public SharedPreferences tiandituConsentPrefs;
    public String accountKey;
    public SharedPreferences consentPrefs;
    /**
     * Incremented whenever the selection context changes (filter reset, city or account change,
     * leaving public mode, local preview). Route loads, downloads and fits capture it and compare
     * against it.
     */
    public volatile long selectionToken;
    /**
     * Incremented before each location request and whenever location updates are stopped, so a
     * late fix for an older request can be told apart.
     */
    public long locationToken;
    public TextView hotspotView;
    public GuidePlan locationProvider;
    /**
     * Single thread, so local route loads, previews and route restores run one at a time in
     * submission order. y() shuts it down, after which restoreRoute runs its task on the calling
     * thread.
     */
    public final ExecutorService loadExecutor = Executors.newSingleThreadExecutor();
    /**
     * Executor on which catalog preload completions run (see loadHotspots); y() shuts it down.
     */
    public final ExecutorService callbackExecutor = Executors.newSingleThreadExecutor();
    /**
     * Ids of local routes ticked for batch deletion, kept in tick order; renderLocalRoutes enables
     * the delete button only when this set is not empty.
     */
    public final LinkedHashSet<String> checkedKeys = new LinkedHashSet<>();
    /**
     * True while the public catalog is shown, false while the local routes are shown; it starts as
     * true and checkAccountChanged sets it back to true.
     */
    public boolean publicMode = true;
    public final DeferredTask cityListener = new DeferredTask(this, 1);
    public final PreferenceChangeListener consentListener = new PreferenceChangeListener(this, 0);
    public final ArrayList<RouteSummary> localRoutes = new ArrayList<>();
    /**
     * Thinned track points of each local route, keyed by route id; renderLocalRoutes draws a
     * thumbnail from the entry for each card.
     */
    public final HashMap<String, List<double[]>> localWaypoints = new HashMap<>();
    /**
     * Handler for debounce, refresh and dismiss work; z() drops all of its pending callbacks.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final PreferenceChangeListener sessionListener = new PreferenceChangeListener(this, 1);
    public final PreferenceChangeListener sportListener = new PreferenceChangeListener(this, 2);
    public final androidx.fragment.app.r_2 permissionLauncher = (androidx.fragment.app.r_2) L(
            new androidx.fragment.app.G_2(3), new PermissionResultCallback(this, 2));
    public final androidx.fragment.app.r_2 fineLocationLauncher = (androidx.fragment.app.r_2) L(
            new androidx.fragment.app.G_2(3), new PermissionResultCallback(this, 3));

    // Returns [minLongitude, minLatitude, maxLongitude, maxLatitude] with a small margin.
    public static double[] boundsOf(ArrayList<double[]> geoPoints) {
        // Returns null for fewer than two points, and fitBounds ignores null bounds. Each point is
        // [latitude, longitude, segment], as built by toWaypoints and thinTrackPoints, so index 0
        // feeds the latitude bounds.
        if (geoPoints.size() < 2) {
            return null;
        }
        // Each bound starts at the far end of its valid range, so the first point sets all four
        // values.
        double minLongitude = 180.0;
        double minLatitude = 90.0;
        double maxLongitude = -180.0;
        double maxLatitude = -90.0;
        for (double[] point : geoPoints) {
            minLatitude = Math.min(minLatitude, point[0]);
            maxLatitude = Math.max(maxLatitude, point[0]);
            minLongitude = Math.min(minLongitude, point[1]);
            maxLongitude = Math.max(maxLongitude, point[1]);
        }
        // Example: points (30.0, 120.0) and (30.5, 120.4) give [119.999, 29.999, 120.401, 30.501]
        // after the 0.001 degree margin is applied on each side.
        return new double[]{minLongitude - 0.001, minLatitude - 0.001,
                maxLongitude + 0.001, maxLatitude + 0.001};
    }

    /**
     * A download result is accepted only if all three captured counters still match, t() and
     * isActiveSession() hold, the captured owner is still the signed-in user, the captured sport
     * equals both the sport field and the stored sport mode, and the user id and token are
     * unchanged. Any cancel, sport switch or sign-out in between makes the result false.
     */
    public static boolean isDownloadCurrent(DiscoveryFragment fragment, Context context, long requestDownload,
            long requestSelection, long requestHotspot, String owner, String sport, long userId, String token) {
        // A new SessionManager is read here rather than the session field, so the check uses the
        // account as currently stored.
        SessionManager current = new SessionManager(context);
        return requestDownload == fragment.downloadToken && requestSelection == fragment.selectionToken
                && requestHotspot == fragment.hotspotToken && fragment.t() && fragment.isActiveSession()
                && Objects.equals(owner, fragment.ownerId) && AppSupport.isCurrentUser(current, owner)
                && Objects.equals(sport, fragment.sportType)
                && Objects.equals(sport, SportType.normalizeSport(CoachHelpers.getCurrentSportMode(context)))
                && userId == current.getUserId() && Objects.equals(token, current.getToken());
    }

    public static void onRouteDownloaded(DiscoveryFragment fragment, SessionConfig request) {
        // A stale request is not applied; discardRouteLoad cancels its cache job and puts back the
        // route selection that was saved before the load.
        if (!fragment.isLoadCurrent(request, request.context)) {
            fragment.discardRouteLoad(request);
        } else {
            // The request is current, so its cache job is no longer needed and is cancelled before
            // the selection is stored.
            LocationTracker job = request.cache;
            if (job != null) {
                job.cancelRequest();
            }
            // pendingRouteLoad is cleared before updateRouteBar so the depart button leaves its
            // cancel label.
            fragment.pendingRouteLoad = null;
            request.client = null;
            fragment.updateRouteBar();
            // If the new selection cannot be stored, the previous selection kept in cacheKey is
            // restored on loadExecutor and the status text reports the failure; on success an
            // Intent for SportPreflightActivity is passed to S().
            if (!RouteUtils.setSelectedRoute(request.context, request.baseUrl, request.appKey, request.cachedToken)) {
                fragment.restoreRoute(request.context, request, request.cacheKey);
                fragment.statusText.setText(LanguageStrings.localize(LanguageText.app,
                        "\u8def\u7ebf\u9009\u62e9\u672a\u4fdd\u5b58\uff0c\u8bf7\u91cd\u8bd5"));
            } else {
                fragment.statusText.setText(LanguageStrings.localize(LanguageText.app,
                        "\u5b8c\u6574\u8def\u7ebf\u5df2\u51c6\u5907 \u00b7 \u8bf7\u5728\u51fa\u53d1\u9875\u786e\u8ba4\u5f00\u8dd1"));
                fragment.S(new Intent(fragment.O(), SportPreflightActivity.class));
            }
        }
    }

    // Keeps endpoints and segment boundaries and samples the rest down to about 120 points.
    public static ArrayList<double[]> thinTrackPoints(Route track) {
        ArrayList<double[]> waypoints = new ArrayList<>();
        final List<RoutePoint> points = track.points;
        // stride = ceil(n / 120), at least 1. Example: 1000 points give stride 9, so indices 0, 9,
        // …, 999 (112 of them) are kept, plus the last point and any segment boundaries. An empty
        // track yields an empty list.
        final int stride = Math.max(1, (int) Math.ceil(points.size() / 120.0));
        for (int index = 0; index < points.size(); index++) {
            final RoutePoint point = points.get(index);
            final boolean endpoint = index == 0 || index == points.size() - 1;
            // A point is kept when its segment index differs from the previous or the next point,
            // so both sides of every segment break survive the thinning.
            final boolean splitBoundary =
                    index > 0 && point.segmentIndex != points.get(index - 1).segmentIndex
                            || index + 1 < points.size()
                            && point.segmentIndex != points.get(index + 1).segmentIndex;
            if (endpoint || splitBoundary || index % stride == 0) {
                // Each kept point is stored as [latitude, longitude, segmentIndex], the layout
                // that boundsOf and the map waypoints read.
                waypoints.add(new double[]{
                        point.latitude, point.longitude, point.segmentIndex});
            }
        }
        return waypoints;
    }

    public static ArrayList<double[]> toWaypoints(TrainingLap route) {
        ArrayList<double[]> waypoints = new ArrayList<>();
        // laps is cast to a list of PublicRoutePoint; each point becomes [latitude, longitude,
        // segment], the same layout thinTrackPoints produces.
        for (PublicRoutePoint point : (List<PublicRoutePoint>) route.laps) {
            waypoints.add(new double[]{point.latitude, point.longitude, point.segment});
        }
        return waypoints;
    }

    /**
     * Reloads base-map tiles only with an active session, a map and a known network.
     * refreshMapState must run first because unavailableReason is read right after it.
     */
    public final void reloadMapTiles() {
        if (isActiveSession()) {
            RouteMapView map = this.mapView;
            if (map != null && activeNetwork != null) {
                map.refreshMapState();
                // While the map reports a reason it is unavailable, tiles are not reloaded and
                // tileReloadPending keeps its value; the empty label lets setLocationLabel show
                // the map status message instead.
                if (map.unavailableReason != null) {
                    setLocationLabel("");
                    return;
                }
                tileReloadPending = false;
                this.mapView.reloadTiles();
                setLocationLabel("");
            }
        }
    }

    /**
     * Removes the sheet callback from sheetBehavior when both exist, then clears the field in
     * every case so a later call does nothing.
     */
    public final void detachSheetCallback() {
        RouteSheetCallback callback = this.sheetCallback;
        if (callback != null) {
            BottomSheetBehavior behavior = this.sheetBehavior;
            if (behavior != null) {
                behavior.removeBottomSheetCallback(callback);
            }
        }
        this.sheetCallback = null;
    }

    /**
     * Cancels city, fit, download, route and hotspot work and closes the province and city
     * dialogs, then stops network and location updates and pauses the map. Route state and the
     * catalog are kept, so E() can show them again.
     */
    @Override
    public final void C() {
        cancelCityRequest();
        cancelFit();
        cancelDownload();
        androidx.appcompat.app.AppCompatDialog province = this.provinceDialog;
        if (province != null) {
            province.dismiss();
            this.provinceDialog = null;
        }
        androidx.appcompat.app.AppCompatDialog city = this.cityDialog;
        if (city != null) {
            city.dismiss();
            this.cityDialog = null;
        }
        cancelRouteLoad();
        cancelHotspotLoad();
        // The callback is cleared only after a successful unregister, so E() does not register a
        // second one while this one is still registered.
        PanelRef callback = networkCallback;
        if (callback != null) {
            ConnectivityManager manager = connectivityManager;
            if (manager != null) {
                manager.unregisterNetworkCallback(callback);
                networkCallback = null;
            }
        }
        DeferredTask pending = debounceRunnable;
        if (pending != null) {
            mainHandler.removeCallbacks(pending);
        }
        debounceRunnable = null;
        networkAvailable = false;
        // Incrementing locationToken marks any location fix still in flight as belonging to an old
        // request.
        locationToken += 1L;
        GuidePlan provider = this.locationProvider;
        if (provider != null) {
            provider.stopLocationUpdates();
        }
        RouteMapView map = this.mapView;
        if (map != null) {
            map.pause();
        }
        G = true;
    }

    /**
     * Rebuilds the public list, map layers and all texts from catalog and the current filters; it
     * does nothing in local mode, without a catalog or without an active session.
     */
    public final void renderPublicRoutes() {
        if (isActiveSession() && publicMode && catalog != null) {
            searchBox.setHint(LanguageStrings.localize(LanguageText.app, "\u641c\u7d22\u516c\u5f00\u8def\u7ebf"));
            List routes = filteredRoutes();
            Iterator iterator = routes.iterator();
            TrainingLap selected;
            // Finds the selected route among the filtered routes; if the loop ends without a
            // match, selected stays null.
            do {
                if (!iterator.hasNext()) {
                    selected = null;
                    break;
                }
                selected = (TrainingLap) iterator.next();
            } while (!Objects.equals(selectedRouteId, Long.valueOf(selected.recordId)));
            // A selection hidden by the current filters is dropped, so the map, route bar and list
            // do not show a route that is not listed.
            if (selected == null) {
                selectedRouteId = null;
            }
            // Only the selected route is drawn as waypoints; with no selection the waypoint layer
            // is emptied.
            mapView.setWaypoints(selected == null ? Collections.emptyList() : toWaypoints(selected));
            mapView.setPublicRoutes(catalog.segments, selectedRouteId);
            RouteDetail detail = catalog;
            String hotspot = this.hotspotId;
            // Without a matching hotspot leg, the summary shows a fixed label and catalog.state
            // instead of the leg's title and sortOrder.
            RouteLeg leg = (RouteLeg) detail.legsByKey.get(hotspot);
            sampleStatusView.setVisibility(0);
            TextView statusView = sampleStatusView;
            StringBuilder summary = new StringBuilder().append(cityName).append(" \u00b7 ")
                    .append(leg == null ? LanguageStrings.localize(LanguageText.app, "\u5168\u90e8\u70ed\u533a") : leg.title)
                    .append(" \u00b7 ")
                    .append(leg == null ? catalog.state : leg.sortOrder);
            Utils.setLocalizedText(LanguageText.app,
                    " \u6761\u8def\u7ebf\u6837\u672c \u00b7 \u70b9\u51fb\u66f4\u6362/\u6e05\u9664", summary, statusView);
            TextView counter = countText;
            counter.setText(String.format(Locale.ROOT, LanguageStrings.localize(LanguageText.app, "%1$d \u6761%2$s\u8def\u7ebf"),
                    routes.size(), ActivityTypes.localizedName(sportType, LanguageText.getLocaleTag(LanguageText.app))));
            TextView empty = emptyText;
            String emptyLabel;
            // The empty-text line has three cases: no matches, matches but nothing selected (shows
            // the match count), or the selected route's label.
            if (routes.isEmpty()) {
                emptyLabel = LanguageStrings.localize(LanguageText.app,
                        "\u6ca1\u6709\u5339\u914d\u8def\u7ebf \u00b7 \u4e0a\u62c9\u66f4\u6539\u6761\u4ef6");
            } else if (selected == null) {
                StringBuilder builder = new StringBuilder()
                        .append(LanguageStrings.localize(LanguageText.app,
                                "\u70b9\u51fb\u5730\u56fe\u8def\u7ebf\u9009\u62e9 \u00b7 \u4e0a\u62c9\u67e5\u770b "))
                        .append(routes.size());
                emptyLabel = TextJoiner.appendLocalized(LanguageText.app, " \u6761\u8def\u7ebf", builder);
            } else {
                StringBuilder builder = new StringBuilder().append(selected.label);
                emptyLabel = TextJoiner.appendLocalized(LanguageText.app,
                        " \u00b7 \u4e0a\u62c9\u67e5\u770b\u8def\u7ebf\u5217\u8868", builder);
            }
            empty.setText(emptyLabel);
            TextView status = statusText;
            String statusLabel;
            // A catalog.state of zero selects a separate status message that names the sport;
            // otherwise the message depends on whether any route matches.
            if (catalog.state == 0) {
                statusLabel = String.format(Locale.ROOT, LanguageStrings.localize(LanguageText.app,
                        "\u672c\u57ce\u5e02\u6682\u65e0%1$s\u516c\u5f00\u8def\u7ebf\uff0c\u5bfc\u5165\u8def\u7ebf\u6587\u4ef6\u6216\u5207\u6362\u57ce\u5e02"),
                        ActivityTypes.localizedName(sportType, LanguageText.getLocaleTag(LanguageText.app)));
            } else {
                statusLabel = routes.isEmpty()
                        ? LanguageStrings.localize(LanguageText.app,
                        "\u6ca1\u6709\u7b26\u5408\u5173\u952e\u8bcd\u6216\u8ddd\u79bb\u7684\u8def\u7ebf\uff0c\u8bf7\u6e05\u9664\u6761\u4ef6")
                        : LanguageStrings.localize(LanguageText.app,
                        "\u70b9\u51fb\u5730\u56fe\u7ebf\u6761\u9009\u62e9\u8def\u7ebf \u00b7 \u70ed\u533a\u989c\u8272\u8868\u793a\u8def\u7ebf\u6837\u672c\u8986\u76d6\u5f3a\u5ea6");
            }
            status.setText(statusLabel);
            // The list is rebuilt from scratch on every call, so each card and button gets a new
            // click listener bound to its route.
            listContainer.removeAllViews();
            for (TrainingLap route : (List<TrainingLap>) routes) {
                LinearLayout card = RunShareHelper.createCard(N(), listContainer);
                card.setContentDescription(LanguageStrings.localize(LanguageText.app,
                        "\u516c\u5f00\u8def\u7ebf \u00b7 ") + route.label);
                // The selected route's card gets the highlighted background and its own content
                // description.
                if (Objects.equals(selectedRouteId, Long.valueOf(route.recordId))) {
                    card.setBackgroundResource(2131165368);
                    card.setContentDescription(LanguageStrings.localize(LanguageText.app,
                            "\u5df2\u9009\u516c\u5f00\u8def\u7ebf \u00b7 ") + route.label);
                }
                // The same RouteDownloadClickListener class serves the card and the four buttons,
                // told apart by mode: card 0, depart 1, choose 2, edit 3, download 4.
                card.setOnClickListener(new RouteDownloadClickListener(this, route, 0));
                TextView title = RunShareHelper.createTitle(N(), 16, route.label);
                title.setMaxLines(2);
                card.addView(title);
                // Locale.CHINA fixes the decimal separator; the %d slot is filled from
                // route.seconds, and the last slot is the localized name of route.note.
                String stats = String.format(Locale.CHINA, LanguageStrings.localize(LanguageText.app, "%.2f km \u00b7 %d \u4e2a\u5206\u6bb5 \u00b7 %s"),
                        Double.valueOf(route.distance), Integer.valueOf(route.seconds),
                        ActivityTypes.localizedName(route.note, LanguageText.getLocaleTag(LanguageText.app)));
                card.addView(createText(12, ColorResolver.resolve(O(), 2131034927), stats));
                ViewGroup actions = new LinearLayout(O());
                card.addView(actions);
                String sport = sportType;
                // Running and trail running get a different depart label from the other sports;
                // updateRouteBar uses the same rule.
                String departLabel = LanguageStrings.localize(LanguageText.app, !"running".equals(sport) && !"trail_running".equals(sport)
                        ? "\u6cbf\u8def\u7ebf\u51fa\u53d1" : "\u6cbf\u8def\u7ebf\u5f00\u8dd1");
                TextView depart = createText(13, ColorResolver.resolve(O(), 2131034137), departLabel);
                depart.setTag("routes_public_depart_" + route.recordId);
                depart.setGravity(17);
                depart.setClickable(true);
                depart.setFocusable(true);
                // The depart button spans the card width and is 44 dp tall; the three action
                // buttons below share one row with equal weight.
                card.addView(depart, new LinearLayout.LayoutParams(-1, RunShareHelper.dpToPx(N(), 44)));
                depart.setOnClickListener(new RouteDownloadClickListener(this, route, 1));
                String chooseLabel = LanguageStrings.localize(LanguageText.app, "\u9009\u62e9\u8def\u7ebf");
                TextView choose = createText(12, ColorResolver.resolve(O(), 2131034137), chooseLabel);
                choose.setGravity(17);
                choose.setClickable(true);
                choose.setFocusable(true);
                actions.addView(choose, new LinearLayout.LayoutParams(0, RunShareHelper.dpToPx(N(), 44), 1.0F));
                choose.setOnClickListener(new RouteDownloadClickListener(this, route, 2));
                String editLabel = LanguageStrings.localize(LanguageText.app, "\u5feb\u6377\u7f16\u8f91");
                TextView edit = createText(12, ColorResolver.resolve(O(), 2131034137), editLabel);
                edit.setTag("routes_public_edit_" + route.recordId);
                edit.setGravity(17);
                edit.setClickable(true);
                edit.setFocusable(true);
                actions.addView(edit, new LinearLayout.LayoutParams(0, RunShareHelper.dpToPx(N(), 44), 1.0F));
                edit.setOnClickListener(new RouteDownloadClickListener(this, route, 3));
                String downloadLabel = LanguageStrings.localize(LanguageText.app, "\u4e0b\u8f7d\u5b8c\u6574\u8def\u7ebf");
                TextView download = createText(12, ColorResolver.resolve(O(), 2131034137), downloadLabel);
                download.setGravity(17);
                download.setClickable(true);
                download.setFocusable(true);
                actions.addView(download, new LinearLayout.LayoutParams(0, RunShareHelper.dpToPx(N(), 44), 1.0F));
                download.setOnClickListener(new RouteDownloadClickListener(this, route, 4));
            }
            // The route bar depends on selectedRouteId, which may have been cleared above, so it
            // is refreshed after the list.
            updateRouteBar();
        }
    }

    /**
     * Rebuilds the local route list from localRoutes, applying the search text and distance filter
     * and marking the route stored as selected for the current sport.
     */
    public final void renderLocalRoutes() {
        if (!isActiveSession()) {
            return;
        }
        // An empty query matches every name, because contains("") is true.
        String query = Utils.readText(searchBox).toLowerCase(Locale.ROOT);
        listContainer.removeAllViews();
        LinearLayout actions = new LinearLayout(O());
        TextJoiner.addWeighted(0, -2, 1.0F, actions,
                RunShareHelper.createButton(N(), LanguageStrings.localize(LanguageText.app,
                        "\u7ba1\u7406\u672c\u673a\u8def\u7ebf"), new DeferredTask(this, 3)));
        Button deleteButton = RunShareHelper.createButton(N(),
                LanguageStrings.localize(LanguageText.app, "\u5220\u9664\u52fe\u9009"), new DeferredTask(this, 4));
        deleteButton.setTag("routes_batch_delete");
        // The delete button starts enabled only if something is already ticked;
        // CheckedSelectionListener receives the button so it can update it as boxes change.
        deleteButton.setEnabled(!checkedKeys.isEmpty());
        actions.addView(deleteButton, new LinearLayout.LayoutParams(0, -2, 1.0F));
        listContainer.addView(actions);
        if (unclassifiedCount > 0) {
            ViewGroup container = listContainer;
            androidx.appcompat.app.l_2 activity = N();
            StringBuilder builder = new StringBuilder()
                    .append(LanguageStrings.localize(LanguageText.app,
                            "\u5f85\u5206\u7c7b\u5386\u53f2\u8def\u7ebf \u00b7 "))
                    .append(unclassifiedCount);
            container.addView(RunShareHelper.createButton(activity,
                    TextJoiner.appendLocalized(LanguageText.app, " \u6761", builder), new DeferredTask(this, 5)));
        }
        String selectedId = RouteUtils.getSelectedRoute(O(), sportType);
        int shown = 0;
        RouteSummary summaryRoute = null;
        for (RouteSummary route : localRoutes) {
            // route.length is in metres, and the filter works in km.
            double km = route.length / 1000.0;
            if (!route.name.toLowerCase(Locale.ROOT).contains(query)) {
                continue;
            }
            int filter = distanceFilter;
            // Same ranges as filteredRoutes. Example: 10.0 km passes filter 1 but not 2; 30.0 km
            // passes filter 2 but not 3; 30.01 km passes only filters 0 and 3.
            if (filter == 1 && km > 10.0 || filter == 2 && (km <= 10.0 || km > 30.0) || filter == 3 && km <= 30.0) {
                continue;
            }
            shown++;
            // summaryRoute is the first route shown, replaced by the selected route when that one
            // passes the filters; updateEmptyText shows it.
            if (summaryRoute == null || route.id.equals(selectedId)) {
                summaryRoute = route;
            }
            boolean selected = route.id.equals(selectedId);
            LinearLayout card = new LinearLayout(O());
            card.setOrientation(1);
            card.setBackgroundResource(selected ? 2131165368 : 2131165367);
            card.setClipToOutline(true);
            LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(-1, -2);
            cardParams.bottomMargin = RunShareHelper.dpToPx(N(), 10);
            listContainer.addView(card, cardParams);
            LinearLayout header = new LinearLayout(O());
            header.setGravity(16);
            int padding = RunShareHelper.dpToPx(N(), 11);
            header.setPadding(padding, padding, padding, padding);
            header.setOnClickListener(new RouteButtonClickListener(this, route, 0));
            header.setContentDescription(LanguageStrings.localize(LanguageText.app, "\u67e5\u770b") + route.name
                    + LanguageStrings.localize(LanguageText.app, "\u8be6\u60c5"));
            header.setFocusable(true);
            RouteMapView thumbnail = new RouteMapView(O(), null);
            thumbnail.setThumbnailMode(true);
            thumbnail.setBackgroundResource(2131165371);
            thumbnail.setClipToOutline(true);
            List<double[]> waypoints = localWaypoints.get(route.id);
            String preview;
            // The preview description needs at least two points, but any stored waypoints are
            // still given to the thumbnail.
            if (waypoints != null && waypoints.size() >= 2) {
                StringBuilder builder = new StringBuilder().append(route.name);
                preview = TextJoiner.appendLocalized(LanguageText.app, "\u7684\u771f\u5b9e\u8f68\u8ff9\u9884\u89c8", builder);
            } else {
                preview = LanguageStrings.localize(LanguageText.app, "\u8f68\u8ff9\u9884\u89c8\u6682\u4e0d\u53ef\u7528");
            }
            thumbnail.setContentDescription(preview);
            if (waypoints != null) {
                thumbnail.setWaypoints(waypoints);
            }
            header.addView(thumbnail, new LinearLayout.LayoutParams(RunShareHelper.dpToPx(N(), 88),
                    RunShareHelper.dpToPx(N(), 78)));
            LinearLayout info = new LinearLayout(O());
            info.setOrientation(1);
            info.setGravity(16);
            LinearLayout.LayoutParams infoParams = new LinearLayout.LayoutParams(0, -2, 1.0F);
            infoParams.leftMargin = RunShareHelper.dpToPx(N(), 12);
            header.addView(info, infoParams);
            // Routes whose source differs from the current sport get their own badge; matching
            // routes show a selected or a plain badge.
            String badge = LanguageStrings.localize(LanguageText.app, !Objects.equals(route.source, sportType)
                    ? "\u5386\u53f2\u8dd1\u6b65\u53c2\u8003 \u00b7 \u672a\u6838\u5b9e\u8d8a\u91ce"
                    : selected ? "\u5df2\u9009 \u00b7 \u672c\u673a\u8def\u7ebf" : "\u672c\u673a\u8def\u7ebf");
            TextView badgeView = createText(10, ColorResolver.resolve(O(), 2131034137), badge);
            badgeView.setTypeface(null, 1);
            info.addView(badgeView);
            TextView nameView = createText(14, ColorResolver.resolve(O(), 2131034925), route.name);
            nameView.setMaxLines(1);
            nameView.setEllipsize(TextUtils.TruncateAt.END);
            LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(-1, -2);
            nameParams.topMargin = RunShareHelper.dpToPx(N(), 6);
            info.addView(nameView, nameParams);
            String stats = String.format(Locale.CHINA, LanguageStrings.localize(LanguageText.app, "%.2f km \u00b7 %d \u4e2a\u8f68\u8ff9\u70b9"),
                    Double.valueOf(km), Integer.valueOf(route.pointCount));
            TextView statsView = createText(11, ColorResolver.resolve(O(), 2131034927), stats);
            LinearLayout.LayoutParams statsParams = new LinearLayout.LayoutParams(-1, -2);
            statsParams.topMargin = RunShareHelper.dpToPx(N(), 7);
            info.addView(statsView, statsParams);
            TextView arrow = createText(20, -7960954, "\u203a");
            arrow.setGravity(17);
            header.addView(arrow, new LinearLayout.LayoutParams(RunShareHelper.dpToPx(N(), 18), -1));
            card.addView(header);
            CheckBox box = new CheckBox(O());
            // Only routes whose source matches the current sport can be ticked for deletion.
            box.setEnabled(Objects.equals(route.source, sportType));
            box.setText(LanguageStrings.localize(LanguageText.app, "\u52fe\u9009\u5220\u9664"));
            box.setTextColor(p().getColor(2131034927, null));
            box.setTag("routes_check_".concat(route.id));
            box.setChecked(checkedKeys.contains(route.id));
            box.setOnCheckedChangeListener(new CheckedSelectionListener(this, route, deleteButton));
            card.addView(box);
            View divider = new View(O());
            divider.setBackgroundColor(-13619152);
            card.addView(divider, new LinearLayout.LayoutParams(-1, RunShareHelper.dpToPx(N(), 1)));
            LinearLayout footer = new LinearLayout(O());
            footer.setGravity(16);
            footer.setPadding(padding, RunShareHelper.dpToPx(N(), 3), padding, RunShareHelper.dpToPx(N(), 3));
            String sportLabel = LanguageStrings.localize(LanguageText.app, "\u672c\u673a \u00b7 ").concat(LanguageStrings.localize(LanguageText.app, SportType.sportLabel(sportType)));
            footer.addView(createText(10, ColorResolver.resolve(O(), 2131034927), sportLabel),
                    new LinearLayout.LayoutParams(0, -2, 1.0F));
            String chooseLabel = LanguageStrings.localize(LanguageText.app,
                    selected ? "\u2713 \u5df2\u9009\u62e9" : "\u9009\u62e9\u8def\u7ebf");
            TextView choose = createText(11, ColorResolver.resolve(O(), 2131034137), chooseLabel);
            choose.setTypeface(null, 1);
            choose.setGravity(17);
            choose.setBackgroundResource(2131165374);
            choose.setFocusable(true);
            // The choose button of the selected route is disabled and has no listener, so choosing
            // the same route again does nothing.
            choose.setEnabled(!selected);
            if (!selected) {
                choose.setOnClickListener(new RouteButtonClickListener(this, route, 1));
            }
            footer.addView(choose, new LinearLayout.LayoutParams(RunShareHelper.dpToPx(N(), 96),
                    RunShareHelper.dpToPx(N(), 44)));
            String editLabel = LanguageStrings.localize(LanguageText.app, "\u5feb\u6377\u7f16\u8f91");
            TextView edit = createText(11, ColorResolver.resolve(O(), 2131034137), editLabel);
            edit.setTag("routes_edit_".concat(route.id));
            edit.setGravity(17);
            edit.setClickable(true);
            edit.setFocusable(true);
            edit.setOnClickListener(new RouteButtonClickListener(this, route, 2));
            footer.addView(edit, new LinearLayout.LayoutParams(RunShareHelper.dpToPx(N(), 80),
                    RunShareHelper.dpToPx(N(), 44)));
            card.addView(footer);
        }
        TextView counter = countText;
        StringBuilder count = new StringBuilder().append(shown);
        Utils.setLocalizedText(LanguageText.app, " \u6761\u672c\u673a\u8def\u7ebf", count, counter);
        // The empty text summarizes summaryRoute, or shows the unclassified count or a prompt when
        // no route passed the filters.
        updateEmptyText(summaryRoute);
        TextView status = statusText;
        String statusLabel;
        // The status message depends on whether any route is stored at all, whether only
        // unclassified routes exist, and whether the filters hid every route.
        if (localRoutes.isEmpty()) {
            if (unclassifiedCount > 0) {
                StringBuilder builder = new StringBuilder()
                        .append(LanguageStrings.localize(LanguageText.app, "\u5df2\u4fdd\u7559 "))
                        .append(unclassifiedCount);
                statusLabel = TextJoiner.appendLocalized(LanguageText.app,
                        " \u6761\u5386\u53f2\u8def\u7ebf\uff0c\u9009\u62e9\u201c\u5f85\u5206\u7c7b\u5386\u53f2\u8def\u7ebf\u201d\u540e\u5f52\u5165\u5f53\u524d\u8def\u7ebf\u8fd0\u52a8",
                        builder);
            } else {
                statusLabel = LanguageStrings.localize(LanguageText.app,
                        "\u6682\u65e0\u672c\u673a\u8def\u7ebf \u00b7 \u5bfc\u5165\u8def\u7ebf\u6587\u4ef6\u6216\u5728\u5730\u56fe\u4e0a\u7ed8\u5236");
            }
        } else {
            statusLabel = LanguageStrings.localize(LanguageText.app, shown == 0
                    ? "\u6ca1\u6709\u7b26\u5408\u641c\u7d22\u6216\u8ddd\u79bb\u6761\u4ef6\u7684\u672c\u673a\u8def\u7ebf"
                    : "\u4ec5\u5c55\u793a\u672c\u673a\u8def\u7ebf \u00b7 \u9009\u62e9\u540e\u53ef\u7528\u4e8e\u672c\u6b21\u51fa\u53d1");
        }
        status.setText(statusLabel);
    }

    /**
     * Re-checks the account and city, resumes the map, registers the network callback, and reloads
     * local routes and hotspots; location is requested only in local mode.
     */
    @Override
    public final void E() {
        G = true;
        // checkAccountChanged runs first so that a different owner, sport or epoch clears the old
        // state before anything is reloaded.
        checkAccountChanged();
        refreshCity(false);
        RouteMapView map = this.mapView;
        if (map != null) {
            map.resume();
        }
        updateMapTools();
        // onNetworkChanged is called right after registering so activeNetwork and the labels match
        // the network as it is now.
        if (connectivityManager != null && networkCallback == null) {
            PanelRef callback = networkCallback = new PanelRef(1, this);
            connectivityManager.registerDefaultNetworkCallback(callback);
            onNetworkChanged();
        }
        // statusText is non-null only after I() has bound the views.
        if (statusText != null) {
            loadLocalRoutes();
            loadHotspots(true, false);
            if (!publicMode) {
                renderLocalRoutes();
            }
        }
        if (locationProvider != null && !publicMode) {
            requestLocation(false);
        }
    }

    /**
     * Saves city, hotspot, mode, selection, filter and search text. The owner and epoch are stored
     * with the manual-city flag so I() re-applies a saved city only for the same account.
     */
    @Override
    public final void F(Bundle outState) {
        String city = this.cityName;
        // If no city is set yet, the city restored earlier is saved again, so it is kept through
        // repeated state saves.
        outState.putString("discovery_city", city == null ? savedCity : city);
        outState.putBoolean("discovery_city_manual154", SessionStateHolder.hasToken(O()));
        outState.putString("discovery_city_owner154", ownerId);
        outState.putString("discovery_city_epoch154", accountKey);
        outState.putString("discovery_hotspot", hotspotId);
        outState.putBoolean("discovery_public", publicMode);
        Long routeId = this.selectedRouteId;
        // The route id is written only when set; I() uses containsKey to tell no selection apart
        // from id 0.
        if (routeId != null) {
            outState.putLong("discovery_selected_route", routeId);
        }
        outState.putInt("discovery_distance", distanceFilter);
        EditText search = this.searchBox;
        if (search != null) {
            outState.putString("discovery_search", search.getText().toString());
        }
    }

    /**
     * The task is wrapped in a TaggedRunnable and runs on the UI thread of the Activity from k();
     * if k() returns null, the task is dropped.
     */
    public final void runOnUi(Runnable task) {
        Activity activity = k();
        if (activity != null) {
            activity.runOnUiThread(new TaggedRunnable(this, 11, task));
        }
    }

    // Refreshes the cached catalog once its entry is five minutes old.
    public final void scheduleRefresh(RouteCacheKey key, long token) {
        // Only one refresh is kept: the previous task is removed before the new one is stored.
        MainThreadTask pending = this.pendingRefresh;
        if (pending != null) {
            mainHandler.removeCallbacks(pending);
        }
        MainThreadTask task = this.pendingRefresh = new MainThreadTask(this, token, key, 4);
        Handler handler = mainHandler;
        RoutePreloader preloader = RoutePreloader.INSTANCE;
        long delay;
        // The cache is read under the preloader's lock. entry.timestamp is compared with
        // System.nanoTime() in milliseconds, so the two must share that time base.
        synchronized (preloader) {
            CacheEntry entry = (CacheEntry) preloader.cache.get(RoutePreloader.key(key));
            delay = 0L;
            if (entry != null) {
                // delay = 300000 − age, clamped at zero. Example: an entry stored 120000 ms ago
                // gives 180000 ms; an entry older than five minutes or a missing entry gives 0.
                delay = Math.max(0L, 300000L - Math.max(0L, System.nanoTime() / 1000000L - entry.timestamp));
            }
        }
        // One extra millisecond is added so the task runs after the five-minute mark rather than
        // exactly on it.
        handler.postDelayed(task, delay + 1L);
    }

    /**
     * Builds an Intent for the target carrying the current owner and sport as the extras "owner"
     * and "sport".
     */
    public final Intent sportIntent(Class target) {
        return new Intent(O(), target)
                .putExtra("owner", ownerId)
                .putExtra("sport", sportType);
    }

    /**
     * Binds views and listeners, restores saved state, and registers with the shared preferences,
     * connectivity and SessionStateHolder; z() undoes these registrations.
     */
    @Override
    public final void I(View view, Bundle savedInstanceState) {
        // Owner, epoch and sport are captured here, and checkAccountChanged and isActiveSession
        // later compare against them.
        ownerId = AppSupport.currentUserKey(session = new SessionManager(O()));
        accountKey = session.getClientEpoch();
        sportType = SportType.normalizeSport(CoachHelpers.getCurrentSportMode(O()));
        listContainer = (LinearLayout) view.findViewById(2131231707);
        statusText = (TextView) view.findViewById(2131231735);
        detailContainer = (LinearLayout) view.findViewById(2131231719);
        hintText = (TextView) view.findViewById(2131231732);
        searchBox = (EditText) view.findViewById(2131231729);
        countText = (TextView) view.findViewById(2131231734);
        emptyText = (TextView) view.findViewById(2131231723);
        sportSelector = (TextView) view.findViewById(2131231718);
        filterText = (TextView) view.findViewById(2131231704);
        view.findViewById(2131231727).setOnClickListener(new RouteActionListener(this, 0));
        (mapView = (RouteMapView) view.findViewById(2131231711)).setPublicCellClick(new PermissionResultCallback(this, 0));
        mapView.setPublicRouteClick(new PermissionResultCallback(this, 1));
        mapView.setLocalRouteClick(new app.plan.ValueConsumer(1, this));
        mapHintText = (TextView) view.findViewById(2131231710);
        locationProvider = new GuidePlan(O());
        routeBar = (LinearLayout) view.findViewById(2131231713);
        routeTitleView = (TextView) view.findViewById(2131231715);
        routeNameView = (TextView) view.findViewById(2131231716);
        routeStatsView = (TextView) view.findViewById(2131231714);
        (departButton = createText(12, ColorResolver.resolve(O(), 2131034137), "")).setTag("routes_public_depart");
        departButton.setGravity(16);
        departButton.setClickable(true);
        departButton.setFocusable(true);
        routeBar.addView(departButton, new LinearLayout.LayoutParams(-1, RunShareHelper.dpToPx(N(), 44)));
        departButton.setOnClickListener(new RouteActionListener(this, 20));
        (sessionPrefs = O().getSharedPreferences("fpsr_session", 0)).registerOnSharedPreferenceChangeListener(sessionListener);
        sportPrefs = O().getSharedPreferences("aisportagent_sport_mode_v1", 0);
        routePrefs = O().getSharedPreferences("sport_master_selected_routes_v1", 0);
        sportPrefs.registerOnSharedPreferenceChangeListener(sportListener);
        routePrefs.registerOnSharedPreferenceChangeListener(sportListener);
        TextView label = locationText = (TextView) view.findViewById(2131231712);
        tileReloadPending = false;
        label.setOnClickListener(new RouteActionListener(this, 21));
        previewTrack = null;
        previewRouteId = null;
        previewActive = false;
        keepPreview = false;
        hotspotView = (TextView) view.findViewById(2131231705);
        cityView = (TextView) view.findViewById(2131231700);
        sampleStatusView = (TextView) view.findViewById(2131231702);
        if (savedInstanceState != null) {
            savedCity = savedInstanceState.getString("discovery_city");
            // A saved manual city is written back only if it was manual, belongs to the same owner
            // and epoch, no city is stored now, and the saved city is not null.
            if (savedInstanceState.getBoolean("discovery_city_manual154", false)
                    && Objects.equals(ownerId, savedInstanceState.getString("discovery_city_owner154"))
                    && Objects.equals(accountKey, savedInstanceState.getString("discovery_city_epoch154"))
                    && !SessionStateHolder.hasToken(O()) && savedCity != null) {
                SessionStateHolder.storeToken(O(), savedCity);
            }
            hotspotId = savedInstanceState.getString("discovery_hotspot");
            publicMode = savedInstanceState.getBoolean("discovery_public", true);
            selectedRouteId = savedInstanceState.containsKey("discovery_selected_route")
                    ? Long.valueOf(savedInstanceState.getLong("discovery_selected_route")) : null;
        }
        String city = cityName = SessionStateHolder.getToken(O());
        RouteDetail current = catalog;
        // A catalog kept on this object from before is dropped, together with its hotspot and
        // selection, when it belongs to another city or sport.
        if (current != null && (!Objects.equals(current.sourceId, city) || !Objects.equals(catalog.sourceName, sportType))) {
            catalog = null;
            hotspotId = null;
            selectedRouteId = null;
        }
        // distanceFilter is restored before filterText reads DISCOVERY_DISTANCE_FILTERS with it a
        // few lines below.
        if (savedInstanceState != null) {
            distanceFilter = savedInstanceState.getInt("discovery_distance", 0);
            searchBox.setText(savedInstanceState.getString("discovery_search", ""));
        }
        updateCityView();
        cityView.setOnClickListener(new RouteActionListener(this, 22));
        sampleStatusView.setOnClickListener(new RouteActionListener(this, 23));
        filterText.setText(LanguageStrings.localize(LanguageText.app, DISCOVERY_DISTANCE_FILTERS[distanceFilter]));
        updateSportSelector();
        ConnectivityManager manager = (ConnectivityManager) O().getSystemService("connectivity");
        connectivityManager = manager;
        activeNetwork = manager != null ? manager.getActiveNetwork() : null;
        RouteMapView map = this.mapView;
        map.refreshMapState();
        // The offline label is shown only when the map itself is available but there is no active
        // network; otherwise the map's own status text wins.
        setLocationLabel(map.unavailableReason == null && activeNetwork == null
                ? "\u5f53\u524d\u79bb\u7ebf \u00b7 \u4f7f\u7528\u7f13\u5b58\u5e95\u56fe" : "");
        updateMapTools();
        Handler handler = routeHandler = new Handler(Looper.getMainLooper(), new OfflineMapMessageHandler(this));
        mapView.addTileListener(handler);
        mapView.setMapStatusChangedListener(new DeferredTask(this, 2));
        LinearLayout sheet = (LinearLayout) view.findViewById(2131231730);
        (sheetBehavior = BottomSheetBehavior.from(sheet)).setHideable(false);
        View collapsedBar = view.findViewById(2131231717);
        collapsedBar.setVisibility(sheetBehavior.getState() == 3 ? 8 : 0);
        view.addOnLayoutChangeListener(new SheetLayoutListener(this, sheet));
        hintText.setOnClickListener(new RouteActionListener(this, 1));
        emptyText.setOnClickListener(new RouteActionListener(this, 2));
        BottomSheetBehavior behavior = this.sheetBehavior;
        RouteSheetCallback callback = new RouteSheetCallback(this, 0, collapsedBar);
        behavior.addBottomSheetCallback(callback);
        sportSelector.setClickable(true);
        sportSelector.setFocusable(true);
        sportSelector.setOnClickListener(new RouteActionListener(this, 3));
        view.findViewById(2131231721).setOnClickListener(new RouteActionListener(this, 4));
        hotspotView.setOnClickListener(new RouteActionListener(this, 5));
        view.findViewById(2131231709).setOnClickListener(new RouteActionListener(this, 6));
        view.findViewById(2131231736).setOnClickListener(new RouteActionListener(this, 7));
        view.findViewById(2131231737).setOnClickListener(new RouteActionListener(this, 8));
        view.findViewById(2131231733).setOnClickListener(new RouteActionListener(this, 9));
        view.findViewById(2131231724).setOnClickListener(new RouteActionListener(this, 10));
        view.findViewById(2131231706).setOnClickListener(new RouteActionListener(this, 11));
        View recordButton = (TextView) view.findViewById(2131231720);
        recordButton.setOnClickListener(new ItemClickListener(this, 2, recordButton));
        view.findViewById(2131231708).setOnClickListener(new RouteActionListener(this, 12));
        view.findViewById(2131231722).setOnClickListener(new RouteActionListener(this, 13));
        view.findViewById(2131231703).setOnClickListener(new RouteActionListener(this, 14));
        view.findViewById(2131231725).setOnClickListener(new RouteActionListener(this, 15));
        view.findViewById(2131231701).setOnClickListener(new RouteActionListener(this, 16));
        view.findViewById(2131231726).setOnClickListener(new RouteActionListener(this, 17));
        view.findViewById(2131231728).setOnClickListener(new RouteActionListener(this, 18));
        filterText.setOnClickListener(new RouteActionListener(this, 19));
        Context context = O();
        DeferredTask listener = this.cityListener;
        // SessionStateHolder's listener list is changed under the class lock, the same lock z()
        // takes to remove the listener.
        synchronized (SessionStateHolder.class) {
            SessionStateHolder.stateFor(context).listeners.add(listener);
        }
        // consentListener watches both consent preference files; z() unregisters it from both and
        // clears the fields.
        tiandituConsentPrefs = O().getSharedPreferences("fpsr_tianditu_consent", 0);
        consentPrefs = O().getSharedPreferences("fpsr_consent", 0);
        tiandituConsentPrefs.registerOnSharedPreferenceChangeListener(consentListener);
        consentPrefs.registerOnSharedPreferenceChangeListener(consentListener);
        searchBox.addTextChangedListener(new androidx.appcompat.widget.Q0_2(8, this));
    }

    /**
     * Selects a public route by id and rebuilds the list; an id not in the catalog does nothing.
     */
    public final void selectPublicRoute(long routeId, boolean fit) {
        if (isActiveSession() && publicMode) {
            RouteDetail detail = catalog;
            if (detail != null) {
                TrainingLap route = detail.findStop(routeId);
                if (route == null) {
                    return;
                }
                Iterator iterator = filteredRoutes().iterator();
                do {
                    // The route exists but the current filters hide it, so any load and download
                    // are cancelled, selectionToken is incremented, and the distance, hotspot and
                    // search filters are all cleared.
                    if (!iterator.hasNext()) {
                        // The route is hidden by the current filters: reset them.
                        cancelRouteLoad();
                        cancelDownload();
                        selectionToken += 1L;
                        distanceFilter = 0;
                        filterText.setText(LanguageStrings.localize(LanguageText.app, "\u7b5b\u9009"));
                        hotspotId = null;
                        hotspotView.setText(LanguageStrings.localize(LanguageText.app, "\u70ed\u533a \u00b7 \u5168\u90e8"));
                        mapView.setAutoFit(false);
                        mapView.setHotspots(catalog, null);
                        searchBox.setText("");
                        break;
                    }
                } while (((TrainingLap) iterator.next()).recordId != routeId);
                // A pending route load is cancelled only when the selection actually changes;
                // picking the same route again leaves it running.
                if (!Objects.equals(selectedRouteId, Long.valueOf(routeId))) {
                    cancelRouteLoad();
                }
                selectedRouteId = routeId;
                renderPublicRoutes();
                // The sheet is collapsed (state 4), which updateRouteBar requires before showing
                // the route bar.
                sheetBehavior.setState(4);
                if (fit) {
                    fitBounds(boundsOf(toWaypoints(route)), false);
                }
                updateRouteBar();
            }
        }
    }

    /**
     * Stores the localized label, but a non-empty map status message takes precedence for display.
     * Example: with the map reporting a status, setLocationLabel("") still shows that status.
     */
    public final void setLocationLabel(String label) {
        label = LanguageStrings.localize(LanguageText.app, label);
        locationLabel = label;
        final String mapStatus = mapView == null ? "" : mapView.statusMessage();
        lastLocationLabel = !mapStatus.isEmpty() ? mapStatus : label;
        updateLocationText();
    }

    public final void showPlanDialog() {
        if (!isActiveSession()) {
            return;
        }
        final DialogBuilder methodDialogBuilder = new DialogBuilder(O());
        String title = LanguageStrings.localize(LanguageText.app,
                "\u89c4\u5212\u8def\u7ebf \u00b7 \u5bfc\u5165 / \u70b9\u7ed8");
        ((androidx.appcompat.app.e_2) methodDialogBuilder.params).d = title;
        methodDialogBuilder.setItems(new String[]{
                LanguageStrings.localize(LanguageText.app, "\u5bfc\u5165\u8def\u7ebf\u6587\u4ef6"),
                LanguageStrings.localize(LanguageText.app,
                        "\u5728\u5730\u56fe\u4e0a\u70b9\u7ed8\uff08\u76f4\u7ebf\u8fde\u63a5\uff09")
        }, new DialogActionListener(this, 1));
        methodDialogBuilder.setNegativeButton(LanguageStrings.localize(LanguageText.app, "\u53d6\u6d88"), null);
        methodDialogBuilder.show();
    }

    /**
     * The options are: all areas first, one entry per leg in catalog order, and a final entry to
     * switch to local routes.
     */
    public final void showHotspotDialog() {
        if (isActiveSession() && catalog != null) {
            ArrayList<String> options = new ArrayList<>();
            options.add(String.format(Locale.ROOT, LanguageStrings.localize(LanguageText.app,
                    "\u5168\u90e8\u533a\u57df \u00b7 %1$d \u6761\u8def\u7ebf\u6837\u672c"), catalog.state));
            for (RouteLeg leg : (List<RouteLeg>) catalog.legs) {
                options.add(String.format(Locale.ROOT, LanguageStrings.localize(LanguageText.app,
                        "%1$s \u00b7 %2$d \u6761\u8def\u7ebf"), leg.title, leg.count));
            }
            options.add(LanguageStrings.localize(LanguageText.app, "\u8fd4\u56de\u672c\u673a\u8def\u7ebf"));
            // The checked item is the matching leg's index plus one, or 0 when no leg matches.
            // Example: a hotspot equal to legs[2].key checks item 3. The loop does not stop early,
            // so the last matching key wins.
            int checked = 0;
            for (int index = 0; index < catalog.legs.size(); index++) {
                if (((RouteLeg) catalog.legs.get(index)).key.equals(hotspotId)) {
                    checked = index + 1;
                }
            }
            // Any open region dialog is dismissed so only one is shown; the new one is stored in
            // regionDialog for cancelHotspotLoad.
            androidx.appcompat.app.AppCompatDialog previous = regionDialog;
            if (previous != null) {
                previous.dismiss();
            }
            DialogBuilder categoryDialogBuilder = new DialogBuilder(O());
            String titleText = String.format(Locale.ROOT, LanguageStrings.localize(LanguageText.app, "%1$s \u00b7 %2$s\u70ed\u533a"),
                    cityName, ActivityTypes.localizedName(sportType, LanguageText.getLocaleTag(LanguageText.app)));
            ((androidx.appcompat.app.e_2) categoryDialogBuilder.params).d = titleText;
            categoryDialogBuilder.setSingleChoiceItems((CharSequence[]) options.toArray(new String[0]), checked,
                    new DialogChoiceListener(this, options, 0));
            categoryDialogBuilder.setNeutralButton(LanguageStrings.localize(LanguageText.app, "\u5207\u6362\u57ce\u5e02"),
                    new DialogActionListener(this, 0));
            categoryDialogBuilder.setNegativeButton(LanguageStrings.localize(LanguageText.app, "\u6536\u8d77"), null);
            regionDialog = categoryDialogBuilder.show();
        }
    }

    /**
     * The hint is hidden while the map reports an active selection, but its text is still updated.
     */
    public final void setMapHint(String text) {
        View hint = mapHintText;
        if (hint != null) {
            RouteMapView map = this.mapView;
            if (map != null) {
                hint.setVisibility(map.selectionActive ? 8 : 0);
                mapHintText.setText(LanguageStrings.localize(LanguageText.app, text));
            }
        }
    }

    public final void updateLocationText() {
        TextView label = locationText;
        if (label == null) {
            return;
        }
        boolean highlight = false;
        // The style is reset to plain first and re-applied at the end once the highlight state is
        // known.
        ExperienceRenderer.applyTextStyle(label, false);
        String text = lastLocationLabel == null ? "" : lastLocationLabel;
        // While locating, a prefix is placed before the label, joined by a separator only if the
        // label is not empty.
        if (locating) {
            text = LanguageStrings.localize(LanguageText.app, "\u624b\u673a\u5b9a\u4f4d") + (text.isEmpty() ? "" : " \u00b7 ".concat(text));
        }
        locationText.setText(text);
        locationText.setVisibility(text.isEmpty() ? 8 : 0);
        // With a location fix the label is clickable, at least 44 dp tall, and full width; without
        // one it wraps its content with smaller padding.
        final boolean hasFix = mapView != null && mapView.hasLocationFix();
        locationText.setClickable(hasFix);
        locationText.setFocusable(hasFix);
        locationText.setMinHeight(hasFix ? RunShareHelper.dpToPx(N(), 44) : 0);
        locationText.setPadding(
                RunShareHelper.dpToPx(N(), 10),
                RunShareHelper.dpToPx(N(), hasFix ? 10 : 6),
                RunShareHelper.dpToPx(N(), 10),
                RunShareHelper.dpToPx(N(), hasFix ? 10 : 6));
        final ViewGroup.LayoutParams params = locationText.getLayoutParams();
        final int targetWidth = hasFix ? -1 : -2;
        if (params.width != targetWidth) {
            params.width = targetWidth;
            locationText.setLayoutParams(params);
        }
        if (locationText.getParent() instanceof LinearLayout) {
            final LinearLayout content = (LinearLayout) locationText.getParent();
            View anchor = content.findViewById(2131231717);
            // Above the anchor while a location fix is shown, below it otherwise.
            if (anchor != null && anchor.getParent() == content
                    && content.indexOfChild(locationText) != content.indexOfChild(anchor) + (hasFix ? -1 : 1)) {
                final ViewGroup.LayoutParams old = locationText.getLayoutParams();
                content.removeView(locationText);
                content.addView(locationText, content.indexOfChild(anchor) + (hasFix ? 0 : 1), old);
            }
        }
        TextView styled = locationText;
        // The highlight is applied only with a fix and while the map reports no unavailable
        // reason.
        if (hasFix) {
            RouteMapView map = this.mapView;
            map.refreshMapState();
            if (map.unavailableReason == null) {
                highlight = true;
            }
        }
        ExperienceRenderer.applyTextStyle(styled, highlight);
    }

    /**
     * Reacts only when the active network object actually changes; any pending debounce task is
     * dropped first.
     */
    public final void onNetworkChanged() {
        if (!isActiveSession() || connectivityManager == null) {
            return;
        }
        final Network candidate = connectivityManager.getActiveNetwork();
        if (Objects.equals(candidate, activeNetwork)) {
            return;
        }
        if (debounceRunnable != null) {
            mainHandler.removeCallbacks(debounceRunnable);
        }
        debounceRunnable = null;
        activeNetwork = candidate;
        networkAvailable = candidate != null;
        // Losing the network refreshes the map state and shows the offline label through
        // J0Offline.
        if (candidate == null) {
            mapView.refreshMapState();
            J0Offline();
            return;
        }
        mapView.refreshMapState();
        // A new network with an unavailable map clears networkAvailable and shows only the map
        // status.
        if (mapView.unavailableReason != null) {
            networkAvailable = false;
            setLocationLabel("");
            return;
        }
        setLocationLabel("");
        // Otherwise a DeferredTask with mode 0 runs after OFFLINE_MESSAGE_DEBOUNCE_MS, unless
        // another change cancels it first.
        debounceRunnable = new DeferredTask(this, 0);
        mainHandler.postDelayed(debounceRunnable, OFFLINE_MESSAGE_DEBOUNCE_MS);
    }

    private void J0Offline() {
        // The offline text appears only while the map is available; otherwise the empty label lets
        // the map status show.
        setLocationLabel(mapView.unavailableReason == null
                ? "\u5f53\u524d\u79bb\u7ebf \u00b7 \u4f7f\u7528\u7f13\u5b58\u5e95\u56fe" : "");
    }

    /**
     * Does nothing while owner, sport and client epoch all match the session; otherwise it resets
     * to a clean public view for the new identity.
     */
    public final void checkAccountChanged() {
        SessionManager current = this.session;
        if (current == null) {
            return;
        }
        final String currentOwner = AppSupport.currentUserKey(current);
        final String currentSport = SportType.normalizeSport(CoachHelpers.getCurrentSportMode(O()));
        if (Objects.equals(ownerId, currentOwner) && Objects.equals(sportType, currentSport)
                && Objects.equals(accountKey, session.getClientEpoch())) {
            return;
        }
        cancelCityRequest();
        cancelFit();
        cancelHotspotLoad();
        cancelDownload();
        androidx.appcompat.app.AppCompatDialog province = this.provinceDialog;
        if (province != null) {
            province.dismiss();
            this.provinceDialog = null;
        }
        androidx.appcompat.app.AppCompatDialog city = this.cityDialog;
        if (city != null) {
            city.dismiss();
            this.cityDialog = null;
        }
        // Incrementing these counters marks selections, local loads and location requests from the
        // old identity as stale.
        selectionToken += 1L;
        localLoadToken += 1L;
        locationToken += 1L;
        GuidePlan provider = this.locationProvider;
        if (provider != null) {
            provider.stopLocationUpdates();
        }
        catalog = null;
        hotspotId = null;
        selectedRouteId = null;
        localRoutes.clear();
        localWaypoints.clear();
        checkedKeys.clear();
        localLoaded = false;
        unclassifiedCount = 0;
        RouteMapView map = this.mapView;
        if (map != null) {
            map.clearLocation();
            mapView.clearLocalRoute();
            // When the map switches to a new tile source, routeHandler is added again as a tile
            // listener.
            if (mapView.resetTileSource()) {
                Handler handler = routeHandler;
                if (handler != null) {
                    mapView.addTileListener(handler);
                }
            }
        }
        // The new identity is adopted only after all old state is cleared, so the checks above
        // compare against the old values.
        ownerId = currentOwner;
        sportType = currentSport;
        accountKey = session.getClientEpoch();
        keepPreview = false;
        clearPreview();
        updateSportSelector();
        publicMode = true;
        cityName = SessionStateHolder.getToken(O());
        savedCity = null;
        updateCityView();
    }

    /**
     * Shows the city name, or a fallback resource text when no city is set. The content
     * description choice depends on SessionStateHolder.hasToken.
     */
    public final void updateCityView() {
        if (cityView == null) {
            return;
        }
        String city = this.cityName;
        if (city != null && !city.isEmpty()) {
            cityView.setText(this.cityName);
            cityView.setContentDescription(r(SessionStateHolder.hasToken(O()) ? 2131820668 : 2131820667, this.cityName));
        } else {
            cityView.setText(2131820665);
            cityView.setContentDescription(q(2131820666));
        }
    }

    public final void updateSportSelector() {
        if (sportSelector == null) {
            return;
        }
        final String label = LanguageStrings.localize(LanguageText.app, sportType == null ? "\u9009\u62e9\u8fd0\u52a8" : SportType.sportLabel(sportType));
        sportSelector.setText(label.concat(" \u25be"));
        sportSelector.setContentDescription(LanguageStrings.localize(LanguageText.app,
                "\u5207\u6362\u8def\u7ebf\u8fd0\u52a8\uff1a") + label
                + LanguageStrings.localize(LanguageText.app,
                "\uff0c\u8dd1\u6b65\u3001\u9a91\u884c\u3001\u5f92\u6b65\u3001Citywalk\u6216\u8d8a\u91ce\u8dd1"));
        final int iconRes;
        // A null sport uses the default icon, as do running and any sport not listed.
        switch (sportType == null ? "" : sportType) {
            case "trail_running":
                iconRes = 2131165500;
                break;
            case "citywalk":
                iconRes = 2131165494;
                break;
            case "hiking":
                iconRes = 2131165496;
                break;
            case "mountaineering":
                iconRes = 2131165498;
                break;
            case "cycling":
                iconRes = 2131165453;
                break;
            default:
                iconRes = 2131165454;
                break;
        }
        Drawable icon = ExperienceRenderer.loadVectorDrawable(O(), iconRes);
        if (icon != null) {
            // mutate() gives this view its own drawable state, so tinting does not change other
            // users of the same drawable.
            icon = icon.mutate();
            icon.setTint(O().getColor(2131034137));
            // Running and cycling icons are 20 dp, all others 16 dp.
            final int size = RunShareHelper.dpToPx(N(),
                    !"running".equals(sportType) && !"cycling".equals(sportType) ? 16 : 20);
            icon.setBounds(0, 0, size, size);
        }
        sportSelector.setCompoundDrawablesRelative(icon, null, null, null);
        sportSelector.setCompoundDrawablePadding(RunShareHelper.dpToPx(N(), 5));
    }

    public final void updateEmptyText(RouteSummary route) {
        TextView empty = emptyText;
        if (empty == null) {
            return;
        }
        String text;
        if (route == null) {
            if (unclassifiedCount > 0) {
                StringBuilder builder = new StringBuilder()
                        .append(LanguageStrings.localize(LanguageText.app, "\u5df2\u4fdd\u7559 "))
                        .append(unclassifiedCount);
                text = TextJoiner.appendLocalized(LanguageText.app,
                        " \u6761\u5f85\u5206\u7c7b\u5386\u53f2\u8def\u7ebf \u00b7 \u4e0a\u62c9\u5206\u7c7b", builder);
            } else {
                text = LanguageStrings.localize(LanguageText.app,
                        "\u8fd8\u6ca1\u6709\u672c\u673a\u8def\u7ebf \u00b7 \u4e0a\u62c9\u5bfc\u5165\u8def\u7ebf\u6587\u4ef6");
            }
        } else {
            // route.length is in metres. Example: 12345 m is shown as 12.35 km.
            text = String.format(Locale.CHINA,
                    LanguageStrings.localize(LanguageText.app, "%s\n%.2f km \u00b7 \u4e0a\u62c9\u67e5\u770b\u8def\u7ebf"),
                    route.name, Double.valueOf(route.length / 1000.0));
        }
        empty.setText(text);
    }

    public final void updateRouteBar() {
        if (routeBar == null) {
            return;
        }
        // Only routes for the current owner and stored sport may appear in the bar.
        final boolean sameOwnerSport = isActiveSession() && Objects.equals(sportType,
                SportType.normalizeSport(CoachHelpers.getCurrentSportMode(O())));
        if (publicMode) {
            // In public mode the bar needs a selected route present in catalog.stopsById and a
            // collapsed sheet (state 4).
            final TrainingLap route = sameOwnerSport && catalog != null && selectedRouteId != null
                    ? (TrainingLap) catalog.stopsById.get(selectedRouteId) : null;
            final boolean shown = route != null && sheetBehavior != null && sheetBehavior.getState() == 4;
            routeBar.setVisibility(shown ? 0 : 8);
            View depart = departButton;
            if (depart != null) {
                depart.setVisibility(shown ? 0 : 8);
                String departLabel;
                // While a download is pending, the depart button shows its cancel text in place of
                // the sport-specific label.
                if (pendingRouteLoad == null) {
                    String sport = sportType;
                    departLabel = LanguageStrings.localize(LanguageText.app, !"running".equals(sport) && !"trail_running".equals(sport)
                            ? "\u6cbf\u8def\u7ebf\u51fa\u53d1" : "\u6cbf\u8def\u7ebf\u5f00\u8dd1");
                } else {
                    departLabel = LanguageStrings.localize(LanguageText.app,
                            "\u6b63\u5728\u51c6\u5907 \u00b7 \u53d6\u6d88");
                }
                departButton.setText(departLabel);
            }
            if (shown) {
                routeTitleView.setText(LanguageStrings.localize(LanguageText.app,
                        "\u5df2\u9009 \u00b7 \u516c\u5f00\u8def\u7ebf\u9884\u89c8"));
                routeNameView.setText(route.label);
                routeStatsView.setText(String.format(Locale.CHINA,
                        LanguageStrings.localize(LanguageText.app, "%.2f km \u00b7 %d \u4e2a\u5206\u6bb5"),
                        Double.valueOf(route.distance), Integer.valueOf(route.seconds)));
            }
            return;
        }
        View depart = departButton;
        if (depart != null) {
            depart.setVisibility(8);
        }
        // A preview whose file has disappeared is cleared. clearPreview calls back into
        // updateRouteBar with previewActive false, so this branch is not taken again.
        if (sameOwnerSport && previewActive && !hasPreviewFile()) {
            clearPreview();
            return;
        }
        // The local bar also needs a finite, positive track length; length is in metres and is
        // shown in km.
        final double length = previewTrack == null ? 0.0 : previewTrack.computeLength();
        final boolean available = sameOwnerSport && previewActive && previewTrack != null
                && previewRouteId != null && sheetBehavior != null
                && sheetBehavior.getState() == 4
                && Double.isFinite(length) && length > 0.0;
        routeBar.setVisibility(available ? 0 : 8);
        if (!available) {
            return;
        }
        // The title depends on whether the previewed route is the one stored as selected for the
        // sport.
        routeTitleView.setText(LanguageStrings.localize(LanguageText.app,
                previewRouteId.equals(RouteUtils.getSelectedRoute(O(), sportType))
                        ? "\u5df2\u9009\u8def\u7ebf" : "\u672c\u673a\u8def\u7ebf\u9884\u89c8"));
        routeNameView.setText(previewTrack.name);
        routeStatsView.setText(String.format(Locale.CHINA, "%.2f km", Double.valueOf(length / 1000.0)));
    }

    /** The fragment is attached with its view. */
    public final boolean isSessionReady() {
        return s() && I != null;
    }

    /** A signed-in session (not a guest). */
    public final boolean hasLoginSession() {
        return session.isSignedIn();
    }

    /**
     * Requires s(), a non-null I, the captured owner still being the current user, and the
     * captured sport matching the stored sport mode; almost every action checks this first.
     */
    public final boolean isActiveSession() {
        if (s() && I != null) {
            String owner = ownerId;
            if (AppSupport.isCurrentUser(session, owner) && Objects.equals(sportType,
                    SportType.normalizeSport(CoachHelpers.getCurrentSportMode(O())))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Switches to one hotspot (or all, with null), clears the drawn route, rebuilds the list and
     * fits the map to the hotspot's bounds.
     */
    public final void selectHotspot(String hotspotId) {
        if (isActiveSession() && catalog != null) {
            cancelRouteLoad();
            this.hotspotId = hotspotId;
            final RouteLeg leg = (RouteLeg) catalog.legsByKey.get(hotspotId);
            mapView.setAutoFit(false);
            mapView.setWaypoints(Collections.emptyList());
            mapView.setHotspots(catalog, hotspotId);
            mapHintText.setVisibility(8);
            hotspotView.setText(LanguageStrings.localize(LanguageText.app,
                    hotspotId == null ? "\u70ed\u533a \u00b7 \u5168\u90e8" : "\u70ed\u533a \u00b7 \u5df2\u9009"));
            renderPublicRoutes();
            sheetBehavior.setState(4);
            double[] bounds;
            // Without a matching leg, the whole catalog's weights are used as bounds; both arrays
            // are cloned so the fit works on its own copy.
            if (leg == null) {
                double[] all = catalog.weights;
                bounds = all == null ? null : (double[]) all.clone();
            } else {
                bounds = (double[]) leg.values.clone();
            }
            fitBounds(bounds, false);
        }
    }

    /**
     * Returns the catalog routes that pass the hotspot, distance and search filters, sorted by
     * RouteOrder(3), as an unmodifiable list; without a catalog the list is empty.
     */
    public final List filteredRoutes() {
        if (catalog == null) {
            return Collections.emptyList();
        }
        int filter = distanceFilter;
        double maxKm = 30.0;
        double minKm;
        // Filters 2 and 3 start just above 10 and 30 km through Math.nextUp, so a 10.0 km route
        // belongs to filter 1 and a 30.0 km route to filter 2. Values other than 1 to 3 get the
        // full 0 km to infinity range.
        if (filter == 2) {
            minKm = Math.nextUp(10.0);
        } else if (filter == 3) {
            minKm = Math.nextUp(30.0);
        } else {
            minKm = 0.0;
        }
        int upperFilter = distanceFilter;
        if (upperFilter == 1) {
            maxKm = 10.0;
        } else if (upperFilter != 2) {
            maxKm = Double.POSITIVE_INFINITY;
        }
        RouteDetail detail = catalog;
        String hotspot = this.hotspotId;
        String query = searchBox.getText().toString().trim();
        if (!Double.isFinite(minKm) || minKm < 0.0 || Double.isNaN(maxKm) || maxKm < minKm) {
            throw new IllegalArgumentException("Invalid route distance filter");
        }
        Set routeIds = null;
        RouteLeg leg;
        if (hotspot != null && !hotspot.isEmpty()) {
            leg = (RouteLeg) detail.legsByKey.get(hotspot);
        } else {
            leg = null;
        }
        List result;
        // A hotspot key that is not in the catalog matches no routes, instead of falling back to
        // all routes.
        if (leg == null && hotspot != null && !hotspot.isEmpty()) {
            result = Collections.emptyList();
        } else {
            if (leg != null) {
                routeIds = new HashSet<>(leg.entries);
            }
            String needle;
            if (query == null) {
                needle = "";
            } else {
                needle = query.trim().toLowerCase(Locale.ROOT);
            }
            ArrayList matches = new ArrayList<>();
            for (TrainingLap route : (List<TrainingLap>) detail.segments) {
                if (routeIds != null && !routeIds.contains(route.recordId)) {
                    continue;
                }
                double km = route.distance;
                if (!(km < minKm) && !(km > maxKm)) {
                    // The search looks at the label, kind and all samples, joined with spaces and
                    // lowercased.
                    String haystack = (route.label + " " + route.kind + " " + String.join(" ", route.samples))
                            .toLowerCase(Locale.ROOT);
                    if (!needle.isEmpty() && !haystack.contains(needle)) {
                        continue;
                    }
                    matches.add(route);
                }
            }
            matches.sort(new RouteOrder(3));
            result = Collections.unmodifiableList(matches);
        }
        return result;
    }

    /**
     * Incrementing fitToken marks an already posted FitTask as stale; the sheet callback is
     * removed as part of the same cancel.
     */
    public final void cancelFit() {
        fitToken += 1L;
        detachSheetCallback();
    }

    /** Closes the route loading dialog; the load itself goes on. */
    public final void dismissRouteLoading() {
        androidx.appcompat.app.i dialog = this.routeLoadingDialog;
        this.routeLoadingDialog = null;
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    public final void cancelRouteLoad() {
        if (this.routeLoadingDialog != null) {
            final androidx.appcompat.app.AppCompatDialog dialog = this.routeLoadingDialog;
            this.routeLoadingDialog = null;
            // The dialog is dismissed directly on the main thread and posted to mainHandler from
            // any other thread.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                dialog.dismiss();
            } else {
                mainHandler.post(dialog::dismiss);
            }
        }
        final SessionConfig active = this.pendingRouteLoad;
        // The field is cleared before cancelling, so completion code that compares identity sees
        // the load as stale.
        this.pendingRouteLoad = null;
        if (active != null) {
            if (active.client != null) {
                active.client.cancel();
            }
            LocationTracker job = active.cache;
            if (job != null) {
                job.cancelRequest();
            }
            // A non-null cacheKey holds the selection from before the load, and restoreRoute puts
            // it back.
            if (active.cacheKey != null) {
                restoreRoute(active.context, active, active.cacheKey);
            }
        }
    }

    /**
     * Also cancels any route load and fit, increments hotspotToken, drops the queued refresh and
     * closes the region dialog.
     */
    public final void cancelHotspotLoad() {
        cancelRouteLoad();
        cancelFit();
        hotspotToken += 1L;
        MainThreadTask pending = this.pendingRefresh;
        if (pending != null) {
            mainHandler.removeCallbacks(pending);
        }
        this.pendingRefresh = null;
        androidx.appcompat.app.AppCompatDialog dialog = regionDialog;
        if (dialog != null) {
            dialog.dismiss();
            regionDialog = null;
        }
    }

    /**
     * The counter is incremented first, so a result arriving during cleanup fails
     * isDownloadCurrent.
     */
    public final void cancelDownload() {
        downloadToken += 1L;
        RealCall active = this.downloadTask;
        this.downloadTask = null;
        if (active != null) {
            active.cancel();
        }
        File file = this.tempGpxFile;
        this.tempGpxFile = null;
        if (file != null) {
            file.delete();
        }
    }

    /**
     * Incrementing cityRequestToken makes isCityResultCurrent reject results requested before this
     * call.
     */
    public final void cancelCityRequest() {
        cityRequestToken += 1L;
        androidx.appcompat.app.AppCompatDialog dialog = this.cityLoadingDialog;
        if (dialog != null) {
            dialog.dismiss();
            this.cityLoadingDialog = null;
        }
    }

    /**
     * The current request is fully cancelled; an older one only has its cache job cancelled and
     * its previous selection restored.
     */
    public final void discardRouteLoad(SessionConfig request) {
        if (pendingRouteLoad == request) {
            cancelRouteLoad();
        } else {
            LocationTracker job = request.cache;
            if (job != null) {
                job.cancelRequest();
            }
            if (request.cacheKey != null) {
                restoreRoute(request.context, request, request.cacheKey);
            }
        }
    }

    /**
     * Text size is in sp, as setTextSize(float) uses that unit.
     */
    public final TextView createText(int sp, int color, String text) {
        TextView t = new TextView(O());
        t.setText(text);
        t.setTextSize(sp);
        t.setTextColor(color);
        return t;
    }

    public final void showProvinceDialog() {
        if (!isActiveSession()) {
            return;
        }
        // Owner and sport are captured for the click handler, so a province picked after an
        // account or sport change can be recognized.
        final String requestOwner = ownerId;
        final String requestSport = sportType;
        try {
            // The region JSON asset is read once in 8 KB chunks, decoded as UTF-8 and kept in
            // regionCatalog for later calls.
            if (regionCatalog == null) {
                try (InputStream stream = O().getAssets().open("route_regions.json")) {
                    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                    byte[] data = new byte[8192];
                    for (; ; ) {
                        final int count = stream.read(data);
                        if (count == -1) {
                            break;
                        }
                        buffer.write(data, 0, count);
                    }
                    regionCatalog = new RegionCatalog(buffer.toString("UTF-8"));
                }
            }
            final String[] provinces = (String[]) regionCatalog.provinces.stream()
                    .map(new ValueMapper(18))
                    .toArray(new StringArrayFactory(2));
            final DialogBuilder provinceDialogBuilder = new DialogBuilder(O());
            String title = LanguageStrings.localize(LanguageText.app, "\u9009\u62e9\u7701\u4efd");
            ((androidx.appcompat.app.e_2) provinceDialogBuilder.params).d = title;
            provinceDialogBuilder.setItems(provinces, new DialogClickHandler2(
                    this, requestOwner, requestSport, 15));
            provinceDialogBuilder.setNegativeButton(LanguageStrings.localize(LanguageText.app, "\u53d6\u6d88"), null);
            provinceDialog = provinceDialogBuilder.show();
        } catch (Exception exception) {
            statusText.setText(LanguageStrings.localize(LanguageText.app,
                    "\u7701\u5e02\u5217\u8868\u6682\u4e0d\u53ef\u7528\uff0c\u8bf7\u91cd\u65b0\u6253\u5f00\u8def\u7ebf\u9875"));
        }
    }

    /**
     * Clears the local preview, the locating state and the map's local route, then refreshes the
     * location text and route bar.
     */
    public final void clearPreview() {
        previewTrack = null;
        previewRouteId = null;
        previewActive = false;
        locating = false;
        updateLocationText();
        RouteMapView map = this.mapView;
        if (map != null) {
            map.clearLocalRoute();
        }
        updateRouteBar();
    }

    /**
     * The preview and list are cleared only in public mode, so a local list on screen is kept.
     */
    public final void clearPublicRoutes() {
        cancelRouteLoad();
        catalog = null;
        hotspotId = null;
        selectedRouteId = null;
        mapView.clearPublicLayer();
        if (publicMode) {
            clearPreview();
            listContainer.removeAllViews();
        }
        updateRouteBar();
    }

    /**
     * Current means the request is still the pending one and still valid.
     */
    public final boolean isLoadCurrent(SessionConfig request, Context context) {
        return pendingRouteLoad == request && isLoadValid(request, context);
    }

    /**
     * Fields of request are compared under their own names: connectTimeout with selectionToken,
     * readTimeout with hotspotToken, baseUrl as the owner, appKey as the sport, and cacheKey with
     * the route stored as selected. Any mismatch, or a run in progress, returns false.
     */
    public final boolean isLoadValid(SessionConfig request, Context context) {
        final SessionManager current = new SessionManager(context);
        if (isActiveSession() && t() && publicMode && request.connectTimeout == selectionToken
                && request.readTimeout == hotspotToken
                && Objects.equals(selectedRouteId, Long.valueOf(request.id))) {
            RouteDetail detail = catalog;
            if (detail != null && detail.findStop(request.id) != null
                    && AppSupport.isCurrentUser(current, request.baseUrl)
                    && request.accountId == current.getUserId()
                    && Objects.equals(request.accountName, current.getToken())
                    && Objects.equals(request.appKey, SportType.normalizeSport(CoachHelpers.getCurrentSportMode(context)))
                    && Objects.equals(request.cacheKey, RouteUtils.getSelectedRoute(context, request.appKey))) {
                RunRecordingService service = RunRecordingService.instance;
                if (!CoachHelpers.isRunActive()) {
                    return true;
                }
            }
        }
        return false;
    }

    public final boolean isCityResultCurrent(Account account, long requestCity, long requestHotspot, String city,
            String sport) {
        // The sport is compared with the raw stored sport mode, without normalizeSport.
        return isActiveSession() && t() && account.belongsTo(session) && requestCity == cityRequestToken
                && requestHotspot == hotspotToken && catalog != null
                && Objects.equals(city, cityName)
                && Objects.equals(sport, CoachHelpers.getCurrentSportMode(O()));
    }

    public final void departAlongRoute(long routeId) {
        if (isActiveSession() && t() && publicMode && catalog != null
                && Objects.equals(selectedRouteId, Long.valueOf(routeId)) && catalog.findStop(routeId) != null) {
            RunRecordingService service = RunRecordingService.instance;
            // A download is not started while a run is active.
            if (CoachHelpers.isRunActive()) {
                statusText.setText(LanguageStrings.localize(LanguageText.app,
                        "\u5df2\u6709\u8fd0\u52a8\u8bb0\u5f55\u4e2d\uff0c\u8bf7\u5148\u7ed3\u675f\u540e\u518d\u6cbf\u65b0\u8def\u7ebf\u51fa\u53d1"));
                return;
            }
            // Only a signed-in, non-guest session with a user id and token can download; otherwise
            // a message and a toast are shown.
            if (session.getUserId() > 0L && session.getToken() != null && !session.isGuest()) {
                // Returns while another download is pending, so at most one runs at a time.
                if (pendingRouteLoad != null) {
                    return;
                }
                // Sports that need precise location check the fine location permission first;
                // without it the permissions are requested and no download starts.
                if (RouteUtils.needsPreciseLocation(sportType) && (m() == null
                        || PermissionChecker.check(O(), "android.permission.ACCESS_FINE_LOCATION") != 0)) {
                    statusText.setText(LanguageStrings.localize(LanguageText.app,
                            "\u6cbf\u8def\u7ebf\u5f00\u8dd1\u9700\u8981\u7cbe\u786e\u5b9a\u4f4d\uff1b\u4ecd\u53ef\u4e0d\u8ddf\u968f\u8def\u7ebf\u81ea\u7531\u8dd1"));
                    fineLocationLauncher.a(new String[]{"android.permission.ACCESS_FINE_LOCATION",
                            "android.permission.ACCESS_COARSE_LOCATION"});
                    return;
                }
                // The request keeps the application context, the current tokens and the identity
                // for the later validity checks.
                Context applicationContext = O().getApplicationContext();
                SessionConfig request = new SessionConfig(routeId, session, ownerId, sportType, selectionToken,
                        hotspotToken, applicationContext);
                pendingRouteLoad = request;
                updateRouteBar();
                statusText.setText(LanguageStrings.localize(LanguageText.app,
                        "\u6b63\u5728\u51c6\u5907\u5b8c\u6574\u8def\u7ebf \u00b7 \u53ef\u70b9\u53d6\u6d88"));
                // The GPX fetch is limited to 10485760 bytes, the same limit hasPreviewFile
                // applies to stored files.
                request.client = CoachApiClient.getInstance(session)
                        .fetchLimited("/library/routes/" + routeId + ".gpx", request.accountId, request.accountName, 10485760,
                                new ActionCallback(this, request, applicationContext, 1));
                return;
            }
            statusText.setText(LanguageStrings.localize(LanguageText.app,
                    "\u8bf7\u767b\u5f55\u540e\u6cbf\u8def\u7ebf\u51fa\u53d1\uff1b\u5730\u56fe\u9884\u89c8\u4e0d\u4f1a\u81ea\u52a8\u5f00\u59cb\u8fd0\u52a8"));
            Context context = O();
            TextJoiner.showToast(LanguageText.app, "\u8bf7\u767b\u5f55\u540e\u6cbf\u8def\u7ebf\u51fa\u53d1", context, 0);
        }
    }

    public final void restoreRoute(Context context, SessionConfig request, String previousSelection) {
        com.huawei.hihealth.i task = new com.huawei.hihealth.i(27, context, request, previousSelection);
        try {
            // Restoring is queued on loadExecutor; once that executor is shut down, execute throws
            // RejectedExecutionException and the task runs on the calling thread.
            loadExecutor.execute(task);
        } catch (RejectedExecutionException ignored) {
            task.run();
        }
    }

    /**
     * Clears the public layer and shows expiry texts; sampleExpired stays set until the next
     * loadHotspots.
     */
    public final void markSampleExpired() {
        clearPublicRoutes();
        sampleExpired = true;
        sampleStatusView.setText(LanguageStrings.localize(LanguageText.app,
                "\u516c\u5f00\u8def\u7ebf\u6837\u672c\u5df2\u8fc7\u671f \u00b7 \u70b9\u51fb\u91cd\u65b0\u52a0\u8f7d"));
        statusText.setText(LanguageStrings.localize(LanguageText.app,
                "\u5f53\u524d\u65e0\u6cd5\u786e\u8ba4\u516c\u5f00\u5e93\u5b58\uff0c\u53ef\u4f7f\u7528\u672c\u673a\u8def\u7ebf"));
        emptyText.setText(LanguageStrings.localize(LanguageText.app,
                "\u6837\u672c\u5df2\u8fc7\u671f \u00b7 \u70b9\u51fb\u91cd\u8bd5"));
    }

    public final void fitBounds(double[] bounds, boolean expand) {
        if (bounds != null && this.mapView != null && sheetBehavior != null) {
            // The earlier fit is cancelled first, so only the newest FitTask holds a matching
            // fitToken.
            cancelFit();
            final long requestFit = this.fitToken;
            final long requestSelection = this.selectionToken;
            final long requestHotspot = hotspotToken;
            final long requestLocal = this.localLoadToken;
            final boolean requestPublic = this.publicMode;
            final String requestOwner = ownerId;
            final String requestSport = sportType;
            final RouteMapView fitMapView = this.mapView;
            View view = fitMapView;
            // FitTask receives all tokens, the mode and the identity, so it can check on the next
            // animation frame that nothing changed; invalidate makes sure a frame is drawn.
            view.postOnAnimation(new FitTask(this, requestFit, fitMapView, requestSelection, requestHotspot,
                    requestPublic, requestOwner, requestSport, expand, requestLocal, bounds));
            view.invalidate();
        }
    }

    public final void applyCatalog(RouteDetail detail, String hotspot, Long routeId, boolean fit) {
        // When the same catalog object is already on the map, its layers are not added again.
        final boolean unchanged = catalog == detail && mapView.hasPublicLayer();
        catalog = detail;
        RouteLeg leg = (RouteLeg) detail.legsByKey.get(hotspot);
        double[] bounds = null;
        // A hotspot key not found in the catalog is dropped instead of being kept as a filter that
        // matches nothing.
        this.hotspotId = leg == null ? null : hotspot;
        this.selectedRouteId = routeId;
        mapView.setAutoFit(false);
        if (!unchanged) {
            mapView.setHotspots(detail, this.hotspotId);
            mapView.setPublicRoutes(detail.segments, this.selectedRouteId);
        }
        hotspotView.setText(LanguageStrings.localize(LanguageText.app,
                this.hotspotId == null ? "\u70ed\u533a \u00b7 \u5168\u90e8" : "\u70ed\u533a \u00b7 \u5df2\u9009"));
        renderPublicRoutes();
        // The sheet is collapsed and the map fitted only when asked to and while in public mode.
        if (fit && publicMode) {
            this.sheetBehavior.setState(4);
            RouteLeg selected = (RouteLeg) detail.legsByKey.get(this.hotspotId);
            if (selected == null) {
                double[] all = detail.weights;
                if (all != null) {
                    bounds = (double[]) all.clone();
                }
            } else {
                bounds = (double[]) selected.values.clone();
            }
            fitBounds(bounds, false);
        }
    }

    /**
     * Incrementing selectionToken and cancelling the load and download keep late public results
     * out of local mode.
     */
    public final void leavePublicMode() {
        cancelRouteLoad();
        cancelDownload();
        selectionToken += 1L;
        publicMode = false;
        androidx.appcompat.app.AppCompatDialog dialog = regionDialog;
        if (dialog != null) {
            dialog.dismiss();
            regionDialog = null;
        }
        clearPreview();
        View status = sampleStatusView;
        if (status != null) {
            status.setVisibility(8);
        }
        updateRouteBar();
    }

    public final void loadHotspots(boolean keepSelection, boolean forceRefresh) {
        if (!isActiveSession()) {
            return;
        }
        RouteDetail current = catalog;
        // sameCatalog means the current catalog already belongs to this city and sport.
        final boolean sameCatalog = current != null && Objects.equals(current.sourceId, this.cityName)
                && Objects.equals(catalog.sourceName, sportType);
        // The hotspot and route are kept when the catalog is the same or keepSelection is set;
        // otherwise both start empty.
        final String requestedHotspot = !sameCatalog && !keepSelection ? null : hotspotId;
        final Long requestedRoute = sameCatalog || keepSelection ? selectedRouteId : null;
        // Older hotspot work is cancelled before the counters are incremented and the new token is
        // captured.
        cancelHotspotLoad();
        selectionToken += 1L;
        locationToken += 1L;
        GuidePlan provider = this.locationProvider;
        if (provider != null) {
            provider.stopLocationUpdates();
        }
        sampleExpired = false;
        updateCityView();
        if (publicMode) {
            searchBox.setHint(LanguageStrings.localize(LanguageText.app, "\u641c\u7d22\u516c\u5f00\u8def\u7ebf"));
        }
        sampleStatusView.setVisibility(publicMode ? 0 : 8);
        mapHintText.setVisibility(8);
        String city = this.cityName;
        if (city != null && !city.trim().isEmpty()) {
            final long requestHotspot = hotspotToken;
            final String requestSport = sportType;
            final String requestCity = this.cityName;
            final String requestOwner = ownerId;
            // Sports outside supportedSports have no public catalog: the layer is cleared and
            // messages are shown.
            if (!SportType.supportedSports.contains(requestSport)) {
                clearPublicRoutes();
                sampleStatusView.setText(LanguageStrings.localize(LanguageText.app,
                        "\u5f53\u524d\u8fd0\u52a8\u6682\u65e0\u516c\u5f00\u8def\u7ebf\u70ed\u533a \u00b7 \u70b9\u51fb\u91cd\u8bd5"));
                statusText.setText(LanguageStrings.localize(LanguageText.app,
                        "\u8bf7\u4ece\u8def\u7ebf\u8fd0\u52a8\u4e0b\u62c9\u9009\u62e9\u652f\u6301\u7684\u8fd0\u52a8"));
                return;
            }
            try {
                final RouteCacheKey key = new RouteCacheKey(requestCity, requestSport);
                final RoutePreloader preloader = RoutePreloader.INSTANCE;
                final RouteDetail cached = preloader.lookup(key);
                // A cached catalog is applied at once; it is fitted only when its layer is not
                // already on the map.
                final boolean keepLayer = sameCatalog && cached != null && mapView.hasPublicLayer();
                if (cached != null) {
                    applyCatalog(cached, requestedHotspot, requestedRoute, !keepLayer);
                    scheduleRefresh(key, requestHotspot);
                    // Without keepSelection, the hotspot dialog opens right away for a cached
                    // catalog.
                    if (!keepSelection && publicMode) {
                        showHotspotDialog();
                    }
                } else {
                    clearPublicRoutes();
                    sampleStatusView.setText(LanguageStrings.localize(LanguageText.app, "\u6b63\u5728\u8bfb\u53d6 ")
                            + this.cityName
                            + LanguageStrings.localize(LanguageText.app, " \u8def\u7ebf\u70ed\u533a\u2026"));
                    countText.setText(LanguageStrings.localize(LanguageText.app, "\u516c\u5f00\u8def\u7ebf"));
                    statusText.setText(LanguageStrings.localize(LanguageText.app, "\u8bfb\u53d6\u8def\u7ebf\u6837\u672c\u2026"));
                }
                // The preload result opens the dialog only when nothing was cached, so the dialog
                // is not shown twice.
                final boolean showDialog = !keepSelection && cached == null;
                // The completion runs on callbackExecutor with the captured token, identity, city
                // and requested selection.
                preloader.preload(key, forceRefresh).whenCompleteAsync(
                        new RouteSaveConsumer(this, requestHotspot, requestOwner, requestSport, requestCity, preloader,
                                key, requestedHotspot, requestedRoute, showDialog), callbackExecutor);
            } catch (Exception exception) {
                sampleStatusView.setText(LanguageStrings.localize(LanguageText.app,
                        "\u8def\u7ebf\u70ed\u533a\u6682\u4e0d\u53ef\u7528 \u00b7 \u70b9\u51fb\u91cd\u8bd5"));
            }
            return;
        }
        // Without a city, the public layer is cleared and resource texts ask for a city.
        clearPublicRoutes();
        sampleStatusView.setText(2131820669);
        if (publicMode) {
            countText.setText(LanguageStrings.localize(LanguageText.app, "\u516c\u5f00\u8def\u7ebf"));
            statusText.setText(2131820666);
            emptyText.setText(2131820669);
        }
    }

    public final void loadLocalRoutes() {
        if (!isActiveSession()) {
            clearPreview();
            statusText.setText(LanguageStrings.localize(LanguageText.app,
                    "\u8bf7\u767b\u5f55\u6216\u4ee5\u6e38\u5ba2\u8eab\u4efd\u7ba1\u7406\u8def\u7ebf"));
            return;
        }
        if (sportType == null) {
            statusText.setText(LanguageStrings.localize(LanguageText.app,
                    "\u8bf7\u5148\u9009\u62e9\u652f\u6301\u7684\u8def\u7ebf\u8fd0\u52a8"));
            return;
        }
        // With keepPreview set, previewRouteId survives the clearPreview below and is written
        // back.
        final String kept = keepPreview ? previewRouteId : null;
        if (!publicMode && (!previewActive || !hasPreviewFile())) {
            clearPreview();
        }
        if (keepPreview) {
            previewRouteId = kept;
        }
        // The incremented token lets the load task drop its result if another load starts in the
        // meantime.
        final long token = localLoadToken += 1L;
        // The loading message appears only before the first successful load, so later reloads do
        // not replace the list's own status.
        if (!localLoaded) {
            statusText.setText(LanguageStrings.localize(LanguageText.app, "\u8bfb\u53d6\u672c\u5730\u8def\u7ebf\u2026"));
        }
        new File(O().getNoBackupFilesDir(), LOCAL_ROOT);
        final String requestOwner = ownerId;
        final String requestSport = sportType;
        Context context = O().getApplicationContext();
        loadExecutor.execute(new ActionCallback2(this, context, requestOwner, requestSport, token, 24));
    }

    /**
     * Without location permission, only a hint is shown; with it, a new token is captured and
     * RouteLocationListener receives it together with the identity.
     */
    public final void requestLocation(boolean explicit) {
        if (isActiveSession()) {
            GuidePlan provider = this.locationProvider;
            if (provider != null) {
                if (provider.hasLocationPermission()) {
                    final long token = locationToken += 1L;
                    final String requestOwner = ownerId;
                    final String requestSport = sportType;
                    setMapHint("\u6b63\u5728\u83b7\u53d6\u624b\u673a\u5b9a\u4f4d\u2026");
                    this.locationProvider.requestLocation(
                            new RouteLocationListener(this, token, requestOwner, requestSport, explicit));
                    return;
                }
                setMapHint("\u5b9a\u4f4d\u6743\u9650\u672a\u5f00\u542f \u00b7 \u70b9\u51fb\u9644\u8fd1\u8def\u7ebf\u6388\u6743");
            }
        }
    }

    /**
     * Opens target through S() with the owner and sport extras, only with an active session and a
     * sport.
     */
    public final void openActivity(Class target) {
        if (isActiveSession() && sportType != null) {
            S(sportIntent(target));
        }
    }

    /**
     * Shows the cached local list at once if loaded, then reloads it in the background.
     */
    public final void switchToLocal() {
        leavePublicMode();
        searchBox.setHint(LanguageStrings.localize(LanguageText.app, "\u641c\u7d22\u672c\u673a\u8def\u7ebf"));
        if (localLoaded) {
            renderLocalRoutes();
        }
        loadLocalRoutes();
    }

    public final void previewLocalRoute(String routeId, boolean reveal) {
        if (isActiveSession() && Objects.equals(sportType,
                SportType.normalizeSport(CoachHelpers.getCurrentSportMode(O())))) {
            // The preview load captures a new selectionToken, so an earlier preview still in
            // flight is treated as stale.
            final long token = selectionToken += 1L;
            final String requestSport = sportType;
            new File(O().getNoBackupFilesDir(), LOCAL_ROOT);
            final String requestOwner = ownerId;
            final Context context = O().getApplicationContext();
            loadExecutor.execute(new RouteLoadTask(this, context, requestOwner, requestSport, routeId, token, reveal));
        }
    }

    public final boolean hasPreviewFile() {
        String routeId = this.previewRouteId;
        boolean exists = false;
        if (routeId != null && ownerId != null) {
            // ':' in the owner id becomes '_' in the folder name. Example: owner "u:42" and route
            // "abc" map to local_routes/u_42/abc.gpx.
            File file = new File(new File(new File(O().getNoBackupFilesDir(), LOCAL_ROOT),
                    ownerId.replace(':', '_')), TextJoiner.join(new StringBuilder(), this.previewRouteId, ".gpx"));
            // The file must be a regular file reached without following links and hold between 1
            // and 10485760 bytes.
            if (Files.isRegularFile(file.toPath(), LinkOption.NOFOLLOW_LINKS) && file.length() > 0L
                    && file.length() <= 10485760L) {
                exists = true;
            }
        }
        return exists;
    }

    @Override
    public final View x(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(2131427411, container, false);
    }

    @Override
    public final void y() {
        // shutdownNow stops both executors; later restoreRoute calls then run on the caller's
        // thread.
        callbackExecutor.shutdownNow();
        loadExecutor.shutdownNow();
        G = true;
    }

    /**
     * Does nothing beyond redrawing the city view when the stored city is unchanged; otherwise it
     * cancels city-bound work, clears the public layer, and reloads hotspots only if reload is set
     * and in public mode.
     */
    public final void refreshCity(boolean reload) {
        if (isActiveSession()) {
            String city = SessionStateHolder.getToken(O());
            if (Objects.equals(cityName, city)) {
                updateCityView();
                return;
            }
            cancelCityRequest();
            cancelRouteLoad();
            cancelDownload();
            cancelHotspotLoad();
            selectionToken += 1L;
            cityName = city;
            if (mapView != null) {
                clearPublicRoutes();
            }
            updateCityView();
            if (reload && publicMode) {
                loadHotspots(true, false);
            }
        }
    }

    /**
     * Undoes every registration made in I(), cancels all outstanding work and counters, releases
     * the map and drops view references.
     */
    @Override
    public final void z() {
        Context context = O();
        DeferredTask listener = this.cityListener;
        WeakHashMap registry = SessionStateHolder.stateByContext;
        // Removed under the same class lock used when the listener was added in I().
        synchronized (SessionStateHolder.class) {
            SessionStateHolder.stateFor(context).listeners.remove(listener);
        }
        SharedPreferences tianditu = this.tiandituConsentPrefs;
        if (tianditu != null) {
            tianditu.unregisterOnSharedPreferenceChangeListener(consentListener);
        }
        SharedPreferences consent = this.consentPrefs;
        if (consent != null) {
            consent.unregisterOnSharedPreferenceChangeListener(consentListener);
        }
        this.tiandituConsentPrefs = null;
        this.consentPrefs = null;
        cancelCityRequest();
        cancelFit();
        localLoadToken += 1L;
        cancelDownload();
        cancelRouteLoad();
        SharedPreferences sessionStore = this.sessionPrefs;
        if (sessionStore != null) {
            sessionStore.unregisterOnSharedPreferenceChangeListener(sessionListener);
        }
        SharedPreferences sportStore = this.sportPrefs;
        if (sportStore != null) {
            sportStore.unregisterOnSharedPreferenceChangeListener(sportListener);
        }
        SharedPreferences routeStore = this.routePrefs;
        if (routeStore != null) {
            routeStore.unregisterOnSharedPreferenceChangeListener(sportListener);
        }
        this.sportPrefs = null;
        this.routePrefs = null;
        this.sessionPrefs = null;
        departButton = null;
        cancelHotspotLoad();
        selectionToken += 1L;
        locationToken += 1L;
        GuidePlan provider = this.locationProvider;
        if (provider != null) {
            provider.stopLocationUpdates();
        }
        this.locationProvider = null;
        RouteMapView map = this.mapView;
        if (map != null) {
            map.setMapStatusChangedListener(null);
            Handler handler = routeHandler;
            // The handler is removed both from the map's listener list and from the osmdroid tile
            // provider, then its queued messages are dropped.
            if (handler != null) {
                RouteMapView current = this.mapView;
                current.mapTileListeners.remove(handler);
                org.osmdroid.views.MapView tiles = current.osmMapView;
                if (tiles != null) {
                    tiles.getTileProvider().getTileRequestCompleteHandlers().remove(handler);
                }
                routeHandler.removeCallbacksAndMessages(null);
            }
            this.mapView.release();
            this.mapView = null;
        }
        mainHandler.removeCallbacksAndMessages(null);
        View label = locationText;
        if (label != null) {
            label.setOnClickListener(null);
        }
        locationText = null;
        locationLabel = null;
        mapHintText = null;
        routeBar = null;
        detailContainer = null;
        routeTitleView = null;
        routeNameView = null;
        routeStatsView = null;
        localRoutes.clear();
        localLoaded = false;
        G = true;
    }

    /**
     * While the map is available, the toolbar is switched to a compact 48 dp wide style with 44 dp
     * icons; the original layout is saved in a ViewState tag and put back when the map becomes
     * unavailable.
     */
    public final void updateMapTools() {
        View root = I;
        if (root != null && this.mapView != null) {
            View toolbar = (ViewGroup) root.findViewById(2131231717);
            RouteMapView map = this.mapView;
            map.refreshMapState();
            final boolean compact = map.unavailableReason == null;
            if (toolbar != null) {
                ViewState originalState = (ViewState) toolbar.getTag(2131231313);
                // Restoring puts back each icon and then the toolbar, and clears the tag so the
                // compact style can be applied again later.
                if (!compact) {
                    if (originalState != null) {
                        for (ViewState state : originalState.others) {
                            state.restore();
                        }
                        originalState.restore();
                        toolbar.setTag(2131231313, null);
                    }
                } else if (originalState == null && toolbar.getLayoutParams() instanceof LinearLayout.LayoutParams) {
                    final int[] ids = {2131231736, 2131231737, 2131231728};
                    final ViewState[] others = new ViewState[3];
                    for (int index = 0; index < 3; index++) {
                        final View child = toolbar.findViewById(ids[index]);
                        // If any of the three icons is missing, not an ImageView, or not a direct
                        // LinearLayout child, the method returns before tagging or changing
                        // anything.
                        if (!(child instanceof ImageView) || child.getParent() != toolbar
                                || !(child.getLayoutParams() instanceof LinearLayout.LayoutParams)) {
                            return;
                        }
                        others[index] = new ViewState(child);
                    }
                    // The original state is stored before any change, so the restore branch can
                    // undo every change made below.
                    ViewState state = new ViewState(toolbar);
                    state.others = others;
                    toolbar.setTag(2131231313, state);
                    final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            (LinearLayout.LayoutParams) toolbar.getLayoutParams());
                    params.width = ExperienceRenderer.dpToPx(toolbar, 48);
                    params.height = -2;
                    params.gravity = 8388613;
                    toolbar.setLayoutParams(params);
                    toolbar.setPadding(ExperienceRenderer.dpToPx(toolbar, 2), ExperienceRenderer.dpToPx(toolbar, 2),
                            ExperienceRenderer.dpToPx(toolbar, 2), ExperienceRenderer.dpToPx(toolbar, 2));
                    toolbar.setBackgroundResource(2131165335);
                    toolbar.setBackgroundTintList(null);
                    toolbar.setElevation(ExperienceRenderer.dpToPx(toolbar, 3));
                    toolbar.setClipToOutline(true);
                    for (int index = 0; index < 3; index++) {
                        final ImageView icon = (ImageView) others[index].view;
                        final LinearLayout.LayoutParams iconParams =
                                new LinearLayout.LayoutParams((LinearLayout.LayoutParams) icon.getLayoutParams());
                        // Each icon gets 44 dp width and height with no vertical margins; its
                        // background and tint are replaced.
                        iconParams.width = iconParams.height = ExperienceRenderer.dpToPx(icon, 44);
                        iconParams.bottomMargin = 0;
                        iconParams.topMargin = 0;
                        icon.setLayoutParams(iconParams);
                        icon.setBackgroundResource(2131165336);
                        icon.setBackgroundTintList(null);
                        androidx.core.widget.ImageViewCompat.setImageTintList(icon, ColorStateList.valueOf(ColorResolver.resolve(
                                icon.getContext(), 2131034668)));
                    }
                }
            }
        }
    }
}
