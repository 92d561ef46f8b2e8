package app.ui4;

/**
 * Immutable holder for a code, its label and a selectable flag.
 */
public final class CodeLabel {
    public final String code;
    public final String label;
    public final boolean selectable;
    // The same values under the names the screens read them by: the message, its source or state,
    // and whether it is settled.
    public final String title;
    public final String text;
    public final String status;
    public final boolean resolved;
    public final boolean retrieved;

    public CodeLabel(String code, String label, boolean selectable) {
        this.code = code;
        this.label = label;
        this.selectable = selectable;
        this.title = code;
        this.text = code;
        this.status = label;
        this.resolved = selectable;
        this.retrieved = selectable;
    }
}
