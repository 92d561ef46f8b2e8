/*
 * Bundles a target, a token, a payload and a kind into one object that implements several callback
 * interfaces. Each callback casts target and payload to the types that callback needs, and reads
 * token in its own way: as a request id, a drop count, a time offset, a generation or an expected
 * revision. The location, note, device and event-store callbacks check or forward their data to
 * the owning screen or manager. The SQL callback adds to a dropped-event counter. run() saves or
 * deletes a jalvenor file, guarded by a revision check and size limits, and writes through a temp
 * file that is moved into place atomically.
 */
package app.dispatch;

import app.ble.ResultTask;
import app.jaldaren.session.JaldaRenManager;
import app.jaldaren.session.VersionedValue;
import routeProgressM.DropReason;
import app.util.EventStoreAdapter;
import app.util.EventStore;
import app.util.EventCallback;
import app.sync.GuardedSection;
import app.i18n.LanguageText;
import app.relay.Utils;
import app.jalvenor.DrawingPoint;
import app.jalvenor.Jalvenor;
import app.jalvenor.JalvenorOperation;
import app.jalvenor.JalvenorStore;
import app.jalvenor.RevisionConflictException;
import app.route.LocationCallback;
import app.route.LocationSession;
import app.journey.TextJoiner;
import app.coach.TransportContext;
import app.workout.CoachHelpers;
import app.workout.VirtualRunReport;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.widget.TextView;

import com.example.relay_apk.db.RunEntity;
import com.example.relay_apk.ui.DispatchRunnable;
import com.example.relay_apk.ui.IndoorGameResultActivity136;
import com.example.relay_apk.ui.RoutePlannerActivity;
import com.example.relay_apk.ui.RunNoteListener;
import com.garmin.android.connectiq.ConnectIQ;
import com.garmin.android.connectiq.IQDevice;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public final class RelayTask2 implements GuardedSection, EventCallback,
        ConnectIQ.IQDeviceEventListener, RunNoteListener, LocationCallback, JalvenorOperation {

    /**
     * Read only by run(), where 6 selects the save branch and every other value selects the delete
     * branch.
     */
    public final int kind;
    /**
     * Each callback casts this to a different concrete type, so building an instance with the
     * wrong target for the callback that will fire throws ClassCastException.
     */
    public final Object target;

    /**
     * Meaning depends on the callback: request id in onLocation, drop count in apply, time offset
     * in execute, generation in onNoteSaved and onDeviceStatusChanged, expected revision in run.
     */
    public final long token;
    public final Object payload;

    public RelayTask2(Object target, Object payload, long token, int kind) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
        this.token = token;
    }

    /**
     * Same fields as the other constructor; only the order of the token and payload parameters
     * differs.
     */
    public RelayTask2(Object target, long token, Object payload, int kind) {
        this.kind = kind;
        this.target = target;
        this.token = token;
        this.payload = payload;
    }

    @Override
    public void onLocation(Location location, String errorMessage) {
        RoutePlannerActivity owner = (RoutePlannerActivity) this.target;
        long ownerToken = this.token;
        String requestedSportMode = (String) this.payload;
        // A reply to an older request is dropped once the owner has issued a newer requestId.
        if (ownerToken != owner.requestId) return;
        // The reply is also dropped if location is no longer wanted, the UI is inactive, or the
        // sport changed since the request, checked against both owner.sport and the current sport
        // mode.
        if (!owner.locationRequested || !owner.isUiActive()
                || !requestedSportMode.equals(owner.sport)
                || !requestedSportMode.equals(CoachHelpers.getCurrentSportMode(owner))) return;

        // On failure the error text is shown only while the user has not panned the map, and the
        // method returns without touching the start point.
        if (location == null) {
            if (!owner.mapView.userPanned) {
                TextView tv = owner.statusText;
                StringBuilder error = TextJoiner.newBuilder(errorMessage);
                Utils.showAppName(LanguageText.app, "；也可返回导入路线文件", error, tv);
            }
            return;
        }

        // The first fix becomes the start point only if none is set and the user has not picked
        // one. Later fixes just recenter the map, and only while it has not been panned.
        if (owner.startPoint == null && !owner.startPicked) {
            owner.startPoint = new double[]{location.getLatitude(), location.getLongitude()};
            owner.locationMissing = false;
            owner.mapView.centerMapOn(location.getLatitude(), location.getLongitude());
            owner.refreshPins();
            owner.refreshControls();
            owner.showReadyStatus();
        } else if (!owner.mapView.userPanned) {
            owner.mapView.centerMapOn(location.getLatitude(), location.getLongitude());
            owner.refreshPins();
            owner.showReadyStatus();
        }
    }

    @Override
    public Object apply(Object db) {
        SQLiteDatabase sqLiteDatabase = (SQLiteDatabase) db;
        String logSource = (String) this.target;
        int reason = ((DropReason) this.payload).code;
        long dropped = this.token;

        boolean exists;
        // Existence is checked per (log_source, reason) pair, and the cursor is closed in finally
        // even if getCount throws.
        Cursor cursor = sqLiteDatabase.rawQuery(
                "SELECT 1 FROM log_event_dropped WHERE log_source = ? AND reason = ?",
                new String[]{logSource, Integer.toString(reason)});
        try {
            exists = cursor.getCount() > 0;
        } finally {
            cursor.close();
        }

        // A new pair is inserted with the drop count as its starting value, and an existing pair
        // is incremented. For example, a stored 5 plus token 3 gives 8. The long count goes into
        // the SQL text while source and reason stay bound parameters.
        if (!exists) {
            ContentValues contentValues = new ContentValues();
            contentValues.put("log_source", logSource);
            contentValues.put("reason", reason);
            contentValues.put("events_dropped_count", dropped);
            sqLiteDatabase.insert("log_event_dropped", null, contentValues);
        } else {
            sqLiteDatabase.execSQL(
                    "UPDATE log_event_dropped SET events_dropped_count = events_dropped_count + "
                            + dropped
                            + " WHERE log_source = ? AND reason = ?",
                    new String[]{logSource, Integer.toString(reason)});
        }
        return null;
    }

    public void postResults(List list) {
        LocationSession target = (LocationSession) this.target;
        // The stored token, the location payload and the result list are handed to the main thread
        // as a DispatchRunnable of kind 1.
        target.mainHandler.post(new DispatchRunnable(target, token, (Location) payload, list, 1));
    }

    @Override
    public Object execute() {
        RelayTaskRunner target = (RelayTaskRunner) this.target;
        // The stored timestamp is the clock reading plus the token offset, so a clock of 1000 with
        // a token of 250 records 1250.
        long elapsedRealtime = target.clock.getTime() + this.token;
        EventStore store = target.eventStore;
        TransportContext event = (TransportContext) this.payload;
        store.runInTransaction(new EventStoreAdapter(elapsedRealtime, event));
        return null;
    }

    @Override
    public void onNoteSaved(RunEntity savedRun, String savedNotePath) {
        IndoorGameResultActivity136 activity = (IndoorGameResultActivity136) this.target;
        Runnable onReportReady = (Runnable) this.payload;
        // A report is looked up only when the saved run exists and started exactly at the
        // activity's startTime. Otherwise null is passed on.
        VirtualRunReport report = savedRun != null && savedRun.getStartedAtEpochMs() == activity.startTime
                ? CoachHelpers.findStoredGameReport(activity, savedRun) : null;
        long generation = this.token;
        // The generation travels with the result so the UI-thread task can compare it, and
        // onReportReady is passed through unchanged.
        activity.runOnUiThread(new ResultTask(activity, generation, report, onReportReady, 15));
    }

    @Override
    public void onDeviceStatusChanged(IQDevice device, IQDevice.IQDeviceStatus status) {
        JaldaRenManager manager = (JaldaRenManager) this.target;
        long generation = this.token;
        final VersionedValue versionedValue = (VersionedValue) this.payload;
        // Events from a superseded generation are ignored entirely.
        if (!manager.settings.isCurrent(generation)) return;
        device.getFriendlyName();
        status.name();

        // A connected device always has its apps registered, but the listener hears about it only
        // if it is accepted as the primary device for this generation.
        if (status == IQDevice.IQDeviceStatus.CONNECTED) {
            manager.registerDeviceApps(device);
            // If the manager rejects the device as the primary one, the listener is not told.
            if (!manager.selectPrimaryDevice(device, generation)) return;
            manager.notifyDeviceStatus(device, true, versionedValue);
            return;
        }
        // NOT_CONNECTED and UNKNOWN are both treated as a disconnect. Any other status is ignored.
        if (status == IQDevice.IQDeviceStatus.NOT_CONNECTED
                || status == IQDevice.IQDeviceStatus.UNKNOWN) {
            // A disconnect is reported only for the selected device.
            if (manager.settings.isSessionCurrent(String.valueOf(device.getDeviceIdentifier()))) {
                manager.notifyDeviceStatus(device, false, versionedValue);
            }
        }
    }

    @Override public Object run() throws IOException {
        switch (this.kind) {
            case 6: {
                // Save the jalvenor, expecting the stored revision to equal token
                JalvenorStore store = (JalvenorStore) this.target;
                Jalvenor jalvenor = (Jalvenor) this.payload;
                String id = jalvenor.id;
                Path path = store.pathForId(id);
                boolean fileExists = Files.exists(path, LinkOption.NOFOLLOW_LINKS);
                Jalvenor currentJalvenor = fileExists
                        ? JalvenorStore.readJalvenor(path, id) : null;

                long expectedRevision = this.token;
                long newRevision = jalvenor.revision;
                // A token of 0 means create, so it fails if the file exists or the incoming
                // revision is nonzero. Otherwise the stored and incoming revisions must both equal
                // the token. With a token of 4, a stored 4 and incoming 4 pass, while a stored 5
                // fails.
                boolean revisionMismatch = expectedRevision == 0L
                        ? fileExists || newRevision != 0L
                        : currentJalvenor == null
                        || currentJalvenor.revision != expectedRevision
                        || newRevision != expectedRevision;
                if (revisionMismatch) {
                    throw new RevisionConflictException();
                }

                long expected = this.token;
                // Guards the increment below, since MAX_VALUE + 1 would wrap to a negative
                // revision.
                if (expected == Long.MAX_VALUE) {
                    throw new IOException("jalvenor_revision_exhausted");
                }

                long currentTimeMillis = System.currentTimeMillis();
                // The first-save time is kept from the stored copy. The last-modified time never
                // moves backwards: a stored endTime of 2000 with now at 1500 keeps 2000.
                long nextFirstSavedAt = currentJalvenor == null
                        ? currentTimeMillis : currentJalvenor.startTime;
                long nextLastModifiedAt = currentJalvenor == null
                        ? currentTimeMillis : Math.max(currentTimeMillis, currentJalvenor.endTime);
                long nextRevision = expected + 1L;
                byte[] jalvenor2 = jalvenor.png;
                // The png array is cloned so the saved record does not share the caller's mutable
                // array.
                Jalvenor newJalvenor = new Jalvenor(
                        id,
                        jalvenor.title,
                        nextRevision,
                        nextFirstSavedAt,
                        nextLastModifiedAt,
                        jalvenor2 == null ? null : jalvenor2.clone(),
                        jalvenor.width,
                        jalvenor.height,
                        jalvenor.strokes);
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                try (DataOutputStream dos = new DataOutputStream(buffer)) {
                    // Header: magic number and format version
                    dos.writeInt(0x53535242);
                    dos.writeInt(1);
                    String eventId = newJalvenor.id;
                    List newStrokes = newJalvenor.strokes;
                    // After the header come the length-prefixed UTF-8 id and title, then the
                    // revision, the two timestamps, width, height and stroke count, and for each
                    // stroke its point count followed by x,y float pairs.
                    byte[] bytes = eventId.getBytes(StandardCharsets.UTF_8);
                    dos.writeInt(bytes.length);
                    dos.write(bytes);
                    byte[] bytes2 = newJalvenor.title.getBytes(StandardCharsets.UTF_8);
                    dos.writeInt(bytes2.length);
                    dos.write(bytes2);
                    dos.writeLong(newJalvenor.revision);
                    dos.writeLong(newJalvenor.startTime);
                    dos.writeLong(newJalvenor.endTime);
                    dos.writeInt(newJalvenor.width);
                    dos.writeInt(newJalvenor.height);
                    dos.writeInt(newStrokes.size());
                    for (Object strokeObj : newStrokes) {
                        List stroke = (List) strokeObj;
                        dos.writeInt(stroke.size());
                        for (Object pointObj : stroke) {
                            DrawingPoint point = (DrawingPoint) pointObj;
                            dos.writeFloat(point.x);
                            dos.writeFloat(point.y);
                        }
                    }
                    byte[] png = newJalvenor.png;
                    byte[] pngCopy;
                    pngCopy = png != null ? png.clone() : null;
                    // A length of -1 marks an absent png, distinguishing it from an empty array of
                    // length 0.
                    dos.writeInt(pngCopy == null ? -1 : pngCopy.length);
                    if (pngCopy != null) {
                        dos.write(pngCopy);
                    }
                    // The flush makes the buffer hold every byte written so far, so the checksum
                    // covers the whole body. The checksum is then appended and is not itself
                    // hashed.
                    dos.flush();
                    byte[] content = buffer.toByteArray();
                    byte[] checksumBytes = JalvenorStore.sha256(
                            content.length, content);
                    dos.write(checksumBytes);
                }
                // The 10 MiB limit is checked after the stream closes, so it includes the appended
                // checksum.
                if (buffer.size() > 10 * 1024 * 1024) {
                    throw new IOException("jalvenor_file_limit");
                }
                byte[] bytes3 = buffer.toByteArray();
                ArrayList roadbooks = store.listRoadbooks();
                // The total counts the new bytes plus every other stored file. The file being
                // replaced is excluded, so an overwrite is not counted twice. For example, 2 MiB
                // of new bytes plus 250 MiB of others gives 252 MiB, which passes.
                long totalAfterWrite = bytes3.length;
                for (Object jalvenorPathObj : roadbooks) {
                    Path jalvenorPath = (Path) jalvenorPathObj;
                    if (!jalvenorPath.equals(path)) {
                        totalAfterWrite += JalvenorStore.checkFileSize(jalvenorPath);
                    }
                }
                // The 100-file limit only blocks creating a new jalvenor. Overwriting one is still
                // allowed at 100. The total size across roadbooks may not exceed 256 MiB.
                boolean exceedsFileLimit = !fileExists && roadbooks.size() >= 100;
                if (exceedsFileLimit
                        || totalAfterWrite > 256L * 1024L * 1024L) {
                    throw new IOException("jalvenor_storage_limit");
                }

                // Write to a temp file first, then move it over the target atomically
                Path tempPath = store.jalvenorDirectory.resolve(
                        "write-" + UUID.randomUUID() + ".tmp");
                try {
                    try (FileChannel channel = FileChannel.open(tempPath,
                            StandardOpenOption.CREATE_NEW,
                            StandardOpenOption.WRITE,
                            LinkOption.NOFOLLOW_LINKS)) {
                        ByteBuffer buffer2 = ByteBuffer.wrap(bytes3);
                        // A single write call may not drain the buffer, hence the loop.
                        // force(true) syncs content and metadata before the move makes the file
                        // visible.
                        while (buffer2.hasRemaining()) {
                            channel.write(buffer2);
                        }
                        channel.force(true);
                    }
                    // The directories, and the target if it exists, are re-checked after the slow
                    // write and immediately before the move.
                    JalvenorStore.requireSafePath(store.directory);
                    JalvenorStore.requireDirectory(store.directory);
                    JalvenorStore.requireDirectory(store.jalvenorDirectory);
                    if (Files.exists(path, LinkOption.NOFOLLOW_LINKS)) {
                        JalvenorStore.requireRegularFile(path);
                    }
                    // Without atomic move support the save fails with its own error instead of
                    // replacing the file non-atomically.
                    try {
                        Files.move(tempPath, path,
                                StandardCopyOption.ATOMIC_MOVE,
                                StandardCopyOption.REPLACE_EXISTING);
                    } catch (AtomicMoveNotSupportedException e) {
                        throw new IOException(
                                "jalvenor_atomic_write_unavailable", e);
                    }
                } catch (Throwable th) {
                    if (Files.isRegularFile(tempPath, LinkOption.NOFOLLOW_LINKS)) {
                        Files.deleteIfExists(tempPath);
                    }
                    throw th;
                }
                // After a successful move the temp path is normally gone, so this is only a
                // leftover cleanup.
                if (Files.isRegularFile(tempPath, LinkOption.NOFOLLOW_LINKS)) {
                    Files.deleteIfExists(tempPath);
                }
                // The returned record carries the incremented revision, which a later save or
                // delete must pass as its token.
                return newJalvenor;
            }
            default: {
                // Delete the jalvenor if its stored revision equals token
                JalvenorStore store = (JalvenorStore) this.target;
                String id = (String) this.payload;
                Path path = store.pathForId(id);
                // A missing file and a stored revision different from the token both raise
                // RevisionConflictException, so a delete only succeeds against the exact revision
                // the caller last saw.
                if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS)) {
                    throw new RevisionConflictException();
                }
                if (JalvenorStore.readJalvenor(path, id).revision != this.token) {
                    throw new RevisionConflictException();
                }
                Files.delete(path);
                return null;
            }
        }
    }
}
