package app.reflect;

/**
 * Property flags combined with a two-argument Q3.p_2 function type.
 */
public interface PropertyMetaHolder extends PropertyFlags, Q3.p_2 {
}
