/*
 * Requeries the adapter's cursor on content changes, including self-caused ones, when autoRequery
 * is set and the cursor is open; the requery result becomes dataValid. The no-argument Handler
 * binds to the constructing thread's Looper.
 */
package app.cursor;

import android.database.ContentObserver;
import android.os.Handler;

import androidx.appcompat.widget.f1_2;

public final class CursorChangeObserver extends ContentObserver {
    public final f1_2 owner;

    public CursorChangeObserver(f1_2 owner) {
        super(new Handler());
        this.owner = owner;
    }

    @Override
    public boolean deliverSelfNotifications() {
        return true;
    }

    @Override
    public void onChange(boolean selfChange) {
        CursorAdapter adapter = this.owner;
        if (adapter.autoRequery && adapter.cursor != null && !adapter.cursor.isClosed()) {
            adapter.dataValid = adapter.cursor.requery();
        }
    }
}
