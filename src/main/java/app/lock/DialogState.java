/*
 * Holds the flags of one update prompt cycle, which are changed under this object's lock.
 */
package app.lock;

import app.workout.RequestGuard;

public final class DialogState {
	public boolean started;
	public boolean claimed;
	public boolean shown;
	public boolean dismissed;
	public RequestGuard pendingUpdate;
	public long generation;

	/**
	 * Succeeds once per started generation and returns false for a stale epoch; the ticket is
	 * stored only while the cycle is not dismissed.
	 */
	public final synchronized boolean claim(long callbackEpoch, RequestGuard ticketReference) {
		if (callbackEpoch == this.generation && this.started && !this.claimed) {
			this.claimed = true;
			if (ticketReference != null && !this.dismissed) {
				this.pendingUpdate = ticketReference;
			}
			return true;
		}
		return false;
	}
}
