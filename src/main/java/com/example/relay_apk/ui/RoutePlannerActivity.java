/*
 * Runs a map screen where the user picks a start point and an end point by tapping, and sees them
 * as pins along with a short summary and a status line. It can fill in the start from the phone's
 * location, after asking for location permission once. Location requests are numbered by requestId
 * and planning requests are versioned through fetchToken. Pause, a sport change or cancelRequest
 * make earlier callbacks stale. On resume, a changed account or session token closes the screen. A
 * changed sport mode clears the points' route state and requests the location again.
 */
package com.example.relay_apk.ui;

import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.achievements.AppSupport;
import app.coach.GuidePlan;
import app.i18n.LanguageStrings;
import app.i18n.LanguageText;
import app.journey.TextJoiner;
import app.dispatch.RelayTask2;
import app.results.ActivityLauncher;
import app.route.FetchToken;
import app.route.Route;
import app.session.SessionManager;
import app.workout.CoachHelpers;

import com.example.relay_apk.R;
import com.example.relay_apk.ui.widget.RouteMapView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class RoutePlannerActivity extends androidx.appcompat.app.l_2 {
    public SessionManager session;
    public String userKey;
    // Tells results of stale planning requests apart from the current one.
    public FetchToken fetchToken;
    public GuidePlan guidePlan;
    public final ExecutorService worker = Executors.newSingleThreadExecutor();
    public RouteMapView mapView;
    public TextView summaryText, statusText;
    public Button startPointButton, endPointButton, planRealButton, saveButton;

    public String sport = "running";
    public double[] startPoint, endPoint;
    public Route route;
    /**
     * startActive starts true, so the first map tap sets the start point.
     */
    public boolean routeFetched, ready, resumed, startActive = true, permissionAsked, planningInFlight;
    // A save of the planned route is running; the planned route was saved.
    public boolean saving, routeSaved;
    // The start was picked by hand; no fix has arrived yet; a location request is out.
    public boolean startPicked, locationMissing = true, locationRequested;
    public long requestId;
    public final ActivityLauncher locationPermissionLauncher = new ActivityLauncher(k(
            new androidx.fragment.app.G_2(3),
            new MultiCallbackHandler(13, this)));

    @Override public final void onCreate(Bundle b) {
        super.onCreate(b);
        session = new SessionManager(this);
        guidePlan = new GuidePlan(this);
        userKey = AppSupport.currentUserKey(session);
        // The token holds the user key and session token from creation; isKeyCurrent compares
        // later sessions against them.
        fetchToken = new FetchToken(userKey, session.getToken());
        okhttp3.OkHttpClient.Builder clientBuilder = new okhttp3.OkHttpClient.Builder();
        TimeUnit unit = TimeUnit.SECONDS;
        // The timeouts are 5s to connect, 12s to read and 18s to write, with redirects and
        // automatic retries turned off.
        clientBuilder.connectTimeout(5L, unit);
        clientBuilder.readTimeout(12L, unit);
        clientBuilder.writeTimeout(18L, unit);
        clientBuilder.followRedirects(false);
        clientBuilder.followSslRedirects(false);
        clientBuilder.retryOnConnectionFailure(false);
        clientBuilder.build();
        sport = CoachHelpers.getCurrentSportMode(this);
        LinearLayout l=RunShareHelper.buildTrainerLayout(this,LanguageStrings.localize(LanguageText.app,"起终点路线规划"));
        summaryText=RunShareHelper.makeTextLine(this,13,"");l.addView(summaryText);
        LinearLayout sel=new LinearLayout(this);
        startPointButton=RunShareHelper.makeButton(this,"",new RoutePlannerTask(this,0));
        endPointButton=RunShareHelper.makeButton(this,"",new RoutePlannerTask(this,1));
        TextJoiner.addWeighted(0,-2,1,sel,startPointButton);TextJoiner.addWeighted(0,-2,1,sel,endPointButton);l.addView(sel);
        // Zero height with weight 1 lets the map fill whatever space the other rows leave.
        mapView=new RouteMapView(this,null);l.addView(mapView,new LinearLayout.LayoutParams(-1,0,1));
        statusText=RunShareHelper.makeTextLine(this,14,"");l.addView(statusText);
        LinearLayout buttons=new LinearLayout(this);
        planRealButton=RunShareHelper.makeButton(this,
            LanguageStrings.localize(LanguageText.app, "规划真实路线"),
            new RoutePlannerTask(this, 2));
        saveButton=RunShareHelper.makeButton(this, LanguageStrings.localize(LanguageText.app,"保存到本地路线"),new RoutePlannerTask(this,3));
        TextJoiner.addWeighted(0,-2,1,buttons,planRealButton);TextJoiner.addWeighted(0,-2,1,buttons,saveButton);l.addView(buttons);
        mapView.setMapTapListener(new RouteWaypointConsumer(this));
        // ready is set only once every view exists, and the three refresh calls need those views.
        ready=true;
        refreshPins();refreshControls();showReadyStatus();
    }

    @Override public final void onResume() {
        super.onResume();resumed=true;mapView.resumeMap();
        // A different user or session token drops any planning and closes the screen rather than
        // show the old user's data.
        if(!isKeyCurrent()){cancelRequest();route=null;finish();return;}
        String currentSport=CoachHelpers.getCurrentSportMode(this);
        if(!currentSport.equals(sport)){
            // Advancing requestId and stopping updates keeps a location fix requested for the old
            // sport from being applied.
            requestId+=1L;GuidePlan plan=guidePlan;if(plan!=null)plan.stopLocationUpdates();sport=currentSport;cancelRequest();route=null;
            routeFetched=false;mapView.setWaypoints(Collections.emptyList());refreshPins();
            refreshControls();showReadyStatus();
            if(resumed&&startPoint==null)fetchLocation();
        }
        refreshControls();if(route==null)showReadyStatus();
        if(startPoint==null&&guidePlan!=null){
            // Permission is asked at most once per screen instance; after that only a hint is
            // shown.
            if(guidePlan.hasLocationPermission())fetchLocation();
            else if(!permissionAsked){permissionAsked=true;if(resumed&&isKeyCurrent())locationPermissionLauncher.launch(new String[]{"android.permission.ACCESS_FINE_LOCATION","android.permission.ACCESS_COARSE_LOCATION"});}
            else statusText.setText(LanguageStrings.localize(LanguageText.app,"定位权限未开启；点击选择起点授权，或返回导入路线文件"));
        }
    }

    @Override public final void onPause() {
        // The requestId bump makes a location callback that arrives after pause stale.
        resumed=false;requestId+=1L;locationRequested=false;if(guidePlan!=null)guidePlan.stopLocationUpdates();
        cancelRequest();if(mapView!=null)mapView.pauseMap();super.onPause();
    }
    @Override public final void onDestroy() {
        cancelRequest();worker.shutdown();
        if(mapView!=null)mapView.releaseMap();super.onDestroy();
    }

    public final void cancelRequest() {
        // Done under the token's lock so the bump does not race other code that locks the same
        // token.
        synchronized(fetchToken){fetchToken.version+=1L;}
        planningInFlight=false;
    }

    public final boolean isKeyCurrent(){
        return fetchToken.matchesKeys(AppSupport.currentUserKey(session), session.getToken());
    }
    /**
     * A result counts only while the screen is resumed and still open, and while its token matches
     * the current user, version and session token.
     */
    public final boolean isRequestCurrent(long token){return resumed&&!isFinishing()&&!isDestroyed()&&fetchToken.isValid(AppSupport.currentUserKey(session),token,session.getToken());}
    public final void refreshControls(){
        String mode=sport;
        int m;
        // Cycling gives 2 and the five foot sports give 1; any other sport throws, so sport must
        // be one of those six values.
        if("cycling".equals(mode))m=2;
        else if("running".equals(mode)||"hiking".equals(mode)||"mountaineering".equals(mode)||"trail_running".equals(mode)||"citywalk".equals(mode))m=1;
        else throw new IllegalArgumentException("unsupported_sport_type");
        TextJoiner.setJoinedText(new StringBuilder(LanguageStrings.localize(LanguageText.app,"腾讯"))
                        .append(m==1?"步行":"骑行").append(LanguageStrings.localize(LanguageText.app,"路网 · ")),
                "mountaineering".equals(sport) || "trail_running".equals(sport) || "hiking".equals(sport) ? LanguageStrings.localize(LanguageText.app,"仅规划已有步行路网；野外线路请返回导入可靠 路线文件。规划时两点位置会发送给腾讯地图。"):LanguageStrings.localize(LanguageText.app,"地图点选起终点。规划时将两点位置发送给腾讯地图；保存后可离线跟线。"),
                summaryText);
        // The "● " marker goes on whichever point the next map tap will set.
        startPointButton.setText((startActive ? "● " : "") + LanguageStrings.localize(LanguageText.app,
                startPoint == null ? "选择起点" : "重选起点"));
        endPointButton.setText((startActive ? "" : "● ") + LanguageStrings.localize(LanguageText.app,
                endPoint == null ? "选择终点" : "重选终点"));
        boolean enabled=isKeyCurrent()&&!planningInFlight;
        startPointButton.setEnabled(enabled);endPointButton.setEnabled(enabled);
        planRealButton.setEnabled(false);
        // Save needs a current session, no planning in flight, a route, and routeFetched false.
        saveButton.setEnabled(enabled&&route!=null&&!routeFetched);
    }

    public final void fetchLocation(){
        if(!resumed||!isKeyCurrent())return;
        GuidePlan plan=guidePlan;
        if(plan==null)return;
        if(!plan.hasLocationPermission()){statusText.setText(LanguageStrings.localize(LanguageText.app,"定位权限未开启；请授权后重试或返回导入路线文件"));return;}
        // For example, requestId 3 becomes 4; that number and the sport at request time go to the
        // callback, so a later bump shows the callback is stale.
        long request=requestId+=1L;
        String requestSport=sport;
        // The loading text is shown only when the map has no fix yet, which avoids flicker when a
        // fix already exists.
        if(!mapView.hasLocationFix)statusText.setText(LanguageStrings.localize(LanguageText.app,"正在获取手机定位…"));
        locationRequested=true;
        guidePlan.requestLocation(new RelayTask2(this,request,requestSport,4));
    }

    public final void refreshPins(){
        // Start comes before end, and either may be missing, so the list holds zero, one or two
        // pins.
        ArrayList<double[]> pins=new ArrayList<>();
        if(startPoint!=null)pins.add(startPoint);
        if(endPoint!=null)pins.add(endPoint);
        mapView.setSelectionPins(pins);
    }

    public final void showReadyStatus(){statusText.setText(R.string.route_planner_field_ready);}

    public final boolean isUiActive(){return resumed&&!isFinishing()&&!isDestroyed();}

    /**
     * Tells which point a map tap sets next; with both points chosen it tells that road planning
     * is not part of this edition (draw or import a route instead).
     */
    public final void refreshHint(){
        String language=LanguageText.resolveLanguage(this);
        // The road hint comes from LanguageText by key in the resolved language and appears only
        // when both points are set and the end is active; in any other state the user is prompted
        // for the point that startActive selects.
        if(startPoint!=null&&endPoint!=null&&!startActive)statusText.setText(LanguageText.text(language,"road_hint"));
        else statusText.setText(LanguageStrings.localize(LanguageText.app,startActive?"点击地图选择起点":"点击地图选择终点"));
    }
}
