/*
 * Checks that a teammate's voice reaches the speaker when the runner opens an intercom room. A
 * local HTTPS MockWebServer upgrades every request to a WebSocket. On open, it sends a "ready"
 * room state naming user 6802 as floor holder, then one binary audio frame. The test redirects the
 * screen's OkHttp connections to that server and records every AudioTrack write through a static
 * Robolectric listener. It then asserts that the frame's PCM was played. Finally it rotates the
 * stored client epoch and expects the screen to finish.
 */
package com.example.relay_apk.intercom;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioDeviceInfo;
import android.media.AudioManager;

import com.example.relay_apk.ui.JobSteps;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.SocketFactory;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import okhttp3.OkHttpClient;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.ByteString;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowAudioTrack;

import testsupport.Launcher;

/** The intercom's audio: a teammate holding the floor is heard through the room's audio socket (a stand-in relay). */
@RunWith(RobolectricTestRunner.class)
public class IntercomAudioTest {
    /** The relay stand-in: it welcomes the runner to the room, with teammate 6802 speaking, and relays one frame of the teammate's voice. */
    private static MockWebServer relay(byte[] pcm) throws Exception {
        // The server key is loaded from server.p12, found next to the file named by the
        // javax.net.ssl.trustStore system property, so that property must be set before this runs.
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Paths.get(System.getProperty("javax.net.ssl.trustStore")).resolveSibling("server.p12"))) {
            keys.load(in, password);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        // Only key managers are given, so the server presents its certificate and does not ask the
        // client for one.
        tls.init(factory.getKeyManagers(), null, null);
        MockWebServer server = new MockWebServer();
        server.useHttps(tls.getSocketFactory(), false);
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Pulls the segment between "/rooms/" and "/audio", e.g. "/x/rooms/abc/audio"
                // gives "abc". A path that does not match comes back whole, so the echoed room_id
                // would be the full path.
                String roomId = request.getPath().replaceAll(".*/rooms/([^/]+)/audio$", "$1");
                return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
                    @Override
                    public void onOpen(WebSocket socket, Response response) {
                        try {
                            JSONObject room = new JSONObject().put("version", 1).put("capacity", 4).put("max_talk_seconds", 15)
                                    .put("room_id", roomId).put("code", "123456")
                                    .put("members", new JSONArray()
                                            .put(new JSONObject().put("user_id", 6801).put("display_name", "跑友6801"))
                                            .put(new JSONObject().put("user_id", 6802).put("display_name", "跑友6802")))
                                    .put("floor", new JSONObject().put("user_id", 6802).put("lease_id", 7).put("expires_in_ms", 15000));
                            // The room state goes out before the audio, so the client already
                            // knows that 6802 holds the floor under lease 7 when the frame
                            // arrives.
                            socket.send(new JSONObject().put("type", "ready").put("user_id", 6801).put("room", room).toString());
                            // 648 bytes is two 4-byte ints plus 640 PCM bytes. The first int, 7,
                            // equals the floor's lease_id; the second is 0.
                            socket.send(ByteString.of(ByteBuffer.allocate(648).putInt(7).putInt(0).put(pcm).array()));
                        } catch (Exception e) {
                            // JSONObject.put declares the checked JSONException, which onOpen
                            // cannot throw, so it is rethrown unchecked.
                            throw new IllegalStateException(e);
                        }
                    }
                });
            }
        });
        server.start();
        return server;
    }

    @Test
    public void aTeammateOnTheFloorIsHeard() throws Exception {
        byte[] pcm = new byte[640];
        // Gives each byte a distinct wrapping pattern (i=40 gives 280, stored as 24), so a shifted
        // or truncated copy fails the equality check.
        for (int i = 0; i < pcm.length; i++) pcm[i] = (byte) (i * 7);
        MockWebServer server = relay(pcm);
        // The listener runs on the audio writing thread while this thread reads the list, so a
        // copy-on-write list avoids concurrent modification. Each buffer is cloned so later
        // changes to the passed array cannot alter what was recorded.
        List<byte[]> played = new CopyOnWriteArrayList<>();
        ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> played.add(data.clone());
        ShadowAudioTrack.addAudioDataListener(listener);
        try {
            Launcher.signIn(6801L, "talk-audio");
            Launcher.launch();
            IntercomActivity runner = Robolectric.buildActivity(IntercomActivity.class).setup().get();
            // This machine's relay stand-in listens on its own port: the screen's connections to the
            // service host are pointed there, the audio URL stays.
            Field client = IntercomActivity.class.getDeclaredField("httpClient");
            client.setAccessible(true);
            // Replaces the private field through reflection with a client whose sockets connect to
            // the local server whatever host or port is asked for. The URL, and with it the host
            // name used for TLS, is left unchanged.
            client.set(runner, ((OkHttpClient) client.get(runner)).newBuilder().socketFactory(new SocketFactory() {
                @Override
                public Socket createSocket() {
                    return new Socket() {
                        @Override
                        public void connect(SocketAddress address, int timeout) throws java.io.IOException {
                            // The requested address is ignored; only the timeout is kept.
                            super.connect(new InetSocketAddress(server.getHostName(), server.getPort()), timeout);
                        }
                    };
                }

                @Override
                public Socket createSocket(String host, int port) {
                    // The other overloads throw, so any connection not made through the
                    // unconnected-socket-then-connect route fails instead of reaching a real host.
                    throw new UnsupportedOperationException();
                }

                @Override
                public Socket createSocket(String host, int port, java.net.InetAddress local, int localPort) {
                    throw new UnsupportedOperationException();
                }

                @Override
                public Socket createSocket(java.net.InetAddress host, int port) {
                    throw new UnsupportedOperationException();
                }

                @Override
                public Socket createSocket(java.net.InetAddress address, int port, java.net.InetAddress local, int localPort) {
                    throw new UnsupportedOperationException();
                }
            }).build());
            // The phone's own speaker is the route the system offers for voice calls.
            shadowOf(runner.getSystemService(AudioManager.class)).setAvailableCommunicationDevices(java.util.Collections
                    .singletonList(AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build()));
            runner.createRoomButton.performClick();
            // Passes once any single write holds at least a whole 640-byte frame. Smaller writes
            // are recorded but never satisfy the check.
            JobSteps.await(() -> played.stream().anyMatch(data -> data.length >= 640));
            // The status text is the failure message, so a timeout shows what the screen reported
            // instead of audio.
            assertTrue(runner.statusView.getText().toString(), played.stream().anyMatch(data -> data.length >= 640));
            byte[] first = played.stream().filter(data -> data.length >= 640).findFirst().get();
            // A write may be longer than the frame, so only its first 640 bytes are compared with
            // the sent PCM.
            assertArrayEquals(pcm, java.util.Arrays.copyOf(first, 640));

            // A new sign-in of the same runner (a new client epoch) ends the room's connection
            // guard: the talk timer stops the intercom and closes the screen.
            runner.getSharedPreferences("fpsr_session", android.content.Context.MODE_PRIVATE).edit()
                    .putString("client_epoch", java.util.UUID.randomUUID().toString()).commit();
            // commit writes the new epoch synchronously, so the wait starts only after it is
            // stored.
            JobSteps.await(runner::isFinishing);
            assertTrue(runner.isFinishing());
        } finally {
            // The audio listener is static and outlives this test, so it is removed whatever the
            // outcome, and the server's port is released.
            ShadowAudioTrack.removeAudioDataListener(listener);
            server.shutdown();
        }
    }
}
