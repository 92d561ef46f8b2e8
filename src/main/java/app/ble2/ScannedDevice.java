package app.ble2;

/** A trainer or rower seen in a scan: its address, advertised name and signal strength. */
public final class ScannedDevice {
    public final String address;
    public final String name;
    public final int rssi;

    public ScannedDevice(String address, String name, int rssi) {
        this.address = address;
        this.name = name;
        this.rssi = rssi;
    }
}
