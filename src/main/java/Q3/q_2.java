package Q3;

/**
 * Adds a single three-argument method returning Object to kotlin.Function.
 */
public interface q_2 extends kotlin.Function {
    Object a(Object p0, Object p1, Object p2);
}
