/*
 * Tests what runs alongside a recording run: the voice coach, a saved Bluetooth heart-rate strap
 * and the Garmin watch app. Before each test, the watch manager singleton is cleared and a user
 * signs in with location granted. After each test, the database singleton is closed and dropped.
 * startRun goes from the shell's run button through the preflight start to RunActivity, waiting
 * until RunRecordingService reports a running run with an id. Each test then moves the clock with
 * idle, feeds fake Bluetooth, text-to-speech or ConnectIQ events, and checks spoken text, saved
 * heart rate or opened watch apps.
 */
package com.example.relay_apk.run

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.speech.tts.TextToSpeech
import android.view.View
import androidx.test.core.app.ApplicationProvider
import app.jaldaren.session.JaldaRenManager
import com.example.relay_apk.R
import com.example.relay_apk.db.AppDatabase
import com.example.relay_apk.ui.RunActivity
import com.example.relay_apk.ui.SportPreflightActivity
import com.garmin.android.connectiq.ConnectIQ
import com.garmin.android.connectiq.IQDevice
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import testsupport.Launcher
import testsupport.waitFor
import testsupport.idle
import java.util.Locale

/** What goes with a run besides its numbers: the voice coach's idle cue, and the Garmin watch's app. */
@RunWith(RobolectricTestRunner::class)
class RunCompanionsJobTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Before
    fun signIn() {
        // The app keeps one watch manager per process; one left from an earlier test's application goes.
        JaldaRenManager.instance = null
        Launcher.signIn(1011L, "companions-token")
        // Fine location is granted before each start so that recording is not stopped by a
        // permission request.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    }

    @After
    fun close() {
        // The database singleton would otherwise outlive this test's application, so it is closed
        // and cleared for the next one.
        AppDatabase.INSTANCE?.close()
        AppDatabase.INSTANCE = null
    }

    /** From the launcher: the shell's run button and the preflight's start; gives the service once it records. */
    private fun startRun(): RunRecordingService {
        val shell = Launcher.launch()!!
        shell.findViewById<View>(R.id.runButton).performClick()
        // The preflight is taken from the application's started activities, while RunActivity
        // comes from the preflight's own.
        val preflight = Robolectric.buildActivity(SportPreflightActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        preflight.window.decorView.findViewWithTag<View>("preflight_start").performClick()
        idle()
        Robolectric.buildActivity(RunActivity::class.java, shadowOf(preflight).nextStartedActivity).setup().get()
        // A missing service gives null, and comparing with true turns that into "keep waiting"
        // rather than an exception.
        waitFor { Launcher.service(RunRecordingService::class.java)?.let { it.runState == "running" && it.localRunId > 0 } == true }
        return Launcher.service(RunRecordingService::class.java)!!
    }

    @Test
    fun fiveQuietMinutesBringTheCoachsIdleCue() {
        // The US locale is made available first so the engine's language check can succeed once it
        // initialises.
        ShadowTextToSpeech.addLanguageAvailability(Locale.US)
        val service = startRun()
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        // Initialisation is reported by hand; until then the shadow engine speaks nothing.
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        // The coach looks every 30 s; nothing has been quiet for long yet.
        idle(30)
        assertEquals(emptyList<String>(), tts.spokenTextList)
        // The device's wall clock moves on: the coach last spoke five minutes ago.
        service.voiceCoach.lastCoachMillis -= 5 * 60_000L
        // Only the stored time of the last cue was moved back five minutes, so this single 30 s
        // tick is enough for the idle cue.
        idle(30)
        assertEquals(listOf("Exercise at your own pace and stop if you feel unwell."), tts.spokenTextList)
    }

    @Test
    fun theSavedStrapsHeartRateIsRecordedWithTheRun() {
        // A strap saved on "My devices"; Bluetooth is on and allowed.
        val address = "C0:11:22:33:44:99"
        // The strap is stored under the keys the run reads at start, so it must be written before
        // startRun.
        app.getSharedPreferences("smart_sport_hrs", 0).edit().putString("address", address).putString("name", "HRM")
            .putString("protocol", "ble").apply()
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        val adapter = app.getSystemService(BluetoothManager::class.java).adapter
        shadowOf(adapter).setEnabled(true)
        val service = startRun()
        // The strap comes up, offers its heart-rate service and sends 150 bpm each second for 10 s.
        val strap = adapter.getRemoteDevice(address)
        // Exactly one GATT connection to the saved address is expected; single fails if there is
        // none or more than one.
        val gatt = shadowOf(strap).bluetoothGatts.single()
        // 0x180D, 0x2A37 and 0x2902 are the Bluetooth SIG Heart Rate service, Heart Rate
        // Measurement and its client configuration descriptor.
        val hrs = BluetoothGattService(uuid16(0x180D), BluetoothGattService.SERVICE_TYPE_PRIMARY)
        val measurement = BluetoothGattCharacteristic(uuid16(0x2A37), BluetoothGattCharacteristic.PROPERTY_NOTIFY,
            BluetoothGattCharacteristic.PERMISSION_READ)
        measurement.addDescriptor(BluetoothGattDescriptor(uuid16(0x2902), BluetoothGattDescriptor.PERMISSION_WRITE))
        hrs.addCharacteristic(measurement)
        shadowOf(gatt).addDiscoverableService(hrs)
        shadowOf(gatt).allowCharacteristicNotification(measurement)
        shadowOf(gatt).notifyConnection(address)
        idle()
        repeat(10) {
            // Flags byte 0 marks the rate as one unsigned byte. 150 is stored as signed -106, and
            // read unsigned it is 150 bpm.
            shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, measurement, byteArrayOf(0, 150.toByte()))
            idle(1)
        }
        // The id is read before finishing so the saved row can be found afterwards.
        val id = service.localRunId
        service.finishRun(null)
        waitFor { service.finished }
        // The row is looked up under the owner key "user:1011", matching the sign-in before the
        // test.
        val saved = kotlinx.coroutines.runBlocking { AppDatabase.getInstance(app).getRunDao().getRun(id, "user:1011") }!!
        // All ten samples are 150, so average and maximum must both be exactly 150.
        assertEquals(150, saved.avgHr)
        assertEquals(150, saved.maxHr)
    }

    /**
     * Expands a 16-bit id into the Bluetooth base UUID, e.g. 0x180D gives
     * 0000180d-0000-1000-8000-00805f9b34fb.
     */
    private fun uuid16(id: Int) = java.util.UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", id))

    @Test
    fun aRunStartedWithTheWatchConnectedOpensTheWatchApp() {
        // Garmin Connect is one per process: a watch of an earlier test may be paired there too.
        val connectIq = ConnectIQ.getInstance(app, ConnectIQ.IQConnectType.WIRELESS)
        val watch = IQDevice(5502L, "Forerunner")
        connectIq.pairDevice(watch, IQDevice.IQDeviceStatus.CONNECTED)
        // Opened apps are counted before starting, and only entries added afterwards are checked.
        val before = connectIq.openedApplications.size
        try {
            startRun()
            idle(3)
            val opened = connectIq.openedApplications.drop(before)
            assertEquals(1, opened.size)
            // Each entry is a device id and an app id joined by "/"; only the app id part is
            // checked here.
            assertTrue(opened.single(), opened.single().endsWith("/7125371f-0d48-4334-afd8-402c3e520f71"))
        } finally {
            // The watch is disconnected whatever the outcome, so it does not show as connected in
            // later tests.
            connectIq.pairDevice(watch, IQDevice.IQDeviceStatus.NOT_CONNECTED)
        }
    }

    @Test
    fun aWatchThatConnectsDuringARecoveredRunGetsTheWatchAppOpened() {
        val connectIq = ConnectIQ.getInstance(app, ConnectIQ.IQConnectType.WIRELESS)
        val watch = IQDevice(5503L, "Fenix")
        // Paired but not connected, so the first start of this run opens nothing on it.
        connectIq.pairDevice(watch, IQDevice.IQDeviceStatus.NOT_CONNECTED)
        try {
            // The run is cut off (the service goes away without a stop) and resumed from the run button.
            startRun()
            idle(5) // the journal is written every 5 s
            // Stopping the service directly ends it without a stop of the run, leaving the journal
            // written during the earlier 5 s.
            app.stopService(android.content.Intent(app, RunRecordingService::class.java))
            idle()
            // Drains the started-activity queue so the next read returns the preflight launched
            // below.
            while (shadowOf(app).nextStartedActivity != null) Unit
            val shell = Launcher.launch()!!
            shell.findViewById<View>(R.id.runButton).performClick()
            val preflight = Robolectric.buildActivity(SportPreflightActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
            preflight.window.decorView.findViewWithTag<View>("preflight_start").performClick()
            idle()
            val screen = Robolectric.buildActivity(RunActivity::class.java, shadowOf(preflight).nextStartedActivity).setup().get()
            idle()
            (org.robolectric.shadows.ShadowAlertDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog)
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
            // Accepting the dialog brings the run back paused on both the service and the screen;
            // the action button then resumes it.
            waitFor { Launcher.service(RunRecordingService::class.java)?.runState == "paused" && screen.runState == "paused" }
            screen.actionButton.performClick()
            idle()
            assertEquals("running", Launcher.service(RunRecordingService::class.java)!!.runState)
            val before = connectIq.openedApplications.size
            // The watch comes online mid-run.
            connectIq.pairDevice(watch, IQDevice.IQDeviceStatus.CONNECTED)
            idle(3)
            // Exactly one new entry, for device 5503, shows that the app opened only when the
            // watch came online.
            assertEquals(listOf("5503/7125371f-0d48-4334-afd8-402c3e520f71"), connectIq.openedApplications.drop(before))
        } finally {
            connectIq.pairDevice(watch, IQDevice.IQDeviceStatus.NOT_CONNECTED)
        }
    }
}
