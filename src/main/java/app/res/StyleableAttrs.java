package app.res;

/** Attribute sets read from styles. */
public final class StyleableAttrs {
    private StyleableAttrs() {
    }

    /** A text appearance's letter spacing (0), android:lineHeight (1) and lineHeight (2). */
    public static final int[] TEXT_APPEARANCE = com.google.android.material.R.styleable.MaterialTextAppearance;
}
