package androidx.recyclerview.widget;

/** A list row's layout parameters under their shrunk name. */
public class M_2 extends RecyclerView.LayoutParams {
    public M_2(int width, int height) {
        super(width, height);
    }
}
