package com.example.relay_apk.ui;

/** A hint tile of an onboarding page: icon, title and body. */
public final class PageHint {
    public final int iconRes;
    public final int title;
    public final int body;

    public PageHint(int iconRes, int title, int body) {
        this.iconRes = iconRes;
        this.title = title;
        this.body = body;
    }
}
