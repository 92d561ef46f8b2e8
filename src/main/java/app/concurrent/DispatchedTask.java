/*
 * Wraps a Runnable as a scheduler Task that carries its submission time and blocking flag, and
 * formats it for debugging.
 */
package app.concurrent;

import kotlinx.coroutines.DebugStringsKt;
import kotlinx.coroutines.scheduling.Task;

public final class DispatchedTask extends Task {
    public final Runnable block;

    public DispatchedTask(Runnable block, long submissionTime, boolean blocking){
        super(submissionTime, blocking);
        this.block = block;
    }

    @Override
    public final void run(){
        this.block.run();
    }

    @Override
    public final String toString(){
        StringBuilder builder = new StringBuilder("Task[");
        builder.append(this.block.getClass().getSimpleName());
        builder.append('@');
        builder.append(DebugStringsKt.getHexAddress(this.block));
        builder.append(", ");
        builder.append(this.submissionTime);
        builder.append(", ");
        // The inherited taskContext field holds the blocking flag, giving strings such as
        // Task[Foo@1b6d3586, 120, Blocking].
        builder.append((this.taskContext ? "Blocking" : "Non-blocking"));
        builder.append(']');
        return builder.toString();
    }
}
