/*
 * Holds a regex matching six colon-separated uppercase hex pairs, such as 0A:1B:2C:3D:4E:5F.
 */
package app.ble;

public abstract class BluetoothAddressPattern {
    public static final kotlin.text.Regex macPattern = new kotlin.text.Regex("[0-9A-F]{2}(?::[0-9A-F]{2}){5}");
}
