/*
 * Property description that also exposes a setter invocable as Function2.
 */
package app.reflect;

public interface PropertyWithSetter extends PropertyMeta, PropertyFlags {
	
	PropertySetter getSetter();
}
