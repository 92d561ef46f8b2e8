/*
 * Forwards DataSetObserver events to one of two targets chosen by kind. Kind 0 keeps its
 * CursorAdapter target's dataValid in step before notifying, and any other kind acts on an E0_2
 * target.
 */
package app.cursor;

import android.database.DataSetObserver;

import androidx.appcompat.widget.E0_2;
import androidx.appcompat.widget.f1_2;

public final class AdapterDataObserver extends DataSetObserver {
    public final int kind;
    public final Object target;

    public AdapterDataObserver(int kind, Object target) {
        super();
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onChanged() {
        switch (kind) {
            case 0:
                f1_2 adapter = (f1_2) target;
                // dataValid is set before notifying, so adapter reads triggered by the
                // notification already see the new state.
                adapter.dataValid = true;
                adapter.notifyDataSetChanged();
                break;
            default:
                E0_2 popup = (E0_2) target;
                if (popup.D.isShowing()) {
                    popup.c();
                }
                break;
        }
    }

    @Override
    public void onInvalidated() {
        switch (kind) {
            case 0:
                f1_2 adapter = (f1_2) target;
                adapter.dataValid = false;
                adapter.notifyDataSetInvalidated();
                break;
            default:
                ((E0_2) target).dismiss();
                break;
        }
    }
}
