package androidx.appcompat.widget;

import android.app.SearchableInfo;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;

import app.cursor.CursorAdapter;

/**
 * The search-suggestions adapter under its shrunk name: rows of the suggestions cursor that the
 * query text asks for, inflated from one layout.
 */
public abstract class f1_2 extends CursorAdapter {
    /** The row layout and its inflater. */
    public int i;
    public LayoutInflater j;
    /** The search view the suggestions belong to; none are asked for while it is hidden. */
    public View o;
    /** What is searched. */
    public SearchableInfo p;

    /** The suggestions cursor for the query text, or null. */
    public abstract Cursor g(SearchableInfo searchable, String query);
}
