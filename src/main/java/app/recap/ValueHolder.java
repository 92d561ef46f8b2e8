package app.recap;

import app.jalvenor.StrokeModel;

/** Holds the model that a StrokeModel resolves to for a flag. */
public final class ValueHolder {
    public final StrokeModel value;

    public ValueHolder(StrokeModel model, boolean flag) {
        // Resolved once at construction. A null model throws here.
        this.value = model.resolve(flag);
    }
}
