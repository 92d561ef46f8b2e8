/*
 * Signs in, grants location, opens the main screen so that it starts the relay service, and checks
 * that the screen and the service share one watch id. Stopping the service must then leave the
 * screen marked as not running, with its button reading Start Service again.
 */
package com.example.relay_apk.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.example.relay_apk.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import testsupport.Launcher;

/** The relay's status reaches the watch-relay screen through the local broadcast. */
@RunWith(RobolectricTestRunner.class)
public class RelayStatusBroadcastTest {
    @Test
    public void endedRelayResetsTheRelayScreen() {
        Launcher.signIn(5501L, "relay-token");
        Application app = Launcher.app();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        MainActivity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(screen.serviceRunning);
        // Runs the queued main-thread work so that the service has started before Launcher.service
        // looks it up.
        shadowOf(Looper.getMainLooper()).idle();
        RelayService relay = Launcher.service(RelayService.class);
        assertEquals(screen.watchSession, relay.relaySession.watchId);
        // The relay ends (the service goes away): its "stopped" status resets the screen.
        app.stopService(new Intent(app, RelayService.class));
        // The stopped status is handled on the main looper, so the looper is idled before the
        // screen's state is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(screen.serviceRunning);
        assertEquals("Start Service", screen.serviceButton.getText().toString());
    }
}
