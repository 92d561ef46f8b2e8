package com.example.relay_apk.ui;

/** Renderers the live workout canvas can draw an indoor session with. */
public final class CanvasRunView {
    /** The route scene (pickups, overtaking and chasing along a route). */
    public static final String RENDERER_ROUTE = "route";

    private CanvasRunView() {
    }
}
