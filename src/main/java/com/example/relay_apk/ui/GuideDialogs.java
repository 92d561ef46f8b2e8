package com.example.relay_apk.ui;

import android.content.Context;

import app.i18n.LanguageStrings;

/**
 * The activity guide texts and dialogs under the name most screens use; LabelFormatter holds
 * them.
 */
public final class GuideDialogs extends LabelFormatter {
    private GuideDialogs() {
    }

    /** The text in the app's language. */
    public static String localize(Context context, String text) {
        return LanguageStrings.localize(context, text);
    }
}
