package Q3;

/**
 * Declares no methods of its own, only extending C3.a_2.
 */
public interface i extends C3.a_2 {}
