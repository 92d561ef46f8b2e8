/*
 * A coroutine continuation frame for RowerController.awaitConnection. On resume it stores the
 * result, sets the top bit of labelBits and calls awaitConnection again with itself.
 */
package app.workout;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class ResumeContinuation extends ContinuationImpl {
  public RowerController source;
  public long position;
  public Object result;
  public int labelBits;
  public final RowerController owner;

  public ResumeContinuation(RowerController owner, ContinuationImpl completion) {
    super(completion);
    this.owner = owner;
  }

  @Override
  public final Object invokeSuspend(Object result) {
    this.result = result;
    labelBits |= Integer.MIN_VALUE;
    return owner.awaitConnection(this);
  }
}
