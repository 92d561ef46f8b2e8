package app.reflect;

/**
 * Property flags combined with a two-argument Function2 function type.
 */
public interface PropertyMetaHolder extends PropertyFlags, kotlin.jvm.functions.Function2<Object, Object, Object> {
}
