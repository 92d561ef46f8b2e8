// Stand-in for the coach service's intercom audio relay (wss://service.example/api/coach-svc/intercom/
// rooms/{id}/audio, served on 127.0.0.2 beside the stand-in): each member's socket gets the room, one
// speaker at a time gets the floor, and the speaker's audio frames go to the other members.
package coachstub;

import java.net.InetAddress;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;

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

final class IntercomRelay extends Dispatcher {
    private static final Pattern PATH = Pattern.compile("/api/coach-svc/intercom/rooms/([0-9a-f-]{36})/audio");
    /** The open sockets of each room with the member each one speaks for, and each room's floor. */
    private final Map<String, Map<WebSocket, Long>> sockets = new LinkedHashMap<>();
    private final Map<String, JSONObject> floors = new LinkedHashMap<>();
    private long leases;

    static void start(SSLContext tls, int port) throws Exception {
        MockWebServer server = new MockWebServer();
        server.useHttps(tls.getSocketFactory(), false);
        server.setDispatcher(new IntercomRelay());
        server.start(InetAddress.getByName("127.0.0.2"), port);
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        Matcher path = PATH.matcher(request.getPath());
        if (!path.matches()) return new MockResponse().setResponseCode(404);
        String roomId = path.group(1);
        return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            @Override
            public void onMessage(WebSocket socket, String text) {
                try {
                    control(roomId, socket, new JSONObject(text));
                } catch (Exception e) {
                    socket.close(4003, "bad request");
                }
            }

            @Override
            public void onMessage(WebSocket socket, ByteString frame) {
                forward(roomId, socket, frame);
            }

            @Override
            public void onClosing(WebSocket socket, int code, String reason) {
                leave(roomId, socket);
            }

            @Override
            public void onFailure(WebSocket socket, Throwable t, Response response) {
                leave(roomId, socket);
            }
        });
    }

    /** hello (the member's id and session token), floor_request, floor_release and floor_cancel. */
    private synchronized void control(String roomId, WebSocket socket, JSONObject message) throws Exception {
        Map<WebSocket, Long> open = sockets.computeIfAbsent(roomId, k -> new LinkedHashMap<>());
        JSONObject floor = floors.get(roomId);
        switch (message.getString("type")) {
            case "hello": {
                long uid = AuthEndpoints.uidOf(message.optString("token"));
                JSONObject room = Store.find(0, "/intercom/rooms", roomId);
                if (uid == 0 || uid != message.optLong("user_id") || room == null || !member(room, uid)) {
                    socket.close(4003, "forbidden");
                    return;
                }
                open.put(socket, uid);
                socket.send(new JSONObject().put("type", "ready").put("user_id", uid).put("room", view(roomId)).toString());
                broadcast(roomId);
                return;
            }
            case "floor_request": {
                Long uid = open.get(socket);
                if (uid == null) return;
                if (floor != null) {
                    socket.send(new JSONObject().put("type", "floor_denied").put("request_id", message.getString("request_id")).toString());
                    return;
                }
                floors.put(roomId, new JSONObject().put("user_id", uid).put("lease_id", ++leases).put("expires_in_ms", 15000));
                socket.send(new JSONObject().put("type", "floor_granted").put("lease_id", leases)
                        .put("request_id", message.getString("request_id")).put("expires_in_ms", 15000).toString());
                broadcast(roomId);
                return;
            }
            case "floor_release":
            case "floor_cancel":
                if (floor != null && floor.getLong("user_id") == open.getOrDefault(socket, 0L)) {
                    floors.remove(roomId);
                    broadcast(roomId);
                }
                return;
            default:
                socket.send(new JSONObject().put("type", "error").toString());
        }
    }

    /** A frame of the floor holder goes to every other member of the room. */
    private synchronized void forward(String roomId, WebSocket from, ByteString frame) {
        Map<WebSocket, Long> open = sockets.getOrDefault(roomId, Map.of());
        JSONObject floor = floors.get(roomId);
        Long uid = open.get(from);
        if (floor == null || uid == null || floor.optLong("user_id") != uid) return;
        for (WebSocket socket : open.keySet()) if (socket != from) socket.send(frame);
    }

    private synchronized void leave(String roomId, WebSocket socket) {
        Map<WebSocket, Long> open = sockets.getOrDefault(roomId, new LinkedHashMap<>());
        Long uid = open.remove(socket);
        JSONObject floor = floors.get(roomId);
        if (uid != null && floor != null && floor.optLong("user_id") == uid) floors.remove(roomId);
        try {
            if (uid != null) broadcast(roomId);
        } catch (Exception ignored) {
        }
    }

    private void broadcast(String roomId) throws Exception {
        String room = new JSONObject().put("type", "room").put("room", view(roomId)).toString();
        for (WebSocket socket : sockets.get(roomId).keySet()) socket.send(room);
    }

    /** The room as the REST answer gives it, with who is connected and who holds the floor. */
    private JSONObject view(String roomId) throws Exception {
        JSONObject view = DailyEndpoints.roomView(Store.find(0, "/intercom/rooms", roomId));
        JSONArray members = view.getJSONArray("members");
        for (int i = 0; i < members.length(); i++) {
            JSONObject member = members.getJSONObject(i);
            member.put("online", sockets.get(roomId).containsValue(member.getLong("user_id")));
        }
        JSONObject floor = floors.get(roomId);
        return view.put("floor", floor == null ? JSONObject.NULL : floor);
    }

    private static boolean member(JSONObject room, long uid) throws Exception {
        JSONArray members = room.getJSONArray("members");
        for (int i = 0; i < members.length(); i++) if (members.getLong(i) == uid) return true;
        return false;
    }
}
