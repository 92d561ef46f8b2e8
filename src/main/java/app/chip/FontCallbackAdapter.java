/*
 * Routes font-loading results to one of two owners chosen by kind. Kind 0 treats owner as a Chip
 * and, when a typeface arrives, sets its text again and asks for layout and redraw. Any other kind
 * treats owner as an i, sets its d flag and, if e.get() yields an h, refreshes and invalidates it
 * as a ContextHolder. For kind 0 a failure does nothing, while other kinds treat a failure like a
 * freshly loaded font.
 */
package app.chip;

import android.graphics.Typeface;

import com.google.android.material.chip.Chip;
import com.google.android.material.internal.h;
import com.google.android.material.internal.i;

import app.callbacks.AccountActions;

public final class FontCallbackAdapter extends AccountActions {
    /**
     * Owner must match this code or the casts throw ClassCastException: 0 needs a Chip and every
     * other value needs an i.
     */
    public final int kind;
    public final Object owner;

    public FontCallbackAdapter(int kindCode, Object ownerRef) {
        kind = kindCode;
        owner = ownerRef;
    }

    private void noOp(int value) {}

    @Override
    public void onFontRetrieved(Typeface typeface, boolean isFromCache) {
        switch (kind) {
            case 0:
                Chip chip = (Chip) owner;
                // With showText set, the text stored on e is used, otherwise the chip's current
                // text; setting it again before requestLayout and invalidate lets the chip resize
                // and repaint with the new typeface.
                chip.setText(chip.e.showText ? chip.e.text : chip.getText());
                chip.requestLayout();
                chip.invalidate();
                break;
            default:
                // On the i path, a typeface served from cache changes nothing.
                if (!isFromCache) {
                    i adapter = (i) owner;
                    adapter.d = true;
                    h callback = (h) adapter.e.get();
                    // If e.get() returns null, only the d flag is set.
                    if (callback != null) {
                        ContextHolder ctxHolder = (ContextHolder) callback;
                        ctxHolder.updateState();
                        ctxHolder.invalidateSelf();
                    }
                }
                break;
        }
    }

    @Override
    public void onFontRetrievalFailed(int errorCode) {
        switch (kind) {
            case 0:
                break;
            default:
                // A failed retrieval still sets d and refreshes, the same as a new font.
                i adapter = (i) owner;
                adapter.d = true;
                h callback = (h) adapter.e.get();
                if (callback != null) {
                    ContextHolder ctxHolder = (ContextHolder) callback;
                    ctxHolder.updateState();
                    ctxHolder.invalidateSelf();
                }
                break;
        }
    }
}
