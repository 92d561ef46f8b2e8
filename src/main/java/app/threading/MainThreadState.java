package app.threading;

import android.os.Handler;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.coach2.CoachUtils;

// Holds the main-thread Handler and a fixed four-thread pool for background work
public final class MainThreadState extends CoachUtils
{
	public final Object lock = new Object();
	/**
	 * Four worker threads, created through the PhotoTask thread factory.
	 */
	public final ExecutorService executor = Executors.newFixedThreadPool(4, new PhotoTask());
	
	/**
	 * Volatile so the unlocked null check in postToMainThread sees a handler published by another
	 * thread.
	 */
	public volatile Handler handler;
}
