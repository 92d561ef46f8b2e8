/*
 * An interface that exposes one shared EntryStore instance as the constant defaults.
 */
package app.playservices;

public interface Defaults {
    static final EntryStore defaults = new EntryStore();
}
