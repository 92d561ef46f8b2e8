/*
 * Subtype of FunctionMeta that declares no members of its own.
 */
package app.reflect;

public interface FunctionMetaHolder extends FunctionMeta {
}
