/*
 * Keeps row check marks in step with the shared builder settings: d_2 writes each click into the
 * same array in e_2.u, and this adapter pushes those marks back onto the list whenever it draws a
 * row.
 */
package androidx.appcompat.app;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/** The item adapter of a multi-choice alert list: items checked in the params show checked. */
public class b_2 extends ArrayAdapter<CharSequence> {
    private final e_2 params;
    private final ListView listView;

    public b_2(e_2 params, Context context, int resource, CharSequence[] objects, ListView listView) {
        super(context, resource, android.R.id.text1, objects);
        this.params = params;
        this.listView = listView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        // u needs an entry for every position; a false entry leaves the row as the ListView has
        // it, so only true marks are pushed.
        boolean[] checked = params.u;
        if (checked != null && checked[position]) {
            listView.setItemChecked(position, true);
        }
        return view;
    }
}
