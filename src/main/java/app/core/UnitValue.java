package app.core;

/** The single "no value" result an Action returns. */
public final class UnitValue {
    public static final UnitValue INSTANCE = new UnitValue();

    private UnitValue() {}

    @Override
    public String toString() { return "kotlin.Unit"; }
}
