/*
 * Callback that takes a boxed Integer result and forwards it, with the stored time and label, to
 * the scan manager as a DescriptorWriteTask run through runOnMain.
 */
package app.ble;

import app.listener.ConnectionAction;
import kotlin.Unit;

public final class IntegerResultAction implements ConnectionAction {
    public final long time;
    public final String label;
    public final BleScanManager owner;

    public IntegerResultAction(BleScanManager bleScanManager, long time, String label) {
        this.owner = bleScanManager;
        this.time = time;
        this.label = label;
    }

    @Override // app.listener.ConnectionAction
    public final Object invoke(Object obj) {
        BleScanManager bleScanManager = this.owner;
        long time = this.time;
        String label = this.label;
        // The argument must be a non-null Integer; any other value throws ClassCastException or
        // NullPointerException here.
        int value = ((Integer) obj).intValue();
        bleScanManager.runOnMain(new DescriptorWriteTask(bleScanManager, time, label, value));
        return Unit.INSTANCE;
    }
}
