package app.callbacks;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.util.Base64;

import androidx.activity.result.ActivityResultCallback;

import app.ui4.CoachChatFragment;
import app.ui4.InputSubmitTask;
import app.ui4.ImageEncodeTask;
import app.ui4.NutritionFragment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * A picked meal photo, read off the UI thread and handed back as Base64 (null when unreadable):
 * kind 22 to the coach chat; kind 23, the nutrition page, has ImageEncodeTask scale and encode it.
 */
public final class ResultDispatcher implements ActivityResultCallback<Uri> {
    public final int kind;
    public final Object owner;

    public ResultDispatcher(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public void onActivityResult(Uri uri) {
        // No pick (the picker was closed) changes nothing.
        if (uri == null) return;
        if (kind == 22) {
            CoachChatFragment chat = (CoachChatFragment) owner;
            Activity host = chat.k();
            if (host == null) return;
            Context context = host.getApplicationContext();
            new Thread(() -> {
                String photo = readBase64(context, uri);
                host.runOnUiThread(new InputSubmitTask(chat, photo, 2));
            }, "coach-meal-photo").start();
        } else {
            NutritionFragment nutrition = (NutritionFragment) owner;
            if (nutrition.k() == null || nutrition.lastProfile == null) return;
            // Scaled to 1024 px and sent as JPEG, read off the UI thread.
            new ImageEncodeTask(nutrition, nutrition.lastProfile, nutrition.pendingId, uri).run();
        }
    }

    /** The whole image as Base64 without line breaks, or null when it cannot be read. */
    public static String readBase64(Context context, Uri uri) {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            if (in == null) return null;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int read;
            while ((read = in.read(chunk)) != -1) out.write(chunk, 0, read);
            return out.size() == 0 ? null : Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
        } catch (Exception e) {
            return null;
        }
    }
}
