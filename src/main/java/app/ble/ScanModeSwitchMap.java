package app.ble;

/**
 * Abstract holder with no members.
 */
public abstract class ScanModeSwitchMap {
}
