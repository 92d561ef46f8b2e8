/*
 * Runs cleanup when a dialog is dismissed, and the mode given at construction picks which cleanup.
 * The three Object fields hold different types in each mode and are cast inside onDismiss. Mode 0
 * passes a LifecycleCallbacks object to the activity and unregisters a preference listener. Every
 * other mode tears down a photo-gallery preview.
 */
package com.example.relay_apk.ui;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.l_2;

public final class ActivityDismissListener2 implements DialogInterface.OnDismissListener {
    public final l_2 activity;
    public final Object firstField;
    public final int mode;
    public final Object otherField;
    public final Object anotherOtherField;

    public ActivityDismissListener2(final l_2 activity, final Object firstField, final Object otherField, final Object oFF, final int mode) {
        this.mode = mode;
        this.activity = activity;
        this.firstField = firstField;
        this.otherField = otherField;
        this.anotherOtherField = oFF;
    }

    @Override
    public final void onDismiss(final DialogInterface dialogInterface) {
        switch (this.mode) {
            default: {
                final RunPhotoGalleryActivity runPhotoGalleryActivity = (RunPhotoGalleryActivity)this.activity;
                // The field is cleared only while it still points at the dismissed dialog, so a
                // newer dialog stored there in the meantime is kept.
                if (runPhotoGalleryActivity.progressDialog == (AlertDialog)this.firstField) {
                    runPhotoGalleryActivity.progressDialog = null;
                }
                // cancelSeq is incremented on every dismissal, whether or not the dialog field
                // matched.
                runPhotoGalleryActivity.cancelSeq++;
                ((ImageView)this.otherField).setImageDrawable(null);
                // The bitmap lives in a one-element array shared with whoever created it. Setting
                // the slot to null after recycling keeps a second dismissal from recycling it
                // again.
                final Bitmap[] array = (Bitmap[])this.anotherOtherField;
                if (array[0] != null) {
                    array[0].recycle();
                    array[0] = null;
                }
                return;
            }
            case 0: {
                this.activity.a_4.f((LifecycleCallbacks)this.firstField);
                ((SharedPreferences)this.otherField).unregisterOnSharedPreferenceChangeListener((PrefsChangeListener)this.anotherOtherField);
                return;
            }
        }
    }
}
