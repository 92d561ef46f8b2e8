/*
 * Runs one of two deferred main-shell tasks, picked by the action code. Action 0 refreshes the
 * current sport mode and, for any sport but rowing, preloads routes when a session token exists.
 * It then reselects the current tab. Any other action shows the main shell.
 */
package com.example.relay_apk.ui;

import java.io.IOException;

import app.route.SessionStateHolder;
import app.session.RoutePreloader;
import app.workout.CoachHelpers;

public final class MainShellRunnable implements Runnable {

    public final int action;
    public final MainShellActivity activity;

    public MainShellRunnable(int i, MainShellActivity mainShellActivity) {
        this.action = i;
        this.activity = mainShellActivity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        MainShellActivity mainShellActivity = this.activity;
        switch (this.action) {
            case 0:
                int i = MainShellActivity.DEFAULT_TAB;
                mainShellActivity.getClass();
                String currentSportMode = CoachHelpers.getCurrentSportMode(mainShellActivity);
                mainShellActivity.lastSport = currentSportMode;
                // Rowing skips the route preload, as does a missing token. The sport is still
                // stored in lastSport either way.
                if (!"rowing".equals(currentSportMode)) {
                    String str = mainShellActivity.lastSport;
                    String token = SessionStateHolder.getToken(mainShellActivity);
                    if (token != null) {
                        RoutePreloader preloader = RoutePreloader.INSTANCE;
                        preloader.getClass();
                        try {
                            // The preload is keyed by token and sport. A RuntimeException from it
                            // is swallowed, so the tab below is still reselected.
                            preloader.preload(new app.cache.RouteCacheKey(token, str), false);
                        } catch (RuntimeException e) {
                            // preloading is best effort
                        }
                    }
                }
                mainShellActivity.selectTab(mainShellActivity.selectedTab, false);
                return;
            default:
                int i2 = MainShellActivity.DEFAULT_TAB;
                mainShellActivity.showMainShell();
                return;
        }
    }
}
