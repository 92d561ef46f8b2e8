/*
 * Runs one of three deferred jobs, picked by mode. Mode 1 reads a user-picked activity file from a
 * content URI, checks its name, extension and size, loads it into memory and hands the bytes to
 * the UI thread. Mode 0 either reports a failed save or sends a delete request for the run's
 * server record. Any other mode restarts the HUD when its link and trip still match. The fields
 * are loosely typed and cast per mode, so the constructor used must fit the mode.
 */
package com.example.relay_apk.ui;

import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;
import android.widget.Toast;

import app.coach.CoachErrorHandler;
import app.device.HudSessionManager;
import app.session.Account;
import app.upload.RunUploads;

import com.example.relay_apk.db.RunEntity;
import com.qualerix.cxr.link.CXRLink;

import tianditu.TiandituTileSource;

import app.text.StringFormat;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class SaveRunTask2 implements Runnable {
    public final Object first;
    public final int mode;
    public final Object second;
    public final boolean third;
    public final String fourth;
    public final Object fifth;

    /**
     * Always builds a mode-0 task. b selects the delete path, and s carries the error code that is
     * shown when b is false.
     */
    public SaveRunTask2(final SaveRunActivity activity, final boolean b, final String s,
            final RunEntity runEntity, final Account account) {
        this.mode = 0;
        this.first = activity;
        this.third = b;
        this.fourth = s;
        this.second = runEntity;
        this.fifth = account;
    }

    /**
     * Used for the other modes. Here fifth is a String, while the mode-0 constructor stores an
     * Account in it.
     */
    public SaveRunTask2(final Object first, final Object second, final boolean third,
            final String fourth, final String fifth, final int mode) {
        this.mode = mode;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
        this.fifth = fifth;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 1: {
                final SportsPlatformsActivity sportsPlatformsActivity = (SportsPlatformsActivity)this.first;
                final Uri uri = (Uri)this.second;
                final boolean b = this.third;
                final String s = this.fourth;
                final String s2 = (String)this.fifth;
                final int defaultFlag = SportsPlatformsActivity.defaultFlag;
                try {
                    // The activity is checked before any I/O and again for each chunk read. A
                    // closed screen or a switched session returns without posting anything.
                    if (sportsPlatformsActivity.destroyed || !sportsPlatformsActivity.matchesSession()) {
                        return;
                    }
                    String s3;
                    // Only the display name and size columns are queried. A null cursor or an
                    // empty result becomes an IOException, which the catch below reports.
                    try (final Cursor query = sportsPlatformsActivity.getContentResolver().query(uri, new String[] { "_display_name", "_size" }, (String)null, (String[])null, (String)null)) {
                        if (query == null || !query.moveToFirst()) {
                            throw new IOException("file_metadata_unavailable");
                        }
                        final int columnIndex = query.getColumnIndex("_display_name");
                        final int columnIndex2 = query.getColumnIndex("_size");
                        if (columnIndex >= 0) {
                            s3 = query.getString(columnIndex);
                        }
                        else {
                            s3 = null;
                        }
                        // Files above 5 MiB are rejected.
                        if (columnIndex2 >= 0 && !query.isNull(columnIndex2) && query.getLong(columnIndex2) > 5242880L) {
                            throw new IOException("file_too_large");
                        }
                    }
                    // The name must be at most 255 characters, contain no control characters or
                    // slashes, and end in .fit, .tcx or .gpx in any letter case. For example,
                    // run.GPX passes but a/b.gpx fails.
                    if (s3 == null || s3.length() > 255 || !s3.matches("(?i)[^\\p{Cntrl}/\\\\]+\\.(fit|tcx|gpx)")) {
                        throw new IOException("unsupported_format");
                    }
                    // When b is set the file must also be .fit, so a valid run.gpx yields
                    // fit_required instead of unsupported_format.
                    if (b && (s3.length() > 255 || !s3.matches("(?i)[^\\p{Cntrl}/\\\\]+\\.fit"))) {
                        throw new IOException("fit_required");
                    }
                    final byte[] byteArray;
                    try (final InputStream openInputStream = sportsPlatformsActivity.getContentResolver().openInputStream(uri);
                            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream()) {
                        if (openInputStream == null) {
                            throw new IOException("file_unreadable");
                        }
                        // Bytes are copied in 8192-byte chunks, and the total is checked before
                        // each write. With 5,242,000 bytes buffered, a full 8192-byte chunk makes
                        // 5,250,192, which exceeds 5242880 and aborts.
                        final byte[] array = new byte[8192];
                        while (true) {
                            final int read = openInputStream.read(array);
                            if (read == -1) {
                                break;
                            }
                            // Thread interruption also ends the read quietly, without an error
                            // message.
                            if (sportsPlatformsActivity.destroyed || !sportsPlatformsActivity.matchesSession() || Thread.currentThread().isInterrupted()) {
                                return;
                            }
                            if (byteArrayOutputStream.size() + read > 5242880) {
                                throw new IOException("file_too_large");
                            }
                            byteArrayOutputStream.write(array, 0, read);
                        }
                        byteArray = byteArrayOutputStream.toByteArray();
                    }
                    // A zero-byte file is rejected only after the whole stream has been read.
                    if (byteArray.length == 0) {
                        throw new IOException("empty_file");
                    }
                    // The bytes, file name, s, s2 and b are bundled into one object and handed to
                    // the UI thread.
                    final TiandituTileSource tiandituTileSource = new TiandituTileSource(byteArray, s3, s, s2, (String)null, b);
                    sportsPlatformsActivity.runOnUiThread(new SportsPlatformsTask(sportsPlatformsActivity, tiandituTileSource, 0));
                }
                catch (Exception ex) {
                    // Only IOException messages are passed on as error codes. Any other exception
                    // is reported as file_unreadable.
                    sportsPlatformsActivity.runOnUi(new ActionRunnable3(sportsPlatformsActivity, 7, ex instanceof IOException ? ex.getMessage() : "file_unreadable"));
                }
                return;
            }
            case 0: {
                final int[] stage_TITLE_IDS = SaveRunActivity.STAGE_TITLE_IDS;
                final SaveRunActivity saveRunActivity = (SaveRunActivity)this.first;
                // A task that outlives its session does nothing.
                if (!saveRunActivity.isSessionActive()) {
                    return;
                }
                // A failed save clears the saving flag, refreshes the buttons and shows a long
                // toast: a localized prefix plus a message built from the error code.
                if (!this.third) {
                    saveRunActivity.saving = false;
                    saveRunActivity.updateActionButtons();
                    Toast.makeText(saveRunActivity, saveRunActivity.getString(2131824030) + GuideDialogs.getErrorMessage(saveRunActivity, this.fourth), 1).show();
                    return;
                }
                final RunEntity runEntity = (RunEntity)this.second;
                // The server record is addressed by a client id built from the run's local id and
                // its start time, not by a server id.
                final String buildLocalRunId = RunUploads.buildLocalRunId(runEntity.getLocalId(), runEntity.getStartedAtEpochMs());
                saveRunActivity.api.deleteResource(StringFormat.concat("/runs/by-client-id/", buildLocalRunId), ((Account)this.fifth).id, ((Account)this.fifth).token, new CoachErrorHandler(19, saveRunActivity, (Account)this.fifth, runEntity, false));
                return;
            }
            default: {
                final HudSessionManager hudSessionManager = (HudSessionManager)this.first;
                final CXRLink cxrLink = (CXRLink)this.second;
                final boolean b2 = this.third;
                final String s4 = this.fourth;
                final String s5 = (String)this.fifth;
                // A result for a link that has since been replaced is ignored.
                if (hudSessionManager.link != cxrLink) {
                    return;
                }
                // When b2 is set, the trip values s4 and s5 must still match the stored trip, and
                // data must be available at the current elapsed time.
                if (b2 && (!hudSessionManager.dataStore.matchesTrip(s4, s5) || !hudSessionManager.isDataAvailable(SystemClock.elapsedRealtime()))) {
                    return;
                }
                // The HUD starts only when it is enabled, the link is connected, the view is ready
                // and no custom view is already open.
                if (hudSessionManager.hudState.enabled && hudSessionManager.linkConnected && hudSessionManager.viewReady && !hudSessionManager.customViewOpened) {
                    hudSessionManager.tryStartHud();
                }
                return;
            }
        }
    }
}
