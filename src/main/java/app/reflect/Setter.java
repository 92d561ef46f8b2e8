package app.reflect;

/** The setter of a mutable property. */
public interface Setter extends Invocable {
}
