/*
 * Base list adapter over an android.database.Cursor that maps positions to rows and hands out the
 * same cursor object, moved, for every item. dataValid gates every read. changeCursor swaps
 * cursors, moves the content and data-set observers across, and closes the old cursor. Subclasses
 * supply newView, bindView and convertToString.
 */
package app.cursor;

import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import androidx.appcompat.widget.f1_2;

public abstract class CursorAdapter extends BaseAdapter implements Filterable {
    public int rowIdColumn;
    public boolean dataValid;
    public boolean autoRequery;
    public Cursor cursor;
    public CursorFilter filter;
    public AdapterDataObserver dataSetObserver;
    public CursorChangeObserver changeObserver;

    @Override
    public final int getCount() {
        if (dataValid && cursor != null) {
            return cursor.getCount();
        } else {
            return 0;
        }
    }

    @Override
    public final Object getItem(int position) {
        // Returns the shared cursor moved to the row, not a copy, so callers must read it before
        // the next move.
        if (dataValid && cursor != null) {
            cursor.moveToPosition(position);
            return cursor;
        } else {
            return null;
        }
    }

    @Override
    public final long getItemId(int position) {
        // A failed move or invalid data yields id 0; the id is read from the _id column found in
        // changeCursor.
        if (dataValid && cursor != null && cursor.moveToPosition(position)) {
            return cursor.getLong(rowIdColumn);
        } else {
            return 0;
        }
    }

    public abstract View newView(ViewGroup parent);

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Requires valid data and a reachable row and throws IllegalStateException otherwise; a
        // recycled convertView is rebound instead of a new view being created.
        if (!dataValid) {
            throw new IllegalStateException("this should only be called when the cursor is valid");
        }
        if (!cursor.moveToPosition(position)) {
            throw new IllegalStateException("couldn't move cursor to position " + position);
        }
        View view = convertView;
        if (convertView == null) {
            view = newView(parent);
        }
        bindView(view, cursor);
        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        if (dataValid) {
            cursor.moveToPosition(position);
            View view = convertView;
            if (convertView == null) {
                // Drop-down views are inflated through the f1_2 subclass rather than newView.
                f1_2 adapter = (f1_2) this;
                view = adapter.j.inflate(adapter.i, parent, false);
            }
            bindView(view, cursor);
            return view;
        } else {
            return null;
        }
    }

    public abstract void bindView(View view, Cursor cursor);

    public void changeCursor(Cursor newCursor) {
        Cursor oldCursor = cursor;
        // Passing the current cursor does nothing, and the cursor is not closed.
        if (newCursor == cursor) {
            oldCursor = null;
        } else {
            if (cursor != null) {
                if (changeObserver != null) {
                    cursor.unregisterContentObserver(changeObserver);
                }
                if (dataSetObserver != null) {
                    cursor.unregisterDataSetObserver(dataSetObserver);
                }
            }
            cursor = newCursor;
            if (newCursor != null) {
                if (changeObserver != null) {
                    newCursor.registerContentObserver(changeObserver);
                }
                if (dataSetObserver != null) {
                    newCursor.registerDataSetObserver(dataSetObserver);
                }
                // Throws IllegalArgumentException if the cursor has no _id column, after the
                // observers are already registered.
                rowIdColumn = newCursor.getColumnIndexOrThrow("_id");
                dataValid = true;
                notifyDataSetChanged();
            } else {
                // A null cursor leaves rowIdColumn at -1 and reports invalidation.
                rowIdColumn = -1;
                dataValid = false;
                notifyDataSetInvalidated();
            }
        }
        // The old cursor is closed only after the swap and notification, so the adapter is already
        // on the new cursor when the old one closes.
        if (oldCursor != null) {
            oldCursor.close();
        }
    }

    public abstract String convertToString(Cursor cursor);

    @Override
    public final Filter getFilter() {
        // One filter instance is created on the first request and reused afterwards.
        if (filter == null) {
            CursorFilter cursorFilter = new CursorFilter();
            cursorFilter.adapter = this;
            filter = cursorFilter;
        }
        return filter;
    }
}
