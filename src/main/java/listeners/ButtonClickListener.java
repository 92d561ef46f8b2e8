package listeners;

import android.view.View;

import com.example.relay_apk.ui.OpenSourceLicensesActivity;

/**
 * A button's click, bound to its screen and an index; kind picks the target: 5 the open-source
 * notices, where the index is the document to show.
 */
public final class ButtonClickListener implements View.OnClickListener, Runnable {
    public final Object target;
    public final int index;
    public final int kind;

    public ButtonClickListener(Object target, int index, int kind) {
        this.target = target;
        this.index = index;
        this.kind = kind;
    }

    @Override
    public void onClick(View v) {
        run();
    }

    @Override
    public void run() {
        ((OpenSourceLicensesActivity) target).selectDocument(index, true);
    }
}
