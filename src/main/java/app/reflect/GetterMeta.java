package app.reflect;

/**
 * Function description that can also be invoked as a one-argument Q3.l_2.
 */
public interface GetterMeta extends FunctionMetaHolder, Q3.l_2 {
}
