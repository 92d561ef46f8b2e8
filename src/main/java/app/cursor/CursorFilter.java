/*
 * performFiltering builds a cursor on Filter's worker thread, and publishResults swaps it into the
 * adapter on the main thread through changeCursor.
 */
package app.cursor;

import android.database.Cursor;
import android.widget.Filter;

import androidx.appcompat.widget.f1_2;

public final class CursorFilter extends Filter {
    public CursorAdapter adapter;

    @Override
    public CharSequence convertResultToString(Object resultValue) {
        return ((f1_2) adapter).convertToString((Cursor) resultValue);
    }

    @Override
    public Filter.FilterResults performFiltering(CharSequence constraint) {
        f1_2 adapter = (f1_2) this.adapter;
        String prefix = constraint == null ? "" : constraint.toString();
        Cursor cursor = null;
        // Queries run only when both visibility checks on the adapter's o return 0; otherwise the
        // result is empty.
        if (adapter.o.getVisibility() == 0 && adapter.o.getWindowVisibility() == 0) {
            // A failing query yields no results.
            try {
                cursor = adapter.g(adapter.p, prefix);
                if (cursor != null) {
                    // getCount is called inside the try so that errors raised when the query is
                    // first read are caught too.
                    cursor.getCount();
                }
            } catch (RuntimeException e) {
                cursor = null;
            }
        }
        Filter.FilterResults results = new Filter.FilterResults();
        if (cursor != null) {
            results.count = cursor.getCount();
            results.values = cursor;
        } else {
            results.count = 0;
            results.values = null;
        }
        return results;
    }

    @Override
    public void publishResults(CharSequence constraint, Filter.FilterResults results) {
        CursorAdapter adapter = this.adapter;
        Cursor cursor = adapter.cursor;
        // A null or unchanged cursor leaves the adapter as it is; a new one goes through
        // changeCursor, which closes the previous cursor.
        if (results.values != null && results.values != cursor) {
            Cursor valuesCursor = (Cursor) results.values;
            ((f1_2) adapter).changeCursor(valuesCursor);
        }
    }
}
