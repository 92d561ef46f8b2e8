/*
 * Runs two steps of the preflight route load, chosen by kind. Kind 0 reads the route from
 * RouteStore and hands it to the UI thread through ActionRunnable; any failure instead queues a
 * kind 1 task on the UI thread. Kind 1 cancels the load and, when the request is still current,
 * shows a status message.
 */
package com.example.relay_apk.ui;

import app.route.LocationTracker;
import app.route.Route;
import app.route.RouteStore;
import app.task.ActionRunnable;

public final class PreflightTask implements Runnable {
   public final int kind;
   public final SportPreflightActivity activity;
   public final ShareCardInfo request;

   public PreflightTask(SportPreflightActivity activity, ShareCardInfo request, int kind) {
      this.kind = kind;
      this.activity = activity;
      this.request = request;
   }

   @Override
   public final void run() {
      switch (this.kind) {
         case 0: {
            ShareCardInfo request = this.request;
            String[] titles = SportPreflightActivity.warmupStepTitles;
            SportPreflightActivity activity = this.activity;

            try {
               Route route = RouteStore.create(activity, request.title, null).readRouteAs(request.shareCode, request.subtitle);
               activity.runOnUiThread(new ActionRunnable(activity, request, route, 24));
            } catch (Exception e) {
               activity.runOnUiThread(new PreflightTask(activity, request, 1));
            }
            break;
         }
         default: {
            String[] titles = SportPreflightActivity.warmupStepTitles;
            SportPreflightActivity activity = this.activity;
            ShareCardInfo request = this.request;
            // A request that is no longer current cancels only its own work: through
            // cancelPendingLoad if it is still the active load, otherwise by cancelling its
            // location request when one exists. A current request cancels the pending load and
            // shows a resource status message.
            if (!activity.isLoadCurrent(request)) {
               if (activity.activeLoad == request) {
                  activity.cancelPendingLoad();
               } else {
                  LocationTracker tracker = request.route;
                  if (tracker != null) {
                     tracker.cancelRequest();
                  }
               }
            } else {
               activity.cancelPendingLoad();
               activity.routeStatusView.setText(activity.getString(2131821000));
            }
         }
      }

   }
}
