package app.reflect;

/**
 * A Setter that can also be invoked as a two-argument Function2.
 */
public interface PropertySetter extends Setter, kotlin.jvm.functions.Function2<Object, Object, Object> {
}
