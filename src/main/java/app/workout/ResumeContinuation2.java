/*
 * Continuation that holds the fields of a suspended call on owner. invokeSuspend stores the
 * resumed value in result, sets the top bit of label, then calls owner.e again with a null first
 * argument and itself.
 */
package app.workout;

import java.util.Iterator;
import java.util.List;

import androidx.appcompat.widget.l1_2;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlin.jvm.functions.Function2;

public final class ResumeContinuation2 extends ContinuationImpl {
  public l1_2 receiver;
  public Function2 action;
  public List items;
  public Iterator iterator;
  public Object result;
  public int label;
  public final l1_2 owner;

  public ResumeContinuation2(l1_2 owner, ContinuationImpl continuation) {
    super(continuation);
    this.owner = owner;
  }

  @Override
  public Object invokeSuspend(Object obj) {
    this.result = obj;
    this.label |= Integer.MIN_VALUE;
    return owner.e(null, this);
  }
}
