/*
 * Describes a callable member. It can be called with positional arguments or a map of named
 * arguments, and it answers queries about parameters, return type, type parameters, visibility and
 * modifiers.
 */
package app.reflect;

import java.util.List;
import java.util.Map;

public interface Invocable extends EntryStore {
	
	Object call(Object... args);
	
	Object callBy(Map args);

	List getParameters();

	ButtonClickListener2 getReturnType();

	List getTypeParameters();

	CharacteristicReadTask getVisibility();
	
	boolean isAbstract();
	
	boolean isFinal();
	
	boolean isOpen();
	
	boolean isSuspend();
}
