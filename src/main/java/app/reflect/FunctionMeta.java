/*
 * Flags that describe a callable function, added on top of Invocable.
 */
package app.reflect;

public interface FunctionMeta extends Invocable, kotlin.Function {
	
	boolean isExternal();
	
	boolean isInfix();
	
	boolean isInline();
	
	boolean isOperator();
	
	@Override
	boolean isSuspend();
}
