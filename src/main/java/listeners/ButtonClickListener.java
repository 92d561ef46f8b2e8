package listeners;

import android.view.View;

import com.example.relay_apk.ui.OpenSourceLicensesActivity;

/**
 * A button's click, bound to its screen and an index; kind picks the target: 5 the open-source
 * notices, where the index is the document to show; 2 a trainer, where the index is the target power.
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
        // Kind 2 sets a trainer's target power (FTMS opcode 5, watts as little-endian int16).
        if (kind == 2) {
            ((app.ble2.TrainerGattClient) target).writeControlPoint(3, new byte[]{5, (byte) index, (byte) (index >> 8)});
            return;
        }
        ((OpenSourceLicensesActivity) target).selectDocument(index, true);
    }
}
