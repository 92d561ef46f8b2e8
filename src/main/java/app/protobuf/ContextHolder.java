package app.protobuf;

/** The protobuf config of a field, kept in its descriptor's map under this type. */
public interface ContextHolder {
}
