package app.reflect;

/** The visibility of a callable. */
public enum CharacteristicReadTask {
    PUBLIC, PROTECTED, INTERNAL, PRIVATE
}
