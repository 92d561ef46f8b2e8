package app.concurrent;

import app.coroutine.BlockingKt;

public final class DispatchedTask extends ActivityClickListener {
    public final Runnable block;

    public DispatchedTask(Runnable block, long submissionTime, boolean blocking){
        super(submissionTime, blocking);
        this.block = block;
    }

    @Override
    public final void run(){
        // Runs the block on the calling thread; anything it throws reaches the caller.
        this.block.run();
    }

    @Override
    public final String toString(){
        // Produces the form Task[<class>@<hex address>, <submission time>, Blocking|Non-blocking].
        StringBuilder builder = new StringBuilder("Task[");
        builder.append(this.block.getClass().getSimpleName());
        builder.append('@');
        builder.append(BlockingKt.hexAddress(this.block));
        builder.append(", ");
        builder.append(this.submissionTime);
        builder.append(", ");
        builder.append((this.blocking ? "Blocking" : "Non-blocking"));
        builder.append(']');
        return builder.toString();
    }
}
