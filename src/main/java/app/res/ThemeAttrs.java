/*
 * Exposes one shared int array; the final field fixes the reference, not its contents.
 */
package app.res;

public abstract class ThemeAttrs {
    public static final int[] attrIds = new int[]{
            2130904100
    };
}
