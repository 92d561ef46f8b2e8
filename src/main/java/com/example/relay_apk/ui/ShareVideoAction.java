/*
 * Runs one UI action on a ShareVideoActivity, chosen by action. The actions stop or toggle
 * playback, start an export through the view model, or switch mode, background, zoom cap or the
 * exportStarted flag. Any other value loads the run or launches the video render. Setting changes
 * write the view model's fields and then call restartPlayback. The render path reads the view
 * model, publishes an ExportState to its LiveData and hands a ShareVideoTask to its executor.
 */
package com.example.relay_apk.ui;

import android.content.Intent;

import app.backup.AppUtils;
import app.video.ExportState;
import app.video.MapExportViewModel;
import app.video.ShareVideoTask;
import app.video.VideoRecord;

/** Runnable action over a ShareVideoActivity. */
public final class ShareVideoAction implements Runnable {
    public final int action;
    public final ShareVideoActivity activity;
    public ShareVideoAction(ShareVideoActivity activity, int action) { this.action = action; this.activity = activity; }

    @Override
    public final void run() {
        // nextState stays 3 when the mode and map type form a book-map pair, and becomes 4
        // otherwise. Only the render branch uses it.
        int nextState = 3;
        switch (action) {
        case 0: {
            activity.videoView.stopPlayback();
        activity.videoFile = null;
        activity.viewModel.reportCompletion();
            return;
        }
        case 1: {
            // Cases 1 and 3 start the same export and differ only in the output sink's kind, 2
            // versus 5. Both report errors through kind 3.
            MessageSink output = new MessageSink(activity, 2);
        MessageSink error = new MessageSink(activity, 3);
        activity.viewModel.exportVideo(output, error);
            return;
        }
        case 2: {
            if (activity.previewView.playing) {
            activity.previewView.stopPlayback();
        } else {
            activity.previewView.startPlayback();
        }
            return;
        }
        case 3: {
            MessageSink output = new MessageSink(activity, 5);
        MessageSink error = new MessageSink(activity, 3);
        activity.viewModel.exportVideo(output, error);
            return;
        }
        case 4: {
            // Each mode switch is skipped when the view model does not support that mode, which
            // leaves the current mode and preview unchanged.
            if (activity.viewModel.isModeSupported("book")) {
                activity.viewModel.exportMode = "book";
                activity.restartPlayback();
            }
            return;
        }
        case 5: {
            if (activity.viewModel.isModeSupported("flash")) {
                activity.viewModel.exportMode = "flash";
                activity.restartPlayback();
            }
            return;
        }
        case 6: {
            if (activity.viewModel.isModeSupported("photos")) {
                activity.viewModel.exportMode = "photos";
                activity.restartPlayback();
            }
            return;
        }
        case 7: {
            activity.onBackgroundChanged("gps");
            return;
        }
        case 8: {
            activity.onBackgroundChanged("map");
            return;
        }
        case 9: {
            activity.ensureSessionValid();
            return;
        }
        case 10: {
            MapExportViewModel vm = activity.viewModel;
        // Cases 10 and 11 set the zoom cap to 8 or 15 before playback restarts.
        vm.maxZoom = 8;
        activity.restartPlayback();
            return;
        }
        case 11: {
            MapExportViewModel vm = activity.viewModel;
        vm.maxZoom = 15;
        activity.restartPlayback();
            return;
        }
        case 12: {
            MapExportViewModel vm = activity.viewModel;
        // exportStarted decides the frame shape in the render branch. For example, false gives 540
        // by 960 and true gives 960 by 540.
        vm.exportStarted = false;
        activity.restartPlayback();
            return;
        }
        case 13: {
            MapExportViewModel vm = activity.viewModel;
        vm.exportStarted = true;
        activity.restartPlayback();
            return;
        }
        default: {
            final ShareVideoActivity activity = this.activity;
            // With no offlineMap the run is not loaded yet. The temp file and intentHandled are
            // reset, a state-1 message is posted, and the intent is handled again instead of
            // rendering.
            if (activity.viewModel.offlineMap == null) {
                MapExportViewModel vm = activity.viewModel;
                Intent intent = activity.getIntent();
                vm.resetTempFile();
                vm.offlineMap = null;
                vm.intentHandled = false;
                vm.state.setValue(new ExportState(1, 0, "\u6b63\u5728\u8bfb\u53d6\u8fd9\u6b21\u8fd0\u52a8\u2026"));
                vm.handleIntent(intent);
                return;
            }
            MapExportViewModel vm = activity.viewModel;
            if (vm.isModeSupported(vm.exportMode)) {
                vm.prepareMap();
                String mapSourceKey = vm.getMapSourceKey();
                vm.resetTempFile();
                // Each render gets a fresh id from the atomic counter. The view-model fields are
                // copied into locals, so the task's arguments are fixed now even if those fields
                // change later.
                final long requestId = vm.requestCounter.incrementAndGet();
                final String exportMode = vm.exportMode;
                final String mapType = vm.mapType;
                final VideoRecord offlineMap = vm.offlineMap;
                final int maxZoom = vm.maxZoom;
                final int width = vm.exportStarted ? 960 : 540;
                final int height = vm.exportStarted ? 540 : 960;
                final androidx.appcompat.app.u_2 mapSession = vm.mapSession;
                // bookMapPair goes to the task and also picks the published state: 3 with one
                // message when true, 4 with another when false.
                boolean bookMapPair = AppUtils.isBookMapPair(exportMode, mapType);
                androidx.lifecycle.MutableLiveData<ExportState> stateLiveData = vm.state;
                if (!bookMapPair) {
                    nextState = 4;
                }
                stateLiveData.setValue(new ExportState(nextState, 0, bookMapPair ? "\u6b63\u5728\u52a0\u8f7d\u8fd9\u6761\u8f68\u8ff9\u7684\u771f\u5b9e\u5730\u56fe\u2026" : "\u51c6\u5907\u672c\u673a\u7f16\u7801\u2026"));
                ShareVideoTask task = new ShareVideoTask(vm, offlineMap, requestId, bookMapPair, null, mapSourceKey, exportMode, maxZoom, mapSession, mapType, width, height);
                vm.executor.execute(task);
                return;
            }
            // An unsupported mode posts state 6 with an explanatory message and starts no task.
            vm.state.setValue(new ExportState(6, 0, "\u8fd9\u4e2a\u6a21\u677f\u7f3a\u5c11\u672c\u6b21\u8fd0\u52a8\u7684\u6570\u636e\uff0c\u8bf7\u6362\u4e00\u79cd\u8bb2\u6cd5\u3002"));
        }
        }
    }
}
