/*
 * Displays a full-screen map built from intent extras: a flattened track, a reference route, photo
 * pins, or a locally stored route loaded on a background thread. Before anything is drawn, and
 * again on every resume, ownerMismatchMessage checks that each supplied dataset belongs to the
 * current session's account. A mismatch replaces the map with a status message. With no data at
 * all, it falls back to a recent cached device location or a text hint about location permission.
 * updateLocateButton refreshes the relocate button's card style after these changes, and mapError,
 * showError and fitRoute are small public hooks onto the same check, status display and framing.
 */
package com.example.relay_apk.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import app.achievements.AppSupport;
import app.coach.GuidePlan;
import compat.PermissionHelper;
import app.i18n.LanguageText;
import app.session.SessionManager;
import app.relay.support.ExperienceRenderer;
import app.task.ActionRunnable;
import com.example.relay_apk.R;
import com.example.relay_apk.ui.widget.RouteMapView;

public class FullscreenMapActivity extends Activity {
    public static final int defaultIndex = 0;
    /**
     * Stays null when the layout has no fs_map view, so every use is guarded by a null check.
     */
    public RouteMapView mapView;

    /** Returns the message to show when the passed map data belongs to another account, else null. */
    public final String ownerMismatchMessage() {
        android.content.Intent intent = getIntent();
        SessionManager session = new SessionManager(this);
        double[] track = intent.getDoubleArrayExtra("track_flat");
        if (track != null && track.length >= 4 && !AppSupport.isCurrentUser(session, intent.getStringExtra("track_owner"))) {
            return "账号已切换，请重新打开运动轨迹";
        }
        double[] reference = intent.getDoubleArrayExtra("reference_flat");
        if (reference != null && reference.length >= 4 && !AppSupport.isCurrentUser(session, intent.getStringExtra("reference_owner"))) {
            return "账号已切换，请重新选择路线";
        }
        double[] photos = intent.getDoubleArrayExtra("photo_pins_flat");
        if (photos != null && photos.length >= 2 && !AppSupport.isCurrentUser(session, intent.getStringExtra("photo_owner"))) {
            return "账号已切换，请重新打开本场照片地图";
        }
        if (intent.hasExtra("local_route_id") && !AppSupport.isCurrentUser(session, intent.getStringExtra("local_route_owner"))) {
            return "账号已切换，请重新选择本机路线";
        }
        return null;
    }

    @Override
    public final void attachBaseContext(Context base) {
        super.attachBaseContext(LanguageText.withAppLocale(base));
    }

    /**
     * The card is active only when the map has content and offlineMapId is null after the
     * recreateOfflineMapIfChanged call. Otherwise, including when mapView is null, it is styled
     * inactive.
     */
    public final void updateLocateButton() {
        android.widget.ImageView btn = findViewById(R.id.fs_relocate_btn);
        boolean active = false;
        if (mapView != null && mapView.hasContent) {
            mapView.recreateOfflineMapIfChanged();
            active = mapView.offlineMapId == null;
        }
        ExperienceRenderer.applyCardStyle(btn, active);
    }

    /**
     * Hides the map, deactivates the relocate button and shows the text in fs_status; the map
     * stays hidden until fitRoute makes it visible again.
     */
    public final void showStatus(String text) {
        if (mapView != null) mapView.setVisibility(View.GONE);
        ExperienceRenderer.applyCardStyle(findViewById(R.id.fs_relocate_btn), false);
        android.widget.TextView msg = findViewById(R.id.fs_status);
        msg.setText(text);
        msg.setVisibility(View.VISIBLE);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fullscreen_map);
        mapView = findViewById(R.id.fs_map);
        findViewById(R.id.fs_relocate_btn).setOnClickListener(new ClickDispatcher(2, this));

        String ownerMessage = ownerMismatchMessage();
        if (ownerMessage != null) {
            // Returns before any extras are drawn, so data belonging to another account never
            // reaches the map; showStatus has already set the button style.
            showStatus(ownerMessage);
            return;
        }

        // Track data provided: draw it with km markers
        double[] flat = getIntent().getDoubleArrayExtra("track_flat");
        boolean hasTrack = flat != null && flat.length >= 4;
        if (hasTrack && mapView != null) {
            int[] trackSegments = getIntent().getIntArrayExtra("track_segment_indices");
            java.util.List<double[]> wps = new java.util.ArrayList<>(flat.length / 2);
            // Pairs consecutive doubles into coordinate points, and the bound flat.length - 1
            // drops a trailing odd value. For example, 7 doubles give points from indices (0,1),
            // (2,3) and (4,5).
            for (int i = 0; i < flat.length - 1; i += 2) {
                // Segment indices apply only when there is exactly one per point, flat.length / 2
                // entries. Otherwise every point goes to segment 0; for example, 6 doubles need
                // exactly 3 indices.
                int segmentIndex = trackSegments != null && trackSegments.length == flat.length / 2 ? trackSegments[i / 2] : 0;
                wps.add(new double[]{flat[i], flat[i + 1], segmentIndex});
            }
            // Km markers are turned on only for the recorded track, not for the reference route or
            // pins.
            mapView.setKmMarkers(true);
            mapView.setWaypoints(wps);
        }
        double[] referenceFlat = getIntent().getDoubleArrayExtra("reference_flat");
        boolean hasReference = referenceFlat != null && referenceFlat.length >= 4;
        if (hasReference && mapView != null) {
            int[] referenceSegments = getIntent().getIntArrayExtra("reference_segment_indices");
            java.util.List<double[]> referencePoints = new java.util.ArrayList<>(referenceFlat.length / 2);
            for (int i = 0; i < referenceFlat.length - 1; i += 2) {
                int segmentIndex = referenceSegments != null && referenceSegments.length == referenceFlat.length / 2 ? referenceSegments[i / 2] : 0;
                referencePoints.add(new double[]{referenceFlat[i], referenceFlat[i + 1], segmentIndex});
            }
            // The raw cast holds because referencePoints was created as an ArrayList just above.
            mapView.setReferencePoints((java.util.ArrayList) referencePoints);
        }
        double[] pinFlat = getIntent().getDoubleArrayExtra("photo_pins_flat");
        boolean hasPins = pinFlat != null && pinFlat.length >= 2;
        if (hasPins && mapView != null) {
            java.util.List<double[]> pins = new java.util.ArrayList<>(pinFlat.length / 2);
            for (int i = 0; i < pinFlat.length - 1; i += 2) {
                // Pins carry only two coordinates, with no segment component.
                pins.add(new double[]{pinFlat[i], pinFlat[i + 1]});
            }
            mapView.setPhotoPins(pins);
        }

        // The labeled block lets a shown cached fix break out and skip the status text below,
        // while updateLocateButton after the block still runs.
        locate:
        {
            if (mapView != null && getIntent().hasExtra("local_route_id")) {
                String localRouteId = getIntent().getStringExtra("local_route_id");
                String localRouteOwner = getIntent().getStringExtra("local_route_owner");
                // The local route loads on a thread named fullscreen-local-route, passing owner,
                // id and selector 14 to ActionRunnable, and onCreate does not wait for it. When
                // local_route_id is present, the current-location fallback is skipped even if
                // nothing else was drawn.
                new Thread(new ActionRunnable(this, localRouteOwner, localRouteId, 14), "fullscreen-local-route").start();
            } else if (!hasTrack && !hasReference && !hasPins && mapView != null) {
                // No track: show current location if permitted
                try {
                    // Either fine or coarse permission is enough to try cached locations.
                    if (PermissionHelper.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                            == android.content.pm.PackageManager.PERMISSION_GRANTED
                            || PermissionHelper.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION)
                            == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                        android.location.LocationManager lm =
                                (android.location.LocationManager) getSystemService(android.content.Context.LOCATION_SERVICE);
                        if (lm != null && lm.isLocationEnabled()) {
                            String[] providers = {
                                    android.location.LocationManager.GPS_PROVIDER,
                                    android.location.LocationManager.NETWORK_PROVIDER,
                                    android.location.LocationManager.PASSIVE_PROVIDER
                            };
                            android.location.Location best = null;
                            // Scans GPS, network and passive providers and keeps the acceptable
                            // fix with the newest wall-clock time. An exception inside one
                            // provider skips only that provider.
                            for (String provider : providers) {
                                try {
                                    if (!lm.isProviderEnabled(provider)) continue;
                                    android.location.Location cached = lm.getLastKnownLocation(provider);
                                    if (cached == null) continue;
                                    long age = android.os.SystemClock.elapsedRealtimeNanos()
                                            - cached.getElapsedRealtimeNanos();
                                    // Age uses the elapsed-realtime clock. It rejects fixes older
                                    // than 15 seconds and negative ages, which mean a fix stamped
                                    // after the current clock reading; for example, a fix
                                    // 20_000_000_000 ns old is skipped.
                                    if (age < 0 || age > 15_000_000_000L) continue;
                                    long nowNanos = android.os.SystemClock.elapsedRealtimeNanos();
                                    // Accuracy is passed as NaN when the fix reports none, and the
                                    // current clock is read again so isValidFix sees a fresh time.
                                    boolean acceptable = GuidePlan.isValidFix(
                                            cached.getLatitude(),
                                            cached.getLongitude(),
                                            cached.hasAccuracy() ? cached.getAccuracy() : Float.NaN,
                                            cached.getElapsedRealtimeNanos(),
                                            nowNanos);
                                    if (!acceptable) continue;
                                    // Only a strictly newer time replaces the best fix, so on a
                                    // tie the earlier provider in the list (GPS before network) is
                                    // kept.
                                    if (best == null || cached.getTime() > best.getTime()) {
                                        best = cached;
                                    }
                                } catch (Throwable ignored) {
                                }
                            }
                            if (best != null) {
                                mapView.showMyLocation(best.getLatitude(), best.getLongitude());
                                break locate;
                            }
                        }
                    }
                } catch (Throwable ignored) {
                }
                // Reached whenever no fix was shown: no permission, location disabled, no fresh
                // valid fix, or any thrown error. Permission is rechecked only to choose between
                // the waiting-for-location message and the permission-off message.
                boolean hasPerm =
                        PermissionHelper.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                                == android.content.pm.PackageManager.PERMISSION_GRANTED
                                || PermissionHelper.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION)
                                == android.content.pm.PackageManager.PERMISSION_GRANTED;
                String msg = hasPerm
                        ? "尚无可显示的定位或轨迹 · 等待手机定位"
                        : "定位权限未开启 · 返回运动页后可从设置授权";
                // Unlike showStatus, this leaves the map visible and leaves the button style to
                // updateLocateButton.
                android.widget.TextView statusView = findViewById(R.id.fs_status);
                statusView.setText(msg);
                statusView.setVisibility(View.VISIBLE);
            }
        }
        updateLocateButton();
    }

    /** The owner-mismatch message that a late local route must not be drawn over, or null. */
    public final String mapError() {
        return ownerMismatchMessage();
    }

    public final void showError(String text) {
        showStatus(text);
    }

    /** Frames the reference route just shown. */
    public final void fitRoute() {
        // Makes the map visible again, since showStatus may have hidden it, then fits
        // referencePoints with 40 dp of padding.
        if (mapView == null) return;
        mapView.setVisibility(View.VISIBLE);
        mapView.fitPoints(mapView.dp(40.0f), mapView.referencePoints);
        updateLocateButton();
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Paired with resumeMap in onResume.
        if (mapView != null) mapView.pauseMap();
    }

    @Override
    public final void onResume() {
        super.onResume();
        // A mismatch found on resume shows the message and skips resumeMap and updateLocateButton,
        // so returning to this screen under another account hides the map.
        String ownerMessage = ownerMismatchMessage();
        if (ownerMessage != null) showStatus(ownerMessage);
        else {
            if (mapView != null) mapView.resumeMap();
            updateLocateButton();
        }
    }
}
