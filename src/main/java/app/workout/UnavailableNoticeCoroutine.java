/*
 * Kotlin suspend lambda with no suspension point. When run, it passes the resumed value to
 * ExperienceRenderer.throwIfFailure. It then tells the recording service to stop, using the stored
 * notification id, a fixed message and the intent.
 */
package app.workout;

import android.content.Intent;

import com.example.relay_apk.run.RunRecordingService;

import app.relay.support.ExperienceRenderer;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

public final class UnavailableNoticeCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
  public final RunRecordingService service;
  public final Intent intent;
  public final int notificationId;

  public UnavailableNoticeCoroutine(RunRecordingService service,Intent intent,int notificationId,Continuation completion){ super(2,completion); this.service=service; this.intent=intent; this.notificationId=notificationId; }
  /**
   * Copies the captured service, intent and notification id into a fresh instance bound to the new
   * completion.
   */
  @Override public final Continuation create(Object value,Continuation completion){ Intent intent=this.intent;int notificationId=this.notificationId; return new UnavailableNoticeCoroutine(service,intent,notificationId,completion); }
  /**
   * Builds a new instance, runs its body straight through and returns Unit.
   */
  @Override public final Object invoke(Object scope,Object completion){ UnavailableNoticeCoroutine coroutine=(UnavailableNoticeCoroutine)create((CoroutineScope)scope,(Continuation)completion); Unit unit=Unit.INSTANCE; coroutine.invokeSuspend(unit); return unit; }
  @Override public final Object invokeSuspend(Object value){
    CoroutineSingletons suspended=CoroutineSingletons.COROUTINE_SUSPENDED;
    // The value is checked before any stop is requested.
    ExperienceRenderer.throwIfFailure(value);
    service.stopRecording(this.notificationId,"\u672c\u673a\u8bb0\u5f55\u6682\u65f6\u4e0d\u53ef\u8bfb\u53d6",this.intent);
    return Unit.INSTANCE;
  }
}
