/*
 * Volatile released flag and revision that queued tasks compare against a saved token.
 */
package app.ble;

public final class SequenceFlag {
    public volatile boolean released;
    public volatile long revision;
}
