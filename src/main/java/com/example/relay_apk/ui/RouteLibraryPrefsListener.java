/*
 * Reloads the route library when shared preferences change. Kind 0 reacts to a null key or a
 * change to token or user_id. Other kinds ignore the key and reload only when the normalized
 * current sport mode differs from the activity's sport.
 */
package com.example.relay_apk.ui;

import android.content.SharedPreferences;

import app.route.SportType;
import app.workout.CoachHelpers;

import java.util.Objects;

public final class RouteLibraryPrefsListener
    implements SharedPreferences.OnSharedPreferenceChangeListener {
  public final int kind;
  public final RouteLibraryActivity activity;

  public RouteLibraryPrefsListener(RouteLibraryActivity activity, int kind) {
    this.kind = kind;
    this.activity = activity;
  }

  @Override
  public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
    RouteLibraryActivity activity = this.activity;
    if (kind == 0) {

      if (key == null || "token".equals(key) || "user_id".equals(key)) {
        activity.loadRoutes();
      }
    } else if (!Objects.equals(
        activity.sport, SportType.normalizeSport(CoachHelpers.getCurrentSportMode(activity)))) {
      activity.loadRoutes();
    }
  }
}
