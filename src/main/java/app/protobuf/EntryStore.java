package app.protobuf;

import speedMps.ValueProvider;

/** A field's protobuf config: its field number on the wire. */
public final class EntryStore implements ContextHolder, ValueProvider {
    public final int fieldNumber;

    public EntryStore(int fieldNumber) {
        this.fieldNumber = fieldNumber;
    }
}
