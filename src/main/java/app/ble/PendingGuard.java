/*
 * Synchronized token counter. advance marks it active and hands out the next token, and isCurrent
 * checks a token against the latest one while active. tryConsume clears the active flag only when
 * the two given tokens match, force is false and the token is not negative.
 */
package app.ble;

public final class PendingGuard {

    public long counter;
    public boolean active;

    public synchronized boolean isCurrent(long token) {
                return active && counter == token;
            }

    public synchronized boolean canStart(boolean requested, boolean blocked, boolean allowed) {
                return requested && !active && !blocked && allowed;
            }

    public synchronized long advance() {
                active = true;
                return ++counter;
            }

    public synchronized boolean tryConsume(long token, long expected, boolean force) {
                if (force || token < 0 || expected != token) {
                    return false;
                }
                active = false;
                return true;
            }
}
