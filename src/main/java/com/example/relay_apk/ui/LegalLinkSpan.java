/*
 * Styles a tappable span of text in the login screen and opens a legal page in a viewer app when
 * it is tapped. The mode field picks the page: 0 opens the terms page, and any other value opens
 * the privacy page.
 */
package com.example.relay_apk.ui;

import android.content.Intent;
import android.net.Uri;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.example.relay_apk.R;

public final class LegalLinkSpan extends ClickableSpan {
    public final int mode;
    public final LoginActivity activity;

    public LegalLinkSpan(LoginActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public void onClick(View widget) {
        switch (mode) {
            case 0 -> {
                // ACTION_VIEW passes the URI to whichever installed app handles web links. If no
                // such app exists, startActivity throws ActivityNotFoundException.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/legal/terms"));
                activity.startActivity(intent);
            }
            default -> {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/legal/privacy"));
                activity.startActivity(intent);
            }
        }
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        // Both branches style the text the same way, in the accent blue colour with no underline,
        // so mode changes only the page that opens.
        switch (mode) {
            case 0 -> {
                ds.setColor(activity.getResources().getColor(R.color.accent_blue));
                ds.setUnderlineText(false);
            }
            default -> {
                ds.setColor(activity.getResources().getColor(R.color.accent_blue));
                ds.setUnderlineText(false);
            }
        }
    }
}
