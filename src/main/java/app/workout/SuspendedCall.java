package app.workout;

import android.content.Context;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

/**
 * Holds discardRun's locals across a suspension.
 */
public final class SuspendedCall extends ContinuationImpl {

    public Context context;

    public Object service;

    public long timestamp;

    /** The value the suspended call resumed with. */
    public Object result;

    /** The current suspension state of the loop. */
    public int flags;

    /** Enclosing suspension frame that owns this state machine. */
    public final RunDiscarder owner;

    public SuspendedCall(RunDiscarder owner, ContinuationImpl completion) {
        super(completion);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object invokeSuspend) {
        this.result = invokeSuspend;
        // Setting the top bit marks this frame as resumed. discardRun is then re-entered with null
        // and zero for its other arguments.
        this.flags |= Integer.MIN_VALUE;
        return this.owner.discardRun(null, null, 0L, this);
    }
}
