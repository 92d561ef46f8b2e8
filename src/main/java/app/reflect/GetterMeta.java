package app.reflect;

/**
 * Function description that can also be invoked as a one-argument Function1.
 */
public interface GetterMeta extends FunctionMetaHolder, kotlin.jvm.functions.Function1 {
}
