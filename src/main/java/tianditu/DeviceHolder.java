package tianditu;

import java.util.Objects;

/**
 * The HUD's update failures for one trip (location key and value): when the first and the last
 * happened, -1 for none, and how many there were.
 */
public final class DeviceHolder {
    public String locKey;
    public String locValue;
    public long firstFailureAt = -1L;
    public long lastFailureAt = -1L;
    public int failureCount;

    public synchronized boolean matches(String key, String value) {
        return Objects.equals(locKey, key) && Objects.equals(locValue, value);
    }
}
