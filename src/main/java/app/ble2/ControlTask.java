/*
 * Runs one trainer action on a TrainerGattClient, picked by the action code given at construction.
 * The scan path stops any earlier scan, checks permission and adapter, bumps scanGeneration,
 * clears operationMap, starts a scan and posts a 12-second TimeoutTask carrying that generation.
 * The control-point cases write fixed Fitness Machine control opcodes, while close and disconnect
 * stop scanning and tear the link down with different end states.
 */
package app.ble2;

import app.ble.ScanCallbackAdapter;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanSettings;

import java.util.UUID;

// Actions 0, 1, 3 and 4 write to the control point, 2 closes, 5 disconnects, any other starts a scan.
public final class ControlTask implements Runnable {
   public ControlTask(TrainerGattClient trainerGattClient, int action) {
      this.action = action;
      this.owner = trainerGattClient;
   }
   @Override
   public final void run() {
      TrainerGattClient owner = this.owner;
      switch (this.action) {
         default: {
            // A closed client ignores scan requests.
            if (owner.closed) return;

            owner.stopScan3();
            if (!owner.hasPermissions(true)) {
               owner.setError("bluetooth_permission_required");
               return;
            }
            BluetoothAdapter adapter = owner.getBluetoothAdapter();
            if (adapter == null || !adapter.isEnabled() || adapter.getBluetoothLeScanner() == null) {
               owner.setError("bluetooth_unavailable");
               return;
            }
            // The new generation ties the scan callback and the timeout to this scan; a later scan
            // increments it again, so the older TimeoutTask sees a mismatched token and does
            // nothing.
            long newGeneration = owner.scanGeneration + 1L;
            owner.scanGeneration = newGeneration;
            owner.operationMap.clear();
            owner.state = "SCANNING";
            owner.lastError = "";
            owner.scanCallback = new ScanCallbackAdapter(owner, newGeneration, 4);
            try {
               // Scan mode 2 is the low-latency mode of Android ScanSettings.
               ScanSettings settings = new ScanSettings.Builder()
                  .setScanMode(2)
                  .build();
               // A null filter list scans for every advertiser in range.
               adapter.getBluetoothLeScanner().startScan(null, settings, owner.scanCallback);
               owner.publishState();
               owner.mainHandler.postDelayed(new TimeoutTask(owner, newGeneration, 1), 12_000L);
            } catch (RuntimeException ignored) {
               // If startScan throws, the scan is stopped and the state set to ERROR instead of
               // being left at SCANNING.
               owner.stopScan3();
               owner.state = "ERROR";
               owner.setError("scan_unavailable");
            }
            return;
         }

         case 1 : {
            UUID serviceUuid = FitnessMachineParser.serviceUuidA;
            // Opcode 7 is Start or Resume.
            owner.writeControlPoint(0, new byte[]{7});
            return;
         }

         case 0 : {
            UUID serviceUuid = FitnessMachineParser.serviceUuidA;
            // Opcode 0 is Request Control.
            owner.writeControlPoint(0, new byte[]{0});
            return;
         }

         case 2 : {
            if (owner.closed) return;
            // Setting closed before the teardown makes a repeated close a no-op and makes later
            // scan tasks return early.
            owner.closed = true;

            owner.stopScan3();
            owner.disconnect("ENDED", "");
            // Removes any queued startTask so nothing restarts after closing.
            owner.mainHandler.removeCallbacks(owner.startTask);
            return;
         }

         case 3 : {
            UUID serviceUuid = FitnessMachineParser.serviceUuidA;
            // Stop or Pause (0x08) with parameter 2: pause.
            owner.writeControlPoint(0, new byte[]{8, 2});
            return;
         }

         case 4 : {
            UUID serviceUuid = FitnessMachineParser.serviceUuidA;
            // Stop or Pause (0x08) with parameter 1: stop.
            owner.writeControlPoint(0, new byte[]{8, 1});
            return;
         }

         case 5 : {
            owner.stopScan3();
            owner.disconnect("DISCONNECTED", "");
            return;
         }
      }
   }
   public final int action;
   public final TrainerGattClient owner;
}
