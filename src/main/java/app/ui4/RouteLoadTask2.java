/*
 * Runnable that finishes a route or summary load for one of two fragments, chosen by the
 * constructor. Mode 0 binds a StatsHelper.Summary into a ProfileFragment view, but only if
 * isStillCurrent accepts the captured view, time range, city and sport. Mode 1 reads a Route from
 * RouteStore for the captured city, sport and data key, then hands it with the map and text views
 * to a UiTaskRunnable posted through SportHomeFragment.postIfAttached.
 */
package app.ui4;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import app.data.StatsHelper;
import app.route.Route;
import app.route.RouteStore;

import com.example.relay_apk.ui.UiTaskRunnable;
import com.example.relay_apk.ui.widget.RouteMapView;

/**
 * The same fields hold different types per mode. In mode 0, route is a StatsHelper.Summary and mapView a
 * String. In mode 1, view is a Context and route a TextView. The casts in run must match the
 * constructor used.
 */
public final class RouteLoadTask2 implements Runnable {
	public final int mode;
	public final androidx.fragment.app.Fragment host;
	public final Object view;
	public final long startTime;
	public final long endTime;
	public final String cityKey;
	public final String sportKey;
	public final Object route;
	public final String dataKey;
	public final TextView label;
	public final Object mapView;

	public RouteLoadTask2(ProfileFragment f, View v, long startTime, long endTime, String cityKey, String sportKey, StatsHelper.Summary route, String dataKey, TextView label, String mapView) { this.mode = 0; host = f; this.view = v; this.startTime = startTime; this.endTime = endTime; this.cityKey = cityKey; this.sportKey = sportKey; this.route = route; this.dataKey = dataKey; this.label = label; this.mapView = mapView; }

	public RouteLoadTask2(SportHomeFragment f, Context context, String cityKey, String sportKey, String dataKey, long startTime, long endTime, RouteMapView mapView, TextView label, TextView textView) { this.mode = 1; host = f; view = context; this.cityKey = cityKey; this.sportKey = sportKey; this.dataKey = dataKey; this.startTime = startTime; this.endTime = endTime; this.mapView = mapView; this.label = label; route = textView; }

	@Override
	public final void run() {
		switch (mode) {
			case 0: {
				ProfileFragment f = (ProfileFragment) this.host;
				View view0 = (View) view;
				if (f.isStillCurrent(view0, startTime, endTime, cityKey, sportKey)) {
					StatsHelper.Summary route = (StatsHelper.Summary) this.route;
					String text = (String) this.mapView;
					// The summary is bound only when present and dataKey is null; a missing
					// summary or any dataKey hides a view and appends a string resource to the
					// label text instead.
					if (route != null && dataKey == null) f.bindSummary(view0, route, text);
					else {
						view0.findViewById(2131231388).setVisibility(8);
						label.setText(text + f.getString(2131821182));
					}
				}
				return;
			}

			// Any mode other than 0 takes this path, so the fields must hold the mode 1 types.
			default: {
				Context ctx = (Context) view;

				String city = cityKey;
				String sport = sportKey;
				String dataKey = this.dataKey;
				SportHomeFragment host = (SportHomeFragment) this.host;
				Route route = null;
				try {
					// Any read exception is swallowed and route stays null; the null route is
					// still posted, so the UI task receives it.
					route = RouteStore.create(ctx, city, null).readRouteAs(sport, dataKey);
				} catch (Exception ignored) {}
				RouteMapView mapView = (RouteMapView) this.mapView;
				TextView text = label;
				TextView textView = (TextView) this.route;
				long endTime = this.endTime;
				host.postIfAttached(new UiTaskRunnable(host, endTime, sport, dataKey, route, mapView, text, textView), startTime);
				return;
			}
		}
	}
}
