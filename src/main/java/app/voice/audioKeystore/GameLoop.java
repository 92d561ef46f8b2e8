package app.voice.audioKeystore;

import java.io.IOException;

/**
 * The reply of a request whose result nobody waits for (kind 11: an unauthenticated patch): the
 * response is read and closed, a failure is dropped.
 */
public final class GameLoop implements okhttp3.Callback {
    public final int kind;
    public final Object target;

    public GameLoop(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onFailure(okhttp3.Call call, IOException e) {
    }

    @Override
    public void onResponse(okhttp3.Call call, okhttp3.Response response) {
        response.close();
    }
}
