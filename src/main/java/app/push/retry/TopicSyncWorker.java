/*
 * Works through queued topic subscribe and unsubscribe operations and sends each one to the
 * messaging backend. On success it removes the operation from the request queue and completes one
 * waiter registered for its key. drainPendingOps returns true once the queue is empty, and false
 * when a retryable or message-less I/O error stops it. scheduleRetry posts an ActionClickListener
 * after a delay, hands it a doubled and capped next delay, and sets the scheduled flag, which is
 * written under this object's lock.
 */
package app.push.retry;

import android.content.Context;
import android.util.Log;

import app.auth.AppInfo;
import app.auth.RegistrationData;
import app.auth.RegistrationSource;
import app.coach.CoachErrorHandler;
import app.collection.CompactMap;
import app.dispatch.DispatchRunnable;
import app.push.store.RequestBuilder;

import com.google.firebase.messaging.FirebaseMessaging;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class TopicSyncWorker {
    public static final int DEFAULT_FLAGS = 0;
    /**
     * Thirty seconds is the floor for the next retry delay computed in scheduleRetry, and the cap
     * below is 28800 seconds.
     */
    private static final long BASE_RETRY_SECONDS = 0x1e;
    public static final long BACKOFF_CAP_SECONDS = TimeUnit.HOURS.toSeconds(8);

    public final Context context;
    /**
     * Maps an operation key to a deque of completions waiting for that operation to finish.
     */
    public final CompactMap pendingCompletions = new CompactMap(0);
    public final PlanActionRequest request;
    public final ScheduledThreadPoolExecutor executor;
    public final DeviceHolder holder;
    public final CoachErrorHandler coachErrorHandler;
    public boolean scheduled = false;

    public TopicSyncWorker(DeviceHolder holder, PlanActionRequest request, CoachErrorHandler coachErrorHandler, Context context, ScheduledThreadPoolExecutor executor) {
        this.holder = holder;
        this.request = request;
        this.coachErrorHandler = coachErrorHandler;
        this.context = context;
        this.executor = executor;
    }

    public final synchronized void setScheduled(boolean scheduled) {
        this.scheduled = scheduled;
    }

    public final boolean drainPendingOps() throws IOException {
        while (true) {
            RequestOptions operation;
            // Only the peek runs under the lock; the network call below runs without holding it.
            synchronized (this) {
                operation = request.peekNext();
                if (operation == null) {
                    Log.isLoggable("FirebaseMessaging", 3);
                    return true;
                }
            }

            CoachErrorHandler handler = coachErrorHandler;
            String topic = operation.topic;
            try {
                String kind = operation.kind;
                // Kind S subscribes and U unsubscribes; any other kind sends nothing but still
                // reaches the queue removal below.
                switch (kind) {
                    case "S": {
                        AppInfo appInfo = (AppInfo) (RegistrationSource) handler.registration;
                        // The token and the id are both awaited synchronously before the request
                        // is sent.
                        String token = ((RegistrationData) CoachErrorHandler.awaitResult(appInfo.tokenTask())).token;
                        ((FirebaseMessaging) handler.messaging).a();
                        handler.sendTopicRequest(topic, token, (String) CoachErrorHandler.awaitResult(appInfo.idTask()), "subscribe");
                        Log.isLoggable("FirebaseMessaging", 3);
                        break;
                    }
                    case "U": {
                        AppInfo appInfo = (AppInfo) (RegistrationSource) handler.registration;
                        String token = ((RegistrationData) CoachErrorHandler.awaitResult(appInfo.tokenTask())).token;
                        ((FirebaseMessaging) handler.messaging).a();
                        handler.sendTopicRequest(topic, token, (String) CoachErrorHandler.awaitResult(appInfo.idTask()), "unsubscribe");
                        Log.isLoggable("FirebaseMessaging", 3);
                        break;
                    }
                    default:
                        Log.isLoggable("FirebaseMessaging", 3);
                }
            } catch (IOException e) {
                // These two messages end the drain with false so the caller can retry. Any other
                // non-null message is rethrown, and a null message also returns false.
                if ("SERVICE_NOT_AVAILABLE".equals(e.getMessage())
                        || "INTERNAL_SERVER_ERROR".equals(e.getMessage())) {
                    e.getMessage();
                    return false;
                }
                if (e.getMessage() != null) {
                    throw e;
                }
                return false;
            }

            // An operation is removed only after it succeeds, locking the request store first and
            // then its queue; the runnable is posted only if the key was still queued.
            PlanActionRequest store = request;
            synchronized (store) {
                RequestBuilder builder = store.builder;
                String key = operation.key;
                synchronized ((ArrayDeque) builder.queue) {
                    if (((ArrayDeque) builder.queue).remove(key)) {
                        DispatchRunnable notifyAll = new DispatchRunnable(27, builder);
                        ((ScheduledThreadPoolExecutor) builder.executor).execute(notifyAll);
                    }
                }
            }

            synchronized (pendingCompletions) {
                String key = operation.key;
                if (!pendingCompletions.containsKey(key)) {
                    continue;
                }
                ArrayDeque waiters = (ArrayDeque) pendingCompletions.get(key);
                // Each finished operation completes one waiter, oldest first. The key is dropped
                // once its deque is empty, so containsKey stays accurate.
                speedSmoothing.Completion remove = (speedSmoothing.Completion) waiters.poll();
                if (remove != null) {
                    remove.complete(null);
                }
                if (waiters.isEmpty()) {
                    pendingCompletions.remove(key);
                }
            }
        }
    }

    public final void scheduleRetry(long delaySeconds) {
        // The next delay doubles the current one, clamped to 30 through 28800 seconds: 0 gives 30,
        // 20 gives 40, and 20000 gives 28800.
        long nextDelay = Math.min(Math.max(BASE_RETRY_SECONDS, 2 * delaySeconds), BACKOFF_CAP_SECONDS);
        ActionClickListener clickListener = new ActionClickListener(this, context, holder, nextDelay);
        // The listener runs after the current delay and carries the doubled value for the
        // following attempt.
        executor.schedule(clickListener, delaySeconds, TimeUnit.SECONDS);
        setScheduled(true);
    }
}
