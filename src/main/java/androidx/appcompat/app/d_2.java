/*
 * On each click the ListView has already toggled the row, so its current state is read, stored
 * into the builder's checked array and then reported to the multi-choice listener, keeping b_2's
 * redraws in step.
 */
package androidx.appcompat.app;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

/** Item clicks of a multi-choice alert list: the checked state is kept and reported. */
public class d_2 implements AdapterView.OnItemClickListener {
    private final e_2 params;
    private final ListView listView;
    private final h controller;

    public d_2(e_2 params, ListView listView, h controller) {
        this.params = params;
        this.listView = listView;
        this.controller = controller;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        boolean checked = listView.isItemChecked(position);
        // Without a checked array the state lives only in the ListView; y must be set, as it is
        // always called.
        if (params.u != null) {
            params.u[position] = checked;
        }
        params.y.onClick(controller.a, position, checked);
    }
}
