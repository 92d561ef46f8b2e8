package app.protobuf;

/** An enum value written to the wire as its fixed integer code. */
public interface CodedEnum {
    int getCode();
}
