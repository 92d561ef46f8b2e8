/*
 * Runs one of several unrelated jobs chosen by kind, each reading target, payload and flag with
 * kind-specific types. The jobs are: saving a gallery photo, loading a note's image for the
 * editor, writing GPX through BitmapUiTask, reporting a cloud-delete result, turning finished
 * glasses audio into a WAV upload for transcription, setting the notification delegate, and
 * showing a watch status. Constructors that take several values pack them into an Object[] in a
 * fixed order, and run() unpacks them by index. Cases 5, 0 and 2 hand their view work back through
 * runOnUiThread. Cases 1 and the default touch views directly.
 */
package com.example.relay_apk.ui;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.ImageDecoder;
import android.os.Binder;
import android.util.Base64;
import android.widget.TextView;
import android.widget.Toast;

import app.achievements.AppSupport;
import app.device.AudioErrorTask;
import app.device.RecordingController;
import app.device.RecordingSession;
import app.dispatch.ActionDispatcher;
import app.i18n.LanguageStrings;
import app.i18n.LanguageText;
import app.journey.TextJoiner;
import app.jalvenor.Jalvenor;
import app.jalvenor.JalvenorStore;
import app.ui4.FitnessDevicesFragment;
import app.ble2.RunGrowthCallback;
import app.workout.RunStartParams;
import app.workout.SpeechRequest;
import app.workout.TranscribeCallback;
import app.workout.VoiceCoachSession;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.Request;
import okhttp3.internal.connection.RealCall;
import compat.ColorResolver;
import tianditu.TiandituTileSource;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import org.json.JSONObject;

public final class BackgroundTask implements Runnable {
    /**
     * Selects the branch in run(): 5, 0, 8, 1, 2 and 3 have their own cases, and every other value
     * falls to the watch-status branch.
     */
    public final int kind;
    /**
     * Cast per kind to the gallery, note editor, run detail activity, u_2 owner, Context or
     * fitness fragment; a target of the wrong type fails with ClassCastException inside run().
     */
    public final Object target;
    public final Object payload;
    /**
     * Per kind, flag means: load the note (0), delete succeeded (1), capture started (2), enable
     * the delegate (3), or wrap the status text (default).
     */
    public final boolean flag;

    public BackgroundTask(int kind, Object target, Object payload, boolean flag) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
        this.flag = flag;
    }

    /** Kind 8: SaveRunActivity writes a record's points as GPX to the document it chose. */
    public BackgroundTask(Object target, Object payload, Object run, Object points, int kind) {
        // The order {payload, run, points} is what case 8 reads back as parts[0], parts[1] and
        // parts[2].
        this(kind, target, new Object[]{payload, run, points}, false);
    }

    /**
     * Fills the same fields as the four-argument constructor with the parameters in another order;
     * it takes a Context target, which is what case 3 casts to.
     */
    public BackgroundTask(Context target, boolean flag, Object payload, int kind) {
        this.kind = kind;
        this.target = target;
        this.flag = flag;
        this.payload = payload;
    }

    /** Kind 5: the run photo gallery saves one photo into a chosen document, or else into the album. */
    public BackgroundTask(RunPhotoGalleryActivity target, android.net.Uri document, String ownerId, String photoId, String status, int kind) {
        // The order {document, ownerId, photoId, status} is what case 5 reads by index; a null
        // document selects the album path.
        this(kind, target, new Object[]{document, ownerId, photoId, status}, false);
    }

    @Override
    public final void run() {
        switch (kind) {
            case 5: {
                RunPhotoGalleryActivity gallery = (RunPhotoGalleryActivity) target;
                Object[] args = (Object[]) payload;
                android.net.Uri document = (android.net.Uri) args[0];
                String status = (String) args[3];
                try {
                    // Looks up by owner id, then photo id; a missing photo or one without image
                    // bytes becomes an IOException, so it takes the same failure path as a failed
                    // write.
                    app.codec.PhotoInfo photo = new app.codec.PhotoStore(gallery).getPhoto((String) args[1], (String) args[2]);
                    if (photo == null || photo.image == null) throw new IOException("photo_missing");
                    android.net.Uri written;
                    if (document != null) {
                        gallery.writeBytes(document, photo.image);
                        // A failed read-back check also lands in the catch below, which deletes
                        // the document it just wrote.
                        gallery.verifyReadback(document, photo.image);
                        written = document;
                    } else {
                        // Without a document, the bytes go to the album under the name from
                        // buildPhotoFileName, and written is whatever Uri insertIntoAlbum returns.
                        written = gallery.insertIntoAlbum(photo.image, RunPhotoGalleryActivity.buildPhotoFileName(photo));
                    }
                    // On success, BitmapUiTask kind 7 gets the written Uri, the chosen document
                    // (null for the album) and the status text captured at construction.
                    gallery.runOnUiThread(new BitmapUiTask(gallery, written, document, status, 7));
                } catch (Exception e) {
                    // A document that was not fully written is removed; the status line comes back.
                    if (document != null) gallery.deleteDocumentQuietly(document);
                    gallery.runOnUiThread(() -> {
                        // Clearing saving lets another save start, and the status line gets back
                        // the text captured before the save.
                        gallery.saving = false;
                        gallery.statusText.setText(status);
                        Toast.makeText(gallery, LanguageStrings.localize(LanguageText.app, "图片保存失败，请重试"), Toast.LENGTH_SHORT).show();
                    });
                }
                return;
            }
            case 0: {
                JalvenorEditorActivity jalvenorEditorActivity = (JalvenorEditorActivity) target;
                boolean loadJalvenor = flag;
                String jalvenorId = (String) payload;
                Bitmap bitmap = null;
                try {
                    // If the session is stale or the editor is destroyed, nothing is posted at
                    // all, not even the failure handler.
                    if (jalvenorEditorActivity.isSessionCurrent() && !jalvenorEditorActivity.destroyed) {
                        // Notes are kept per owner id under "roadbooks" inside the canonical
                        // no-backup files directory.
                        JalvenorStore store = new JalvenorStore(
                                new File(jalvenorEditorActivity.getNoBackupFilesDir().getCanonicalFile(), "roadbooks"),
                                jalvenorEditorActivity.sessionOwnerId);
                        Jalvenor jalvenor;
                        if (loadJalvenor) {
                            // With loadJalvenor false, the note and the bitmap both stay null, and
                            // the UI task is still posted with those nulls.
                            jalvenor = (Jalvenor) store.runLocked(new ActionDispatcher(store, 19, jalvenorId));
                        } else {
                            jalvenor = null;
                        }
                        if (jalvenor != null) {
                            byte[] png = jalvenor.png;
                            if (png != null) {
                                int width = jalvenor.width;
                                int height = jalvenor.height;
                                // Decoding works on a clone of the stored PNG bytes, and the
                                // stored width and height go to SavedPhotoHeaderListener.
                                bitmap = ImageDecoder.decodeBitmap(
                                        ImageDecoder.createSource(ByteBuffer.wrap(png.clone())),
                                        new SavedPhotoHeaderListener(width, height));
                            }
                        }
                        jalvenorEditorActivity.runOnUiThread(
                                new BitmapUiTask(jalvenorEditorActivity, bitmap, store, jalvenor, 0));
                    }
                } catch (IOException | IllegalArgumentException | SecurityException | OutOfMemoryError e) {
                    // The bitmap is non-null only when the failure came after decoding, so it is
                    // recycled instead of leaked.
                    if (bitmap != null) {
                        bitmap.recycle();
                    }
                    // The note stays locked (not loaded); the editor only stops waiting.
                    jalvenorEditorActivity.runOnUiThread(() -> {
                        // The UI callback checks the session again, because it may have changed
                        // between posting and running.
                        if (!jalvenorEditorActivity.ensureSessionValid()) return;
                        jalvenorEditorActivity.busy = false;
                        jalvenorEditorActivity.setStatus(2131824410, false);
                    });
                }
                return;
            }
            case 8: {
                // The save screen's GPX write is BitmapUiTask's kind 8.
                Object[] parts = (Object[]) payload;
                // Runs the GPX write on the current thread instead of posting it.
                new BitmapUiTask(target, parts[0], parts[1], parts[2], 8).run();
                return;
            }
            case 1: {
                RunDetailActivity runDetailActivity = (RunDetailActivity) target;
                if (!runDetailActivity.isSessionAlive()) return;
                runDetailActivity.isCloudDeleting = false;
                // A true flag means the cloud delete succeeded: toast and close the screen.
                // Otherwise the buttons come back and the error is shown.
                if (flag) {
                    Toast.makeText(runDetailActivity, runDetailActivity.getString(2131823943), 0).show();
                    runDetailActivity.finish();
                    return;
                }
                runDetailActivity.refreshButtons();
                TextView statusView = (TextView) runDetailActivity.findViewById(2131231638);
                String label = runDetailActivity.getString(2131824044);
                String detail = (String) payload;
                // A null detail is turned into "" before getErrorMessage, and the result is shown
                // after the fixed label.
                statusView.setText(label + GuideDialogs.getErrorMessage(runDetailActivity, detail == null ? "" : detail));
                Toast.makeText(runDetailActivity, runDetailActivity.getString(2131824131), 1).show();
                return;
            }
            case 2: {
                androidx.appcompat.app.u_2 owner = (androidx.appcompat.app.u_2) target;
                RecordingSession session = (RecordingSession) payload;
                boolean captureStarted = flag;
                // A result for a session the controller no longer treats as current is ignored.
                if (!((RecordingController) owner.c).isCurrent(session)) return;
                if (captureStarted) {
                    // Only the first start signal counts; a repeat, or one after a stop request,
                    // changes nothing.
                    if (!session.started && !session.stopRequested) {
                        session.started = true;
                        // The pending stop task is removed, and an AudioErrorTask is posted for
                        // 8000 ms later and kept on the session.
                        if (session.stopTask != null) ((RecordingController) owner.c).host.mainHandler.removeCallbacks(session.stopTask);
                        AudioErrorTask errorTask = session.errorTask = new AudioErrorTask(owner, session, 0);
                        ((RecordingController) owner.c).host.mainHandler.postDelayed(errorTask, 8000L);
                        TranscribeCallback callback = session.device;
                        VoiceCoachSession voiceSession = callback.controller;
                        // The UI is touched only while the voice session's pending binding is
                        // still this callback; if its request is no longer active, the voice
                        // session is abandoned instead.
                        if (voiceSession.pendingBinding == callback) {
                            if (!voiceSession.isRequestActive(callback.request)) {
                                voiceSession.abandon();
                            } else {
                                RideProgressRenderer screen = callback.screen;
                                if (screen != null) {
                                    SpeechRequest request = (SpeechRequest) screen.holder;
                                    RunActivity activity = (RunActivity) screen.activity;
                                    if (activity.isCurrentVoiceRequest(request)) {
                                        androidx.appcompat.app.i dialog = activity.glassesDialog;
                                        if (dialog != null) {
                                            String message = activity.getString(2131825003);
                                            dialog.setMessage(message);
                                            activity.glassesDialog.h(-1).setEnabled(true);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    return;
                }
                // Capture ended without a stop request: the controller stops the session with a
                // message, and no audio is sent.
                if (!session.stopRequested) {
                    ((RecordingController) owner.c).stop(session, "\u773c\u955c\u5f55\u97f3\u5df2\u4e2d\u65ad\uff0c\u8bf7\u91cd\u8bd5");
                    return;
                }
                RecordingController controller = (RecordingController) owner.c;
                if (!controller.isCurrent(session)) return;
                controller.cancelTasks(session);
                controller.current = null;
                // The controller's current session is cleared and its generation counter moves on
                // before the audio is handled.
                controller.generation += 1L;
                RunGrowthCallback buffer = session.buffer;
                byte[] audio = null;
                synchronized (buffer) {
                    // buffer.flag marks the buffer as consumed; a second pass finds it set and
                    // leaves audio null.
                    if (!buffer.flag) {
                        buffer.flag = true;
                        int length = buffer.count;
                        // A zero or odd byte count gives no WAV, since 16-bit samples need pairs
                        // of bytes.
                        if (length != 0 && length % 2 == 0) {
                            // 44-byte WAV header: 16 kHz, mono, 16-bit PCM
                            ByteBuffer wav = ByteBuffer.allocate(length + 44).order(ByteOrder.LITTLE_ENDIAN);
                            // The RIFF size is the whole file minus 8 bytes: for count 3200 it
                            // holds 3236, and the array is 3244 bytes long.
                            wav.put(new byte[]{'R', 'I', 'F', 'F'}).putInt(buffer.count + 36)
                                    .put(new byte[]{'W', 'A', 'V', 'E', 'f', 'm', 't', ' '})
                                    .putInt(16).putShort((short) 1).putShort((short) 1)
                                    .putInt(16000).putInt(32000).putShort((short) 2)
                                    .putShort((short) 16).put(new byte[]{'d', 'a', 't', 'a'})
                                    .putInt(buffer.count).put((byte[]) buffer.target, 0, buffer.count);
                            audio = wav.array();
                        }
                        // The shared buffer is zeroed and reset whether or not a WAV was built.
                        Arrays.fill((byte[]) buffer.target, (byte) 0);
                        buffer.count = 0;
                    }
                }
                // 3244 is the 44-byte header plus 3200 PCM bytes, which is 0.1 s at 32000 bytes
                // per second. Shorter audio is wiped, and an error is reported only if this
                // callback is still bound.
                if (audio == null || audio.length < 3244) {
                    if (audio != null) {
                        Arrays.fill(audio, (byte) 0);
                    }
                    TranscribeCallback callback = session.device;
                    VoiceCoachSession voiceSession = callback.controller;
                    if (voiceSession.pendingBinding == callback) {
                        voiceSession.pendingBinding = null;
                        voiceSession.clearPendingState();
                        voiceSession.reportError(callback.request, callback.screen, "\u672a\u6536\u5230\u6709\u6548\u773c\u955c\u8bed\u97f3\uff0c\u8bf7\u518d\u8bf4\u4e00\u53e5");
                    }
                    return;
                }
                TranscribeCallback callback = session.device;
                VoiceCoachSession voiceSession = callback.controller;
                TranscribeCallback pending = voiceSession.pendingBinding;
                SpeechRequest request = callback.request;
                // The upload happens only if this callback is still the pending binding and its
                // request is active; otherwise the request is ended and the audio wiped.
                if (pending == callback && voiceSession.isRequestActive(request)) {
                    voiceSession.pendingBinding = null;
                    voiceSession.clearPendingState();
                    RideProgressRenderer screen = callback.screen;
                    if (screen != null) {
                        SpeechRequest shownRequest = (SpeechRequest) screen.holder;
                        RunActivity activity = (RunActivity) screen.activity;
                        if (activity.isCurrentVoiceRequest(shownRequest)) {
                            androidx.appcompat.app.i dialog = activity.glassesDialog;
                            if (dialog != null) {
                                String message = activity.getString(2131825004);
                                dialog.setMessage(message);
                                // This branch calls setEnabled(false) where the start branch
                                // called setEnabled(true).
                                activity.glassesDialog.h(-1).setEnabled(false);
                            }
                        }
                    }
                    RunStartParams listener = callback.settings;
                    try {
                        // The request is checked again, since it may have ended while the dialog
                        // was updated.
                        if (!voiceSession.isRequestActive(request)) {
                            voiceSession.endRequest(request);
                        } else if (audio.length >= 3244 && audio.length <= 256044) {
                            JSONObject object = new JSONObject()
                                    .put("audio_base64", Base64.encodeToString(audio, 2))
                                    .put("audio_format", "wav")
                                    .put("audio_source", "qualerix_glasses")
                                    .put("audio_sharing_confirmed", voiceSession.audioSharingConfirmed);
                            Request.Builder builder = new Request.Builder();
                            builder.url(voiceSession.transcribeUrl);
                            builder.tag(SpeechRequest.class, request);
                            builder.header("Authorization", "Bearer " + request.token);
                            builder.method("POST", RequestBody.create(object.toString(), VoiceCoachSession.JSON_MEDIA_TYPE));
                            Request httpRequest = builder.build();
                            OkHttpClient httpClient = voiceSession.httpClient;
                            (voiceSession.pendingCall = httpClient.newCall(httpRequest))
                                    .enqueue(new TranscribeCallback(voiceSession, request, screen, listener));
                        } else {
                            voiceSession.reportError(request, screen, "glasses_audio_invalid");
                        }
                    } catch (Exception e) {
                        voiceSession.reportError(request, screen, "transcribe_invalid");
                    } finally {
                        // The WAV bytes are zeroed on every outcome of this branch.
                        Arrays.fill(audio, (byte) 0);
                    }
                } else {
                    voiceSession.endRequest(request);
                    Arrays.fill(audio, (byte) 0);
                }
                return;
            }
            case 3: {
                Context context = (Context) target;
                speedSmoothing.Completion completion = (speedSmoothing.Completion) payload;
                try {
                    // Work happens only when the calling uid equals this app's uid; for any other
                    // caller, getPackageName is called and its result discarded.
                    if (Binder.getCallingUid() == context.getApplicationInfo().uid) {
                        SharedPreferences.Editor editor = AppSupport.getFirebaseMessagingPrefs(context).edit();
                        // The initialized flag is saved before the delegate changes, and apply()
                        // writes it asynchronously.
                        editor.putBoolean("proxy_notification_initialized", true);
                        editor.apply();
                        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
                        boolean enable = flag;
                        // Play services posts the proxied notifications as this app's delegate.
                        if (enable) {
                            notificationManager.setNotificationDelegate("com.google.android.gms");
                            return;
                        }
                        // Disabling clears the delegate only while it is Play services, so any
                        // other delegate is left alone.
                        if (!"com.google.android.gms".equals(notificationManager.getNotificationDelegate())) return;
                        notificationManager.setNotificationDelegate(null);
                        return;
                    }
                    context.getPackageName();
                    return;
                }
                finally {
                    // The finally block completes the completion with null on every path,
                    // including the early returns and exceptions.
                    completion.complete(null);
                }
            }
            default: {
                FitnessDevicesFragment fitnessDevicesFragment = (FitnessDevicesFragment) target;
                TiandituTileSource status = (TiandituTileSource) payload;
                boolean wrap = flag;
                // If the fragment is detached or has no status view, the scan result is not stored
                // either.
                if (!fitnessDevicesFragment.isAdded()) return;
                if (fitnessDevicesFragment.appleWatchStatus == null) {
                    return;
                }
                fitnessDevicesFragment.scanResult = status;
                StringBuilder stringBuilder = new StringBuilder(TiandituTileSource.describeStatus((String) status.listener));
                String client = (String) status.client;
                // client and permission must be non-null; an empty client also skips the
                // permission, and an empty permission drops the parentheses.
                if (!client.isEmpty()) {
                    stringBuilder.append("");
                    stringBuilder.append(client);
                    String permission = (String) status.permission;
                    if (!permission.isEmpty()) {
                        stringBuilder.append(" (");
                        stringBuilder.append(permission);
                        stringBuilder.append(")");
                    }
                }
                if (status.closed) {
                    stringBuilder.append("");
                }
                String text = stringBuilder.toString();
                String shownText = wrap ? TextJoiner.wrap(text, "") : text;
                fitnessDevicesFragment.appleWatchStatus.setText(shownText);
                String state = (String) status.listener;
                int color;
                // Example: "REJECTED" gives 2131034227, "READY_FOR_SALE" gives 2131034931, and any
                // state in neither list, such as "WAITING", gives 2131034137.
                if (!state.equals("DEVELOPER_REJECTED") && !state.equals("INVALID_BINARY")
                        && !state.equals("METADATA_REJECTED") && !state.equals("REJECTED")
                        && !state.equals("REMOVED_FROM_SALE")) {
                    String currentState = (String) status.listener;
                    color = !currentState.equals("ACCEPTED") && !currentState.equals("PENDING_APPLE_RELEASE")
                            && !currentState.equals("PENDING_DEVELOPER_RELEASE")
                            && !currentState.equals("READY_FOR_DISTRIBUTION") && !currentState.equals("READY_FOR_SALE")
                            ? 2131034137 : 2131034931;
                } else {
                    color = 2131034227;
                }
                fitnessDevicesFragment.appleWatchStatus.setTextColor(ColorResolver.resolve(fitnessDevicesFragment.requireContext(), color));
                TextView actionView = fitnessDevicesFragment.appleWatchActionBtn;
                // The action button may be absent; in that case only the status text and colour
                // are updated.
                if (actionView == null) return;
                actionView.setText(LanguageStrings.lookup(LanguageText.app, ""));
                return;
            }
        }
    }
}
