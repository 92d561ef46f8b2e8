/*
 * Shows the signed-in account's locally stored run photos in a two-column grid, limited to one run
 * when a run id and start time are passed in, and saves photos into the shared picture collection.
 * onCreate checks the requested owner, any restored owner and the run parameters against the
 * current account, and finishes on mismatch. onResume rechecks the account and reloads. Loads and
 * saves run on a two-thread executor with values snapshotted on the main thread. insertIntoAlbum
 * writes each photo as pending, verifies it byte for byte, then publishes it and verifies again.
 */
package com.example.relay_apk.ui;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.achievements.AppSupport;
import app.codec.PhotoInfo;
import app.contract.CreateDocumentContract;
import app.i18n.LanguageStrings;
import app.i18n.LanguageText;
import app.journey.TextJoiner;
import app.results.ActivityLauncher;
import app.session.SessionManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class RunPhotoGalleryActivity extends androidx.appcompat.app.l_2 {
    /**
     * Two worker threads serve loads and saves. onDestroy calls shutdownNow, which interrupts
     * running tasks and drops queued ones.
     */
    public final ExecutorService executor = Executors.newFixedThreadPool(2);
    /** Columns of the photo grid. */
    public static final int columnCount = 2;
    public static final int NONE = 0;
    public final PhotoGalleryAdapter photoAdapter = new PhotoGalleryAdapter(this);
    /**
     * Registered on the fpsr_session preferences in onCreate and unregistered in onDestroy.
     */
    public final PrefsChangeListener prefsListener = new PrefsChangeListener(9, this);
    public ActivityLauncher pickPhotoLauncher;
    public String ownerNamespace;
    public long localRunId;
    public long startedAtMs;
    /**
     * requestSeq and cancelSeq only grow. loadLocalPhotos hands the new requestSeq to its task,
     * and each bump makes every earlier value differ from the current one.
     */
    public long requestSeq;
    public long cancelSeq;
    public RecyclerView photoList;
    public TextView statusText;
    public AlertDialog progressDialog;
    public SharedPreferences prefs;
    /**
     * Set when a save starts. saveToAlbum refuses to start another save while it is true.
     */
    public boolean saving;
    public boolean paused;
    public String pendingDocumentPhoto;
    /** The open photo viewer, its generation (a late full-size load for a closed viewer is dropped) and a delete in progress. */
    public androidx.appcompat.app.AppCompatDialog photoDialog;
    public long viewerGeneration;
    public boolean deleting;

    @Override public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The launcher is registered in onCreate, before the activity is started, as
        // registerForActivityResult requires. Results go to MultiCallbackHandler with action 15.
        pickPhotoLauncher = new ActivityLauncher(registerForActivityResult(new CreateDocumentContract("image/jpeg"), new MultiCallbackHandler(15, this)));
        setContentView(2131427377);
        photoList = findViewById(2131231831);
        statusText = findViewById(2131231833);
        findViewById(2131231828).setOnClickListener(new ActionClickListener(8, this::finish));
        photoList.setLayoutManager(new GridLayoutManager(this, columnCount));
        photoList.setAdapter(photoAdapter);
        ownerNamespace = AppSupport.currentUserKey(new SessionManager(this));
        String requestedOwner = getIntent().getStringExtra("owner_namespace");
        long requestedRunId = getIntent().getLongExtra("local_run_id", 0L);
        long requestedStartedAt = getIntent().getLongExtra("started_at_ms", 0L);
        // Without saved state there is nothing to compare. With saved state, the saved owner must
        // equal the current account.
        boolean restoredOwnerMatches = savedInstanceState == null
                || ownerNamespace != null && ownerNamespace.equals(savedInstanceState.getString("gallery_owner_namespace"));
        // Rejects a missing account, an owner extra for another account, a mismatched restored
        // owner, a run id without a start time or the reverse, and negative values. For example,
        // local_run_id 12 with started_at_ms 0 fails the paired check.
        if (ownerNamespace == null || (requestedOwner != null && !requestedOwner.equals(ownerNamespace))
                || !restoredOwnerMatches || (requestedRunId > 0) != (requestedStartedAt > 0)
                || requestedRunId < 0 || requestedStartedAt < 0) {
            statusText.setText(LanguageStrings.localize(LanguageText.app, "当前账号无法查看这些照片"));
            photoList.setVisibility(View.GONE);
            // finish() does not end onCreate, so the return is needed to skip the setup below.
            finish();
            return;
        }
        localRunId = requestedRunId;
        startedAtMs = requestedStartedAt;
        // A document photo that was pending across recreation is restored from saved state.
        if (savedInstanceState != null)
            pendingDocumentPhoto = savedInstanceState.getString("gallery_pending_document_photo");
        ((TextView) findViewById(2131231834)).setText(LanguageStrings.localize(LanguageText.app, localRunId > 0 ? "本场运动照片" : "运动相册"));
        prefs = getSharedPreferences("fpsr_session", MODE_PRIVATE);
        prefs.registerOnSharedPreferenceChangeListener(prefsListener);
    }

    @Override public final void onResume() {
        super.onResume();
        // ownerNamespace is null only when no current user key was found, and in that case
        // onCreate has already called finish.
        if (ownerNamespace == null) return;
        // The account can change while the activity is in the background, so it is rechecked on
        // every resume before loading.
        if (!isSessionValid()) { clearGallery(); return; }
        loadLocalPhotos();
    }

    @Override public final void onSaveInstanceState(Bundle outState) {
        // The owner is saved so that onCreate can reject the restored state if a different account
        // is signed in by then.
        outState.putString("gallery_owner_namespace", ownerNamespace);
        outState.putString("gallery_pending_document_photo", pendingDocumentPhoto);
        super.onSaveInstanceState(outState);
    }

    @Override public final void onDestroy() {
        // Bumping both counters before the shutdown makes every id held by a running task differ
        // from the current one.
        requestSeq++; cancelSeq++;
        if (prefs != null) prefs.unregisterOnSharedPreferenceChangeListener(prefsListener);
        if (progressDialog != null) progressDialog.dismiss();
        // Bitmaps held by grid cells attached right now are released explicitly. Detached cells
        // are not visited here.
        for (int i = 0; i < photoList.getChildCount(); i++) { RecyclerView.ViewHolder holder = photoList.getChildViewHolder(photoList.getChildAt(i)); if (holder instanceof PhotoViewHolder) ((PhotoViewHolder) holder).releaseBitmap(); }
        executor.shutdownNow();
        super.onDestroy();
    }

    public final boolean isSessionValid() {
        return !isFinishing() && !isDestroyed() && AppSupport.isCurrentUser(new SessionManager(this), ownerNamespace);
    }

    public final void clearGallery() {
        // The adapter gets an empty list and the grid is hidden, so nothing from the previous
        // account stays on screen.
        requestSeq++; cancelSeq++; photoAdapter.photos = Collections.emptyList(); photoAdapter.notifyDataSetChanged(); photoList.setVisibility(View.GONE);
        statusText.setText(LanguageStrings.localize(LanguageText.app, "账号已变化，照片已隐藏"));
        if (progressDialog != null) progressDialog.dismiss();
        // The activity stays open while a document photo is pending, and finishes otherwise.
        if (pendingDocumentPhoto == null) finish();
    }

    public static String formatTime(long timeMs, String pattern) {
        // A new SimpleDateFormat is created per call, since instances are not thread-safe.
        // Non-positive times give a fixed unknown-time text.
        return timeMs > 0 ? new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(timeMs)) : "时间未知";
    }

    public final boolean matchesPhoto(PhotoInfo photo) {
        // With no single run selected (localRunId <= 0), any photo of the owner matches. Within a
        // run, both runKey and startedAtMs must equal the requested ones.
        return photo != null && ownerNamespace.equals(photo.ownerId)
                && (localRunId <= 0 || (photo.runKey == localRunId && photo.startedAtMs == startedAtMs));
    }

    public static String buildPhotoFileName(PhotoInfo photo) {
        // The prefix, the run label and a dash go into the builder, and TextJoiner.concat receives
        // it with the photo id and the .jpg suffix.
        return TextJoiner.concat(new StringBuilder("运动大师-运动照片-").append(photo.runLabel).append("-"), photo.photoId, ".jpg");
    }

    public static Bitmap decodeSampledBitmap(int maxSize, byte[] data) {
        if (data == null || data.length == 0) return null;
        // The first pass decodes only the dimensions, so the full image is not allocated just to
        // measure it.
        BitmapFactory.Options bounds = new BitmapFactory.Options(); bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null;
        int sample = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / sample > maxSize) sample *= 2;
        BitmapFactory.Options options = new BitmapFactory.Options(); options.inSampleSize = sample; options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        // Running out of memory while decoding yields null, as do empty data and unreadable
        // dimensions.
        try { return BitmapFactory.decodeByteArray(data, 0, data.length, options); } catch (OutOfMemoryError ignored) { return null; }
    }

    public final void deleteDocumentQuietly(Uri uri) {
        // Any failure, including a document that no longer exists, is swallowed.
        try { DocumentsContract.deleteDocument(getContentResolver(), uri); } catch (Exception ignored) { }
    }

    public final void loadLocalPhotos() {
        // Field values are copied to locals on the main thread, so the background task works with
        // the owner and run as they were when the load started.
        final long requestId = ++requestSeq;
        String ownerId = ownerNamespace;
        long runId = localRunId;
        long startedAt = startedAtMs;
        statusText.setText(LanguageStrings.localize(LanguageText.app, "正在读取本机照片…"));
        executor.execute(new BackgroundLoadRunnable(this, runId, ownerId, startedAt, requestId));
    }

    public final void saveToAlbum(Uri recoveredUri, String recoveredPath) {
        // A recovered document is deleted rather than saved when the account has changed or
        // another save is already running.
        if (!isSessionValid()) { if (recoveredUri != null) deleteDocumentQuietly(recoveredUri); clearGallery(); return; }
        if (saving) { if (recoveredUri != null) deleteDocumentQuietly(recoveredUri); return; }
        saving = true;
        // The current status text is captured and handed to the background task together with the
        // owner and the recovered document.
        String status = statusText.getText().toString();
        statusText.setText(LanguageStrings.localize(LanguageText.app, "正在保存图片…"));
        String ownerId = ownerNamespace;
        executor.execute(new BackgroundTask(this, recoveredUri, ownerId, recoveredPath, status, 5));
    }

    public final Uri insertIntoAlbum(byte[] data, String displayName) throws IOException {
        Uri uri = null;
        try {
            try {
                // 先以 pending 状态写入并回读校验，成功后再公开
                ContentValues values = new ContentValues();
                values.put("_display_name", displayName);
                values.put("mime_type", "image/jpeg");
                values.put("relative_path", "Pictures/运动大师");
                // Writing with is_pending 1 keeps the entry hidden from other apps until it is
                // published below.
                values.put("is_pending", 1);
                uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                if (uri == null) throw new IOException("album_insert_failed");
                writeBytes(uri, data);
                // Verifying while the entry is still pending means a bad write is never published.
                verifyReadback(uri, data);
                ContentValues published = new ContentValues();
                published.put("is_pending", 0);
                if (getContentResolver().update(uri, published, null, null) <= 0) throw new IOException("album_publish_failed");
                // Checked again after publishing, so a failure at this point also removes the
                // entry.
                verifyReadback(uri, data);
                return uri;
            } catch (RuntimeException error) {
                // Runtime failures from the content resolver surface as IOException, so callers
                // handle a single exception type.
                throw new IOException("album_access_failed", error);
            }
        } catch (Throwable error) {
            // Whatever failed, an entry already inserted is deleted before the error is rethrown.
            // A failed delete is ignored, so the original error is the one that propagates.
            if (uri != null) {
                try { getContentResolver().delete(uri, null, null); } catch (Exception ignored) { }
            }
            throw error;
        }
    }

    public final void verifyReadback(Uri uri, byte[] expected) throws IOException {
        try (InputStream saved = getContentResolver().openInputStream(uri)) {
            if (saved == null) throw new IOException("photo_readback_unavailable");
            // Streams the saved content back and compares it with expected one chunk at a time.
            byte[] buffer = new byte[8192]; int offset = 0, read;
            while ((read = saved.read(buffer)) != -1) {
                offset += read;
                // offset counts the bytes read so far. Passing expected.length means the stored
                // file is longer than the data.
                if (offset > expected.length) throw new IOException("photo_readback_length");
                for (int i = 0; i < read; i++)
                    if (buffer[i] != expected[offset - read + i]) throw new IOException("photo_readback_mismatch");
            }
            // Catches a stored file that is shorter than the data.
            if (offset != expected.length) throw new IOException("photo_readback_length");
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options(); bounds.inJustDecodeBounds = true;
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            if (in == null) throw new IOException("photo_decode_unavailable");
            // A second read decodes only the bounds, showing that the stored bytes form an image
            // BitmapFactory can read.
            BitmapFactory.decodeStream(in, null, bounds);
        }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) throw new IOException("photo_decode_failed");
    }

    public final void writeBytes(Uri uri, byte[] data) throws IOException {
        // Mode wt opens for writing and truncates existing content, so leftovers from an earlier
        // write cannot trail the new bytes.
        try (OutputStream out = getContentResolver().openOutputStream(uri, "wt")) {
            if (out == null) throw new IOException("photo_write_unavailable");
            out.write(data); out.flush();
        }
    }

    /**
     * Uses the same rounding as elsewhere: at density 3.0, dp(4.5) is 13.5, rounded to 14.
     */
    public final int dp(float value) { return Math.round(value * getResources().getDisplayMetrics().density); }
}
