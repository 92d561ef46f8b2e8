package Q3;

/**
 * Declares no methods of its own, only extending kotlin.Function.
 */
public interface h extends kotlin.Function {}
