package com.huawei.hihealth;

import android.view.View;
import android.widget.TextView;

import app.i18n.LanguageStrings;
import app.i18n.LanguageText;

/**
 * Shows or hides the brand connection guides of the device page and labels the toggle to match.
 * Each run flips the state; the first run, made while building the page, collapses the guides.
 */
public final class i implements Runnable {
    public final Object host;
    public final TextView toggle;
    public final View guides;
    public final int kind;

    public i(Object host, TextView toggle, View guides, int kind) {
        this.host = host;
        this.toggle = toggle;
        this.guides = guides;
        this.kind = kind;
    }

    @Override
    public void run() {
        boolean show = guides.getTag(android.R.id.toggle) == Boolean.FALSE;
        guides.setTag(android.R.id.toggle, show);
        guides.setVisibility(show ? View.VISIBLE : View.GONE);
        toggle.setText(LanguageStrings.localize(LanguageText.app, show ? "收起品牌设备接入指南 ▲" : "品牌手表与设备接入指南 ▼"));
    }
}
