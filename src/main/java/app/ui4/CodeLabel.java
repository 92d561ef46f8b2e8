package app.ui4;

/**
 * Immutable holder for a code, its label and a selectable flag.
 */
public final class CodeLabel {
    public final String code;
    public final String label;
    public final boolean selectable;

    public CodeLabel(String code, String label, boolean selectable) {
        this.code = code;
        this.label = label;
        this.selectable = selectable;
    }
}
