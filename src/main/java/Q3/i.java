package Q3;

/**
 * Declares no methods of its own, only extending kotlin.Function.
 */
public interface i extends kotlin.Function {}
