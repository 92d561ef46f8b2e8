/*
 * Holds the identity, payload and time of one pending request and checks later requests against
 * it. The check uses either a 3-second freshness window or an exact payload match.
 */
package app.workout;

public final class RequestGuard {
  public String sessionId;
  public String machine;
  public long stampMillis;
  public String epoch;
  public String nonce;
  public String payload;

  public synchronized void clear() {
    sessionId = null;
    machine = null;
    epoch = null;
    nonce = null;
    payload = null;
    stampMillis = -1;
  }

  /**
   * Fresh from the stamp up to 2999 ms after it. A cleared guard (stamp -1) or a clock behind the
   * stamp is never fresh.
   */
  public boolean isFresh(long nowMillis) {
    return stampMillis >= 0 && nowMillis >= stampMillis && nowMillis - stampMillis < 3_000;
  }

  public synchronized boolean matchesWithin(
      String expectedSessionId,
      String expectedMachine,
      String expectedEpoch,
      String expectedNonce,
      long nowMillis
  ) {
    return payload != null
        && sameText(sessionId, expectedSessionId)
        && sameText(machine, expectedMachine)
        && sameText(epoch, expectedEpoch)
        && sameText(nonce, expectedNonce)
        && isFresh(nowMillis);
  }

  public boolean matchesIdentity(
      String expectedSessionId,
      String expectedMachine,
      String expectedEpoch,
      String expectedNonce,
      String expectedPayload
  ) {
    return payload != null
        && sameText(sessionId, expectedSessionId)
        && sameText(machine, expectedMachine)
        && sameText(epoch, expectedEpoch)
        && sameText(nonce, expectedNonce)
        && sameText(payload, expectedPayload);
  }

  /**
   * A null first argument never matches, so a cleared or unset field fails every check, even
   * against null.
   */
  public static boolean sameText(String expected, String actual) {
    return expected != null && expected.equals(actual);
  }

  /**
   * Rejects null, blank text and values over 4096 characters.
   */
  public static boolean isValidText(String value) {
    return value != null && !value.trim().isEmpty() && value.length() <= 4096;
  }
}
