package app.encoders;

import java.util.Map;

/** A named field of an encoded object, with its config objects keyed by their type. */
public final class FieldDescriptor {
    public final String name;
    public final Map annotations;

    public FieldDescriptor(String name, Map annotations) {
        this.name = name;
        this.annotations = annotations;
    }
}
