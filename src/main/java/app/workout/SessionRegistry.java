/*
 * Shared static state. activeSessions compares entries by identity rather than equals and is
 * guarded by locking on the set itself, as hasActiveSessions does. listeners is a copy-on-write
 * set.
 */
package app.workout;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public abstract class SessionRegistry {
  public static final Set activeSessions =
      Collections.newSetFromMap(new IdentityHashMap<>());
  public static final CopyOnWriteArraySet listeners =
      new CopyOnWriteArraySet<>();

  public static boolean hasActiveSessions() {
    synchronized (activeSessions) { return !activeSessions.isEmpty(); }
  }
}
