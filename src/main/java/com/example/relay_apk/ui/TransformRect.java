package com.example.relay_apk.ui;

/**
 * A photo's placement on the share poster: left/top offset and size in canvas pixels, and the
 * scale that produced them.
 */
public final class TransformRect {
    public final double x;
    public final double y;
    public final double width;
    public final double height;
    public final double scale;

    public TransformRect(double x, double y, double width, double height, double scale) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.scale = scale;
    }
}
