package app.reflect;

/**
 * A Setter that can also be invoked as a two-argument Q3.p_2.
 */
public interface PropertySetter extends Setter, Q3.p_2 {
}
