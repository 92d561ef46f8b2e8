/*
 * Readable property: its value and delegate for a receiver, plus a getter description.
 */
package app.reflect;

public interface PropertyMeta extends PropertyFlags, kotlin.jvm.functions.Function1 {
	
	Object get(Object receiver);
	
	Object getDelegate(Object receiver);

	GetterMeta getGetter();
}
