/*
 * Process-wide instance, built on first getInstance, whose postToMainThread queues work through
 * the Handler stored in its MainThreadState.
 */
package app.threading;

import android.os.Handler;
import android.os.Looper;

import app.coach2.CoachUtils;
import app.common.IndexedTask;

// Posts Runnables to the main thread through a lazily created async Handler
public final class MainThreadExecutor extends CoachUtils
{
	public static volatile MainThreadExecutor INSTANCE; // Double-checked locking singleton
	public static final IndexedTask sharedTask = new IndexedTask(1);

	public final MainThreadState state = new MainThreadState();

	public static MainThreadExecutor getInstance() 
	{
		if (INSTANCE != null) return INSTANCE;

		synchronized (MainThreadExecutor.class) 
		{
			if (INSTANCE == null) INSTANCE = new MainThreadExecutor();
		}

		return INSTANCE;
	}

	public final void postToMainThread(Runnable task)
	{
		// The handler is created once under state.lock with a second null check, so concurrent
		// first posts share one Handler; createAsync keeps posts clear of synchronization
		// barriers.
		if (state.handler == null) 
		{
			synchronized (state.lock) 
			{
				if (state.handler == null) 
				{
					state.handler = Handler.createAsync(Looper.getMainLooper());
				}
			}
		}

		state.handler.post(task);
	}
}
