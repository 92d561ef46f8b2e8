/*
 * Adapts a Handler to Executor, so each submitted command runs later on that handler's thread, in
 * the order it was posted.
 */
package app.intercom;

import android.os.Handler;

import java.util.concurrent.Executor;

/** 把任务投递到指定 Handler 的 Executor。 */
public final class HandlerExecutor implements Executor {
    public final Handler handler;

    public HandlerExecutor(Handler handler) {
        this.handler = handler;
    }

    @Override
    public final void execute(Runnable command) {
        handler.post(command);
    }
}
