/*
 * Cleans up after a dialog is dismissed, with kind choosing how the four untyped fields are read.
 * Kind 0 treats owner as a JourneyActivity and releases preview resources: it stops a VideoView,
 * deletes a file through the activity and recycles a bitmap, each only when present. Any other
 * kind treats owner as a LocationConsentController, the view as its dialog, extra as a key string
 * and the last field as an Activity. A wrong pairing of kind and fields fails with
 * ClassCastException.
 */
package app.journey;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.KeyEvent;
import android.view.View;
import android.widget.VideoView;

import com.example.relay_apk.journey.JourneyActivity;

import app.lock.UpdatePromptManager;
import app.map.LocationConsentController;

import java.io.File;
import java.util.Objects;

public final class DismissListener implements DialogInterface.OnDismissListener {
    // Selects which dialog this instance handles.
    public final int kind;

    public final Object owner;

    public final KeyEvent.Callback view;

    public final Object extra;

    public final Object bitmap;

    public DismissListener(Object owner, KeyEvent.Callback view, Object extra, Object bitmap, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.view = view;
        this.extra = extra;
        this.bitmap = bitmap;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        Object bitmapValue = bitmap;
        Object extraValue = extra;
        KeyEvent.Callback viewCallback = view;
        Object ownerValue = owner;
        switch (kind) {
            case 0:
                {
                    JourneyActivity activity = (JourneyActivity) ownerValue;
                    View view = (View) viewCallback;
                    // instanceof is false for null, so a missing view is skipped.
                    if (view instanceof VideoView) {
                        ((VideoView) view).stopPlayback();
                    }
                    File file = (File) extraValue;
                    if (file != null) {
                        activity.deleteOwnedFile(file);
                    }
                    // The bitmap is recycled last, after playback has stopped and the file has
                    // been deleted.
                    Bitmap bitmap = (Bitmap) bitmapValue;
                    if (bitmap != null) {
                        bitmap.recycle();
                    }
                    break;
                }
            default:
                {
                    LocationConsentController controller = (LocationConsentController) ownerValue;
                    // The listener reacts only if this dismissal belongs to the controller's
                    // current dialog. A listener left over from a replaced dialog does nothing.
                    if (controller.dialog == (androidx.appcompat.app.i) viewCallback) {
                        controller.dialog = null;
                        // The key is rebuilt now and compared with the one captured when the
                        // dialog was built, so consent is set only if the key has not changed in
                        // between. Objects.equals also counts two nulls as equal.
                        String key = controller.buildKey();
                        if (Objects.equals((String) extraValue, key)) {
                            controller.consented = true;
                        }
                        // refresh runs whether or not consent was granted, and only after the
                        // dialog reference is cleared.
                        controller.refresh();
                        Activity activity = (Activity) bitmapValue;
                        UpdatePromptManager.getInstance(activity).onActivityDestroyed(activity);
                    }
                    break;
                }
        }
    }
}
