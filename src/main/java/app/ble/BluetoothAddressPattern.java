package app.ble;

public abstract class BluetoothAddressPattern {
    /**
     * The pattern text is six two-digit uppercase hex pairs joined by colons, like
     * "0A:1B:2C:3D:4E:5F".
     */
    public static final Y3.f_2 macPattern = new Y3.f_2("[0-9A-F]{2}(?::[0-9A-F]{2}){5}");
}
