/*
 * Given a Context and a Route, returns a copy of the freshest cached platform fix that
 * LocationTracker.isUsableFix accepts. It returns null when fine location permission is missing,
 * location is off, or no provider has such a fix.
 */
package app.route;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import androidx.core.content.PermissionChecker;

import java.util.function.BiFunction;

public final class LastKnownLocationFinder
    implements BiFunction {
        @Override
        public final Object apply(Object contextArg, Object routeArg) {
            Context context = (Context) contextArg;
            Route route = (Route) routeArg;
            Location usableFix = null;
            // 0 is the granted result.
            if (PermissionChecker.checkSelfPermission(context,
                "android.permission.ACCESS_FINE_LOCATION") == 0) {
                LocationManager platformManager =
                    (LocationManager) context.getSystemService("location");
                if (platformManager != null && platformManager.isLocationEnabled()) {
                    // Unlike the live listening in requestFix, this also checks the passive
                    // provider.
                    for (String provider : new String[]{"gps", "network", "passive"}) {
                        // A provider that throws is skipped, and the remaining providers are still
                        // tried.
                        try {
                            if (!platformManager.isProviderEnabled(provider)) continue;
                            Location fix = platformManager.getLastKnownLocation(provider);
                            // && binds tighter than ||, so a candidate must be usable and then be
                            // either newer than the current pick or, at an equal timestamp, report
                            // a smaller accuracy radius.
                            if (LocationTracker.isUsableFix(route, fix) && (usableFix == null ||
                                fix.getElapsedRealtimeNanos() > usableFix.getElapsedRealtimeNanos() ||
                                fix.getElapsedRealtimeNanos() == usableFix.getElapsedRealtimeNanos() &&
                                    fix.getAccuracy() < usableFix.getAccuracy())) {
                                usableFix = new Location(fix);
                            }
                        } catch (SecurityException | IllegalArgumentException ignored) {
                        }
                    }
                }
            }
            return usableFix;
        }
    }
