package app.journey;

import java.util.function.Function;

/** Kind 1: a journey record's media key (the tie-break of a listing); kind 2: a fresh lock monitor for a directory. */
public final class JourneyFunction implements Function<Object, String> {
    public final int kind;

    public JourneyFunction(int kind) {
        this.kind = kind;
    }

    @Override
    public String apply(Object value) {
        if (kind == 1) return ((JourneyRecord) value).key;
        // Kind 12 orders run photos with the same time by their id.
        if (kind == 12) return ((app.codec.PhotoInfo) value).photoId;
        // A new String object: its identity is the monitor of one owner directory.
        return new String((String) value);
    }
}
