package app.util;

/** Switch indexes of the shell's tabs (1 home, 2 discover, 3 training, 4 profile): the tab less one. */
public final class EnumOrdinals {
    private EnumOrdinals() {
    }

    public static int ordinal(int tab) {
        return tab - 1;
    }
}
