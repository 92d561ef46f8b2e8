package androidx.recyclerview.widget;

import android.view.ViewGroup;

/**
 * A list adapter under its shrunk name: a() the item count, d(parent) a new holder, c(holder,
 * position) binds a row, e/f a holder attached to or detached from the window, g a recycled
 * holder; a.b() tells the list that every row changed.
 */
public abstract class C_2 extends RecyclerView.Adapter<c0_2> {
    public final Changes a = new Changes();

    public abstract int a();

    public abstract void c(c0_2 holder, int position);

    public abstract c0_2 d(ViewGroup parent);

    public void e(c0_2 holder) {
    }

    public void f(c0_2 holder) {
    }

    public void g(c0_2 holder) {
    }

    @Override
    public final int getItemCount() {
        return a();
    }

    @Override
    public final c0_2 onCreateViewHolder(ViewGroup parent, int viewType) {
        return d(parent);
    }

    @Override
    public final void onBindViewHolder(c0_2 holder, int position) {
        c(holder, position);
    }

    @Override
    public final void onViewAttachedToWindow(c0_2 holder) {
        e(holder);
    }

    @Override
    public final void onViewDetachedFromWindow(c0_2 holder) {
        f(holder);
    }

    @Override
    public final void onViewRecycled(c0_2 holder) {
        g(holder);
    }

    /** The adapter's observers. */
    public final class Changes {
        public void b() {
            notifyDataSetChanged();
        }
    }
}
