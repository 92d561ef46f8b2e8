package com.example.relay_apk.ui;

/** A notice the run screen shows about the route or the recording, with its details. */
public final class RunNotice {
    public final Object text;
    public final String detail;
    public final boolean active;

    public RunNotice(Object text, String detail, boolean active) {
        this.text = text;
        this.detail = detail;
        this.active = active;
    }
}
