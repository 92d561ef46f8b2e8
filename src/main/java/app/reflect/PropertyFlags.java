/*
 * Adds const and lateinit flags to an Invocable property description.
 */
package app.reflect;

public interface PropertyFlags extends Invocable {
	
	boolean isConst();
	
	boolean isLateinit();
}
