/*
 * Holds a shared instance and a static, insertion-ordered device map.
 */
package app.ble;

import java.util.LinkedHashMap;

public final class DeviceRegistry {
    public static final DeviceRegistry instance = new DeviceRegistry();
    public static final LinkedHashMap devices = new LinkedHashMap();
}
