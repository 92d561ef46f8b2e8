package app.intercom;

import app.ble.DispatchTask;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okio.ByteString;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The audio socket of one intercom session epoch. Once open it says hello with the session's owner and
 * token; everything it hears is handed to the session's
 * executor as DispatchTask steps carrying the epoch, so events of an earlier socket are dropped:
 * 9 a text message (ready, room, floor_granted …), 10 a binary audio frame, 8 the end of the
 * connection with the reason shown to the user.
 */
public final class SessionSocketListener extends WebSocketListener {
    public final IntercomSession session;
    public final long epoch;
    public final int kind;

    public SessionSocketListener(IntercomSession session, long epoch, int kind) {
        this.session = session;
        this.epoch = epoch;
        this.kind = kind;
    }

    /** The socket carries no credentials of its own: the session first names its owner and token. */
    @Override
    public void onOpen(WebSocket webSocket, Response response) {
        try {
            webSocket.send(new JSONObject().put("type", "hello").put("user_id", session.ownerId)
                    .put("token", session.ownerName).toString());
        } catch (JSONException ignored) {
        }
    }

    @Override
    public void onMessage(WebSocket webSocket, String text) {
        session.post(new DispatchTask(session, epoch, text, 9), epoch);
    }

    @Override
    public void onMessage(WebSocket webSocket, ByteString bytes) {
        session.post(new DispatchTask(session, epoch, bytes.toByteArray(), 10), epoch);
    }

    @Override
    public void onClosing(WebSocket webSocket, int code, String reason) {
        webSocket.close(1000, null);
        session.post(new DispatchTask(session, epoch, IntercomSession.closeMessage(code), 8), epoch);
    }

    @Override
    public void onFailure(WebSocket webSocket, Throwable t, Response response) {
        session.post(new DispatchTask(session, epoch, IntercomSession.closeMessage(response == null ? 0 : response.code()), 8), epoch);
    }
}
