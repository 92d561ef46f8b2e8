/*
 * A span that opens its stored URL in an app for ACTION_VIEW when clicked. Any exception while
 * starting it, such as no matching app, is swallowed, so the click then does nothing.
 */
package com.example.relay_apk.ui;

import android.content.Intent;
import android.net.Uri;
import android.text.style.ClickableSpan;
import android.view.View;

import androidx.appcompat.app.l_2;

public final class UrlClickableSpan
extends ClickableSpan {
    public final l_2 activity;
    public final String url;

    public UrlClickableSpan(l_2 activity, String string) {
        super();
        this.activity = activity;
        this.url = string;
    }

    @Override
    public final void onClick(View view) {
        try {
            this.activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(this.url)));
            return;
        }
        catch (Exception exception) {
            return;
        }
    }
}
