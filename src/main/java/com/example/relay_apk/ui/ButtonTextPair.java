/*
 * Immutable holder that pairs a Button with its TextView, so both can be passed or returned
 * together as one value.
 */
package com.example.relay_apk.ui;

import android.widget.Button;
import android.widget.TextView;

public final class ButtonTextPair {

    public final Button button;
    public final TextView textView;

    public ButtonTextPair(Button button, TextView textView) {
        this.button = button;
        this.textView = textView;
    }
}
