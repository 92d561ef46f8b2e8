/*
 * Delayed check that compares a token captured at scheduling with the client's current counter.
 * The scan kind ends the scan only if scanGeneration still equals the token, then publishes a
 * state reflecting how far the connection got; the connect kind disconnects with a timeout error
 * if operationId still matches and the link is not both ready and subscribed.
 */
package app.ble2;

// Kind 0 checks the connect/subscribe timeout, any other kind ends a scan.
public final class TimeoutTask implements Runnable {
   public TimeoutTask(TrainerGattClient trainerGattClient, long l, int n) {
      this.kind = n;
      this.owner = trainerGattClient;
      this.token = l;
   }
   @Override
   public final void run() {
      switch (this.kind) {
         default: {
            TrainerGattClient trainerGattClient = this.owner;
            if (trainerGattClient.closed) return;
            long l = trainerGattClient.scanGeneration;
            if (this.token != l) return;

            trainerGattClient.stopScan3();
            trainerGattClient.state = trainerGattClient.servicesReady ? trainerGattClient.subscribed ? "SUBSCRIBED" : "CONNECTED" : "CANDIDATES";
            // no_trainer_found is set only when no candidates were collected.
            if (trainerGattClient.operationMap.isEmpty()) {
               trainerGattClient.lastError = "no_trainer_found";
            }
            trainerGattClient.publishState();
            break;
         }

         case 0 : {
            TrainerGattClient client = this.owner;
            long expectedToken = this.token;
            long currentToken = client.operationId;
            // A mismatched operationId means a newer attempt started, so this timeout does
            // nothing.
            if (expectedToken == currentToken) {
               if (client.servicesReady) {
                  if (client.subscribed) return;
               }
               client.disconnect("ERROR", "connect_or_subscription_timeout");
            }
         }
      }
   }
   public final int kind;
   public final TrainerGattClient owner;
   public final long token;
}
