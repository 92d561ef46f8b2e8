package androidx.appcompat.widget;

/** A toolbar state under its shrunk name: e is true between its owner's start and stop. */
public class t_2 {
    public boolean e;
}
