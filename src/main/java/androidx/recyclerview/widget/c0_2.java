package androidx.recyclerview.widget;

import android.view.View;

/** A list row holder under its shrunk name; a is the row's view. */
public class c0_2 extends RecyclerView.ViewHolder {
    public final View a;

    public c0_2(View itemView) {
        super(itemView);
        a = itemView;
    }
}
