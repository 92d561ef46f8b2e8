/*
 * Loads the photos saved for one run off the UI thread, keeps those with both latitude and
 * longitude as coordinate pairs, and passes the results back to the activity on the UI thread. A
 * failed load instead posts an error update for the same index and status view.
 */
package com.example.relay_apk.ui;

import android.view.View;
import android.widget.TextView;

import app.codec.PhotoInfo;
import app.codec.PhotoStore;

import com.example.relay_apk.db.RunEntity;

import java.util.ArrayList;
import java.util.List;

public final class RunRouteLoader implements Runnable {
    public final SaveRunActivity activity;
    public final String routeKey;
    public final RunEntity runEntity;
    public final int index;
    public final TextView statusView;
    public final View container;

    public RunRouteLoader(SaveRunActivity fileTransferServiceJob, String jSONObject, RunEntity runEntity,
                          int i, TextView frameLayout, View view) {
        activity = fileTransferServiceJob;
        routeKey = jSONObject;
        this.runEntity = runEntity;
        index = i;
        statusView = frameLayout;
        container = view;
    }

    /**
     * Meant to run on a worker thread; both outcomes go back to the UI through runOnUiThread.
     */
    @Override
    public final void run() {
        String str = routeKey;
        RunEntity runEntity = this.runEntity;
        int i = index;
        TextView frameLayout = statusView;
        int[] stageTitles = SaveRunActivity.STAGE_TITLE_IDS;
        SaveRunActivity saveRunActivity = activity;
        List<PhotoInfo> points;
        // Photos are looked up by route key, the activity's local run id and the run's start time.
        try {
            points = new PhotoStore(saveRunActivity.getApplicationContext())
                    .listPhotos(str, saveRunActivity.localRunId, runEntity.getStartedAtEpochMs());
        } catch (Exception unused) {
            // Any exception from the store ends the load and posts a failure update built in mode
            // 5 for this index.
            saveRunActivity.runOnUiThread(new DeferredUiTask2(i, 5, saveRunActivity,
                    frameLayout));
            return;
        }
        ArrayList arrayList = new ArrayList();
        // Photos missing either coordinate are left out of the point list but stay in the full
        // photo list passed on.
        for (PhotoInfo point : points) {
            Double latitude = point.latitude;
            if (latitude != null) {
                Double longitude = point.longitude;
                if (longitude != null) {
                    arrayList.add(new double[]{latitude.doubleValue(), longitude.doubleValue()});
                }
            }
        }
        // The UI update receives both the full photo list and the filtered coordinate pairs, plus
        // the container view.
        saveRunActivity.runOnUiThread(new SaveRunUpdater(saveRunActivity, i,
                runEntity, frameLayout, points, arrayList, container));
    }
}
