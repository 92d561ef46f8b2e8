package app.accessibility;

import android.view.View;

/** A command that a view's click runs; true when the click was handled. */
public interface ViewCommand {
    boolean onClick(View view);
}
