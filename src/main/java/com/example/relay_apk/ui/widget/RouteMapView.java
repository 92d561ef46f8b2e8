package com.example.relay_apk.ui.widget;

import J4.l_2;

import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.OverlayManager;
import org.osmdroid.views.overlay.Polyline;
import org.osmdroid.views.overlay.TilesOverlay;
import org.osmdroid.views.overlay.advancedpolyline.MonochromaticPaintList;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.api.IMapController;
import org.osmdroid.config.Configuration;
import org.osmdroid.tileprovider.MapTileProviderBase;
import org.osmdroid.tileprovider.modules.OfflineTileProvider;
import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.tileprovider.util.SimpleRegisterReceiver;
import org.osmdroid.util.MapTileIndex;

import aiui.util.BindingSupport;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.u_2;

import app.async.FitPointsTask;
import androidx.core.content.ContextCompat;
import compat.ColorResolver;
import app.i18n.LanguageStrings;
import app.i18n.LanguageText;
import app.intercom.ConditionSupplier;
import app.intercom.PrefChangeListener;
import app.intercom.ReadyCondition;
import app.intercom.RouteDraft;
import app.map.MapTile;
import app.map.MapViewport;
import app.map.NamedThreadFactory;
import app.map.PermissionStillValid;
import app.map.TiandituConsent;
import app.map.RecordSupport;
import app.map.TileProvider;
import app.recap.LayoutChangeListener;
import app.recap.LocateClickListener;
import app.recap.MapClickListener;
import app.recap.MapTask;
import app.recap.RouteMapView2;
import app.recap.OverlayLayer;
import app.recap.PublicCellClickListener;
import app.recap.PublicRouteClickListener;
import app.recap.RouteMapHolder;
import app.recap.RouteMapLayer;
import app.recap.RouteOverlay;
import app.recap.StateFlags;
import app.recap.ThumbnailTask;
import app.recap.TileLoadListener;
import app.relay.Utils;
import app.route.LocalRoute;
import app.route.MapFileRef;
import app.route.RouteStore;
import app.route.Route;
import app.route.RoutePoint;
import app.route.StrokePoint;
import app.route.StrokeRecorder;
import app.session.BoundingBox2;
import app.session.TrainingLap;
import app.session.PublicRoutePoint;
import app.session.RouteDetail;
import app.session.RouteLeg;
import app.session.SessionManager;
import app.achievements.AppSupport;
import app.ui4.ConditionCheck;
import app.ui4.MainThreadTask;

import com.example.relay_apk.ui.DispatchRunnable;
import com.example.relay_apk.ui.RouteDrawActivity;
import com.example.relay_apk.ui.MapInteractionOverlay;
import com.example.relay_apk.ui.RoutePaintHolder;
import com.example.relay_apk.ui.RunSaveCallback;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;

import tianditu.TiandituClient;

/**
 * A FrameLayout that owns the map view as child 0, with an attribution label, a status banner and
 * an editing hint added above it; these children are created on demand and removed again in
 * recreateOfflineMapIfChanged and destroyMap.
 */
public class RouteMapView extends FrameLayout {
    /**
     * Static, so it is shared by every instance: at most two poster renders run at once across all
     * map views, and a render submitted while both threads are busy waits in the pool's queue.
     */
    public static final ExecutorService backgroundExecutor =
            Executors.newFixedThreadPool(2, new NamedThreadFactory(3));
    /**
     * Raw [lat, lng] of the last live position, kept only while liveRecording is set so that
     * rebuildOverlays can put the position marker back after it clears all overlays.
     */
    public double[] liveRecordingPoint;
    public boolean liveRecording;
    /**
     * Whether the gesture that began with the last ACTION_DOWN was taken by the interaction
     * overlay; it stays set until ACTION_UP or ACTION_CANCEL, so the rest of that gesture is
     * withheld from the map.
     */
    public boolean touchConsumed;
    /** Why online tiles cannot show (no licence, no consent, or a failed load); null when they can. */
    public String unavailableReason;
    /** A public route of the map is selected. */
    public boolean selectionActive;
    /** The map shows the user's own position. */
    public boolean hasLocationFix;
    /** The user moved or zoomed the map by hand. */
    public boolean userPanned;
    /** Space kept clear above the map content for the screen's overlays. */
    public int topInset;
    public String photoUserKey;
    public String photoClientEpoch;
    public String accountId;
    public String accountToken;
    public TextView statusView;
    public TextView attributionView;
    public TextView editingHintView;
    public OverlayLayer interactionOverlay;
    public RouteMapView2 pendingLayoutView;
    public LayoutChangeListener layoutListener;
    public final Handler uiHandler;
    public final MapTask clearTask;
    public int mapHeight;
    public int bottomInset;
    /**
     * Track points already in map coordinates as [lat, lng] arrays; trackPointTypes holds the
     * segment index of each point at the same position.
     */
    public final ArrayList trackPoints;
    public final ArrayList trackPointTypes;
    /**
     * The reference route in the same form as the track, with its own type list; points are
     * checked to lie within ±90 and ±180 degrees before they are stored.
     */
    public final ArrayList referencePoints;
    public final ArrayList referencePointTypes;
    /**
     * Converted point lists of the local routes, one list per entry in localRoutes at the same
     * index; each point is [lat, lng, segmentIndex].
     */
    public final ArrayList localRoutePoints;
    public final ArrayList localRoutes;
    public final Paint routePaint;
    /**
     * Drawn beneath routePaint in onDraw; at 8 dp against 3 dp it is wider, so a translucent
     * border shows on both sides of the line.
     */
    public final Paint routeHaloPaint;
    public final Paint startPaint;
    public final Paint endPaint;
    /**
     * Markers currently on the map for selectionPoints, kept so the next update removes exactly
     * these before adding new ones.
     */
    public final ArrayList selectionMarkers;
    /**
     * Raw [lat, lng] pins from setSelectionPins; unlike the other point lists they are converted
     * to map coordinates only when their markers are built.
     */
    public final ArrayList selectionPoints;
    public Consumer photoPinClickListener;
    /**
     * True when the displayed tiles use GCJ-02 coordinates, so incoming WGS-84 points are shifted
     * on the way in and screen positions are shifted back on the way out.
     */
    public boolean needsCoordConversion;
    /**
     * When true, every rebuild with content refits the camera; when false, only the first rebuild
     * with content, or one whose earlier fit is still pending, does.
     */
    public boolean autoFit;
    public boolean paused;
    public boolean posterBasemapEnabled;
    /**
     * The running poster render; while it is non-null startPosterRender will not start another.
     */
    public Future renderTask;
    public u_2 posterBitmap;
    /**
     * While true, startPosterRender will not start a render; cancelPosterRender resets it, the
     * status text picks a different message, and hasStatusAction returns it in poster share mode.
     */
    public boolean posterLoadFailed;
    /**
     * Configuration snapshot taken when the poster is enabled or the track changes;
     * isPosterConfigCurrent compares it with the stored configuration, and a mismatch blocks
     * rendering and shows its own status text.
     */
    public String posterConfigKey;
    public String posterConfigLabel;
    /**
     * Consent generation the current poster was started under; -1 until a render starts, and a
     * poster whose generation no longer matches is treated as not ready.
     */
    public long posterVersion;
    /**
     * Incremented by every render start and every cancel; a render is handed the value it started
     * with, so a newer start or a cancel leaves an older render holding an outdated number. Being
     * volatile, each new value is visible to other threads at once.
     */
    public volatile long renderSerial;
    public boolean shareMode;
    public boolean thumbnailMode;
    /** False while an enclosing view takes the touches (the map then neither pans nor zooms). */
    public boolean touchEnabled = true;
    public boolean recordPreviewMode;
    public boolean editingZoomEnabled;
    public boolean kmMarkersEnabled;
    /**
     * Set while a camera fit has been scheduled but has not yet run; it forces the next rebuild to
     * schedule a fit again, and cancelPendingFit clears it together with any waiting layout
     * listener.
     */
    public boolean layoutPending;
    public PrefChangeListener prefsListener;
    /**
     * Rectangles of the current route detail's cells, each a list of four GeoPoint corners, drawn
     * by posterOutlineOverlay.
     */
    public final ArrayList posterRouteOutlines;
    public final RouteOverlay posterOutlineOverlay;
    /**
     * Routes from showPosterRoutes that belong to currentPosterRoute; posterRoutePolylines holds
     * each one's converted points at the same index.
     */
    public final ArrayList posterRoutes;
    public final ArrayList posterRoutePolylines;
    public final RouteMapLayer posterRouteOverlay;
    /**
     * Record id of the selected public route; set only when that id is among the routes kept by
     * showPosterRoutes.
     */
    public Long selectedRouteId;
    public String currentPosterRouteId;
    public RouteDetail currentPosterRoute;
    public final RouteOverlay selectionOverlay;
    public Consumer localRouteClickListener;
    public BiConsumer mapTapListener;
    public PublicRouteClickListener publicRouteClickListener;
    public PublicCellClickListener publicCellClickListener;
    public final RouteMapLayer localRouteOverlay;
    /**
     * Whether the map has something to show; while false the map view stays INVISIBLE and
     * setCurrentLocation recentres the camera on each fix.
     */
    public boolean hasContent;
    public final ArrayList photoPoints;
    public final ArrayList photoPointIndices;
    /**
     * Bumped on every content or camera change; fit and centre tasks posted to the map are handed
     * the value current when they were made.
     */
    public long mapVersion;
    public RouteMapView2 osmMapView;
    public Marker myLocationOverlay;
    /**
     * Id of the imported offline map file in use, or null when tiles come from the online
     * provider; the consent and status logic applies only while it is null.
     */
    public String offlineMapId;
    public long photoVersion;
    /**
     * Selects the online tile setup in ensureMapView; it is final and set to true in the
     * constructor.
     */
    public final boolean mapEnabled;
    public final MapTask retryTask;
    /**
     * Tile-complete handlers registered through addTileListener, kept here because handlers belong
     * to one tile provider and must be added again to each replacement provider.
     */
    public final ArrayList mapTileListeners;
    /**
     * Consent state and, in tileVersion, consent generation seen when the current online provider
     * was made; refreshMapState swaps the provider when either differs, and detaching resets the
     * state to null so the next refresh sees a change.
     */
    public Boolean lastConsentState;
    public long tileVersion;
    /**
     * Added as a tile-request handler to each online tile provider; retryTask is removed from its
     * queue on detach and in destroyMap.
     */
    public final androidx.appcompat.app.f_2 mainHandler;
    public Runnable mapStatusListener;
    /**
     * Last status text and action flag passed on to mapStatusListener; notifyMapStatusChanged
     * fires only when one of them differs.
     */
    public String lastStatusText;
    public boolean lastStatusEnabled;
    /**
     * Sets up fields and paints only; the map view itself is created later by ensureMapView.
     */
    public RouteMapView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        this.mapEnabled = true;
        this.mapTileListeners = new ArrayList();
        this.posterVersion = -1L;
        this.tileVersion = -1L;
        this.mainHandler = new androidx.appcompat.app.f_2(this, Looper.getMainLooper(), 2);
        this.retryTask = new MapTask(this, 0);
        this.selectionPoints = new ArrayList();
        this.selectionOverlay = new RouteOverlay(this, 0);
        this.localRoutes = new ArrayList();
        this.localRoutePoints = new ArrayList();
        this.localRouteOverlay = new RouteMapLayer(this, 0);
        this.posterRouteOutlines = new ArrayList();
        this.posterOutlineOverlay = new RouteOverlay(this, 1);
        this.posterRoutes = new ArrayList();
        this.posterRoutePolylines = new ArrayList();
        this.posterRouteOverlay = new RouteMapLayer(this, 1);
        this.trackPoints = new ArrayList();
        this.trackPointTypes = new ArrayList();
        this.referencePoints = new ArrayList();
        this.referencePointTypes = new ArrayList();
        this.photoPoints = new ArrayList();
        this.photoPointIndices = new ArrayList();
        this.needsCoordConversion = false;
        this.autoFit = true;
        this.uiHandler = new Handler(Looper.getMainLooper());
        this.clearTask = new MapTask(this, 1);
        this.shareMode = false;
        this.thumbnailMode = false;
        this.kmMarkersEnabled = false;
        this.routePaint = new Paint(1);
        this.routeHaloPaint = new Paint(1);
        this.startPaint = new Paint(1);
        this.endPaint = new Paint(1);
        this.selectionMarkers = new ArrayList();
        // The package name becomes the user agent in osmdroid's process-wide configuration, which
        // its tile downloads send.
        Configuration.getInstance().setUserAgentValue(context.getPackageName());
        // One colour resource feeds the route line, the end dot and, with reduced alpha, the halo.
        int color = ColorResolver.getColor(context, 2131034137);
        this.routePaint.setColor(color);
        this.routePaint.setStyle(Paint.Style.STROKE);
        this.routePaint.setStrokeWidth(dp(3.0f));
        this.routePaint.setStrokeCap(Paint.Cap.ROUND);
        this.routePaint.setStrokeJoin(Paint.Join.ROUND);
        // Keeps the route colour's RGB and replaces its alpha with 0x40, so the halo is the same
        // hue at about a quarter opacity.
        this.routeHaloPaint.setColor(1073741824 | (color & 16777215));
        this.routeHaloPaint.setStyle(Paint.Style.STROKE);
        this.routeHaloPaint.setStrokeWidth(dp(8.0f));
        this.routeHaloPaint.setStrokeCap(Paint.Cap.ROUND);
        this.routeHaloPaint.setStrokeJoin(Paint.Join.ROUND);
        this.startPaint.setColor(ColorResolver.getColor(context, 2131034931));
        this.startPaint.setStyle(Paint.Style.FILL);
        this.endPaint.setColor(color);
        this.endPaint.setStyle(Paint.Style.FILL);
        // FrameLayout skips onDraw by default; share and thumbnail modes draw the track in onDraw,
        // so drawing must be enabled.
        setWillNotDraw(false);
    }
    /**
     * Rebuilds only when the value changes, a map view exists, neither share nor thumbnail mode is
     * on, and the track has two points or more to mark.
     */
    public void setKmMarkers(boolean value) {
        if (this.kmMarkersEnabled == value) {
            return;
        }
        this.kmMarkersEnabled = value;
        if (this.shareMode || this.thumbnailMode || this.osmMapView == null) {
            return;
        }
        if (this.trackPoints.size() >= 2) {
            rebuildOverlays();
        }
    }
    /**
     * Overlays are drawn in list order, so the sequence of additions below decides which layer
     * covers which; polylines are added as a side effect of buildRouteSegments and therefore sit
     * under the markers added after them.
     */
    public final void rebuildOverlays() {
        RouteMapView2 mapView = this.osmMapView;
        if (mapView == null) {
            return;
        }
        // Everything is dropped, including the tap, local route and poster overlays, which are
        // re-attached further down; the position marker reference is cleared for the same reason.
        mapView.getOverlays().clear();
        attachPosterOutlineOverlay();
        this.myLocationOverlay = null;
        // Without a drawable track, reference route or photo, only the shared layers are restored,
        // and any fit still waiting for layout is cancelled so it cannot move the camera.
        if (this.trackPoints.size() < 2 && this.referencePoints.size() < 2 && this.photoPoints.isEmpty()) {
            cancelPendingFit();
            attachPosterRouteOverlay();
            attachLocalRouteOverlay();
            updateSelectionMarkers();
            updateTapOverlay();
            if (this.liveRecording && this.liveRecordingPoint != null) {
                setCurrentLocation(this.liveRecordingPoint[0], this.liveRecordingPoint[1]);
            }
            this.osmMapView.invalidate();
            return;
        }
        // Whether content existed before this rebuild decides below whether the camera is fitted
        // even with autoFit off.
        boolean bHadContentBefore = this.hasContent;
        this.hasContent = true;
        if (bHadContentBefore) {
            this.osmMapView.setVisibility(0);
        }
        int fallbackColor = ColorResolver.getColor(getContext(), 2131034137);
        List referenceGeoPoints = buildRouteSegments(this.referencePoints, this.referencePointTypes, fallbackColor);
        // When a reference route is present the track is drawn in a fixed teal so it stands apart
        // from the reference, which keeps the resource colour.
        int trackColor = !this.referencePoints.isEmpty() ? Color.rgb(49, 188, 194) : fallbackColor;
        ArrayList trackGeoPoints = buildRouteSegments(this.trackPoints, this.trackPointTypes, trackColor);
        // Start and end markers follow the track when it has two points or more; otherwise they
        // mark the reference route.
        List points = trackGeoPoints.size() >= 2 ? trackGeoPoints : referenceGeoPoints;
        // Kilometre markers are placed only when every track point has the same segment type,
        // because the distance is summed straight across the whole list.
        if (this.kmMarkersEnabled && trackGeoPoints.size() >= 2 && new HashSet(this.trackPointTypes).size() <= 1 && this.osmMapView != null && trackGeoPoints.size() >= 2) {
            double totalDistance = 0.0d;
            int nextKmMarker = 1;
            int i = 1;
            while (true) {
                boolean valid = i < trackGeoPoints.size();
                if (!valid) {
                    break;
                }
                GeoPoint startPoint = (GeoPoint) trackGeoPoints.get(i - 1);
                GeoPoint nextPoint = (GeoPoint) trackGeoPoints.get(i);
                // haversine distance in metres (earth diameter 12742 km)
                double startLat = startPoint.getLatitude();
                double startLon = startPoint.getLongitude();
                double endLat = nextPoint.getLatitude();
                double endLon = nextPoint.getLongitude();
                double deltaLat = Math.toRadians(endLat - startLat);
                double deltaLon = Math.toRadians(endLon - startLon);
                double halfLat = deltaLat / 2.0d;
                double sinHalfLat = Math.sin(halfLat);
                double latTerm = Math.sin(halfLat) * sinHalfLat;
                double cosStart = Math.cos(Math.toRadians(startLat));
                double cosProduct = Math.cos(Math.toRadians(endLat)) * cosStart;
                double halfLon = deltaLon / 2.0d;
                double lonTerm = Math.sin(halfLon) * cosProduct;
                double segmentDistance = Math.asin(Math.min(1.0d, Math.sqrt(Math.sin(halfLon) * lonTerm + latTerm))) * 1.2742E7d;
                // Emits every kilometre boundary inside this segment: after 600 m, a 700 m segment
                // reaches 1300 m, so the 1 km marker goes at ratio (1000 − 600) / 700 ≈ 0.57 along
                // it and the loop stops since 1300 is below 2000. The positive-distance test keeps
                // zero-length segments out of the division.
                while (segmentDistance > 0.0d) {
                    double threshold = nextKmMarker * 1000.0d;
                    boolean bWithinKm = totalDistance + segmentDistance >= threshold;
                    if (!bWithinKm) {
                        break;
                    }
                    double ratio = (threshold - totalDistance) / segmentDistance;
                    double fromLat = startPoint.getLatitude();
                    // The marker is placed by linear interpolation in latitude and longitude
                    // between the segment's ends at that ratio.
                    double lat = (nextPoint.getLatitude() - fromLat) * ratio + fromLat;
                    double fromLon = startPoint.getLongitude();
                    double lon = (nextPoint.getLongitude() - fromLon) * ratio + fromLon;
                    Marker kmMarker = new Marker(this.osmMapView);
                    kmMarker.setPosition(new GeoPoint(lat, lon));
                    kmMarker.setAnchor(0.5f, 1.0f);
                    // An icon failure leaves the default marker icon in place instead of aborting
                    // the rebuild.
                    try {
                        kmMarker.setIcon(createKmMarkerIcon(nextKmMarker));
                    } catch (Throwable th) {
                    }
                    kmMarker.setTitle(Utils.concatIntString(nextKmMarker, " km"));
                    this.osmMapView.getOverlays().add(kmMarker);
                    nextKmMarker++;
                }
                totalDistance += segmentDistance;
                i++;
            }
        }
        if (!points.isEmpty()) {
            Marker startMarker = new Marker(this.osmMapView);
            startMarker.setPosition((GeoPoint) points.get(0));
            startMarker.setAnchor(0.5f, 0.5f);
            try {
                // The online map mode and the other modes use different start icons.
                Drawable startIcon = ContextCompat.getDrawable(getContext(), isOnlineMapMode() ? 2131165486 : 2131165488);
                if (startIcon != null) {
                    startMarker.setIcon(startIcon);
                }
            } catch (Throwable th2) {
            }
            startMarker.setTitle(LanguageStrings.localize(LanguageText.app, "起点"));
            this.osmMapView.getOverlays().add(startMarker);
        }
        // The end marker is left out while live recording, when there are no points, and when the
        // track has fewer than two points but a reference route exists, so a lone reference route
        // gets only its start marker.
        boolean bEndAsPrimary = (this.liveRecording || points.isEmpty() || (trackGeoPoints.size() < 2 && !this.referencePoints.isEmpty())) ? false : true;
        if (bEndAsPrimary) {
            Marker endMarker = new Marker(this.osmMapView);
            endMarker.setPosition((GeoPoint) points.get(points.size() - 1));
            endMarker.setAnchor(0.5f, 0.5f);
            try {
                Drawable endIcon = ContextCompat.getDrawable(getContext(), isOnlineMapMode() ? 2131165484 : 2131165489);
                if (endIcon != null) {
                    endMarker.setIcon(endIcon);
                }
            } catch (Throwable th3) {
            }
            endMarker.setTitle(LanguageStrings.localize(LanguageText.app, "终点"));
            this.osmMapView.getOverlays().add(endMarker);
        }
        // Photo titles use the pin's position in the list given to setPhotoPins plus one, so
        // skipped invalid entries leave gaps in the numbering; each click callback gets the pin's
        // index here and the current photoVersion.
        for (int i2 = 0; i2 < this.photoPoints.size(); i2++) {
            double[] point = (double[]) this.photoPoints.get(i2);
            Marker photoMarker = new Marker(this.osmMapView);
            photoMarker.setPosition(new GeoPoint(point[0], point[1]));
            photoMarker.setAnchor(0.5f, 1.0f);
            Drawable photoIcon = ContextCompat.getDrawable(getContext(), 2131165487);
            if (photoIcon != null) {
                photoMarker.setIcon(photoIcon);
            }
            photoMarker.setTitle(LanguageStrings.localize(LanguageText.app, "本场照片 ") + (((Integer) this.photoPointIndices.get(i2)).intValue() + 1));
            long v = this.photoVersion;
            photoMarker.setOnMarkerClickListener(new RunSaveCallback(this, i2, v));
            this.osmMapView.getOverlays().add(photoMarker);
        }
        // A fit is scheduled when autoFit is on, on the first rebuild with content, or when an
        // earlier fit never ran.
        if (this.autoFit || !bHadContentBefore || this.layoutPending) {
            ArrayList trackPts = new ArrayList(referenceGeoPoints);
            trackPts.addAll(trackGeoPoints);
            for (double[] photoPt : (ArrayList<double[]>) this.photoPoints) {
                trackPts.add(new GeoPoint(photoPt[0], photoPt[1]));
            }
            // Reaching here means at least one point exists; two or more give a bounding box,
            // exactly one gives only a centre point.
            BoundingBox boundingBox = trackPts.size() >= 2 ? BoundingBox.fromGeoPoints(trackPts) : null;
            GeoPoint point2 = trackPts.size() == 1 ? (GeoPoint) trackPts.get(0) : null;
            long v2 = this.mapVersion;
            RouteMapView2 mapView2 = this.osmMapView;
            // Detaches any layout listener left by an earlier rebuild, so only the newest fit can
            // run on layout.
            removeLayoutListener();
            this.layoutPending = true;
            FitPointsTask layoutRunnable = new FitPointsTask(this, v2, mapView2, boundingBox, point2, 26);
            // The fit is posted only when the map is laid out and wider and taller than twice this
            // padding; at density 3 the normal 50 dp is 150 px, so each side must exceed 300 px.
            int paddingPx = this.dp(this.recordPreviewMode ? 16.0f : 50.0f);
            int doublePadding = paddingPx * 2;
            if (mapView2.isLaidOut() && mapView2.getWidth() > doublePadding && mapView2.getHeight() > doublePadding) {
                mapView2.post(layoutRunnable);
            } else {
                this.pendingLayoutView = mapView2;
                LayoutChangeListener layoutChangeListener = new LayoutChangeListener(this, v2, mapView2, layoutRunnable);
                this.layoutListener = layoutChangeListener;
                mapView2.addOnLayoutChangeListener(layoutChangeListener);
            }
        } else if (bHadContentBefore) {
            this.osmMapView.setVisibility(0);
        }
        // Shared layers go on top of the route and markers, and the position marker is added last
        // so it sits above them.
        attachPosterRouteOverlay();
        attachLocalRouteOverlay();
        updateTapOverlay();
        updateSelectionMarkers();
        if (this.liveRecording && this.liveRecordingPoint != null) {
            setCurrentLocation(this.liveRecordingPoint[0], this.liveRecordingPoint[1]);
        }
        this.osmMapView.invalidate();
    }
    /**
     * Re-evaluates state on attach and resume. In poster share mode it restarts a render whose
     * configuration or consent has moved on; for the live map it rebuilds the whole view on an
     * account or epoch change and swaps the tile provider on a consent change.
     */
    public final void refreshMapState() {
        this.unavailableReason = findUnavailableReason();
        if (this.posterBasemapEnabled && this.shareMode) {
            // A poster is discarded only when its configuration snapshot no longer matches, its
            // consent generation differs, or consent was withdrawn; startPosterRender does nothing
            // while a cached poster or a running task exists.
            boolean bNeedRerender = !isPosterConfigCurrent() || this.posterVersion != RecordSupport.getConsentGeneration(getContext()) || !RecordSupport.hasConsent(getContext());
            if (bNeedRerender) {
                cancelPosterRender();
            }
            startPosterRender();
            updatePosterStatus();
            invalidate();
        }
        if (this.mapEnabled) {
            if (this.osmMapView != null) {
                Context context = getContext();
                SessionManager sessionManager = new SessionManager(context);
                String currentUserKey = AppSupport.currentUserKey(sessionManager);
                // A different account or client epoch means the snapshot taken in ensureMapView is
                // out of date, so the map view is rebuilt and nothing else here runs.
                if (!Objects.equals(this.accountId, currentUserKey) || !Objects.equals(this.accountToken, sessionManager.getClientEpoch())) {
                    recreateOfflineMapIfChanged();
                    return;
                }
                // An imported offline map does not depend on consent, so there is nothing more to
                // refresh.
                if (this.offlineMapId != null) {
                    return;
                }
                boolean bConsented = RecordSupport.hasConsent(context);
                boolean bConsentChanged = !Objects.equals(this.lastConsentState, Boolean.valueOf(bConsented));
                boolean bTileChanged = this.tileVersion != RecordSupport.getConsentGeneration(context);
                if (bConsentChanged || bTileChanged) {
                    // The old provider's cache is cleared and the provider detached before the
                    // replacement is installed.
                    MapTileProviderBase oldProvider = this.osmMapView.getTileProvider();
                    oldProvider.clearTileCache();
                    oldProvider.detach();
                    TileProvider newProvider = new TileProvider(context);
                    this.osmMapView.setTileProvider(newProvider);
                    this.osmMapView.setUseDataConnection(AppSupport.isLicenseFormatValid());
                    // Handlers belong to the provider, so the main handler and every listener from
                    // addTileListener must be added again to the new one.
                    this.osmMapView.getTileProvider().getTileRequestCompleteHandlers().add(this.mainHandler);
                    Iterator it = this.mapTileListeners.iterator();
                    while (it.hasNext()) {
                        Handler handler = (Handler) it.next();
                        this.osmMapView.getTileProvider().getTileRequestCompleteHandlers().add(handler);
                    }
                    this.lastConsentState = bConsented;
                    this.tileVersion = RecordSupport.getConsentGeneration(context);
                    this.osmMapView.invalidate();
                }
                // Runs whether or not the provider changed, so the banner and the status listener
                // see the current state.
                updateStatusViews();
                return;
            }
        }
    }
    /**
     * Returns true whenever no poster is needed (poster off, not share mode, thumbnail mode, or
     * fewer than two track points); only when one is needed does it require an unrecycled bitmap
     * made under the current configuration, consent and consent generation.
     */
    public final boolean isPosterBasemapReady() {
        if (this.posterBasemapEnabled && this.shareMode && !this.thumbnailMode && this.trackPoints.size() >= 2) {
            u_2 cacheBitmap = this.posterBitmap;
            if (cacheBitmap == null || ((Bitmap) cacheBitmap.c).isRecycled() || !isPosterConfigCurrent()
                    || !RecordSupport.hasConsent(getContext())
                    || this.posterVersion != RecordSupport.getConsentGeneration(getContext())) {
                return false;
            }
        }
        return true;
    }
    public final boolean isPosterConfigCurrent() {
        return TiandituConsent.isConfigCurrent(getContext(), this.posterConfigKey, this.posterConfigLabel);
    }
    /**
     * Starts at most one render, and only when all preconditions hold: poster share mode, a track,
     * a measured view, current configuration, valid licence format, consent, no cached poster, no
     * running task and no failure flag. Callers wanting a fresh poster call cancelPosterRender
     * first.
     */
    public final void startPosterRender() {
        if (this.posterBasemapEnabled && this.shareMode && !this.thumbnailMode && this.trackPoints.size() >= 2
                && getWidth() > 0 && getHeight() > 0 && isPosterConfigCurrent() && AppSupport.isLicenseFormatValid()
                && RecordSupport.hasConsent(getContext()) && this.posterBitmap == null && this.renderTask == null
                && !this.posterLoadFailed) {
            // The new serial, the consent generation and the configuration snapshot are handed to
            // the cancel check the task is built with.
            final long serial = this.renderSerial + 1L;
            this.renderSerial = serial;
            this.posterVersion = RecordSupport.getConsentGeneration(getContext());
            final Context applicationContext = getContext().getApplicationContext();
            final String configKey = this.posterConfigKey;
            final String configLabel = this.posterConfigLabel;
            final long version = this.posterVersion;
            final ConditionCheck shouldCancel = new ConditionCheck(this, serial, applicationContext, configKey, configLabel, version);
            // The task gets copies of the point arrays, so later edits to trackPoints cannot
            // change a render in progress.
            ArrayList pts = new ArrayList();
            for (double[] p : (ArrayList<double[]>) this.trackPoints) {
                pts.add((double[]) p.clone());
            }
            // Width is clamped to 1080–1536 and height follows the view's aspect; a height over
            // 1024 is capped and the width shrunk to match. A 720×1280 view gives 1080×1920, which
            // becomes 576×1024; the floors of 64 keep extreme shapes from collapsing.
            int renderWidth = Math.min(1536, Math.max(1080, getWidth()));
            float widthF = renderWidth;
            int renderHeight = Math.max(64, Math.round((float) getHeight() / getWidth() * widthF));
            if (renderHeight > 1024) {
                renderWidth = Math.max(64, Math.round(widthF * 1024.0f / renderHeight));
                renderHeight = 1024;
            }
            this.renderTask = backgroundExecutor.submit(new ThumbnailTask(this, shouldCancel, pts, renderWidth, renderHeight, serial));
        }
    }
    /**
     * Fits the route into a viewport, fetches two tile layers for every viewport tile, composes
     * them and draws each at its offset into one bitmap. Each network step is preceded by a check
     * that throws once the condition fails or 45 seconds pass, and every failure path closes the
     * tile client and recycles the bitmaps it made.
     */
    public final u_2 renderPoster(ArrayList trackPts, int renderWidth, int renderHeight, ConditionCheck isCanceled) throws IOException {
        Context appContext = getContext().getApplicationContext();
        // A failed licence check aborts before any client or bitmap exists.
        if (!AppSupport.isLicenseFormatValid()) {
            throw new IOException("天地图尚未配置：需要企业应用 Key 和对应底图审图号");
        }
        Context basemapContext = appContext.getApplicationContext();
        SessionManager sessionManager = new SessionManager(basemapContext);
        String userId = AppSupport.currentUserKey(sessionManager);
        String token = sessionManager.getClientEpoch();
        long consentVersion = RecordSupport.getConsentGeneration(basemapContext);
        // Account, client epoch and consent generation are snapshotted here and combined with the
        // caller's cancel check into the client's ready condition.
        PermissionStillValid mapContext = new PermissionStillValid(userId, sessionManager, token, basemapContext, consentVersion);
        ReadyCondition condition = new ReadyCondition(isCanceled, 1, mapContext);
        TiandituClient tileSource = new TiandituClient(condition);
        MapViewport viewport;
        try {
            // The last two arguments grow with the width above floors of 16 and 30: at 1080 px
            // wide they are 27 and 36. An area that cannot be fitted closes the client and becomes
            // an IOException.
            viewport = MapViewport.fromRoute(trackPts, renderWidth, renderHeight, Math.max(16, renderWidth / 40), Math.max(30, renderWidth / 30));
        } catch (IllegalArgumentException e) {
            tileSource.close();
            throw new IOException("Invalid poster map area");
        }
        int basemapZoom = viewport.zoom;
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(45L);
        Bitmap result = null;
        u_2 poster;
        try {
            checkPosterDeadline(condition, deadline);
            result = Bitmap.createBitmap(renderWidth, renderHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(result);
            // Flag 2 is Paint.FILTER_BITMAP_FLAG, so composed tiles are filtered when drawn into
            // their 256 px cells.
            Paint bitmapPaint = new Paint(2);
            Iterator it = viewport.tiles.iterator();
            while (it.hasNext()) {
                MapTile tile = (MapTile) it.next();
                Bitmap vec = null;
                Bitmap cva = null;
                Bitmap composite = null;
                try {
                    checkPosterDeadline(condition, deadline);
                    // Both layers are fetched at the viewport's zoom, with a deadline check
                    // between each step.
                    vec = tileSource.fetchTile("vec", basemapZoom, tile.tileX, tile.tileY);
                    checkPosterDeadline(condition, deadline);
                    cva = tileSource.fetchTile("cva", basemapZoom, tile.tileX, tile.tileY);
                    checkPosterDeadline(condition, deadline);
                    composite = TileProvider.compose(vec, cva);
                    canvas.drawBitmap(composite, null, new RectF(tile.offsetX, tile.offsetY, tile.offsetX + 256.0f, tile.offsetY + 256.0f), bitmapPaint);
                } catch (Throwable th) {
                    if (vec != null) {
                        vec.recycle();
                    }
                    // The two layers can be one bitmap object, so it is recycled only once.
                    if (cva != null && cva != vec) {
                        cva.recycle();
                    }
                    if (composite != null) {
                        composite.recycle();
                    }
                    // Rethrown after the per-tile bitmaps are freed; the outer handler then frees
                    // the canvas bitmap and closes the client.
                    throw th;
                }
                vec.recycle();
                if (cva != vec) {
                    cva.recycle();
                }
                if (composite != null) {
                    composite.recycle();
                }
            }
            checkPosterDeadline(condition, deadline);
            // The result pairs the viewport with the bitmap, and onDraw uses that viewport to
            // project the track onto the same pixels.
            poster = new u_2(15, viewport, result, false);
        } catch (Throwable th2) {
            tileSource.close();
            if (result != null) {
                result.recycle();
            }
            throw th2;
        }
        tileSource.close();
        return poster;
    }
    /** Stops a poster render once it is cancelled or its deadline has passed. */
    public static void checkPosterDeadline(java.util.function.BooleanSupplier condition, long deadline) throws IOException {
        // A timeout and a cancel raise the same message, so callers cannot tell them apart.
        if (!condition.getAsBoolean() || System.nanoTime() > deadline) {
            throw new IOException("Poster map cancelled");
        }
    }
    /**
     * Moves the serial so any render in flight is outdated, interrupts its task, frees the cached
     * poster and clears the failure flag, so the next startPosterRender begins from nothing.
     */
    public final void cancelPosterRender() {
        this.renderSerial += 1L;
        Future task = this.renderTask;
        if (task != null) {
            task.cancel(true);
            this.renderTask = null;
        }
        u_2 cacheBitmap = this.posterBitmap;
        if (cacheBitmap != null) {
            Bitmap bitmap = (Bitmap) cacheBitmap.c;
            bitmap.recycle();
            this.posterBitmap = null;
        }
        this.posterLoadFailed = false;
    }
    /**
     * Removing and re-adding keeps a single copy at the end of the list, above the layers already
     * there; it stays off when there is neither a tap listener nor an interaction overlay.
     */
    public final void updateTapOverlay() {
        l_2 mapView = this.osmMapView;
        if (mapView == null) {
            return;
        }
        mapView.getOverlays().remove(this.selectionOverlay);
        if (this.mapTapListener != null || this.interactionOverlay != null) {
            this.osmMapView.getOverlays().add(this.selectionOverlay);
        }
    }
    /**
     * The first pin is titled as the start and every later pin as the end; pins are converted to
     * map coordinates here, and the tap overlay is moved back above the new markers.
     */
    public final void updateSelectionMarkers() {
        l_2 mapView = this.osmMapView;
        if (mapView == null) {
            return;
        }
        mapView.getOverlays().removeAll(this.selectionMarkers);
        this.selectionMarkers.clear();
        for (int index = 0; index < this.selectionPoints.size(); index++) {
            double[] point = (double[]) this.selectionPoints.get(index);
            double[] corrected = toMapCoords(point[0], point[1]);
            Marker marker = new Marker(this.osmMapView);
            marker.setPosition(new GeoPoint(corrected[0], corrected[1]));
            marker.setTitle(LanguageStrings.localize(LanguageText.app, index == 0 ? "所选起点" : "所选终点"));
            marker.setAnchor(0.5f, 1.0f);
            this.selectionMarkers.add(marker);
            this.osmMapView.getOverlays().add(marker);
        }
        updateTapOverlay();
    }
    /**
     * Adds the local route layer at most once and only when there are local routes; setLocalRoutes
     * removes it first when it needs the layer moved to the top.
     */
    public final void attachLocalRouteOverlay() {
        if (this.osmMapView != null) {
            boolean hasLocalRoutes = !this.localRoutes.isEmpty();
            if (hasLocalRoutes) {
                List<Overlay> overlays = this.osmMapView.getOverlays();
                boolean isAttached = overlays.contains(this.localRouteOverlay);
                if (!isAttached) {
                    this.osmMapView.getOverlays().add(this.localRouteOverlay);
                }
            }
        }
    }
    public final void attachPosterRouteOverlay() {
        if (this.osmMapView != null) {
            boolean hasRoutes = !this.posterRoutes.isEmpty();
            if (hasRoutes) {
                List<Overlay> overlays = this.osmMapView.getOverlays();
                boolean isAttached = overlays.contains(this.posterRouteOverlay);
                if (!isAttached) {
                    this.osmMapView.getOverlays().add(this.posterRouteOverlay);
                }
            }
        }
    }
    /**
     * Index 0 puts the cell rectangles under every other overlay; it needs both a route detail and
     * at least one outline.
     */
    public final void attachPosterOutlineOverlay() {
        if (this.osmMapView != null) {
            boolean hasRoute = this.currentPosterRoute != null;
            if (hasRoute) {
                boolean hasOutlines = !this.posterRouteOutlines.isEmpty();
                if (hasOutlines) {
                    List<Overlay> overlays = this.osmMapView.getOverlays();
                    boolean isAttached = overlays.contains(this.posterOutlineOverlay);
                    if (!isAttached) {
                        this.osmMapView.getOverlays().add(0, this.posterOutlineOverlay);
                    }
                }
            }
        }
    }
    /**
     * Equirectangular projection used by onDraw, north up: x = (lng − centerX)·scale + halfWidth,
     * y = halfHeight − (lat − centerY)·scale. With scale 1000, centre (30, 120) and half sizes 200
     * and 300, the point (30.1, 120.1) maps to (300, 200).
     */
    public static float[] toScreenPoints(double[] point, double centerX, double centerY, double scale, double halfWidth, double halfHeight) {
        return new float[]{(float) ((point[1] - centerX) * scale + halfWidth), (float) (halfHeight - (point[0] - centerY) * scale)};
    }
    /** Offsets a WGS-84 point to GCJ-02; points outside the China bounding box are returned unchanged. */
    public static double[] wgs84ToGcj(double lat, double lng) {
        // Inside the box, two offsets are built from the distance to latitude 35 and longitude
        // 105, each as a polynomial plus three sine series, and then turned into degrees.
        if (!(lng < 72.004) && !(lng > 137.8347) && !(lat < 0.8293) && !(lat > 55.8271)) {
            double x = lng - 105.0;
            double y = lat - 35.0;
            double twoX = x * 2.0;
            double tenthX = x * 0.1;
            double tenthXy = tenthX * y;
            double latBase = Math.sqrt(Math.abs(x)) * 0.2 + (tenthXy + (y * 0.2 * y + (y * 3.0 + (-100.0 + twoX))));
            double sixXPi = 6.0 * x * 3.141592653589793;
            double sinSixX = Math.sin(sixXPi) * 20.0;
            double twoXPi = twoX * 3.141592653589793;
            double latStep1 = (Math.sin(twoXPi) * 20.0 + sinSixX) * 2.0 / 3.0 + latBase;
            double yPi = y * 3.141592653589793;
            double sinY = Math.sin(yPi) * 20.0;
            double latStep2 = (Math.sin(y / 3.0 * 3.141592653589793) * 40.0 + sinY) * 2.0 / 3.0 + latStep1;
            double sinY12 = Math.sin(y / 12.0 * 3.141592653589793) * 160.0;
            double deltaLat = (Math.sin(yPi / 30.0) * 320.0 + sinY12) * 2.0 / 3.0 + latStep2;
            double lonBase = Math.sqrt(Math.abs(x)) * 0.1 + (tenthX * x + (y * 2.0 + (x + 300.0)) + tenthXy);
            double sinSixX2 = Math.sin(sixXPi) * 20.0;
            double lonStep1 = (Math.sin(twoXPi) * 20.0 + sinSixX2) * 2.0 / 3.0 + lonBase;
            double sinX = Math.sin(x * 3.141592653589793) * 20.0;
            double lonStep2 = (Math.sin(x / 3.0 * 3.141592653589793) * 40.0 + sinX) * 2.0 / 3.0 + lonStep1;
            double sinX12 = Math.sin(x / 12.0 * 3.141592653589793) * 150.0;
            double deltaLon = (Math.sin(x / 30.0 * 3.141592653589793) * 300.0 + sinX12) * 2.0 / 3.0 + lonStep2;
            // The degree conversion uses the ellipsoid's curvature at this latitude, with
            // semi-major axis 6378245 and e² ≈ 0.00669342; 6335552.717 is a·(1 − e²), the
            // numerator of the meridian radius.
            double radLat = lat / 180.0 * 3.141592653589793;
            double sin = Math.sin(radLat);
            double magic = 1.0 - 0.006693421622965943 * sin * sin;
            double sqrtMagic = Math.sqrt(magic);
            return new double[]{lat + deltaLat * 180.0 / (6.335552717000426E06 / (magic * sqrtMagic) * 3.141592653589793),
                    lng + deltaLon * 180.0 / (6.378245E06 / sqrtMagic * Math.cos(radLat) * 3.141592653589793)};
        }
        return new double[]{lat, lng};
    }
    /** Approximates the inverse of {@link #wgs84ToGcj} with three fixed-point iterations. */
    public static double[] gcjToWgs84(double lat, double lng) {
        // Each round applies the forward transform to the current guess and moves the guess by the
        // difference from the input; outside the box the forward step is the identity, so the
        // input comes back unchanged.
        double wgsLat = lat;
        double wgsLng = lng;
        for (int i = 0; i < 3; i++) {
            double[] guess = wgs84ToGcj(wgsLat, wgsLng);
            wgsLat += lat - guess[0];
            wgsLng += lng - guess[1];
        }
        return new double[]{wgsLat, wgsLng};
    }
    /**
     * Converts only for the live map with GCJ-02 tiles; share and thumbnail drawings and other
     * maps get the point unchanged, in a new array each time.
     */
    public final double[] toMapCoords(double lat, double lng) {
        boolean z2 = !this.shareMode;
        if (z2) {
            boolean not = !this.thumbnailMode;
            if (not && this.needsCoordConversion) {
                return wgs84ToGcj(lat, lng);
            }
            return new double[]{lat, lng};
        }
        return new double[]{lat, lng};
    }
    /** The longitude under screen column x; the map is north-up, so the middle row is taken. */
    public final double fromScreenX(float x) {
        return screenToLatLng(x, getHeight() / 2f)[1];
    }
    /** The latitude under screen row y, taken on the middle column. */
    public final double fromScreenY(float y) {
        return screenToLatLng(getWidth() / 2f, y)[0];
    }
    /**
     * Rounds to whole pixels before projecting, and returns WGS-84 whenever the tiles are GCJ-02,
     * matching what the setters accept.
     */
    public final double[] screenToLatLng(float x, float y) {
        ensureMapView();
        GeoPoint tappedPoint = (GeoPoint) this.osmMapView.getProjection_2().fromPixels(Math.round(x), Math.round(y), null, false);
        if (this.needsCoordConversion) {
            return gcjToWgs84(tappedPoint.getLatitude(), tappedPoint.getLongitude());
        }
        return new double[]{tappedPoint.getLatitude(), tappedPoint.getLongitude()};
    }
    /** Requests the 3x3 block of tiles around the centre at the source's maximum zoom while over-zoomed. */
    public final void prefetchEditingTiles() {
        // Returns at once for the online provider with no offline file, and when editing zoom is
        // off.
        boolean z2 = !this.mapEnabled;
        if (!z2 && this.offlineMapId == null) {
            return;
        }
        boolean z3 = this.editingZoomEnabled;
        if (!z3) {
            return;
        }
        RouteMapView2 mapView = this.osmMapView;
        if (mapView != null && mapView.getWidth() > 0 && this.osmMapView.getHeight() > 0) {
            int maxZoom = this.osmMapView.getTileProvider().getTileSource().getMaximumZoomLevel();
            // Acts only when the whole zoom level exceeds the source's maximum, that is while
            // tiles are being scaled up past their own detail.
            boolean z5 = Math.floor(this.osmMapView.getZoomLevelDouble()) <= ((double) maxZoom);
            if (!z5) {
                boolean z6 = maxZoom >= 0 && maxZoom <= 22;
                if (z6) {
                    GeoPoint currentMapCenter = (GeoPoint) this.osmMapView.getMapCenter();
                    // Latitude is clamped to the Web Mercator limit so the row formula stays
                    // finite.
                    double centerLat = Math.max(-85.05112878d, Math.min(85.05112878d, currentMapCenter.getLatitude()));
                    double centerLon = Route.wrapLongitude(currentMapCenter.getLongitude());
                    // Standard slippy-map tile numbering at the source's maximum zoom: at zoom 18
                    // there are 262144 columns and longitude 0 falls in column 131072.
                    int tileCount = 1 << maxZoom;
                    double n = tileCount;
                    int centerColumn = (int) Math.floor(((centerLon + 180.0d) / 360.0d) * n);
                    double latRad = Math.toRadians(centerLat);
                    double tan = Math.tan(latRad);
                    int centerRow = Math.max(0, Math.min(tileCount - 1, (int) Math.floor(((1.0d - (Math.log((1.0d / Math.cos(latRad)) + tan) / 3.141592653589793)) / 2.0d) * n)));
                    for (int rowOffset = -1; rowOffset <= 1; rowOffset++) {
                        for (int columnOffset = -1; columnOffset <= 1; columnOffset++) {
                            int row = centerRow + rowOffset;
                            if (row >= 0 && row < tileCount) {
                                // Columns wrap around the antimeridian and rows outside the world
                                // are skipped, so up to nine tiles are requested.
                                int wrappedColumn = Math.floorMod(centerColumn + columnOffset, tileCount);
                                this.osmMapView.getTileProvider().getMapTile(MapTileIndex.getTileIndex(maxZoom, wrappedColumn, row));
                            }
                        }
                    }
                }
            }
        }
    }
    /**
     * Adds the handler to the kept list and to the current provider, each at most once, so it
     * survives provider swaps; for the online map with a bad licence format it is sent message 1
     * at once.
     */
    public final void addTileListener(Handler handler) {
        ensureMapView();
        boolean notRegistered = !this.mapTileListeners.contains(handler);
        if (notRegistered) {
            this.mapTileListeners.add(handler);
        }
        boolean notInProvider = !this.osmMapView.getTileProvider().getTileRequestCompleteHandlers().contains(handler);
        if (notInProvider) {
            this.osmMapView.getTileProvider().getTileRequestCompleteHandlers().add(handler);
        }
        if (this.mapEnabled && this.offlineMapId == null) {
            boolean licenseInvalid = !AppSupport.isLicenseFormatValid();
            if (licenseInvalid) {
                handler.sendEmptyMessage(1);
            }
        }
    }
    /**
     * Rebuilds the map view when the signed-in account differs from the one it was built for or,
     * for the online map, the client epoch differs. The route detail, its public routes and
     * selection are saved, all route data is cleared, the old view and labels are torn down, and
     * after ensureMapView the detail and routes are restored and the camera fitted. Returns
     * whether a rebuild happened.
     */
    public final boolean recreateOfflineMapIfChanged() {
        String newAccountId = AppSupport.currentUserKey(new SessionManager(getContext()));
        if (this.osmMapView != null) {
            boolean sameAccount = Objects.equals(this.accountId, newAccountId);
            boolean onlineMap = this.mapEnabled;
            boolean needsRecreate = !sameAccount || (onlineMap && !Objects.equals(this.accountToken, new SessionManager(getContext()).getClientEpoch()));
            if (needsRecreate) {
                RouteDetail storedRoute = this.currentPosterRoute;
                String storedRouteId = this.currentPosterRouteId;
                // A copy is needed because clearLocalRoutes empties posterRoutes through
                // clearRouteDetail.
                ArrayList storedRoutes = new ArrayList(this.posterRoutes);
                Long storedSelectedRouteId = this.selectedRouteId;
                clearLocalRoutes();
                clearRouteData();
                l_2 oldMapView = this.osmMapView;
                oldMapView.getTileProvider().clearTileCache();
                oldMapView.c();
                oldMapView.b();
                removeView(oldMapView);
                double[] bounds = null;
                this.osmMapView = null;
                if (this.attributionView != null) {
                    removeView(this.attributionView);
                    this.attributionView = null;
                }
                if (this.statusView != null) {
                    removeView(this.statusView);
                    this.statusView = null;
                }
                // Clearing offlineMapId and accountId makes ensureMapView read both afresh for the
                // new account.
                this.offlineMapId = null;
                this.needsCoordConversion = !onlineMap;
                this.accountId = null;
                ensureMapView();
                if (storedRoute != null) {
                    showRouteDetail(storedRoute, storedRouteId);
                    showPosterRoutes(storedRoutes, storedSelectedRouteId);
                    // Bounds come from the leg stored under the route id, or the detail's own
                    // array when there is none; either is copied, and a null array leaves the
                    // camera where ensureMapView put it.
                    RouteLeg leg = (RouteLeg) storedRoute.legsByKey.get(storedRouteId);
                    if (leg == null) {
                        double[] weights = storedRoute.weights;
                        if (weights != null) {
                            bounds = (double[]) weights.clone();
                        }
                    } else {
                        bounds = (double[]) leg.values.clone();
                    }
                    fitBounds(bounds);
                }
                return true;
            }
        }
        return false;
    }
    /**
     * True when tapping the status can help: consent is missing, the poster render failed, or
     * online tiles reported a load failure. False for offline maps, for a bad licence format, and
     * when the poster configuration is out of date.
     */
    public final boolean hasStatusAction() {
        boolean z2 = false;
        boolean z3 = this.mapEnabled && this.offlineMapId == null;
        if (z3) {
            boolean z4 = AppSupport.isLicenseFormatValid();
            if (z4) {
                boolean z5 = this.posterBasemapEnabled;
                if (z5 && this.shareMode && !isPosterConfigCurrent()) {
                    return false;
                }
                boolean z7 = RecordSupport.hasConsent(getContext());
                if (!z7) {
                    return true;
                }
                if (this.posterBasemapEnabled && this.shareMode) {
                    return this.posterLoadFailed;
                }
                if (this.osmMapView != null && this.osmMapView.getTileProvider() instanceof TileProvider
                        && "天地图加载失败，请检查网络及应用配置后重试".equals(((TileProvider) this.osmMapView.getTileProvider()).getStatusText())) {
                    z2 = true;
                }
            }
        }
        return z2;
    }
    /**
     * Computes both values on each call and runs the listener only on a change, so repeated
     * refreshes do not repeat the callback.
     */
    public final void notifyMapStatusChanged() {
        boolean statusEnabled;
        if (this.mapStatusListener == null) {
            return;
        }
        String statusText = getMapStatusText();
        statusEnabled = hasStatusAction();
        boolean z3 = !Objects.equals(statusText, this.lastStatusText);
        if (z3 || statusEnabled != this.lastStatusEnabled) {
            this.lastStatusText = statusText;
            this.lastStatusEnabled = statusEnabled;
            this.mapStatusListener.run();
        }
    }
    /**
     * Chooses one message by priority: in poster share mode with a track, stale configuration, bad
     * licence, missing consent, then a failed or pending poster; otherwise for the online map,
     * licence and then the provider's own status. Offline maps and a ready poster give the empty
     * string.
     */
    public final String getMapStatusText() {
        refreshTileCoverage();
        if (this.posterBasemapEnabled && this.shareMode) {
            boolean z2 = this.trackPoints.size() >= 2;
            if (z2) {
                boolean z3 = isPosterConfigCurrent();
                if (!z3) {
                    return getContext().getString(2131824528);
                }
                boolean z4 = AppSupport.isLicenseFormatValid();
                if (!z4) {
                    return getContext().getString(2131824521);
                }
                boolean z5 = RecordSupport.hasConsent(getContext());
                if (!z5) {
                    return getContext().getString(2131824530);
                }
                boolean z6 = isPosterBasemapReady();
                if (!z6) {
                    return getContext().getString(this.posterLoadFailed ? 2131824523 : 2131824524);
                }
                return "";
            }
        }
        if (!this.mapEnabled || this.offlineMapId != null) {
            return "";
        }
        boolean z7 = AppSupport.isLicenseFormatValid();
        if (!z7) {
            return getContext().getString(2131824521);
        }
        if (this.osmMapView == null || !(this.osmMapView.getTileProvider() instanceof TileProvider)) {
            return "";
        }
        String status = ((TileProvider) this.osmMapView.getTileProvider()).getStatusText();
        boolean z8 = "使用天地图前请阅读并同意地图服务说明".equals(status);
        if (z8) {
            return getContext().getString(2131824530);
        }
        if ("Tianditu loading".equals(status)) {
            return getContext().getString(2131824524);
        }
        // Any other non-empty provider status maps to one generic message.
        if (!status.isEmpty()) {
            return getContext().getString(2131824522);
        }
        return "";
    }
    /**
     * Only for the online map with content and a measured view; passes the current projection and
     * the tile overlay's wrap settings to the provider and returns its answer, false otherwise.
     */
    public final boolean refreshTileCoverage() {
        boolean z2 = isOnlineMapMode() && this.hasContent;
        if (z2) {
            boolean z3 = this.osmMapView != null;
            if (z3) {
                boolean valid = this.osmMapView.getWidth() > 0 && this.osmMapView.getHeight() > 0;
                if (valid) {
                    boolean z5 = this.osmMapView.getTileProvider() instanceof TileProvider;
                    if (z5) {
                        TilesOverlay cacheState = this.osmMapView.getOverlayManager().getTilesOverlay();
                        return ((TileProvider) this.osmMapView.getTileProvider()).updateCoverage(this.osmMapView.getProjection_2(), cacheState.isHorizontalWrapEnabled(), cacheState.isVerticalWrapEnabled());
                    }
                }
            }
        }
        return false;
    }
    /**
     * Manages the label children for the live map: the attribution, a top status banner created on
     * first use, and the editing-zoom hint. Poster share mode hands over to updatePosterStatus;
     * the other paths end by notifying the status listener.
     */
    public final void updateStatusViews() {
        boolean z2 = !this.mapEnabled;
        if (z2) {
            return;
        }
        if (this.posterBasemapEnabled && this.shareMode && !this.thumbnailMode) {
            updatePosterStatus();
            return;
        }
        // 0 is View.VISIBLE and 8 is View.GONE; this value also bounds the banner and the hint
        // below.
        int visibility = !this.shareMode && !this.thumbnailMode ? 0 : 8;
        if (this.attributionView != null) {
            this.attributionView.setVisibility(visibility);
        }
        boolean z5 = this.osmMapView != null && this.offlineMapId == null;
        if (!z5) {
            TextView textView = this.statusView;
            if (textView != null) {
                textView.setVisibility(8);
            }
            notifyMapStatusChanged();
            return;
        }
        refreshTileCoverage();
        TilesOverlay cacheState = this.osmMapView.getOverlayManager().getTilesOverlay();
        // Each setter drops the cached loading tile when its colour changes.
        cacheState.setLoadingBackgroundColor(-855053);
        cacheState.setLoadingLineColor(0);
        if (this.statusView == null) {
            TextView newStatusView = new TextView(getContext());
            newStatusView.setTextColor(-1);
            newStatusView.setTextSize(14.0f);
            newStatusView.setBackgroundColor(-585883606);
            newStatusView.setPadding(dp(16.0f), dp(12.0f), dp(16.0f), dp(12.0f));
            newStatusView.setGravity(17);
            // MATCH_PARENT wide, WRAP_CONTENT tall, pinned to the top by gravity 48.
            addView(newStatusView, new FrameLayout.LayoutParams(-1, -2, 48));
            this.statusView = newStatusView;
        }
        TextView textView2 = this.statusView;
        boolean licenseValid = AppSupport.isLicenseFormatValid();
        boolean agreed = RecordSupport.hasConsent(getContext());
        String status = this.osmMapView.getTileProvider() instanceof TileProvider ? ((TileProvider) this.osmMapView.getTileProvider()).getStatusText() : "";
        boolean failed = licenseValid && agreed && "天地图加载失败，请检查网络及应用配置后重试".equals(status);
        boolean waiting = licenseValid && agreed && "Tianditu loading".equals(status) && this.hasContent;
        // The message is picked in the order licence, consent, load failure; when none applies the
        // loading message is set, which is only shown while tiles are pending with content.
        textView2.setText(!licenseValid ? 2131824521 : !agreed ? 2131824530 : failed ? 2131824523 : 2131824524);
        // For one particular view id in online map mode the banner is kept hidden.
        boolean attributionCollapsed = isOnlineMapMode() && this.getId() == 2131231711;
        // The banner shows only when the labels are visible and something needs attention: bad
        // licence, no consent, a failed load, or a pending load with content.
        int statusVisibility = (visibility == 0 && !attributionCollapsed && (!licenseValid || !agreed || failed || waiting)) ? 0 : 8;
        textView2.setVisibility(statusVisibility);
        // Tapping does something only on a load failure or when a valid licence lacks consent; the
        // listener, clickability and touch feedback all follow that one rule.
        View.OnClickListener clickListener = (!failed && (!licenseValid || agreed)) ? null : new MapClickListener(this, 0);
        textView2.setOnClickListener(clickListener);
        textView2.setClickable(failed || (licenseValid && !agreed));
        boolean lightMode = isOnlineMapMode();
        if (lightMode) {
            BindingSupport.setTouchFeedback(textView2, failed || (licenseValid && !agreed));
        }
        boolean z13 = this.editingHintView == null && this.editingZoomEnabled;
        if (z13) {
            TextView hintView = new TextView(getContext());
            this.editingHintView = hintView;
            hintView.setTextSize(12.0f);
            hintView.setTextColor(-1);
            hintView.setBackgroundColor(-585883606);
            hintView.setPadding(dp(8.0f), dp(4.0f), dp(8.0f), dp(4.0f));
            hintView.setText(2131824525);
            // Gravity 49 is top and horizontally centred.
            addView(hintView, new FrameLayout.LayoutParams(-2, -2, 49));
            hintView.setOnClickListener(new MapClickListener(this, 1));
            boolean lightMode2 = isOnlineMapMode();
            if (lightMode2) {
                BindingSupport.setTouchFeedback(hintView, true);
            }
        }
        if (this.editingHintView != null) {
            boolean z14 = this.editingZoomEnabled;
            // The hint shows while editing zoom is on, the provider reports no status, and the
            // zoom is past 18 with a small tolerance.
            boolean z15 = z14 && status.isEmpty() && this.osmMapView.getZoomLevelDouble() > 18.01d;
            this.editingHintView.setVisibility((visibility == 0 && z15) ? 0 : 8);
        }
        updateOverlayMargins();
        notifyMapStatusChanged();
    }
    public final void clearCurrentLocation() {
        this.liveRecordingPoint = null;
        this.hasLocationFix = false;
        if (this.osmMapView != null) {
            boolean hasMyLocation = this.myLocationOverlay != null;
            if (hasMyLocation) {
                this.osmMapView.getOverlays().remove(this.myLocationOverlay);
                this.myLocationOverlay = null;
                this.osmMapView.invalidate();
            }
        }
    }
    /**
     * Entering share mode frees a map touch held by an enclosing scroll view, starts a poster
     * render if one is due, hides the map view (GONE) so onDraw's drawing shows, switches the
     * paints to fixed share colours and drops the background. Leaving it discards any poster and
     * shows the map if it has content, otherwise keeps it INVISIBLE.
     */
    public void setShareMode(boolean value) {
        if (value) {
            releaseScrollCapture();
        }
        this.shareMode = value;
        if (!value) {
            cancelPosterRender();
        } else {
            startPosterRender();
        }
        updateStatusViews();
        View view = this.osmMapView;
        if (view != null) {
            int targetVisibility = !value ? this.hasContent ? 0 : 4 : 8;
            view.setVisibility(targetVisibility);
        }
        if (value) {
            this.routePaint.setColor(-42465);
            this.routeHaloPaint.setColor(1090476575);
            this.startPaint.setColor(-42465);
            this.endPaint.setColor(-42465);
            setBackground(null);
        }
        invalidate();
    }
    /**
     * Turning recording off drops the stored position so rebuilds stop restoring it; a marker
     * already on the map stays until the next rebuild or clear.
     */
    public void setLiveRecording(boolean value) {
        this.liveRecording = value;
        if (!value) {
            this.liveRecordingPoint = null;
        }
    }
    /**
     * Like share mode it hides the map view and lets onDraw draw the track, but it does not touch
     * the poster or the paints.
     */
    public void setThumbnailMode(boolean value) {
        if (value) {
            releaseScrollCapture();
        }
        this.thumbnailMode = value;
        updateStatusViews();
        View view = this.osmMapView;
        if (view != null) {
            int targetVisibility = !value ? this.hasContent ? 0 : 4 : 8;
            view.setVisibility(targetVisibility);
        }
        invalidate();
    }
    public void setAutoFit(boolean value) {
        this.autoFit = value;
    }
    /**
     * Turns off share and thumbnail modes first; while on, dispatchTouchEvent refuses every event
     * and rebuildOverlays uses the smaller 16 dp fit padding.
     */
    public void setRecordPreviewMode(boolean value) {
        if (value) {
            releaseScrollCapture();
            setShareMode(false);
            setThumbnailMode(false);
        }
        this.recordPreviewMode = value;
    }
    /**
     * Editing lets the map zoom to 22 beyond the tile source's maximum; switching it off returns
     * the limit to the source's maximum.
     */
    public void setEditingZoomEnabled(boolean value) {
        this.editingZoomEnabled = value;
        l_2 mapView = this.osmMapView;
        if (mapView != null) {
            double maxLevel = value ? 22.0d : (double) mapView.getTileProvider().getTileSource().getMaximumZoomLevel();
            mapView.setMaxZoomLevel(maxLevel);
        }
        prefetchEditingTiles();
    }
    /**
     * The effective value is false whenever mapEnabled is off, and nothing happens if it does not
     * change. Otherwise any poster is discarded, the configuration snapshot is retaken, the
     * preference listener registered (a poster alone is enough for that) and a new render
     * attempted.
     */
    public void setPosterBasemapEnabled(boolean value) {
        boolean z2 = this.mapEnabled && value;
        if (this.posterBasemapEnabled == z2) {
            return;
        }
        this.posterBasemapEnabled = z2;
        cancelPosterRender();
        this.posterConfigKey = TiandituConsent.getConfigKey(getContext());
        this.posterConfigLabel = TiandituConsent.getConfigLabel(getContext());
        registerPrefsListener();
        startPosterRender();
        updateStatusViews();
        invalidate();
    }
    /**
     * Creates the map view on first use and does nothing afterwards; most entry points call it
     * before touching osmMapView. It picks a tile source, records the account, epoch and consent
     * snapshots that refreshMapState compares, sets zoom limits, adds the map beneath the labels
     * and re-attaches the kept tile listeners.
     */
    public final void ensureMapView() {
        if (this.osmMapView != null) {
            return;
        }
        Context context = getContext();
        boolean online = this.mapEnabled;
        RouteMapView2 newMapView = this.osmMapView = new RouteMapView2(context, new ConditionSupplier(3, this), online ? new TileLoadListener(this) : null);
        String importedAttribution = "用户导入离线地图";
        String attributionText;
        if (online) {
            // The data connection stays off until the online provider is chosen below, where it
            // follows the licence check.
            newMapView.setUseDataConnection(false);
            this.needsCoordConversion = false;
            this.offlineMapId = null;
            this.accountId = AppSupport.currentUserKey(new SessionManager(context));
            this.accountToken = new SessionManager(context).getClientEpoch();
            attributionText = AppSupport.isLicenseFormatValid() ? getContext().getString(2131824519, "GS(2026)4921号")
                    : getContext().getString(2131824520);
            try {
                String userKey = this.accountId;
                Context applicationContext = context.getApplicationContext();
                if (!AppSupport.isValidUserKey(userKey)) {
                    throw new IOException("\u8bf7\u5148\u9009\u62e9\u8d26\u53f7\u6216\u6e38\u5ba2\u6a21\u5f0f");
                }
                // Each account has its own directory under the no-backup files directory, with ':'
                // replaced so the key works as a path segment.
                File mapDir = new File(context.getNoBackupFilesDir(), "offline_maps/" + userKey.replace(':', '_'));
                if (!mapDir.exists() && !mapDir.mkdirs()) {
                    throw new IOException("\u65e0\u6cd5\u521b\u5efa\u79bb\u7ebf\u5730\u56fe\u76ee\u5f55");
                }
                // A symbolic link in place of the directory is refused.
                if (Files.isSymbolicLink(mapDir.toPath())) {
                    throw new IOException("invalid_map_directory");
                }
                String fileName = applicationContext.getSharedPreferences("aisportagent_offline_maps", 0)
                        .getString(userKey, "");
                MapFileRef mapRef;
                // Only a stored name of 36 lowercase hex or dash characters plus .mbtiles is
                // opened; anything else, or a file that fails to open, leaves the online provider
                // in use.
                if (fileName != null && fileName.matches("[a-f0-9-]{36}\\.mbtiles")) {
                    try {
                        mapRef = RouteStore.openMbtiles(new File(mapDir, fileName), false);
                    } catch (IOException e) {
                        mapRef = null;
                    }
                } else {
                    mapRef = null;
                }
                if (mapRef != null) {
                    // The file is served by osmdroid's offline provider with a 256 px PNG source
                    // limited to the file's zoom range; its GCJ flag decides coordinate conversion
                    // and its attribution replaces the default when present.
                    OfflineTileProvider offlineProvider = new OfflineTileProvider(new SimpleRegisterReceiver(context), new File[]{mapRef.file});
                    this.osmMapView.setTileProvider(offlineProvider);
                    this.osmMapView.setTileSource(new XYTileSource("AISportAgentOffline", mapRef.minZoom, mapRef.maxZoom, 256, ".png", new String[0]));
                    this.osmMapView.setUseDataConnection(false);
                    this.needsCoordConversion = mapRef.gcj02;
                    this.offlineMapId = mapRef.id;
                    attributionText = !mapRef.attribution.isEmpty() ? mapRef.attribution : importedAttribution;
                }
            } catch (IOException e) {
            }
            // Without an offline map the online provider is installed, and the consent state and
            // generation it was built under are recorded for refreshMapState.
            if (this.offlineMapId == null) {
                this.osmMapView.setTileProvider(new TileProvider(context));
                this.osmMapView.setUseDataConnection(AppSupport.isLicenseFormatValid());
                this.lastConsentState = RecordSupport.hasConsent(context);
                this.tileVersion = RecordSupport.getConsentGeneration(context);
                this.osmMapView.getTileProvider().getTileRequestCompleteHandlers().add(this.mainHandler);
            }
        } else {
            // With mapEnabled off, a fixed remote XYZ source for zoom 0 to 18 is used, followed by
            // the same per-account offline map lookup.
            attributionText = "\u00a9 Tencent Map";
            XYTileSource tileSource = new XYTileSource("Tencent", 0, 18, 256, "",
                    new String[]{"https://rt0.map.gtimg.com/tile?", "https://rt1.map.gtimg.com/tile?",
                    "https://rt2.map.gtimg.com/tile?", "https://rt3.map.gtimg.com/tile?"});
            this.osmMapView.setTileSource(tileSource);
            try {
                String userKey = AppSupport.currentUserKey(new SessionManager(context));
                this.accountId = userKey;
                Context applicationContext = context.getApplicationContext();
                if (!AppSupport.isValidUserKey(userKey)) {
                    throw new IOException("\u8bf7\u5148\u9009\u62e9\u8d26\u53f7\u6216\u6e38\u5ba2\u6a21\u5f0f");
                }
                File mapDir = new File(context.getNoBackupFilesDir(), "offline_maps/" + userKey.replace(':', '_'));
                if (!mapDir.exists() && !mapDir.mkdirs()) {
                    throw new IOException("\u65e0\u6cd5\u521b\u5efa\u79bb\u7ebf\u5730\u56fe\u76ee\u5f55");
                }
                if (Files.isSymbolicLink(mapDir.toPath())) {
                    throw new IOException("invalid_map_directory");
                }
                String fileName = applicationContext.getSharedPreferences("aisportagent_offline_maps", 0)
                        .getString(userKey, "");
                MapFileRef mapRef;
                if (fileName != null && fileName.matches("[a-f0-9-]{36}\\.mbtiles")) {
                    try {
                        mapRef = RouteStore.openMbtiles(new File(mapDir, fileName), false);
                    } catch (IOException e) {
                        mapRef = null;
                    }
                } else {
                    mapRef = null;
                }
                if (mapRef != null) {
                    OfflineTileProvider offlineProvider = new OfflineTileProvider(new SimpleRegisterReceiver(context), new File[]{mapRef.file});
                    this.osmMapView.setTileProvider(offlineProvider);
                    this.osmMapView.setTileSource(new XYTileSource("AISportAgentOffline", mapRef.minZoom, mapRef.maxZoom, 256, ".png", new String[0]));
                    this.osmMapView.setUseDataConnection(false);
                    this.needsCoordConversion = mapRef.gcj02;
                    this.offlineMapId = mapRef.id;
                    attributionText = !mapRef.attribution.isEmpty() ? mapRef.attribution : importedAttribution;
                }
            } catch (IOException e) {
            }
        }
        l_2 mapView = this.osmMapView;
        // Zoom limits come from whichever source was chosen, with 22 as the ceiling while editing
        // zoom is on.
        mapView.setMinZoomLevel((double) mapView.getTileProvider().getTileSource().getMinimumZoomLevel());
        l_2 zoomMapView = this.osmMapView;
        zoomMapView.setMaxZoomLevel(this.editingZoomEnabled ? 22.0d : (double) zoomMapView.getTileProvider().getTileSource().getMaximumZoomLevel());
        this.osmMapView.setMultiTouchControls(true);
        this.osmMapView.addMapListener(new RouteMapHolder(this));
        // Starts at zoom 15 and INVISIBLE; centerOn, fitBounds, moveTo and content rebuilds make
        // it visible.
        this.osmMapView.getController().setZoom(15.0d);
        this.osmMapView.setVisibility(4);
        // Index 0 keeps the map beneath the labels added after it.
        addView(this.osmMapView, 0, new FrameLayout.LayoutParams(-1, -1));
        TextView newAttributionView = new TextView(context);
        newAttributionView.setText(attributionText);
        newAttributionView.setTextSize(10.0f);
        newAttributionView.setTextColor(-1);
        newAttributionView.setBackgroundColor(-1441521622);
        newAttributionView.setMaxLines(2);
        newAttributionView.setPadding(dp(4.0f), dp(2.0f), dp(4.0f), dp(2.0f));
        // Gravity 8388693 is bottom and end.
        addView(newAttributionView, new FrameLayout.LayoutParams(-2, -2, 8388693));
        this.attributionView = newAttributionView;
        boolean lightMode = isOnlineMapMode();
        if (lightMode) {
            newAttributionView.setTextColor(ColorResolver.getColor(newAttributionView.getContext(), 2131034669));
            newAttributionView.setBackground(BindingSupport.createChipBackground(newAttributionView.getContext(), 8.0f));
            newAttributionView.setElevation(BindingSupport.dpToPx(newAttributionView.getContext(), 2.0f));
            newAttributionView.setPadding(BindingSupport.dpToPx(newAttributionView.getContext(), 7.0f), BindingSupport.dpToPx(newAttributionView.getContext(), 4.0f),
                    BindingSupport.dpToPx(newAttributionView.getContext(), 7.0f), BindingSupport.dpToPx(newAttributionView.getContext(), 4.0f));
            // In online map mode the attribution becomes a chip with no line limit;
            // updateOverlayMargins caps its width instead.
            newAttributionView.setMaxLines(Integer.MAX_VALUE);
        }
        updateStatusViews();
        // Listeners registered before this view existed, or for an earlier view, are added to this
        // provider without duplicates.
        Iterator it = this.mapTileListeners.iterator();
        while (it.hasNext()) {
            Handler handler = (Handler) it.next();
            boolean notInProvider = !this.osmMapView.getTileProvider().getTileRequestCompleteHandlers().contains(handler);
            if (notInProvider) {
                this.osmMapView.getTileProvider().getTileRequestCompleteHandlers().add(handler);
            }
        }
        updateTapOverlay();
        registerPrefsListener();
    }
    public void setWaypoints(List<double[]> trackPoints) {
        setTrackPoints(trackPoints);
    }
    /**
     * A null route clears the reference route; each point keeps its segment index as the third
     * element.
     */
    public void setReferenceRoute(Route referenceRoute) {
        ArrayList points = new ArrayList();
        if (referenceRoute != null) {
            Iterator it = referenceRoute.points.iterator();
            while (it.hasNext()) {
                RoutePoint point = (RoutePoint) it.next();
                points.add(new double[]{point.latitude, point.longitude, point.segmentIndex});
            }
        }
        setReferencePoints(points);
    }
    /**
     * route must not be null, since its points are read directly, unlike setReferenceRoute, which
     * treats null as empty.
     */
    public void setRouteTrack(Route route) {
        ArrayList trackPoints = new ArrayList();
        Iterator it = route.points.iterator();
        while (it.hasNext()) {
            RoutePoint pt = (RoutePoint) it.next();
            trackPoints.add(new double[]{pt.latitude, pt.longitude, pt.segmentIndex});
        }
        setTrackPoints(trackPoints);
    }
    /**
     * Entries that are null, short, non-finite or out of range are skipped, but photoPointIndices
     * keeps each kept pin's position in the input so titles and callbacks use the caller's
     * numbering. photoVersion is bumped and the current account and client epoch are recorded with
     * the pins.
     */
    public void setPhotoPins(List<double[]> trackPoints) {
        this.mapVersion++;
        boolean needsClear = !trackPoints.isEmpty() && !this.shareMode && !this.thumbnailMode;
        if (needsClear) {
            // The map is created only when there are pins and the live map is in use.
            ensureMapView();
        }
        this.photoPoints.clear();
        this.photoPointIndices.clear();
        this.photoVersion++;
        this.photoUserKey = AppSupport.currentUserKey(new SessionManager(getContext()));
        this.photoClientEpoch = new SessionManager(getContext()).getClientEpoch();
        for (int i = 0; i < trackPoints.size(); i++) {
            double[] trackPt = trackPoints.get(i);
            boolean isValid = trackPt != null && trackPt.length >= 2 && Double.isFinite(trackPt[0]) && Double.isFinite(trackPt[1]) && Math.abs(trackPt[0]) <= 90.0d && Math.abs(trackPt[1]) <= 180.0d;
            if (isValid) {
                this.photoPoints.add(toMapCoords(trackPt[0], trackPt[1]));
                this.photoPointIndices.add(Integer.valueOf(i));
            }
        }
        if (!this.shareMode && !this.thumbnailMode) {
            rebuildOverlays();
        } else {
            invalidate();
        }
    }
    /**
     * Invalid coordinates clear the position instead of moving it. The marker is made once and
     * then only moved; while the map has no other content the camera follows each fix.
     */
    public final void setCurrentLocation(double lat, double lng) {
        boolean isValid = Double.isFinite(lat) && Double.isFinite(lng) && Math.abs(lat) <= 90.0d && Math.abs(lng) <= 180.0d;
        if (!isValid) {
            clearCurrentLocation();
            return;
        }
        if (this.liveRecording) {
            // Stored unconverted because rebuildOverlays passes it back through this method, which
            // converts.
            this.liveRecordingPoint = new double[]{lat, lng};
        }
        ensureMapView();
        if (this.osmMapView == null) {
            return;
        }
        if (!this.hasContent) {
            centerOn(lat, lng);
        }
        if (this.myLocationOverlay == null) {
            Marker marker = new Marker(this.osmMapView);
            this.myLocationOverlay = marker;
            marker.setAnchor(0.5f, 0.5f);
            marker.setIcon(ContextCompat.getDrawable(getContext(), isOnlineMapMode() ? 2131165485 : 2131165489));
            this.myLocationOverlay.setTitle(LanguageStrings.localize(LanguageText.app, "当前位置"));
            this.osmMapView.getOverlays().add(this.myLocationOverlay);
        }
        double[] adjusted = toMapCoords(lat, lng);
        this.myLocationOverlay.setPosition(new GeoPoint(adjusted[0], adjusted[1]));
        this.hasLocationFix = true;
        this.osmMapView.invalidate();
    }
    /**
     * Replaces the map content with a single position marker: the track list is emptied, every
     * overlay but the route layers is dropped, and centerOn centres there at zoom 16. The marker
     * is not kept in myLocationOverlay, so clearCurrentLocation leaves it in place.
     */
    public final void showMyLocation(double lat, double lng) {
        this.trackPoints.clear();
        ensureMapView();
        if (this.osmMapView == null) {
            return;
        }
        this.osmMapView.getOverlays().clear();
        attachPosterOutlineOverlay();
        this.myLocationOverlay = null;
        centerOn(lat, lng);
        double[] adjusted = toMapCoords(lat, lng);
        GeoPoint point = new GeoPoint(adjusted[0], adjusted[1]);
        Marker locationMarker = new Marker(this.osmMapView);
        locationMarker.setPosition(point);
        locationMarker.setAnchor(0.5f, 0.5f);
        try {
            Drawable myLocIcon = ContextCompat.getDrawable(getContext(), isOnlineMapMode() ? 2131165485 : 2131165489);
            if (myLocIcon != null) {
                locationMarker.setIcon(myLocIcon);
            }
        } catch (Throwable th) {
        }
        locationMarker.setTitle(LanguageStrings.localize(LanguageText.app, "我的位置"));
        this.osmMapView.getOverlays().add(locationMarker);
        this.hasLocationFix = true;
        attachPosterRouteOverlay();
        attachLocalRouteOverlay();
        this.osmMapView.invalidate();
    }
    /**
     * Forgetting the last text makes the new listener run at once with the current status.
     */
    public void setMapStatusChangedListener(Runnable listener) {
        this.mapStatusListener = listener;
        this.lastStatusText = null;
        notifyMapStatusChanged();
    }
    /**
     * Returns {lat, lng, zoom} with the centre in WGS-84 when the tiles use GCJ-02, or null before
     * the map has content.
     */
    public final double[] getCameraState() {
        ensureMapView();
        if (!this.hasContent) {
            return null;
        }
        IGeoPoint mapCenter = this.osmMapView.getMapCenter();
        GeoPoint center = (GeoPoint) mapCenter;
        double[] displayCoord = this.needsCoordConversion ? gcjToWgs84(center.getLatitude(), center.getLongitude()) : new double[]{center.getLatitude(), center.getLongitude()};
        return new double[]{displayCoord[0], displayCoord[1], this.osmMapView.getZoomLevelDouble()};
    }
    /**
     * Out-of-range input is ignored. A waiting fit is cancelled so it cannot override this centre,
     * and the follow-up task posted to the map carries the new mapVersion.
     */
    public final void centerOn(double centerLat, double centerLng) {
        if (!Double.isFinite(centerLat) || !Double.isFinite(centerLng) || Math.abs(centerLat) > 90.0d || Math.abs(centerLng) > 180.0d) {
            return;
        }
        ensureMapView();
        if (this.osmMapView == null) {
            return;
        }
        double[] adjusted = toMapCoords(centerLat, centerLng);
        GeoPoint point = new GeoPoint(adjusted[0], adjusted[1]);
        cancelPendingFit();
        long v = this.mapVersion + 1;
        this.mapVersion = v;
        this.hasContent = true;
        this.osmMapView.getController().setZoom(16.0d);
        this.osmMapView.getController().setCenter(point);
        this.osmMapView.setVisibility(0);
        this.osmMapView.post(new MainThreadTask(this, v, point, 10));
    }
    /**
     * Bounds are {west, south, east, north}: indices 1 and 3 are latitudes, 0 and 2 longitudes.
     * Each corner is converted separately because the GCJ shift varies with position, and the box
     * around them is fitted by a task posted to the map; null is ignored.
     */
    public final void fitBounds(final double[] weights) {
        if (weights == null) {
            return;
        }
        ensureMapView();
        ArrayList boundsPoints = new ArrayList();
        double[] lats = {weights[1], weights[3]};
        for (int latIdx = 0; latIdx < 2; latIdx++) {
            double lat = lats[latIdx];
            double[] lngs = {weights[0], weights[2]};
            for (int lngIdx = 0; lngIdx < 2; lngIdx++) {
                double[] displayCoord = toMapCoords(lat, lngs[lngIdx]);
                boundsPoints.add(new GeoPoint(displayCoord[0], displayCoord[1]));
            }
        }
        final BoundingBox boundingBox = BoundingBox.fromGeoPoints(boundsPoints);
        cancelPendingFit();
        final long v = this.mapVersion + 1;
        this.mapVersion = v;
        final View mapView = this.osmMapView;
        this.hasContent = true;
        mapView.setVisibility(0);
        mapView.post(new DispatchRunnable(this, v, mapView, boundingBox, 21));
    }
    /**
     * When the poster is on and its configuration current, the new list is compared point by point
     * with the stored one, coordinates by exact Double.compare and types as ints; only a
     * difference discards the poster and retakes the configuration snapshot before a new render.
     */
    public final void setTrackPoints(List trackPoints) {
        boolean bSamePhotoPoints = false;
        boolean areBothExtensionPolygons = this.posterBasemapEnabled && isPosterConfigCurrent() && trackPoints.size() == this.trackPoints.size();
        if (areBothExtensionPolygons) {
            bSamePhotoPoints = true;
            for (int i = 0; i < trackPoints.size() && bSamePhotoPoints; i++) {
                double[] p = (double[]) trackPoints.get(i);
                double[] old = (double[]) this.trackPoints.get(i);
                boolean z5 = p != null && p.length >= 2 && Double.compare(p[0], old[0]) == 0 && Double.compare(p[1], old[1]) == 0;
                // A missing third element counts as type 0, as it does when storing.
                bSamePhotoPoints = z5 && (p.length >= 3 ? (int) p[2] : 0) == ((Integer) this.trackPointTypes.get(i)).intValue();
            }
        }
        this.mapVersion++;
        boolean shouldReposition = !this.shareMode && !this.thumbnailMode;
        if (shouldReposition) {
            ensureMapView();
        }
        this.trackPoints.clear();
        this.trackPointTypes.clear();
        Iterator it = trackPoints.iterator();
        while (it.hasNext()) {
            double[] p2 = (double[]) it.next();
            // Entries with fewer than two values or non-finite coordinates are dropped; a third
            // value becomes the point's type, truncated to int.
            boolean isValid = p2.length >= 2 && Double.isFinite(p2[0]) && Double.isFinite(p2[1]);
            if (isValid) {
                this.trackPoints.add(toMapCoords(p2[0], p2[1]));
                this.trackPointTypes.add(Integer.valueOf(p2.length >= 3 ? (int) p2[2] : 0));
            }
        }
        boolean resetPoster = this.posterBasemapEnabled && !bSamePhotoPoints;
        if (resetPoster) {
            cancelPosterRender();
            this.posterConfigKey = TiandituConsent.getConfigKey(getContext());
            this.posterConfigLabel = TiandituConsent.getConfigLabel(getContext());
            startPosterRender();
        }
        // In share and thumbnail modes the map overlays are left alone and the view redraws itself
        // from the stored points.
        boolean shouldUpdateMap = !this.shareMode && !this.thumbnailMode;
        if (shouldUpdateMap) {
            rebuildOverlays();
        } else {
            invalidate();
        }
    }
    public final void setReferencePoints(ArrayList referencePoints) {
        this.mapVersion++;
        boolean shouldReposition = (this.shareMode || this.thumbnailMode) ? false : true;
        if (shouldReposition) {
            ensureMapView();
        }
        this.referencePoints.clear();
        this.referencePointTypes.clear();
        Iterator it = referencePoints.iterator();
        while (it.hasNext()) {
            double[] p = (double[]) it.next();
            boolean isValid = p.length >= 2 && Double.isFinite(p[0]) && Double.isFinite(p[1]) && Math.abs(p[0]) <= 90.0d && Math.abs(p[1]) <= 180.0d;
            if (isValid) {
                this.referencePoints.add(toMapCoords(p[0], p[1]));
                // A type must be finite, non-negative and within int range to be kept; anything
                // else becomes 0.
                this.referencePointTypes.add(Integer.valueOf(p.length >= 3 && Double.isFinite(p[2]) && p[2] >= 0.0d && p[2] <= 2.147483647E9d ? (int) p[2] : 0));
            }
        }
        boolean shouldUpdateMap = (this.shareMode || this.thumbnailMode) ? false : true;
        if (shouldUpdateMap) {
            rebuildOverlays();
        } else {
            invalidate();
        }
    }
    /**
     * Splits the points into runs of equal type and adds one polyline per run of two or more, all
     * in one colour; returns every point as a GeoPoint in order. Types [0,0,1,1,1] give polylines
     * of 2 and 3 points with a gap between them, and a lone point of one type draws nothing.
     */
    public final ArrayList buildRouteSegments(ArrayList points, ArrayList types, int color) {
        ArrayList allPoints = new ArrayList(points.size());
        ArrayList newSegment = new ArrayList();
        for (int i = 0; i < points.size(); i++) {
            if (i > 0 && !((Integer) types.get(i)).equals(types.get(i - 1))) {
                addPolyline(color, newSegment);
                newSegment = new ArrayList();
            }
            double[] coords = (double[]) points.get(i);
            GeoPoint currentPoint = new GeoPoint(coords[0], coords[1]);
            newSegment.add(currentPoint);
            allPoints.add(currentPoint);
        }
        addPolyline(color, newSegment);
        return allPoints;
    }
    /**
     * In online map mode the single outline paint is replaced by three stacked strokes drawn in
     * list order: a translucent edge 9 dp wide, a white band 7 dp wide and the coloured core 4 dp
     * wide.
     */
    public final void addPolyline(int color, ArrayList points) {
        if (this.osmMapView != null && points.size() >= 2) {
            Polyline polyline = new Polyline();
            Paint linePaint = polyline.getOutlinePaint();
            linePaint.setColor(color);
            linePaint.setStrokeWidth(dp(4.0f));
            linePaint.setAntiAlias(true);
            linePaint.setStrokeCap(Paint.Cap.ROUND);
            linePaint.setStrokeJoin(Paint.Join.ROUND);
            boolean lightMode = isOnlineMapMode();
            if (lightMode) {
                float coreWidthPx = dp(4.0f);
                float density = getResources().getDisplayMetrics().density;
                List paints = polyline.getOutlinePaintLists();
                paints.clear();
                paints.add(new MonochromaticPaintList(BindingSupport.createStrokePaint(606352174, 5.0f * density + coreWidthPx)));
                paints.add(new MonochromaticPaintList(BindingSupport.createStrokePaint(-1, density * 3.0f + coreWidthPx)));
                paints.add(new MonochromaticPaintList(BindingSupport.createStrokePaint(color, coreWidthPx)));
            }
            polyline.setPoints(points);
            this.osmMapView.getOverlays().add(polyline);
        }
    }
    /**
     * Draws only in share or thumbnail mode with two track points or more. Poster share mode
     * paints the poster with the route and attribution, or nothing while it is not ready; other
     * cases fit the points' bounding box into the view, with end dots only in thumbnail mode.
     */
    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (this.shareMode || this.thumbnailMode) {
            ArrayList points = this.trackPoints;
            if (points.size() >= 2) {
                ArrayList types = this.trackPointTypes;
                if (this.posterBasemapEnabled && this.shareMode && !this.thumbnailMode) {
                    if (isPosterBasemapReady() && this.posterBitmap != null) {
                        int restoreCount = canvas.save();
                        // Scales poster pixel space to the view, so the drawing that follows is in
                        // poster pixels.
                        canvas.scale((float) getWidth() / ((MapViewport) this.posterBitmap.b).width, (float) getHeight() / ((MapViewport) this.posterBitmap.b).height);
                        canvas.drawBitmap((Bitmap) this.posterBitmap.c, 0.0f, 0.0f, new Paint(2));
                        Path routePath = new Path();
                        for (int i = 0; i < points.size(); i++) {
                            double[] p = (double[]) points.get(i);
                            MapViewport viewport = (MapViewport) this.posterBitmap.b;
                            double lat = p[0];
                            double lng = p[1];
                            MapViewport.validateCoordinate(new double[]{lat, lng});
                            // Longitude becomes a fraction of the world width, wrapped into [0,
                            // 1); a value left of the viewport's minimum moves one world right,
                            // keeping routes across the antimeridian continuous.
                            double worldX = (lng + 180.0) / 360.0;
                            double wrappedX = worldX - Math.floor(worldX);
                            if (wrappedX < viewport.minX) {
                                wrappedX += 1.0;
                            }
                            double worldSize = viewport.worldSize;
                            float[] pixel = {(float) (wrappedX * worldSize - viewport.originX), (float) (MapViewport.mercatorY(lat) * worldSize - viewport.originY)};
                            // A change of type starts a new subpath, leaving a gap between
                            // segments.
                            if (i != 0 && ((Integer) types.get(i)).equals(types.get(i - 1))) {
                                routePath.lineTo(pixel[0], pixel[1]);
                            } else {
                                routePath.moveTo(pixel[0], pixel[1]);
                            }
                        }
                        Paint posterRoutePaint = new Paint(1);
                        posterRoutePaint.setStyle(Paint.Style.STROKE);
                        posterRoutePaint.setStrokeJoin(Paint.Join.ROUND);
                        posterRoutePaint.setStrokeCap(Paint.Cap.ROUND);
                        // Stroke widths are multiplied by poster pixels per view pixel, so after
                        // the canvas scale the line keeps its dp width on screen.
                        float scale = (float) ((MapViewport) this.posterBitmap.b).width / Math.max(1, getWidth());
                        posterRoutePaint.setColor(-1);
                        posterRoutePaint.setStrokeWidth(dp(5.0f) * scale);
                        canvas.drawPath(routePath, posterRoutePaint);
                        posterRoutePaint.setColor(-42465);
                        posterRoutePaint.setStrokeWidth(dp(3.0f) * scale);
                        canvas.drawPath(routePath, posterRoutePaint);
                        Paint attrPaint = new Paint(1);
                        // Attribution text is at least 13 px or 1/90 of the poster width, over a
                        // band two lines tall at the bottom.
                        attrPaint.setTextSize(Math.max(13.0f, ((MapViewport) this.posterBitmap.b).width / 90.0f));
                        float lineH = attrPaint.getTextSize() * 1.2f;
                        float bottomY = ((MapViewport) this.posterBitmap.b).height;
                        attrPaint.setColor(-434888662);
                        canvas.drawRect(0.0f, bottomY - 2.0f * lineH - 5.0f, ((MapViewport) this.posterBitmap.b).width, bottomY, attrPaint);
                        attrPaint.setColor(-1);
                        String[] lines = getContext().getString(2131824519, "GS(2026)4921号").split("\\n");
                        // At most two lines are drawn, bottom-aligned: a single line sits 5 px
                        // above the bottom edge.
                        for (int i = 0; i < Math.min(2, lines.length); i++) {
                            canvas.drawText(lines[i], 6.0f, bottomY - (lines.length - 1 - i) * lineH - 5.0f, attrPaint);
                        }
                        canvas.restoreToCount(restoreCount);
                    }
                    return;
                }
                int vw = getWidth();
                int vh = getHeight();
                double maxLat = Double.NEGATIVE_INFINITY;
                double minLat = Double.POSITIVE_INFINITY;
                double minLng = Double.POSITIVE_INFINITY;
                double maxLng = Double.NEGATIVE_INFINITY;
                for (double[] pt : (ArrayList<double[]>) points) {
                    double lat = pt[0];
                    if (lat < minLat) {
                        minLat = lat;
                    }
                    if (lat > maxLat) {
                        maxLat = lat;
                    }
                    double lng = pt[1];
                    if (lng < minLng) {
                        minLng = lng;
                    }
                    if (lng > maxLng) {
                        maxLng = lng;
                    }
                }
                double latSpan = maxLat - minLat;
                double lngSpan = maxLng - minLng;
                // A zero span, from identical latitudes or longitudes, becomes a tiny one so the
                // scale never divides by zero.
                if (latSpan == 0.0) {
                    latSpan = 1.0E-6d;
                }
                if (lngSpan == 0.0) {
                    lngSpan = 1.0E-6d;
                }
                int padding = dp(16.0f) * 2;
                double availableW = vw - padding;
                double availableH = vh - padding;
                double scale;
                // The axis that is relatively wider than the free space sets the scale, so the
                // whole track fits inside 16 dp margins. In a 1000×500 px area, spans of 0.02°
                // longitude and 0.005° latitude give ratio 4 against 2, so the scale is 1000 /
                // 0.02 = 50000 px per degree.
                if (lngSpan / latSpan > availableW / availableH) {
                    scale = availableW / lngSpan;
                } else {
                    scale = availableH / latSpan;
                }
                double centerLng = (minLng + maxLng) / 2.0;
                double centerLat = (minLat + maxLat) / 2.0;
                double screenCenterX = vw / 2.0;
                double screenCenterY = vh / 2.0;
                Path path = new Path();
                float[] firstPt = toScreenPoints((double[]) points.get(0), centerLng, centerLat, scale, screenCenterX, screenCenterY);
                path.moveTo(firstPt[0], firstPt[1]);
                for (int i = 1; i < points.size(); i++) {
                    float[] screenPt = toScreenPoints((double[]) points.get(i), centerLng, centerLat, scale, screenCenterX, screenCenterY);
                    boolean typeChanged = i > 0 && !((Integer) types.get(i)).equals(types.get(i - 1));
                    if (typeChanged) {
                        path.moveTo(screenPt[0], screenPt[1]);
                    } else {
                        path.lineTo(screenPt[0], screenPt[1]);
                    }
                }
                canvas.drawPath(path, this.routeHaloPaint);
                canvas.drawPath(path, this.routePaint);
                // Share mode stops after the line; thumbnails add filled start and end dots ringed
                // in white.
                if (this.shareMode) {
                    return;
                }
                float[] startScreen = toScreenPoints((double[]) points.get(0), centerLng, centerLat, scale, screenCenterX, screenCenterY);
                float[] endScreen = toScreenPoints((double[]) points.get(points.size() - 1), centerLng, centerLat, scale, screenCenterX, screenCenterY);
                canvas.drawCircle(startScreen[0], startScreen[1], dp(5.0f), this.startPaint);
                canvas.drawCircle(endScreen[0], endScreen[1], dp(5.0f), this.endPaint);
                Paint strokePaint = new Paint(1);
                strokePaint.setColor(-1);
                strokePaint.setStyle(Paint.Style.STROKE);
                strokePaint.setStrokeWidth(dp(1.5f));
                canvas.drawCircle(startScreen[0], startScreen[1], dp(5.0f), strokePaint);
                canvas.drawCircle(endScreen[0], endScreen[1], dp(5.0f), strokePaint);
            }
        }
    }
    /**
     * Poster share mode uses a translucent status view, created on first use to fill the whole
     * map, that stays visible until the poster is ready; the hint and attribution are hidden, and
     * the message follows the same order as getMapStatusText.
     */
    public final void updatePosterStatus() {
        if (this.editingHintView != null) {
            this.editingHintView.setVisibility(8);
        }
        if (this.attributionView != null) {
            this.attributionView.setVisibility(8);
        }
        if (this.statusView == null) {
            TextView newStatusView = new TextView(getContext());
            newStatusView.setTextColor(-1);
            newStatusView.setTextSize(13.0f);
            newStatusView.setGravity(17);
            newStatusView.setBackgroundColor(-300670934);
            newStatusView.setPadding(dp(8.0f), dp(6.0f), dp(8.0f), dp(6.0f));
            addView(newStatusView, new FrameLayout.LayoutParams(-1, -1));
            this.statusView = newStatusView;
        }
        TextView textView = this.statusView;
        boolean licenseValid = AppSupport.isLicenseFormatValid();
        boolean authOk = RecordSupport.hasConsent(getContext());
        int statusTextRes = !isPosterConfigCurrent() ? 2131824528 : !licenseValid ? 2131824521 : !authOk ? 2131824530 : this.posterLoadFailed ? 2131824523 : 2131824524;
        textView.setText(statusTextRes);
        boolean loaded = isPosterBasemapReady();
        textView.setVisibility(!loaded ? 0 : 8);
        // The tap listener receives the licence result read here.
        View.OnClickListener locateClickListener = new LocateClickListener(this, licenseValid);
        textView.setOnClickListener(locateClickListener);
    }
    /**
     * Only in online map mode; layout params are set again only when a margin actually differs, so
     * repeated calls do not request new layouts.
     */
    public final void updateOverlayMargins() {
        boolean onlineMode = isOnlineMapMode();
        if (!onlineMode) {
            return;
        }
        if (this.statusView != null) {
            FrameLayout.LayoutParams statusParams = (FrameLayout.LayoutParams) this.statusView.getLayoutParams();
            // A view with one particular id keeps 70 dp clear on the end side; any other uses 12
            // dp.
            int rightMargin = this.dp(this.getId() == 2131231044 ? 70.0f : 12.0f);
            boolean statusMarginsChanged = statusParams.topMargin != this.dp(12.0f) || statusParams.getMarginStart() != this.dp(12.0f) || statusParams.getMarginEnd() != rightMargin;
            if (statusMarginsChanged) {
                statusParams.topMargin = this.dp(12.0f);
                statusParams.setMarginStart(this.dp(12.0f));
                statusParams.setMarginEnd(rightMargin);
                this.statusView.setLayoutParams(statusParams);
            }
            this.statusView.setGravity(8388627);
        }
        if (this.editingHintView != null) {
            FrameLayout.LayoutParams hintParams = (FrameLayout.LayoutParams) this.editingHintView.getLayoutParams();
            boolean hintMarginsChanged = hintParams.topMargin != this.dp(12.0f);
            if (hintMarginsChanged) {
                hintParams.topMargin = this.dp(12.0f);
                hintParams.setMarginStart(this.dp(12.0f));
                hintParams.setMarginEnd(this.dp(12.0f));
                this.editingHintView.setLayoutParams(hintParams);
            }
        }
        if (this.attributionView != null) {
            TextView attribView = this.attributionView;
            boolean canConstrainWidth = this.getWidth() > this.dp(20.0f);
            if (canConstrainWidth) {
                attribView.setMaxWidth(this.getWidth() - this.dp(20.0f));
            }
            FrameLayout.LayoutParams attribParams = (FrameLayout.LayoutParams) attribView.getLayoutParams();
            // The attribution is lifted by bottomInset on top of its 10 dp margin.
            int bottomMargin = this.dp(10.0f) + bottomInset;
            int rightMargin = this.dp(10.0f);
            boolean attribMarginsChanged = attribParams.bottomMargin != bottomMargin || attribParams.getMarginEnd() != rightMargin;
            if (attribMarginsChanged) {
                attribParams.bottomMargin = bottomMargin;
                attribParams.setMarginStart(this.dp(10.0f));
                attribParams.setMarginEnd(this.dp(10.0f));
                attribView.setLayoutParams(attribParams);
            }
        }
    }
    /**
     * Rounds to whole pixels: 3 dp at density 2.75 is 8.25, giving 8.
     */
    public final int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
    /**
     * The poster's pixel size is derived from the view's, so a size change discards it and starts
     * a new render.
     */
    @Override
    public final void onSizeChanged(int w, int h, int oldW, int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);
        updateOverlayMargins();
        if (this.posterBasemapEnabled) {
            boolean dimChanged = w != oldW || h != oldH;
            if (dimChanged) {
                cancelPosterRender();
                startPosterRender();
                updateStatusViews();
            }
        }
    }
    public void setInteractionOverlay(OverlayLayer overlay) {
        this.interactionOverlay = overlay;
        ensureMapView();
        updateTapOverlay();
        invalidateMap();
    }
    /**
     * In record preview mode every event is refused and the parent handles the gesture. Otherwise
     * a MapInteractionOverlay decides for itself, and a RoutePaintHolder with the finger tool on a
     * map with content records a drawing stroke; events nobody takes reach the map through super.
     */
    @Override
    public final boolean dispatchTouchEvent(MotionEvent ev) {
        if (this.recordPreviewMode) {
            return false;
        }
        int action = ev.getActionMasked();
        OverlayLayer overlay = this.interactionOverlay;
        boolean handled;
        if (overlay instanceof MapInteractionOverlay && !this.shareMode && !this.thumbnailMode) {
            // The draw screen's overlay takes the event, or leaves it to the map with null.
            handled = Boolean.TRUE.equals(((MapInteractionOverlay) overlay).dispatchTouchEvent(ev));
        } else if (overlay instanceof RoutePaintHolder && !this.shareMode && !this.thumbnailMode) {
            RoutePaintHolder touchTarget = (RoutePaintHolder) overlay;
            // Only the finger tool draws; other tools, or a map without content, let the gesture
            // pan and zoom the map.
            boolean isFingerTool = "finger".equals(touchTarget.activity.getDrawTool());
            if (isFingerTool && touchTarget.activity.mapView.hasContent) {
                int strokeAction = ev.getActionMasked();
                RouteDrawActivity activity = touchTarget.activity;
                touchHandling:
                {
                    // Action codes are MotionEvent constants: 0 DOWN, 1 UP, 2 MOVE, 3 CANCEL, 5
                    // POINTER_DOWN.
                    if (activity.canEdit()) {
                        // A stroke needs exactly one pointer; CANCEL, a second finger or several
                        // pointers end it in the else branch further down.
                        if (strokeAction != 3 && ev.getPointerCount() == 1 && strokeAction != 5) {
                            RouteDrawActivity strokeActivity = touchTarget.activity;
                            // After a cancelled stroke, events are ignored until the next DOWN,
                            // and the UP ending that gesture re-arms drawing.
                            if (strokeActivity.strokeCancelled && strokeAction != 0) {
                                if (strokeAction == 1) {
                                    strokeActivity.strokeCancelled = false;
                                }
                            } else {
                                float x = ev.getX();
                                float y = ev.getY();
                                RoutePoint lastPoint = null;
                                strokeHandling:
                                {
                                    RuntimeException error;
                                    if (strokeAction == 0) {
                                        try {
                                            RouteDrawActivity downActivity = touchTarget.activity;
                                            downActivity.strokeCancelled = false;
                                            // Stops enclosing scroll views from intercepting the
                                            // rest of the gesture while it draws.
                                            downActivity.mapView.getParent().requestDisallowInterceptTouchEvent(true);
                                            double[] latLng = touchTarget.activity.mapView.screenToLatLng(x, y);
                                            RouteDraft draft = touchTarget.activity.getDraft();
                                            List draftPoints;
                                            synchronized (draft) {
                                                // The draft's points are copied under its lock so
                                                // the check below works on one consistent snapshot.
                                                draftPoints = Collections.unmodifiableList(new ArrayList<>((List) draft.points));
                                            }
                                            RoutePoint previous = !draftPoints.isEmpty() ? (RoutePoint) draftPoints.get(draftPoints.size() - 1) : lastPoint;
                                            // A stroke starting near the last draft point
                                            // continues the route and begins exactly on that
                                            // point.
                                            boolean continues = previous != null && touchTarget.activity.isNearPoint(x, y, previous.latitude, previous.longitude);
                                            touchTarget.continuesRoute = continues;
                                            if (continues) {
                                                latLng = new double[]{previous.latitude, previous.longitude};
                                            }
                                            RouteDrawActivity startActivity = touchTarget.activity;
                                            StrokeRecorder recorder = startActivity.strokeRecorder;
                                            RouteDraft currentDraft = startActivity.getDraft();
                                            long revision;
                                            synchronized (currentDraft) {
                                                revision = currentDraft.revision;
                                            }
                                            // The stroke may add up to 2000 minus the draft's
                                            // count, plus one when continuing because the shared
                                            // start point is not new: 1990 draft points and a
                                            // continuing stroke give 11. It also records the draft
                                            // revision it began from.
                                            recorder.begin(revision, 2000 - touchTarget.activity.getDraft().pointCount() + (touchTarget.continuesRoute ? 1 : 0), latLng[0], latLng[1], x, y);
                                            break strokeHandling;
                                        } catch (IllegalArgumentException | IllegalStateException e) {
                                            error = e;
                                        }
                                    } else {
                                        try {
                                            if (strokeAction == 2 && touchTarget.activity.strokeRecorder.active) {
                                                // Historical samples batched into this MOVE are
                                                // recorded first, in order, skipping any outside the
                                                // view.
                                                for (int i = 0; i < ev.getHistorySize(); i++) {
                                                    float historicalX = ev.getHistoricalX(i);
                                                    float historicalY = ev.getHistoricalY(i);
                                                    if (!(historicalX < 0.0F) && !(historicalY < 0.0F)
                                                            && !(historicalX >= touchTarget.activity.mapView.getWidth())
                                                            && !(historicalY >= touchTarget.activity.mapView.getHeight())) {
                                                        double[] latLng = touchTarget.activity.mapView.screenToLatLng(historicalX, historicalY);
                                                        touchTarget.activity.strokeRecorder.addPoint(latLng[0], latLng[1], historicalX, historicalY, false);
                                                    }
                                                }
                                                if (!(x < 0.0F) && !(y < 0.0F) && !(x >= touchTarget.activity.mapView.getWidth())
                                                        && !(y >= touchTarget.activity.mapView.getHeight())) {
                                                    double[] latLng = touchTarget.activity.mapView.screenToLatLng(x, y);
                                                    touchTarget.activity.strokeRecorder.addPoint(latLng[0], latLng[1], x, y, false);
                                                    break strokeHandling;
                                                }
                                                // A current sample outside the view cancels the
                                                // stroke and ignores the rest of the gesture until
                                                // UP.
                                                touchTarget.activity.strokeRecorder.cancel();
                                                RouteDrawActivity leftActivity = touchTarget.activity;
                                                leftActivity.strokeCancelled = true;
                                                leftActivity.setStatus("\u624b\u6307\u5df2\u79bb\u5f00\u5730\u56fe\uff0c\u8fd9\u4e00\u7b14\u5df2\u53d6\u6d88");
                                                break strokeHandling;
                                            }
                                            if (strokeAction == 1) {
                                                RouteDrawActivity upActivity = touchTarget.activity;
                                                if (upActivity.strokeRecorder.active) {
                                                    // Lifting outside the view cancels the stroke but,
                                                    // unlike leaving during MOVE, re-arms drawing at
                                                    // once and releases the parent's intercept.
                                                    if (x < 0.0F || y < 0.0F || x >= upActivity.mapView.getWidth()
                                                            || y >= touchTarget.activity.mapView.getHeight()) {
                                                        touchTarget.activity.strokeRecorder.cancel();
                                                        RouteDrawActivity outsideActivity = touchTarget.activity;
                                                        outsideActivity.strokeCancelled = false;
                                                        outsideActivity.setStatus("\u624b\u6307\u5df2\u79bb\u5f00\u5730\u56fe\uff0c\u8fd9\u4e00\u7b14\u5df2\u53d6\u6d88");
                                                        touchTarget.activity.mapView.getParent().requestDisallowInterceptTouchEvent(false);
                                                        touchTarget.activity.mapView.invalidateMap();
                                                        break touchHandling;
                                                    }
                                                    double[] latLng = touchTarget.activity.mapView.screenToLatLng(x, y);
                                                    StrokeRecorder recorder = touchTarget.activity.strokeRecorder;
                                                    List strokePoints = Collections.unmodifiableList(new ArrayList<>(recorder.points));
                                                    // For a continuing stroke the anchor is the last
                                                    // draft point, read under the draft's lock;
                                                    // otherwise it is the stroke's first point, so
                                                    // ending near the start closes the shape onto it.
                                                    if (touchTarget.continuesRoute) {
                                                        List continued = (List) touchTarget.activity.getDraft().points;
                                                        synchronized (touchTarget.activity.getDraft()) {
                                                            lastPoint = continued.isEmpty() ? null : (RoutePoint) continued.get(continued.size() - 1);
                                                        }
                                                    }
                                                    double anchorLng = Double.NaN;
                                                    double anchorLat;
                                                    if (lastPoint == null && !strokePoints.isEmpty()) {
                                                        anchorLat = ((StrokePoint) strokePoints.get(0)).latitude;
                                                    } else if (lastPoint == null) {
                                                        anchorLat = Double.NaN;
                                                    } else {
                                                        anchorLat = lastPoint.latitude;
                                                    }
                                                    if (lastPoint == null && !strokePoints.isEmpty()) {
                                                        anchorLng = ((StrokePoint) strokePoints.get(0)).longitude;
                                                    } else if (lastPoint != null) {
                                                        anchorLng = lastPoint.longitude;
                                                    }
                                                    // Ending within the activity's nearness test of the
                                                    // anchor snaps the last point exactly onto it, and
                                                    // mergeStroke is told so.
                                                    boolean snapped = Double.isFinite(anchorLat) && touchTarget.activity.isNearPoint(x, y, anchorLat, anchorLng);
                                                    if (snapped) {
                                                        latLng = new double[]{anchorLat, anchorLng};
                                                    }
                                                    StrokeRecorder finisher = touchTarget.activity.strokeRecorder;
                                                    long baseRevision = finisher.baseRevision;
                                                    // The stroke is merged against the revision it began
                                                    // from, and the status reports whether any point was
                                                    // added.
                                                    List stroke = finisher.finish(latLng[0], latLng[1], x, y);
                                                    int added = touchTarget.activity.getDraft().mergeStroke(baseRevision, stroke, snapped);
                                                    touchTarget.activity.setStatus(added > 0
                                                            ? "\u5df2\u6dfb\u52a0\u8fd9\u4e00\u7b14\uff1b\u65b0\u589e\u70b9\u4e0d\u751f\u6210\u6d77\u62d4\u6216\u65f6\u95f4"
                                                            : "\u8fd9\u4e00\u7b14\u8fc7\u77ed\uff0c\u672a\u6dfb\u52a0\u8def\u7ebf\u70b9");
                                                    touchTarget.activity.mapView.getParent().requestDisallowInterceptTouchEvent(false);
                                                }
                                            }
                                            break strokeHandling;
                                        } catch (IllegalArgumentException | IllegalStateException e) {
                                            error = e;
                                        }
                                    }
                                    // An argument or state error from any step cancels the stroke,
                                    // ignores the rest of the gesture and shows the error's
                                    // message.
                                    touchTarget.activity.strokeRecorder.cancel();
                                    RouteDrawActivity failedActivity = touchTarget.activity;
                                    failedActivity.strokeCancelled = true;
                                    failedActivity.setStatus(error.getMessage());
                                }
                                touchTarget.activity.mapView.invalidateMap();
                            }
                        } else {
                            // Extra pointers or a cancel drop the stroke and leave the draft
                            // unchanged; after CANCEL drawing is re-armed at once, otherwise the
                            // gesture is ignored until the finger lifts.
                            touchTarget.activity.strokeRecorder.cancel();
                            RouteDrawActivity cancelledActivity = touchTarget.activity;
                            cancelledActivity.strokeCancelled = strokeAction != 3;
                            cancelledActivity.setStatus("\u8fd9\u4e00\u7b14\u5df2\u53d6\u6d88\uff0c\u5df2\u7ed8\u8def\u7ebf\u4fdd\u6301\u4e0d\u53d8");
                            touchTarget.activity.mapView.invalidateMap();
                        }
                    } else {
                        // When the activity cannot edit, each event still ends any stroke and is
                        // consumed, so the map does not move.
                        touchTarget.activity.strokeRecorder.cancel();
                        RouteDrawActivity idleActivity = touchTarget.activity;
                        idleActivity.strokeCancelled = true;
                        idleActivity.mapView.invalidateMap();
                    }
                }
                // Every event reaching the finger tool counts as handled, even one that only
                // cancelled a stroke.
                handled = true;
            } else {
                handled = false;
            }
        } else {
            handled = false;
        }
        // DOWN decides ownership for the whole gesture; the flag is read before it is cleared, so
        // the final UP or CANCEL of an owned gesture is withheld from the map too.
        if (action == 0) {
            this.touchConsumed = handled;
        }
        boolean wasConsumed = this.touchConsumed;
        boolean isUpOrCancel = action == 1 || action == 3;
        if (isUpOrCancel) {
            this.touchConsumed = false;
        }
        if (!handled && !wasConsumed) {
            return super.dispatchTouchEvent(ev);
        }
        invalidateMap();
        return true;
    }
    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        registerPrefsListener();
        refreshMapState();
    }
    @Override
    public final void onDetachedFromWindow() {
        this.mainHandler.removeCallbacks(this.retryTask);
        cancelPosterRender();
        releaseScrollCapture();
        unregisterPrefsListener();
        if (this.mapEnabled) {
            l_2 mapView = this.osmMapView;
            if (mapView != null) {
                mapView.getTileProvider().clearTileCache();
                if (this.offlineMapId == null) {
                    this.osmMapView.getTileProvider().detach();
                    this.lastConsentState = null;
                }
                this.osmMapView.invalidate();
            }
        }
        super.onDetachedFromWindow();
    }
    @Override
    public final void onRestoreInstanceState(Parcelable state) {
        super.onRestoreInstanceState(state);
    }
    @Override
    public final Parcelable onSaveInstanceState() {
        return super.onSaveInstanceState();
    }
    public final void pauseMap() {
        this.paused = true;
        releaseScrollCapture();
        l_2 mapView = this.osmMapView;
        if (mapView != null) {
            mapView.c();
        }
    }
    /**
     * Re-checks account, consent and poster state, then resumes the tiles overlay and every other
     * overlay from last to first.
     */
    public final void resumeMap() {
        this.paused = false;
        registerPrefsListener();
        refreshMapState();
        l_2 mapView = this.osmMapView;
        if (mapView != null) {
            OverlayManager overlayManager = mapView.getOverlayManager();
            TilesOverlay tilesOverlay = overlayManager.getTilesOverlay();
            if (tilesOverlay != null) {
                tilesOverlay.onResume();
            }
            // the overlay list can change concurrently; retry until a reverse iterator is obtained
            while (true) {
                ListIterator iterator;
                try {
                    List overlays = overlayManager.overlays();
                    iterator = overlays.listIterator(overlays.size());
                } catch (IndexOutOfBoundsException e) {
                    continue;
                }
                while (iterator.hasPrevious()) {
                    ((Overlay) iterator.previous()).onResume();
                }
                return;
            }
        }
    }
    /**
     * Does nothing unless hasStatusAction agrees. Missing consent opens the consent dialog on the
     * hosting activity, skipped when none is found or it is finishing or destroyed; otherwise the
     * tiles or the poster are retried.
     */
    public final void handleStatusAction() {
        if (!hasStatusAction()) {
            return;
        }
        if (!RecordSupport.hasConsent(getContext())) {
            Activity activity = findActivity();
            if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                return;
            }
            RecordSupport.showConsentDialog(activity);
        } else {
            retryTileLoading();
        }
    }
    /**
     * Poster share mode restarts the render from nothing. For the online map with a data
     * connection the tile cache is cleared and the map redrawn; offline maps are left alone.
     */
    public final void retryTileLoading() {
        if (this.posterBasemapEnabled && this.shareMode) {
            cancelPosterRender();
            startPosterRender();
            updatePosterStatus();
            invalidate();
            return;
        }
        l_2 mapView = this.osmMapView;
        boolean validMap = mapView != null && this.offlineMapId == null && mapView.getTileProvider().useDataConnection();
        if (validMap) {
            mapView.getTileProvider().clearTileCache();
            updateStatusViews();
            this.osmMapView.invalidate();
        }
    }
    /**
     * Registers at most one listener, and only once there is a map view or a poster to keep
     * current, on the three preference files read here.
     */
    public final void registerPrefsListener() {
        boolean validListener = this.mapEnabled && this.prefsListener == null;
        if (validListener) {
            boolean hasViewOrPoster = this.osmMapView != null || this.posterBasemapEnabled;
            if (hasViewOrPoster) {
                Context context = getContext().getApplicationContext();
                this.prefsListener = new PrefChangeListener(11, this);
                String[] prefNames = {"fpsr_session", "fpsr_consent", "fpsr_tianditu_consent"};
                for (String prefName : prefNames) {
                    context.getSharedPreferences(prefName, 0).registerOnSharedPreferenceChangeListener(this.prefsListener);
                }
            }
        }
    }
    /**
     * Also drops any pending clear task from the UI handler, even when no listener is registered.
     */
    public final void unregisterPrefsListener() {
        this.uiHandler.removeCallbacks(this.clearTask);
        boolean notRegistered = this.prefsListener == null;
        if (notRegistered) {
            return;
        }
        Context context = getContext().getApplicationContext();
        String[] prefNames = {"fpsr_session", "fpsr_consent", "fpsr_tianditu_consent"};
        for (String prefName : prefNames) {
            context.getSharedPreferences(prefName, 0).unregisterOnSharedPreferenceChangeListener(this.prefsListener);
        }
        this.prefsListener = null;
    }
    public l_2 getOsmMapView() {
        ensureMapView();
        return this.osmMapView;
    }
    /**
     * True only for the live online map: online setup, no offline file, neither share nor
     * thumbnail mode. Icons, polyline styling and label chips switch on it.
     */
    public final boolean isOnlineMapMode() {
        boolean lightMode = this.mapEnabled && this.offlineMapId == null && !this.shareMode;
        return lightMode && !this.thumbnailMode;
    }
    public final void cancelPendingFit() {
        this.layoutPending = false;
        removeLayoutListener();
    }
    /**
     * Unwraps ContextWrapper layers until an Activity is found; returns null at a non-wrapper, a
     * null base, or a wrapper whose base is itself, which would otherwise loop forever.
     */
    public final Activity findActivity() {
        Context context = this.getContext();
        while (true) {
            boolean isActivity = context instanceof Activity;
            if (isActivity) {
                return (Activity) context;
            }
            boolean isContextWrapper = context instanceof ContextWrapper;
            boolean hasBaseContext = isContextWrapper && ((ContextWrapper) context).getBaseContext() != null && ((ContextWrapper) context).getBaseContext() != context;
            if (hasBaseContext) {
                context = ((ContextWrapper) context).getBaseContext();
            } else {
                return null;
            }
        }
    }
    /**
     * The online map reports 18 whatever its view limit; other maps report the view's limit, so
     * the map view must already exist.
     */
    public final double getMaxZoom() {
        boolean online = this.mapEnabled && this.offlineMapId == null;
        if (online) {
            return 18.0d;
        }
        return this.osmMapView.getMaxZoomLevel();
    }
    public final boolean hasRouteDetail() {
        return this.currentPosterRoute != null && !this.posterRouteOutlines.isEmpty();
    }
    /**
     * Finds the nearest enclosing RecordMapScrollView and, if it is tracking an active touch on
     * this view, clears that tracking so the scroll view stops forwarding the gesture; farther
     * ancestors are never checked.
     */
    public final void releaseScrollCapture() {
        ViewParent current = getParent();
        while (current != null) {
            boolean isRecordScrollView = current instanceof RecordMapScrollView;
            if (isRecordScrollView) {
                RecordMapScrollView scrollView = (RecordMapScrollView) current;
                boolean ownsSnapshot = scrollView.touchedMapView == this;
                if (ownsSnapshot) {
                    StateFlags touchState = scrollView.touchState;
                    boolean touching = touchState.mapTouchActive;
                    if (touching) {
                        scrollView.touchedMapView = null;
                        touchState.forwardToChildren = false;
                    }
                }
                return;
            } else {
                current = current.getParent();
            }
        }
    }
    /**
     * In share and thumbnail modes the routes are discarded and only an empty layer remains.
     * Otherwise null entries and repeated ids are skipped, keeping the first route for each id,
     * and each kept route's points are converted. The layer is removed and re-added so it moves to
     * the top.
     */
    public void setLocalRoutes(List<LocalRoute> localRoutesList) {
        this.localRoutes.clear();
        this.localRoutePoints.clear();
        boolean needsConversion = !this.shareMode && !this.thumbnailMode;
        if (needsConversion) {
            if (!localRoutesList.isEmpty()) {
                ensureMapView();
            }
            HashSet seenIds = new HashSet();
            Iterator it = localRoutesList.iterator();
            while (it.hasNext()) {
                LocalRoute localRoute = (LocalRoute) it.next();
                if (localRoute != null && seenIds.add(localRoute.id)) {
                    ArrayList converted = new ArrayList();
                    Iterator pointIt = localRoute.points.iterator();
                    while (pointIt.hasNext()) {
                        RoutePoint point = (RoutePoint) pointIt.next();
                        double[] coords = toMapCoords(point.latitude, point.longitude);
                        converted.add(new double[]{coords[0], coords[1], point.segmentIndex});
                    }
                    this.localRoutes.add(localRoute);
                    this.localRoutePoints.add(converted);
                }
            }
        }
        if (this.osmMapView != null) {
            this.osmMapView.getOverlays().remove(this.localRouteOverlay);
            attachLocalRouteOverlay();
            this.osmMapView.invalidate();
        }
        invalidateMap();
    }
    public void setPhotoPinClickListener(Consumer<Integer> listener2) {
        this.photoPinClickListener = listener2;
    }
    public void setPublicCellClick(PublicCellClickListener listener) {
        this.publicCellClickListener = listener;
    }
    public void setPublicRouteClick(PublicRouteClickListener listener) {
        this.publicRouteClickListener = listener;
    }
    public final void invalidateMap() {
        View mapView = this.osmMapView;
        if (mapView != null) {
            mapView.invalidate();
        }
    }
    /**
     * Draws a round pin with a pointed tail and the number in it. At density 2, border 4, diameter
     * 44 and tail 14 px give a 52×62 bitmap; rebuildOverlays anchors it at the bottom centre,
     * where the tail ends.
     */
    public final BitmapDrawable createKmMarkerIcon(int km) {
        float density = getResources().getDisplayMetrics().density;
        int border = Math.round(density * 2.0F);
        int diameter = Math.round(22.0F * density);
        int tail = Math.round(7.0F * density);
        int width = border * 2 + diameter;
        int height = border + diameter + tail;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        float centerX = width / 2.0F;
        float radius = diameter / 2.0F;
        float centerY = border + radius;
        Path path = new Path();
        path.addCircle(centerX, centerY, radius, Path.Direction.CW);
        float tailHalfWidth = 0.6F * radius;
        float tailTop = 0.8F * radius + centerY;
        path.moveTo(centerX - tailHalfWidth, tailTop);
        path.lineTo(centerX, height - 0.5F);
        path.lineTo(tailHalfWidth + centerX, tailTop);
        path.close();
        Paint fillPaint = new Paint(1);
        fillPaint.setColor(-299160789);
        fillPaint.setStyle(Paint.Style.FILL);
        canvas.drawPath(path, fillPaint);
        Paint outlinePaint = new Paint(1);
        outlinePaint.setColor(-1);
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setStrokeWidth(1.5F * density);
        canvas.drawCircle(centerX, centerY, radius, outlinePaint);
        Paint textPaint = new Paint(1);
        textPaint.setColor(-1);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setFakeBoldText(true);
        String label = String.valueOf(km);
        // Two or more digits use the smaller size so they fit inside the circle.
        textPaint.setTextSize((label.length() >= 2 ? 11 : 13) * density);
        Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
        // Shifting by half of ascent plus descent centres the glyphs vertically on the circle's
        // centre.
        canvas.drawText(label, centerX, centerY - (fontMetrics.ascent + fontMetrics.descent) / 2.0F, textPaint);
        return new BitmapDrawable(getResources(), bitmap);
    }
    /**
     * Record ids of the routes currently shown, in order, as a read-only list.
     */
    public final List getPosterRouteIds() {
        ArrayList ids = new ArrayList<>();
        for (TrainingLap route : (ArrayList<TrainingLap>) this.posterRoutes) {
            ids.add(Long.valueOf(route.recordId));
        }
        return Collections.unmodifiableList(ids);
    }
    /**
     * Invalid or out-of-range input is ignored; unlike centerOn it applies the zoom given and
     * posts no follow-up task.
     */
    public final void moveTo(double lat, double lng, double zoom) {
        if (Double.isFinite(lat) && Double.isFinite(lng) && Double.isFinite(zoom) && !(Math.abs(lat) > 90.0)
                && !(Math.abs(lng) > 180.0)) {
            ensureMapView();
            cancelPendingFit();
            this.mapVersion += 1L;
            this.hasContent = true;
            double[] adjusted = toMapCoords(lat, lng);
            this.osmMapView.getController().setZoom(zoom);
            IMapController controller = this.osmMapView.getController();
            GeoPoint point = new GeoPoint(adjusted[0], adjusted[1]);
            controller.setCenter(point);
            this.osmMapView.setVisibility(0);
        }
    }
    /**
     * Clears any previous detail, then, outside share and thumbnail modes and only when the detail
     * has cells, stores it and builds a four-corner outline per cell, converting each corner on
     * its own.
     */
    public final void showRouteDetail(RouteDetail routeDetail, String routeId) {
        boolean hadRoute = this.currentPosterRoute != null;
        clearRouteDetail();
        if (!this.shareMode && !this.thumbnailMode && !routeDetail.waypoints.isEmpty()) {
            ensureMapView();
            this.currentPosterRoute = routeDetail;
            this.currentPosterRouteId = routeId;
            if (hadRoute) {
                l_2 mapView = this.osmMapView;
                if (mapView != null) {
                    // Replacing one detail with another shifts the map centre by half the bottom
                    // inset: mapHeight 2000 and bottomInset 800 give 1200 / 2 − 1000 = −400 px.
                    mapView.setMapCenterOffset(0, (this.mapHeight - this.bottomInset) / 2 - this.mapHeight / 2);
                }
            }
            for (BoundingBox2 cell : routeDetail.waypoints) {
                ArrayList outline = new ArrayList<>();
                double lat1 = cell.south;
                double lng1 = cell.west;
                double[][] corners = new double[4][];
                corners[0] = new double[]{lat1, lng1};
                double lng2 = cell.east;
                corners[1] = new double[]{lat1, lng2};
                double lat2 = cell.north;
                corners[2] = new double[]{lat2, lng2};
                corners[3] = new double[]{lat2, lng1};
                for (int i = 0; i < 4; i++) {
                    double[] corner = corners[i];
                    double[] adjusted = toMapCoords(corner[0], corner[1]);
                    outline.add(new GeoPoint(adjusted[0], adjusted[1]));
                }
                this.posterRouteOutlines.add(outline);
            }
            attachPosterOutlineOverlay();
            invalidateMap();
        }
    }
    /**
     * Keeps a route only when the current detail resolves its record id to that same object; with
     * no detail, or in share or thumbnail mode, nothing is kept. The selection survives only when
     * it names a kept route, and selectionActive mirrors it.
     */
    public final void showPosterRoutes(List routes, Long selectedId) {
        ArrayList shownRoutes = this.posterRoutes;
        shownRoutes.clear();
        ArrayList polylines = this.posterRoutePolylines;
        polylines.clear();
        this.selectedRouteId = null;
        if (this.currentPosterRoute != null && !this.shareMode && !this.thumbnailMode) {
            for (TrainingLap route : (List<TrainingLap>) routes) {
                if (this.currentPosterRoute.findStop(route.recordId) != route) {
                    continue;
                }
                ArrayList polyline = new ArrayList<>();
                for (PublicRoutePoint point : route.laps) {
                    double[] adjusted = toMapCoords(point.latitude, point.longitude);
                    polyline.add(new double[]{adjusted[0], adjusted[1], point.segment});
                }
                shownRoutes.add(route);
                polylines.add(polyline);
                if (Objects.equals(selectedId, Long.valueOf(route.recordId))) {
                    this.selectedRouteId = selectedId;
                }
            }
        }
        this.selectionActive = this.selectedRouteId != null;
        l_2 mapView = this.osmMapView;
        if (mapView != null) {
            mapView.getOverlays().remove(this.posterRouteOverlay);
            attachPosterRouteOverlay();
            this.osmMapView.invalidate();
        }
        invalidateMap();
    }
    /**
     * Detaches the waiting fit listener, if any, and forgets both the view and the listener.
     */
    public final void removeLayoutListener() {
        View pendingView = this.pendingLayoutView;
        if (pendingView != null) {
            LayoutChangeListener listener = this.layoutListener;
            if (listener != null) {
                pendingView.removeOnLayoutChangeListener(listener);
            }
        }
        this.pendingLayoutView = null;
        this.layoutListener = null;
    }
    /**
     * Starts with clearRouteDetail, so the route detail and public routes go as well as the local
     * routes.
     */
    public final void clearLocalRoutes() {
        clearRouteDetail();
        this.localRoutes.clear();
        this.localRoutePoints.clear();
        l_2 mapView = this.osmMapView;
        if (mapView != null) {
            mapView.getOverlays().remove(this.localRouteOverlay);
            this.osmMapView.invalidate();
        }
        invalidateMap();
    }
    /**
     * Resets the centre offset set by showRouteDetail and removes both public layers.
     */
    public final void clearRouteDetail() {
        this.currentPosterRoute = null;
        this.currentPosterRouteId = null;
        this.posterRouteOutlines.clear();
        this.posterRoutes.clear();
        this.posterRoutePolylines.clear();
        this.selectedRouteId = null;
        this.selectionActive = false;
        l_2 mapView = this.osmMapView;
        if (mapView != null) {
            mapView.setMapCenterOffset(0, 0);
            mapView.getOverlays().remove(this.posterOutlineOverlay);
            this.osmMapView.getOverlays().remove(this.posterRouteOverlay);
            this.osmMapView.invalidate();
        }
        invalidateMap();
    }
    /**
     * Clears track, reference, photos, selection pins and position but keeps public and local
     * route layers; the map stays visible only when such a layer is shown with content, otherwise
     * it becomes INVISIBLE and the scroll capture is released.
     */
    public final void clearRouteData() {
        cancelPendingFit();
        boolean keepContent = this.hasContent && (!this.posterRoutes.isEmpty() || !this.localRoutes.isEmpty());
        if (!keepContent) {
            releaseScrollCapture();
        }
        this.mapVersion += 1L;
        this.trackPoints.clear();
        this.trackPointTypes.clear();
        this.referencePoints.clear();
        this.referencePointTypes.clear();
        this.photoPoints.clear();
        this.photoPointIndices.clear();
        this.photoUserKey = null;
        this.photoClientEpoch = null;
        // Bumping photoVersion leaves pin callbacks made earlier holding an older version.
        this.photoVersion += 1L;
        this.selectionPoints.clear();
        this.myLocationOverlay = null;
        this.liveRecordingPoint = null;
        this.hasLocationFix = false;
        this.hasContent = keepContent;
        l_2 mapView = this.osmMapView;
        if (mapView != null) {
            mapView.getOverlays().clear();
            attachPosterOutlineOverlay();
            attachPosterRouteOverlay();
            attachLocalRouteOverlay();
            this.osmMapView.setVisibility(!keepContent ? 4 : 0);
            this.osmMapView.invalidate();
        }
    }
    /**
     * Tears down what ensureMapView built, label views included, and forgets the account and
     * consent snapshots, so the next ensureMapView starts afresh.
     */
    public final void destroyMap() {
        cancelPosterRender();
        releaseScrollCapture();
        cancelPendingFit();
        unregisterPrefsListener();
        this.mainHandler.removeCallbacks(this.retryTask);
        l_2 mapView = this.osmMapView;
        if (mapView != null) {
            mapView.c();
            this.osmMapView.b();
            removeView(this.osmMapView);
            this.osmMapView = null;
        }
        TextView attribution = this.attributionView;
        if (attribution != null) {
            removeView(attribution);
            this.attributionView = null;
        }
        TextView status = this.statusView;
        if (status != null) {
            removeView(status);
            this.statusView = null;
        }
        TextView hint = this.editingHintView;
        if (hint != null) {
            removeView(hint);
            this.editingHintView = null;
        }
        this.accountId = null;
        this.accountToken = null;
        this.lastConsentState = null;
    }
    /**
     * Converts the raw points and posts a fit with the given padding; an empty list does nothing.
     */
    public final void fitPoints(int padding, ArrayList points) {
        if (points.isEmpty()) {
            return;
        }
        ensureMapView();
        cancelPendingFit();
        long version = this.mapVersion += 1L;
        this.hasContent = true;
        ArrayList geoPoints = new ArrayList<>();
        for (double[] point : (ArrayList<double[]>) points) {
            double[] adjusted = toMapCoords(point[0], point[1]);
            geoPoints.add(new GeoPoint(adjusted[0], adjusted[1]));
        }
        RouteMapView2 mapView = this.osmMapView;
        mapView.post(new FitPointsTask(this, mapView, version, geoPoints, padding, 3));
    }
    public void setLocalRouteClick(Consumer<String> consumer) {
        this.localRouteClickListener = consumer;
    }
    public void setMapTapListener(BiConsumer<Double, Double> listener) {
        this.mapTapListener = listener;
        ensureMapView();
        updateTapOverlay();
    }
    /**
     * Copies only the first two values of each pin, skipping null or short entries.
     */
    public void setSelectionPins(List<double[]> list) {
        ArrayList points = this.selectionPoints;
        points.clear();
        for (double[] point : list) {
            if (point != null && point.length >= 2) {
                points.add(new double[]{point[0], point[1]});
            }
        }
        ensureMapView();
        updateSelectionMarkers();
        updateTapOverlay();
        invalidateMap();
    }
    public void setShowSdkChip(boolean show) {}

    /** The online map's problem as the status line words it, or null when tiles can show. */
    public final String findUnavailableReason() {
        // Same order as the status text: licence, consent, load failure; a pending load is not a
        // reason.
        if (!this.mapEnabled || this.offlineMapId != null) {
            return null;
        }
        if (!AppSupport.isLicenseFormatValid()) {
            return getContext().getString(2131824521);
        }
        if (!RecordSupport.hasConsent(getContext())) {
            return getContext().getString(2131824530);
        }
        if (this.osmMapView != null && this.osmMapView.getTileProvider() instanceof TileProvider
                && "天地图加载失败，请检查网络及应用配置后重试".equals(((TileProvider) this.osmMapView.getTileProvider()).getStatusText())) {
            return getContext().getString(2131824523);
        }
        return null;
    }

    // The names the screens call these operations by.
    public final void reloadTiles() { retryTileLoading(); }
    public final void pause() { pauseMap(); }
    public final void resume() { resumeMap(); }
    public final void onPause() { pauseMap(); }
    public final void onResume() { resumeMap(); }
    public final void release() { destroyMap(); }
    public final void releaseMap() { destroyMap(); }
    public final String statusMessage() { return getMapStatusText(); }
    public final boolean hasLocationFix() { return this.hasLocationFix; }
    public final void clearLocation() { clearCurrentLocation(); }
    public final void clearLocalRoute() { clearLocalRoutes(); }
    /**
     * Returns true when the map view was rebuilt for a changed account or epoch.
     */
    public final boolean resetTileSource() { return recreateOfflineMapIfChanged(); }
    public final boolean hasPublicLayer() { return hasRouteDetail(); }
    public final boolean hasPosterRoutes() { return !this.posterRoutes.isEmpty(); }
    public final void clearPublicLayer() { clearRouteDetail(); }
    public final void setHotspots(RouteDetail detail, String hotspotId) { showRouteDetail(detail, hotspotId); }
    public final void setPublicRoutes(List routes, Long selectedId) { showPosterRoutes(routes, selectedId); }
    public final void centerMapOn(double lat, double lng) { centerOn(lat, lng); }
    public final void setLivePosition(double lat, double lng) { setCurrentLocation(lat, lng); }
    public final void markUserInteraction() { this.userPanned = true; }
    /**
     * True for any reason findUnavailableReason reports, not only a load failure.
     */
    public final boolean isTiandituError() { return findUnavailableReason() != null; }
    public final void applyInsets() { updateOverlayMargins(); }
    public final void zoomToBounds(double[] bounds) { fitBounds(bounds); }
    public final void stopLoopingAndFree() { destroyMap(); }
}
