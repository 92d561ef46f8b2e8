/*
 * Carries one deferred callback as a Runnable whose kind field picks which of six handlers run()
 * executes: FTMS service-discovery setup for a trainer, journey video rendering and its UI-thread
 * completion, applying a loaded run record, reporting a speech recognition error, and reporting a
 * failed glasses photo. Each handler casts owner and value to the types its kind expects. It uses
 * token as a generation or identity stamp and returns early when the stamp no longer matches the
 * owner's current state, so late results are dropped. Kind 2 renders a video and posts kind 1 with
 * the same token on success, or a DispatchTask on failure.
 */
package app.ble2;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.speech.SpeechRecognizer;
import android.widget.Toast;

import androidx.appcompat.app.e_2;
import androidx.appcompat.app.u_2;
import androidx.core.content.FileProvider;

import app.achievements.WeeklyDraftHolder;
import app.ble.DispatchTask;
import app.coach.MediaExporter;
import app.coach2.CoachUtils;
import app.device.HudSessionManager;
import app.i18n.LanguageStrings;
import app.i18n.LanguageText;
import app.journey.DialogActionListener;
import app.journey.JourneyCache;
import app.map.RecordSupport;
import app.ui.dialog.DialogBuilder;
import app.video.VideoRecord;
import app.video.VideoRenderer;

import com.example.relay_apk.R;
import com.example.relay_apk.db.RunEntity;
import com.example.relay_apk.journey.JourneyFilmActivity;
import com.example.relay_apk.ui.SaveRunActivity;
import com.example.relay_apk.ui.VoiceQueryListener;
import com.example.relay_apk.ui.WorkoutPickerActivity;
import com.qualerix.cxr.link.CXRLink;

import java.io.File;
import java.io.IOException;

public final class CallbackTask implements Runnable {
    /**
     * Branch selector for run(): 0 to 4 pick the matching case, and any other value falls to the
     * glasses photo failure handler.
     */
    public final int kind;
    /**
     * Object the handler acts on; its runtime type must match kind, e.g. a GattCallback for kind 0
     * or a SaveRunActivity for kind 3, or the cast in run() throws ClassCastException.
     */
    public final Object owner;
    /**
     * Stamp compared against owner state: a connection generation, a session token, a run start
     * time in epoch ms, a speech generation or a close count, depending on kind.
     */
    public final long token;
    public final Object value;
    /**
     * Small integer payload: a GATT status, a video length in seconds, a state version, a speech
     * error code or a photo failure code.
     */
    public final int arg;
    /**
     * Used for loaded run results, so kind is fixed at 3.
     */
    public CallbackTask(
        SaveRunActivity owner,
        int arg,
        RunEntity value,
        long token) {
        this.kind = 3;
        this.owner = owner;
        this.arg = arg;
        this.value = value;
        this.token = token;
    }

    /**
     * Generic form; both generic constructors store the same fields and differ only in whether the
     * long or the Object comes second.
     */
    public CallbackTask(
        Object owner,
        long token,
        Object value,
        int arg,
        int kind) {
        this.kind = kind;
        this.owner = owner;
        this.token = token;
        this.value = value;
        this.arg = arg;
    }

    public CallbackTask(
        Object owner,
        Object value,
        long token,
        int arg,
        int kind) {
        this.kind = kind;
        this.owner = owner;
        this.value = value;
        this.token = token;
        this.arg = arg;
    }

    @Override public void run() {
        switch (kind) {
            case 0: {
                // Kind 0 runs after onServicesDiscovered and reaches the trainer through the
                // GattCallback that posted it.
                final TrainerGattClient trainer = ((GattCallback) owner).connection;
                final long generation = token;
                final BluetoothGatt gatt = (BluetoothGatt) value;
                // Drops the result when the GATT or generation is no longer the trainer's current
                // one, or when discovery is no longer in progress, so a late callback from an
                // earlier attempt cannot reconfigure a newer connection.
                if (!TrainerGattClient.isCurrent(trainer, gatt, generation)
                        || !"DISCOVERING".equals(trainer.state)) return;
                final int errorCode = arg;
                if (errorCode != BluetoothGatt.GATT_SUCCESS) {
                    // A failed discovery ends the connection with the status in the reason, e.g.
                    // status 129 gives service_discovery_failed_129.
                    trainer.disconnect(
                        "ERROR", "service_discovery_failed_" + errorCode);
                    return;
                }
                final BluetoothGattService service =
                        gatt.getService(FitnessMachineParser.serviceUuidA);
                final BluetoothGattCharacteristic machineChar = service == null
                        ? null : service.getCharacteristic(trainer.getServiceUuid());
                final BluetoothGattCharacteristic featureChar = service == null
                        ? null : service.getCharacteristic(FitnessMachineParser.serviceUuidB);
                // The data characteristic must support notify and the feature characteristic must
                // support read; if either is missing, the connection ends as incompatible, with a
                // reason chosen by machineKind, where 2 selects the rower wording.
                if (!TrainerGattClient.hasProperty(
                    machineChar, BluetoothGattCharacteristic.PROPERTY_NOTIFY)
                        || !TrainerGattClient.hasProperty(
                    featureChar,
                    BluetoothGattCharacteristic.PROPERTY_READ)) {
                    trainer.disconnect("INCOMPATIBLE",
                        trainer.machineKind == 2
                            ? "required_ftms_rower_profile_missing"
                            : "required_ftms_indoor_bike_profile_missing");
                    return;
                }
                // Publishing the new state before any reads or subscriptions are requested lets
                // observers see SUBSCRIBING while that work is pending.
                trainer.state = "SUBSCRIBING";
                trainer.publishState();
                // The feature read is requested first; the optional range reads follow only when
                // those characteristics advertise read.
                trainer.enqueueRead(featureChar);
                final BluetoothGattCharacteristic minimumChar =
                        service.getCharacteristic(FitnessMachineParser.serviceUuidE);
                final BluetoothGattCharacteristic maximumChar =
                        service.getCharacteristic(FitnessMachineParser.serviceUuidF);
                if (TrainerGattClient.hasProperty(
                    minimumChar, BluetoothGattCharacteristic.PROPERTY_READ)) {
                    trainer.enqueueRead(minimumChar);
                }
                if (TrainerGattClient.hasProperty(
                    maximumChar, BluetoothGattCharacteristic.PROPERTY_READ)) {
                    trainer.enqueueRead(maximumChar);
                }
                // Battery comes from a separate service and is optional, so an absent service or
                // characteristic skips the read without failing setup.
                final BluetoothGattService batteryService =
                        gatt.getService(FitnessMachineParser.serviceUuidJ);
                final BluetoothGattCharacteristic batteryChar = batteryService == null
                        ? null : batteryService.getCharacteristic(FitnessMachineParser.serviceUuidK);
                if (TrainerGattClient.hasProperty(
                    batteryChar, BluetoothGattCharacteristic.PROPERTY_READ)) {
                    trainer.enqueueRead(batteryChar);
                }
                trainer.enableNotifications(machineChar, false, true);
                final BluetoothGattCharacteristic controlChar =
                        service.getCharacteristic(FitnessMachineParser.serviceUuidG);
                final BluetoothGattCharacteristic statusChar =
                        service.getCharacteristic(FitnessMachineParser.serviceUuidH);
                // The control point is set up only when it supports write and indicate and the
                // status characteristic supports notify; otherwise setup continues with data
                // notifications alone.
                if (TrainerGattClient.hasProperty(
                    controlChar, BluetoothGattCharacteristic.PROPERTY_WRITE)
                        && TrainerGattClient.hasProperty(
                        controlChar, BluetoothGattCharacteristic.PROPERTY_INDICATE)
                        && TrainerGattClient.hasProperty(
                        statusChar, BluetoothGattCharacteristic.PROPERTY_NOTIFY)) {
                    // Status is optional; never make it a connection gate.
                    trainer.enableNotifications(statusChar, false, false);
                    trainer.enableNotifications(controlChar, true, false);
                }
                // Starts working through the operations requested above.
                trainer.processQueue();
                return;
            }
            case 1: {
                // Kind 1 runs on the UI thread with the file rendered by kind 2; if the screen has
                // left the foreground or a newer session started, the file is deleted instead of
                // being kept.
                final JourneyFilmActivity activity = (JourneyFilmActivity) owner;
                final long token = this.token;
                final File produced = (File) value;
                final int seconds = arg;
                if (!activity.active || !activity.resumed || !activity.isAlive()
                        || token != activity.sessionToken) {
                    activity.deleteFile(produced);
                    return;
                }
                activity.rendering = false;
                activity.playButton.setEnabled(false);
                final File previous = activity.videoFile;
                // Only one rendered video is kept: the earlier file is deleted before the new one
                // takes its place.
                if (previous != null) activity.deleteFile(previous);
                activity.videoFile = produced;
                activity.shareButton.setEnabled(true);
                activity.playButton.setEnabled(true);
                // The status line shows the video length in seconds between two localized
                // fragments.
                activity.statusView.setText(LanguageStrings.localize(LanguageText.app, "已生成可播放的") + seconds
                        + LanguageStrings.localize(LanguageText.app, "秒照片影片 · 不含位置"));
                // The file is exposed through the app's FileProvider authority, package name plus
                // .fileprovider, with a read grant so an external player can open the content URI.
                Intent play = new Intent(Intent.ACTION_VIEW)
                        .setDataAndType(
                            FileProvider.getUriForFile(
                                activity,
                                activity.getPackageName() + ".fileprovider",
                                activity.videoFile),
                            "video/mp4")
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                DialogBuilder b = new DialogBuilder(activity);
                ((e_2) b.params).d = LanguageStrings.localize(LanguageText.app, "真实影片已生成");
                ((e_2) b.params).f = LanguageStrings.localize(
                        LanguageText.app, "已验证MP4尺寸与时长，可播放或使用下方系统分享。");
                b.setNegativeButton(LanguageStrings.localize(LanguageText.app, "继续预览"), null);
                // The positive button hands the play intent to DialogActionListener; the negative
                // button just closes the dialog.
                b.setPositiveButton(LanguageStrings.localize(LanguageText.app, "打开播放器"),
                        new DialogActionListener(activity, 1, play));
                activity.dialog = b.show();
                return;
            }
            case 2: {
                // Kind 2 renders the journey video and reports through runOnUiThread: kind 1 with
                // the file on success, or a DispatchTask of kind 14 carrying the exception on
                // failure.
                final JourneyFilmActivity activity = (JourneyFilmActivity) owner;
                final long token = this.token;
                final VideoRecord route = (VideoRecord) value;
                final int seconds = arg;
                int frames = JourneyFilmActivity.FRAME_LIMIT;
                File produced = null;
                try {
                    // Cancellation is signalled by throwing, so it takes the same cleanup and
                    // reporting path as any render error.
                    if (!activity.active || !activity.resumed || !activity.isAlive()
                            || token != activity.sessionToken) {
                        throw new IOException("影片生成已取消");
                    }
                    final MediaExporter lock = new MediaExporter(activity, 4);
                    // Each photo path is marked under the cache key before rendering and again
                    // after it, using the same MediaExporter.
                    for (String path : activity.photoPaths) {
                        lock.markFile(activity.cacheKey, path);
                    }
                    final JourneyCache cache = new JourneyCache(activity);
                    // The output file comes from JourneyCache, keyed by cacheKey and the photo
                    // list, with a 16 MiB (16,777,216 byte) figure passed alongside.
                    produced = cache.createCacheFile(
                        activity.cacheKey,
                        activity.photoPaths,
                        ".mp4",
                        16 * 1024 * 1024,
                        activity.journeyStart,
                        activity.capturedAt);
                    // try-with-resources closes the renderer even when the export throws.
                    try (VideoRenderer renderer = new VideoRenderer(
                        route,
                        "photos",
                        seconds,
                        null,
                        u_2.B(route == null ? null : route.mapStyle, null),
                        "map")) {
                        // Output is 540 by 960 pixels for the requested number of seconds; the
                        // WeeklyDraftHolder receives the token, cache and file for the export.
                        CoachUtils.exportShareVideo(
                            produced, 540, 960, seconds, renderer,
                            new WeeklyDraftHolder(
                                activity, token, cache, produced, 5, false));
                    }
                    // The finished file is checked against the same size and length before it is
                    // offered.
                    RecordSupport.verifyVideoFile(produced, 540, 960, seconds);
                    // A cache entry that is no longer current for cacheKey fails the render even
                    // though the file exists.
                    if (!cache.isFresh(produced, activity.cacheKey)) {
                        throw new IOException("影片缓存已撤销");
                    }
                    for (String path : activity.photoPaths) {
                        lock.markFile(activity.cacheKey, path);
                    }
                    activity.runOnUiThread(new CallbackTask(activity, token, produced, seconds, 1));
                } catch (Exception e) {
                    // Any file already created is deleted when rendering fails or is cancelled.
                    if (produced != null) activity.deleteFile(produced);
                    activity.runOnUiThread(new DispatchTask(activity, token, e, 14));
                }
                return;
            }
            case 3: {
                // Kind 3 applies a loaded run; arg must equal the activity's current stateVersion
                // and the session must still be active, otherwise the result is ignored.
                final SaveRunActivity activity = (SaveRunActivity) owner;
                if (arg != activity.stateVersion || !activity.isSessionActive()) return;
                final RunEntity found = (RunEntity) value;
                // The record is accepted only if it has the expected local id and its start time
                // equals token; a null or mismatched record shows the unavailable banner instead.
                if (found != null && found.getLocalId() == activity.localRunId
                        && found.getStartedAtEpochMs() == token) {
                    activity.run = found;
                    activity.updateSyncBanner(found);
                } else {
                    activity.showPostRunBanner(activity.getString(R.string.user_missing),
                        activity.getString(R.string.my_plan_local_unavailable), null);
                }
                return;
            }
            case 4: {
                // Kind 4 reports a speech recognition error; token must match the current speech
                // generation and value must match the sport type still selected, so errors from an
                // earlier listen are dropped.
                final WorkoutPickerActivity activity =
                        ((VoiceQueryListener) owner).activity;
                if (token != activity.speechGeneration || !activity.isSessionValid()) return;
                if (!((String) value).equals(activity.sportType)) return;
                if (activity.voiceStatusView != null) {
                    activity.voiceStatusView.setText(
                        activity.localizedText("not_heard", activity.voiceExamples()));
                }
                // A no-match result only updates the status text; any other error code also shows
                // a toast containing the code.
                if (arg != SpeechRecognizer.ERROR_NO_MATCH) {
                    Toast.makeText(activity, activity.text("voice_error", arg), Toast.LENGTH_SHORT).show();
                }
                return;
            }
            default: {
                // Any other kind reports a failed glasses photo; it acts only if the HUD link is
                // the same instance and closeCount still equals token, so a failure from a
                // replaced or closed link is ignored.
                final HudSessionManager holder = (HudSessionManager) owner;
                final CXRLink finished = (CXRLink) value;
                final long capture = token;
                final int code = arg;
                if (holder.link != finished || holder.closeCount != capture) return;
                // The dialog is dismissed with a message that includes the failure code.
                holder.dismissDialog(
                    "眼镜拍照失败（" + code + "），请重新连接后重试");
            }
        }
    }

}
