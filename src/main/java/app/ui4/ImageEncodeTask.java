/*
 * Turns a picked image into a Base64 JPEG for recognition, in two steps. Mode 1 runs on the UI
 * thread: it checks that the request is current and that no recognition is running, sets loaded,
 * shows a localized toast and starts a thread running mode 0 with the same uri, request and
 * generation. Mode 0 decodes and downsizes the image off the UI thread and passes the encoded
 * string, or null on any failure, back through owner.runOnUiThread.
 */
package app.ui4;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;
import android.widget.Toast;

import app.i18n.LanguageStrings;
import app.i18n.LanguageText;
import app.journey.TextJoiner;
import app.session.Account;

import com.example.relay_apk.ui.DispatchRunnable;

import java.io.ByteArrayOutputStream;

public final class ImageEncodeTask implements Runnable {
    public final int mode;
    public final NutritionFragment owner;
    public final Uri uri;
    public final Account request;
    public final long timestamp;
    public ImageEncodeTask(NutritionFragment owner, Uri uri, Account request, long timestamp) {
        this.mode = 0;
        this.owner = owner;
        this.uri = uri;
        this.request = request;
        this.timestamp = timestamp;
    }
    /**
     * Mode 1 constructor. Its argument order differs from the mode 0 one, which takes uri second.
     */
    public ImageEncodeTask(NutritionFragment owner, Account request, long timestamp, Uri uri) {
        this.mode = 1;
        this.owner = owner;
        this.request = request;
        this.timestamp = timestamp;
        this.uri = uri;
    }
    @Override
    public void run() {
        switch (mode) {
            case 0: {
                Uri uri = this.uri;
                NutritionFragment owner = this.owner;
                String encoded = null;

                try {
                    var context = owner.m();
                    if (context != null) {
                        var options = new BitmapFactory.Options();
                        // The first pass fills in only outWidth and outHeight and allocates no
                        // pixels.
                        options.inJustDecodeBounds = true;
                        // The stream is opened again for the second decode because the first pass
                        // has already consumed it.
                        try (var input = context.getContentResolver().openInputStream(uri)) {
                            BitmapFactory.decodeStream(input, null, options);
                        }

                        // Rejects images whose size could not be read and any side above 20000
                        // pixels before allocating a bitmap.
                        if (options.outWidth <= 0 || options.outHeight <= 0 || options.outWidth > 20_000 || options.outHeight > 20_000) {
                            encoded = null;
                        } else {
                            var sampled = new BitmapFactory.Options();
                            sampled.inSampleSize = 1;

                            // Doubles the sample size until the longest side divided by it is at
                            // most 1024. For 4000x3000: 4000/1 and 4000/2 are still above 1024,
                            // 4000/4 is 1000, so the sample size is 4 and the decode is about
                            // 1000x750.
                            while (Math.max(options.outWidth, options.outHeight) / sampled.inSampleSize > 1024) {
                                sampled.inSampleSize *= 2;
                            }

                            Bitmap bitmap;
                            try (var input = context.getContentResolver().openInputStream(uri)) {
                                bitmap = BitmapFactory.decodeStream(input, null, sampled);
                            }

                            if (bitmap != null) {
                                int width = bitmap.getWidth();
                                int height = bitmap.getHeight();
                                var scaledBitmap = bitmap;
                                // Exact fit to 1024 on the longest side after subsampling. At
                                // 1000x750 the scale is min(1, 1.024) = 1, so there is no rescale;
                                // a decode 1100 wide gives a scale of about 0.93.
                                float scale = Math.min((float) 1.0, (float) 1024 / Math.max(width, height));
                                if (scale < 1.0F) {
                                    scaledBitmap = Bitmap.createScaledBitmap(bitmap, Math.round(width * scale), Math.round(height * scale), true);
                                }

                                var output = new ByteArrayOutputStream();
                                scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 80, output);
                                // NO_WRAP yields a single line with no inserted newlines.
                                encoded = Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP);
                            } else {
                                encoded = null;
                            }
                        }
                    } else {
                        encoded = null;
                    }
                } catch (Exception ex) {
                    encoded = null;
                }

                // The result, null on every failure path, is always handed back with action code
                // 14 and the request's generation.
                owner.runOnUiThread(request, timestamp, new DispatchRunnable(owner, encoded, request, timestamp, 14));
                return;
            }
            default:
                NutritionFragment owner = this.owner;
                long requestGeneration = this.timestamp;

                // Returns if the request is stale or loaded is already set, so a second pick while
                // recognition runs starts no second thread.
                if (!owner.isCurrent(requestGeneration, this.request) || owner.loaded) {
                    return;
                }

                NutritionFragment coach = owner;
                if (!coach.isCurrent(requestGeneration, this.request)) {
                    var host = coach.O();
                    TextJoiner.showToast(LanguageText.app, "\u8bf7\u5148\u767b\u5f55", host, Toast.LENGTH_SHORT);
                } else {
                    // Set before the thread starts, so the guard above blocks re-entry at once.
                    coach.loaded = true;
                    var host = coach.O();
                    String hintText = LanguageStrings.localize(LanguageText.app, "\u8bc6\u522b\u4e2d\u2026");
                    Toast.makeText(host, hintText, Toast.LENGTH_SHORT).show();
                    new Thread(new ImageEncodeTask(coach, this.uri, this.request, requestGeneration)).start();
                }

                return;
        }
    }

}
