/*
 * Runnable that either closes the DemoHudController (type 0) or stops it with a fixed message, so
 * either action can be queued as a task.
 */
package app.device;

public final class NotifyTask implements Runnable {
    public final int type;    // 0 = close, other = stop
    public final DemoHudController t;

    public NotifyTask(DemoHudController t, int type) {
        this.type = type;
        this.t = t;
    }

    @Override
    public final void run() {
        switch (type) {
            case 0 -> t.close();
            default -> t.stop("账号已变更 · 演示 HUD 已撤销");
        }
    }

}
