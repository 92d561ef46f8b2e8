package com.example.relay_apk.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import app.jaldaren.session.JaldaRenManager;
import app.ui4.SensorPairingJobTest;
import app.workout.Theme;
import app.workout.VirtualRunReport;
import com.example.relay_apk.R;
import com.example.relay_apk.db.AppDatabase;
import com.example.relay_apk.db.RunEntity;
import com.example.relay_apk.run.RunRecordingService;
import com.garmin.android.connectiq.ConnectIQ;
import com.garmin.android.connectiq.IQDevice;

import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

import testsupport.Launcher;

/** Indoor rower: connect an FTMS rower from "My devices", see its live data, set its resistance, play the adventure game to its result, and play the exhibition; an indoor ride's trainer feeds a paired watch. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SensorPairingJobTest.ReadableGatt.class)
public class TrainerControlJobTest {
    private final Application app = Launcher.app();
    private BluetoothAdapter adapter;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic rowerData;
    private BluetoothGattCharacteristic control;

    @After
    public void closeDatabase() {
        if (AppDatabase.INSTANCE != null) AppDatabase.INSTANCE.close();
        AppDatabase.INSTANCE = null;
    }

    /** Signed in with Bluetooth on. */
    private void signIn(long userId) {
        Launcher.signIn(userId, "rower-token");
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
    }

    @Test
    public void rowerStreamsAndTakesAConfirmedResistanceTarget() {
        signIn(4402L);
        FragmentActivity devices = Robolectric.buildActivity(SubScreenActivity.class,
                new Intent(app, SubScreenActivity.class).putExtra("screen", "devices")).setup().get();
        idle(100);
        findText(devices.getWindow().getDecorView(), "接入划船机").performClick();
        TrainerControlActivity trainer = Robolectric.buildActivity(TrainerControlActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        idle(100);
        connectRower(trainer);
        View screen = trainer.getWindow().getDecorView();
        BluetoothGattCallback radio = shadowOf(gatt).getGattCallback();
        // Rower Data: stroke rate 28 spm, 100 strokes, 1000 m, pace 2:00 /500 m, 150 W, resistance 5.
        radio.onCharacteristicChanged(gatt, rowerData,
                new byte[]{(byte) 0xAC, 0x00, 0x38, 0x64, 0x00, (byte) 0xE8, 0x03, 0x00, 0x78, 0x00, (byte) 0x96, 0x00, 0x05});
        idle(1000);
        String metrics = trainer.metricsText.getText().toString();
        assertTrue(metrics, metrics.contains("28 spm") && metrics.contains("2:00") && metrics.contains("150 W"));

        ((TextView) screen.findViewWithTag("trainer_resistance_input")).setText("8");
        screen.findViewWithTag("trainer_resistance_apply").performClick();
        idle(100);
        // Set Target Resistance Level (0x04), 8.0 in 0.1 units.
        assertArrayEquals(new byte[]{0x04, 80, 0}, shadowOf(gatt).getLatestWrittenBytes());
        assertTrue(trainer.readSnapshot().isNull("targetResistance"));
        radio.onCharacteristicChanged(gatt, control, new byte[]{(byte) 0x80, 0x04, 0x01});
        idle(1000);
        assertEquals(8.0, trainer.readSnapshot().optDouble("targetResistance"), 1e-9);
    }

    @Test
    public void riverAdventureIsRowedSavedAndShownAsAGameResult() throws InterruptedException {
        signIn(4403L);
        org.robolectric.shadows.ShadowTextToSpeech.addLanguageAvailability(java.util.Locale.US);
        // The phone's media player plays whatever sound it is given (a second long).
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        Activity home = Launcher.launch();
        home.findViewById(R.id.startRunButton).performClick();
        findText(Launcher.follow().getWindow().getDecorView(), "接入划船机").performClick();
        TrainerControlActivity trainer = (TrainerControlActivity) Launcher.follow();
        connectRower(trainer);
        View screen = trainer.getWindow().getDecorView();
        screen.findViewWithTag("trainer_mode_adventure").performClick();
        screen.findViewWithTag("trainer_start").performClick();
        RunActivity run = (RunActivity) Launcher.follow();
        RunRecordingService service = Launcher.service(RunRecordingService.class);
        waitFor(() -> "running".equals(service.runState) && service.localRunId > 0);
        // The device's speech engine finishes starting.
        shadowOf(org.robolectric.shadows.ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener()
                .onInit(android.speech.tts.TextToSpeech.SUCCESS);

        // Rowing at 150 W, 28 spm: one Rower Data notification a second, for four seconds (only the
        // looper's clock moves here, and a report may claim at most 5 s more than the wall clock saw).
        BluetoothGattCallback radio = shadowOf(gatt).getGattCallback();
        // The rower's distance counter moves 10 m a stroke from 1000 m. The race arena moves meanwhile: the
        // dashes it draws down its middle lane run on from second to second.
        java.util.Set<java.util.List<Float>> dashes = new java.util.HashSet<>();
        for (int strokes = 1; strokes <= 4; strokes++) {
            int meters = 1000 + 10 * strokes;
            radio.onCharacteristicChanged(gatt, rowerData,
                    new byte[]{(byte) 0xAC, 0x00, 0x38, (byte) strokes, 0x00, (byte) meters, (byte) (meters >> 8), 0x00, 0x78, 0x00, (byte) 0x96, 0x00, 0x05});
            idle(1000);
            java.util.List<Float> tops = new java.util.ArrayList<>();
            run.arcadePanel.arena.onDraw(new android.graphics.Canvas() {
                @Override
                public void drawLine(float startX, float startY, float stopX, float stopY, android.graphics.Paint paint) {
                    if (startX == 500f && stopX == 500f) tops.add(startY);
                }
            });
            dashes.add(tops);
        }
        assertTrue(dashes.toString(), dashes.size() > 1);
        // The live screen reads the rower: distance from its counter and the split per 500 m.
        assertNotEquals("0.00 km", run.distanceView.getText().toString());
        assertTrue(run.paceView.getText().toString(), run.paceView.getText().toString().contains("/500"));
        // The game's coach speaks: before the rower's first reading, that the machine is not live.
        assertTrue(service.spokenCues.toString(), service.spokenCues.contains(
                "The machine disconnected. Automatic targets and challenges are paused. Take it easy."));
        // The game sounds while it is rowed: its cue controller holds the audio focus and loops the river theme.
        AudioCueController sound = run.audioCues;
        assertTrue(sound.focusGranted);
        assertEquals(2131755021, sound.playerResId);
        assertTrue(sound.mediaPlayer.isPlaying());
        // The game panel's world buttons: the galaxy, then back to the river; the rivals race on the scene's world.
        View panel = run.getWindow().getDecorView();
        panel.findViewWithTag("arcade_theme_galaxy").performClick();
        assertEquals(Theme.GALAXY, run.arcadeView.sceneState.theme);
        panel.findViewWithTag("arcade_theme_world").performClick();
        assertEquals(Theme.RIVER, run.arcadeView.sceneState.theme);
        panel.findViewWithTag("arcade_rivals").performClick();
        assertTrue(run.arcadeView.backdropMode && run.arcadePanel.worldBackdrop);
        long id = service.localRunId;
        JobSteps.finishRun(run);
        waitFor(() -> service.finished && Launcher.follow() instanceof SaveRunActivity);
        // The run's end closes it with the run screen: the focus is given back.
        assertTrue(sound.closed);
        assertTrue(!sound.focusHeld && sound.mediaPlayer == null);

        SaveRunActivity saved = (SaveRunActivity) Launcher.onScreen();
        View report = saved.getWindow().getDecorView().findViewWithTag("saved_game_report136");
        ((ViewGroup) report).getChildAt(1).performClick();
        IndoorGameResultActivity136 result = (IndoorGameResultActivity136) Launcher.follow();
        VirtualRunReport game = result.gameResult;
        RunEntity row = saved.run;
        assertNotNull(result.resultCard.result);
        assertEquals(id, game.localRunId);
        assertEquals("rowing", game.machine);
        assertEquals("river", game.theme);
        // 150 W on a rower without a threshold is a level of 1.5: 15 points a second once two readings are in.
        assertTrue("score " + game.score, game.score >= 30 && game.score <= 60);
        assertEquals(row.getDurationSeconds(), game.durationSeconds);
        // The rower's averages are saved with the run and its game report.
        assertEquals(Integer.valueOf(150), game.avgPowerWatts);
        assertEquals(Integer.valueOf(28), game.avgStrokeRateSpm);
        TextView power = saved.findViewById(R.id.stat_tile_power).findViewById(2131232207);
        assertEquals("150 W", power.getText().toString());
        // With French chosen on the language page, the poster draws the report's own French words.
        result.getSystemService(android.app.LocaleManager.class).setApplicationLocales(android.os.LocaleList.forLanguageTags("fr"));
        assertEquals("RÉSULTAT LOCAL", result.resultCard.text("本机游戏战报", "LOCAL GAME RESULT"));
    }

    /** Glasses paired on "My devices" show an indoor row's power, as the rower measures it, on their HUD. */
    @Test
    public void glassesShowTheRowersPowerDuringAnIndoorRow() throws Exception {
        signIn(4406L);
        com.qualerix.sprite.aiapp.externalapp.GlassesCompanionStandIn glasses = JobSteps.pairGlasses();
        Launcher.launch().findViewById(R.id.startRunButton).performClick();
        findText(Launcher.follow().getWindow().getDecorView(), "接入划船机").performClick();
        TrainerControlActivity trainer = (TrainerControlActivity) Launcher.follow();
        connectRower(trainer);
        trainer.getWindow().getDecorView().findViewWithTag("trainer_start").performClick();
        Launcher.follow();
        RunRecordingService service = Launcher.service(RunRecordingService.class);
        waitFor(() -> "running".equals(service.runState) && service.localRunId > 0);
        // Rower Data: 28 spm, 1000 m, 2:00 /500 m, 150 W.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, rowerData,
                new byte[]{(byte) 0xAC, 0x00, 0x38, 0x01, 0x00, (byte) 0xE8, 0x03, 0x00, 0x78, 0x00, (byte) 0x96, 0x00, 0x05});
        idle(1000);
        org.json.JSONObject trip = new org.json.JSONObject(new org.json.JSONObject(glasses.getCurrentCustomViewData()).getString("trip"));
        assertEquals("rowing", trip.getString("activityType"));
        assertEquals(150, trip.getInt("powerWatts"));
        assertEquals("rower_ftms", trip.getString("powerSource"));
    }

    /** A Garmin watch paired in Garmin Connect follows an indoor ride: the app answers its watch app with the trainer's numbers. */
    @Test
    public void aPairedWatchHearsTheTrainersSpeedDuringAnIndoorRide() throws Exception {
        JaldaRenManager.instance = null;
        signIn(4407L);
        ConnectIQ connectIq = ConnectIQ.getInstance(app, ConnectIQ.IQConnectType.WIRELESS);
        IQDevice watch = new IQDevice(5507L, "Forerunner");
        connectIq.pairDevice(watch, IQDevice.IQDeviceStatus.CONNECTED);
        // Cycling chosen on the home tab; the ride's preflight opens the indoor trainer.
        Activity shell = Launcher.launch();
        shell.findViewById(R.id.sportFab).performClick();
        idle(0);
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.shell_sport_cycling).performClick();
        idle(0);
        shell.findViewById(R.id.runButton).performClick();
        Launcher.follow().getWindow().getDecorView().findViewWithTag("preflight_indoor_trainer").performClick();
        TrainerControlActivity trainer = (TrainerControlActivity) Launcher.follow();
        assertEquals("cycling", trainer.getMachineKind());
        BluetoothGattCharacteristic bikeData = connectMachine(trainer, 0x20, 0x2AD2);
        trainer.getWindow().getDecorView().findViewWithTag("trainer_start").performClick();
        Launcher.follow();
        RunRecordingService service = Launcher.service(RunRecordingService.class);
        waitFor(() -> "running".equals(service.runState) && service.localRunId > 0);
        // Indoor Bike Data: 36.00 km/h, 90 rpm, 200 W.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, bikeData,
                new byte[]{0x44, 0x00, 0x10, 0x0E, (byte) 0xB4, 0x00, (byte) 0xC8, 0x00});
        idle(1000);

        // The watch app says hello; the app answers with the session's state, measured by the trainer.
        int before = connectIq.getSentMessages().size();
        JSONObject hello = new JSONObject().put("event", "session_hello").put("sessionProtocol", 1).put("helloId", "hello-1");
        assertTrue(connectIq.receiveFromDevice(watch, "7125371f-0d48-4334-afd8-402c3e520f71",
                Collections.singletonList(hello.toString())));
        idle(100);
        java.util.Map<?, ?> state = lastSessionState(connectIq, before);
        assertNotNull(state);
        assertEquals("running", state.get("sessionState"));
        assertEquals("trainer_ftms", state.get("metricAuthority"));
        assertEquals("trainer_ftms", state.get("distanceSource"));
        assertEquals("Indoor cycling trainer", state.get("aiHint"));
        // 36 km/h is 10 m/s.
        assertEquals(10.0f, (Float) state.get("speed"), 1e-4f);

        // The ride speeds up to 27 km/h; the watch app says hello again and hears the new speed, 7.5 m/s.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, bikeData,
                new byte[]{0x44, 0x00, (byte) 0x8C, 0x0A, (byte) 0xB4, 0x00, (byte) 0xC8, 0x00});
        idle(1000);
        before = connectIq.getSentMessages().size();
        assertTrue(connectIq.receiveFromDevice(watch, "7125371f-0d48-4334-afd8-402c3e520f71",
                Collections.singletonList(hello.toString())));
        idle(100);
        state = lastSessionState(connectIq, before);
        assertNotNull(state);
        assertEquals("trainer_ftms", state.get("metricAuthority"));
        assertEquals(7.5f, (Float) state.get("speed"), 1e-4f);
    }

    /** The last session state the app sent to the watch app since the first [from] messages, null when none. */
    private static java.util.Map<?, ?> lastSessionState(ConnectIQ connectIq, int from) {
        java.util.Map<?, ?> state = null;
        for (ConnectIQ.SentMessage sent : connectIq.getSentMessages().subList(from, connectIq.getSentMessages().size())) {
            java.util.Map<?, ?> message = (java.util.Map<?, ?>) sent.message;
            if ("session_state".equals(message.get("event"))) state = message;
        }
        return state;
    }

    @Test
    public void exhibitionPlaysTheLiveRowerWithoutSavingARun() throws InterruptedException {
        signIn(4404L);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        Launcher.launch().findViewById(R.id.startRunButton).performClick();
        findText(Launcher.follow().getWindow().getDecorView(), "接入划船机").performClick();
        TrainerControlActivity trainer = (TrainerControlActivity) Launcher.follow();
        connectRower(trainer);
        View exhibition = trainer.getWindow().getDecorView().findViewWithTag("trainer_exhibition");
        assertTrue(exhibition.isEnabled());
        exhibition.performClick();
        IndoorExhibitionActivity show = (IndoorExhibitionActivity) Launcher.follow();
        assertEquals("rowing", show.machine);
        show.startButton.performClick();

        // Rowing at 150 W, 28 spm, one Rower Data notification a second: the river scene moves on.
        BluetoothGattCallback radio = shadowOf(gatt).getGattCallback();
        for (int strokes = 1; strokes <= 5; strokes++) {
            radio.onCharacteristicChanged(gatt, rowerData,
                    new byte[]{(byte) 0xAC, 0x00, 0x38, (byte) strokes, 0x00, (byte) 0xE8, 0x03, 0x00, 0x78, 0x00, (byte) 0x96, 0x00, 0x05});
            idle(1000);
        }
        assertEquals("Running", show.statusView.getText().toString());
        // Four seconds of live strokes are credited to the 90-second game and move the scene.
        assertEquals(4000, show.motionTracker.planActiveMillis);
        assertTrue("progress " + show.renderView.sceneState.progressMillis, show.renderView.sceneState.progressMillis > 0);
        // The showcase sounds as the run screen's game does (the river theme, focus held); its music button turns that off.
        assertTrue(show.audioCues.focusGranted);
        assertEquals(2131755021, show.audioCues.playerResId);
        show.musicButton.performClick();
        assertTrue(!show.audioCues.focusHeld && show.audioCues.mediaPlayer == null);
        assertEquals("Music: off", show.musicButton.getText().toString());
        assertEquals("idle", Launcher.service(RunRecordingService.class).runState);
        assertEquals(0, (int) kotlinx.coroutines.BuildersKt.runBlocking(kotlin.coroutines.EmptyCoroutineContext.INSTANCE,
                (scope, done) -> AppDatabase.getInstance(app).getRunDao().countAllRuns(done)));
    }

    @Test
    public void aSearchGoesOnOnceBluetoothIsAllowed() {
        signIn(4405L);
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        Launcher.launch().findViewById(R.id.startRunButton).performClick();
        findText(Launcher.follow().getWindow().getDecorView(), "接入划船机").performClick();
        TrainerControlActivity trainer = (TrainerControlActivity) Launcher.follow();
        trainer.getWindow().getDecorView().findViewWithTag("trainer_scan").performClick();
        idle(100);
        org.robolectric.shadows.ShadowActivity.PermissionsRequest asked = shadowOf(trainer).getLastRequestedPermission();
        assertNotNull(asked);
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        // The user allows Bluetooth: the search that asked for it starts without another tap.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        trainer.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{0, 0});
        idle(100);
        assertEquals(1, shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().size());
    }

    /** Searches from the trainer screen, picks the advertised FTMS rower and lets it grant control. */
    private void connectRower(TrainerControlActivity trainer) {
        rowerData = connectMachine(trainer, 0x10, 0x2AD1);
    }

    /**
     * Searches from the trainer screen, picks the advertised FTMS machine (its type flag: 0x10 a rower, 0x20 an
     * indoor bike) and lets it grant control; gives the machine's data characteristic.
     */
    private BluetoothGattCharacteristic connectMachine(TrainerControlActivity trainer, int machineType, int dataId) {
        View screen = trainer.getWindow().getDecorView();
        screen.findViewWithTag("trainer_scan").performClick();
        idle(100);

        // An FTMS machine advertises; the user picks it from the list.
        BluetoothDevice rower = adapter.getRemoteDevice("C0:11:22:33:44:88");
        byte[] adv = {3, 0x03, 0x26, 0x18, 6, 0x16, 0x26, 0x18, 0x01, (byte) machineType, 0x00, 4, 0x09, 'R', 'O', 'W'};
        ScanCallback scan = shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next();
        scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(rower, ScanRecord.parseFromBytes(adv), -50, 0L));
        idle(1500);
        trainer.candidateList.getChildAt(0).performClick();
        idle(100);

        BluetoothGattService ftms = new BluetoothGattService(uuid16(0x1826), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic data = subscribable(ftms, dataId, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        control = subscribable(ftms, 0x2AD9,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_INDICATE);
        subscribable(ftms, 0x2ADA, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        readable(ftms, 0x2ACC, 0, 0, 0, 0, 0x0C, 0, 0, 0);          // targets: resistance and power
        readable(ftms, 0x2AD6, 0x0A, 0x00, 0xC8, 0x00, 0x0A, 0x00);  // resistance 1.0 to 20.0, step 1.0
        readable(ftms, 0x2AD8, 0x19, 0x00, 0xF4, 0x01, 0x05, 0x00);  // power 25 to 500 W, step 5
        gatt = shadowOf(rower).getBluetoothGatts().get(0);
        shadowOf(gatt).addDiscoverableService(ftms);
        for (BluetoothGattCharacteristic c : ftms.getCharacteristics()) shadowOf(gatt).allowCharacteristicNotification(c);
        shadowOf(gatt).notifyConnection(rower.getAddress());
        idle(1000);
        // Subscribed, the app asks for control (opcode 0x00); the rower grants it.
        assertArrayEquals(new byte[]{0x00}, shadowOf(gatt).getLatestWrittenBytes());
        BluetoothGattCallback radio = shadowOf(gatt).getGattCallback();
        radio.onCharacteristicChanged(gatt, control, new byte[]{(byte) 0x80, 0x00, 0x01});
        idle(100);
        return data;
    }

    /** Lets the main looper and the database threads work until done holds. */
    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        long until = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > until) throw new AssertionError("timed out");
            idle(10);
            Thread.sleep(5);
        }
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS);
    }

    private static UUID uuid16(int id) {
        return UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", id));
    }

    private static BluetoothGattCharacteristic subscribable(BluetoothGattService service, int id, int properties) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid16(id), properties, BluetoothGattCharacteristic.PERMISSION_WRITE);
        c.addDescriptor(new BluetoothGattDescriptor(uuid16(0x2902), BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(c);
        return c;
    }

    private static void readable(BluetoothGattService service, int id, int... bytes) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid16(id),
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        byte[] value = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) value[i] = (byte) bytes[i];
        c.setValue(value);
        service.addCharacteristic(c);
    }

    private static View findText(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View found = findText(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }
}
