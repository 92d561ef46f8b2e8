package Q3;

/**
 * Adds a single three-argument method returning Object to C3.a_2.
 */
public interface q_2 extends C3.a_2 {
    Object a(Object p0, Object p1, Object p2);
}
