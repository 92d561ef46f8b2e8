/*
 * Opens a stored URI in whichever app handles ACTION_VIEW when a dialog button is pressed. If the
 * launch fails, a short localized toast is shown instead.
 */
package com.example.relay_apk.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import app.i18n.LanguageStrings;
import app.i18n.LanguageText;

/**
 * A dialog button that opens a checked web page. Kind 1: a sports platform's official
 * documentation, from the platforms screen.
 */
public final class OpenUriClickListener implements DialogInterface.OnClickListener {
    public final SportsPlatformsActivity activity;
    public final Uri uri;
    public final int kind;

    public OpenUriClickListener(SportsPlatformsActivity activity, Uri uri, int kind) {
        this.activity = activity;
        this.uri = uri;
        this.kind = kind;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Both dialog and which are ignored. ActivityNotFoundException, thrown when no app can
        // view the URI, is a RuntimeException, so it ends up in the toast branch.
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (RuntimeException e) {
            Toast.makeText(activity, LanguageStrings.localize(LanguageText.app, "无法打开说明页面"), Toast.LENGTH_SHORT).show();
        }
    }
}
