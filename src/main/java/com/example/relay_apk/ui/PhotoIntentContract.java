/*
 * Builds the launch intent for a photo contract. createIntent casts its input to a Uri and passes
 * it to Q. Q takes the base contract's intent, adds grant flags and attaches the Uri as raw
 * ClipData. The ClipData label is chosen by variant.
 */
package com.example.relay_apk.ui;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.app.l_2;
import androidx.fragment.app.G_2;

public final class PhotoIntentContract extends G_2 {
    // 0 labels the clip for the route photo test, any other value for a run photo.
    public final int variant;

    public PhotoIntentContract(int variant) {
        super(6);
        this.variant = variant;
    }

    public final Intent Q(Context context, Uri uri) {
        switch (variant) {
            case 0:
                // 3 is FLAG_GRANT_READ_URI_PERMISSION (1) plus FLAG_GRANT_WRITE_URI_PERMISSION
                // (2). Together with the Uri set as ClipData, this lets the receiving app both
                // read and write that Uri.
                Intent mediaIntent = super.createIntent(context, uri).addFlags(3);
                mediaIntent.setClipData(ClipData.newRawUri("route-photo-test", uri));
                return mediaIntent;
        }

        Intent mediaIntent = super.createIntent(context, uri).addFlags(3);
        mediaIntent.setClipData(ClipData.newRawUri("run-photo", uri));
        return mediaIntent;
    }

    @Override
    public final Intent createIntent(Context context, Object input) {
        switch (variant) {
            case 0:
                // An input that is not a Uri fails the cast with ClassCastException.
                return Q(context, (Uri) input);
        }
        return Q(context, (Uri) input);
    }
}
