package app.compat

import android.bluetooth.le.BluetoothLeScanner

/** The LE scanner a heart-rate search runs on. */
class ScannerHandle(val scanner: BluetoothLeScanner)
