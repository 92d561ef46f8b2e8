package app.push.retry;

import android.app.Activity;

import app.session.JsonCallback2;
import app.task.ActionRunnable;
import com.example.relay_apk.ui.BitmapUiTask;

import app.workout.CoachSpeech;
import app.workout.OnceCompletion;
import work.scheduler.TimedCallback;

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * A holder filled field by field. As the builder of the event store's health metrics it collects
 * groups, metrics, storage and token; as the answer to saving a bike's tyre event (activity,
 * dialog, bike, messageText) it shows the result on the bikes screen; as a voice synthesis request
 * it carries completion, context, cacheKey and timedCallback.
 */
public final class Dispatcher implements JsonCallback2, okhttp3.Callback {
    public Object groups = new ArrayList<Object>();
    public Object metrics;
    public Object storage;
    public Object token;

    public Object activity;
    public Object dialog;
    public Object bike;
    public Object messageText;

    public Object completion;
    public Object context;
    public Object cacheKey;
    public Object timedCallback;
    public Object dispatcher;

    /** As the run's point write pipeline: points wait for gate, then writer stores each one. */
    public kotlinx.coroutines.Job gate;
    public kotlin.jvm.functions.Function1<com.example.relay_apk.db.LocationPointEntity, kotlin.Unit> writer;

    /** The tyre event was saved: the screen shows the bike's tyre history. */
    @Override
    public void onSuccess(JSONObject data) {
        ((Activity) activity).runOnUiThread(new ActionRunnable(this, dialog, data, 8));
    }

    /** Saving failed: the dialog offers a retry with the message. */
    @Override
    public void onError(String reason) {
        ((Activity) activity).runOnUiThread(new BitmapUiTask(this, dialog, messageText, reason, 2));
    }

    /** The voice synthesis request failed before an answer: the completion ends with the reason. */
    @Override
    public void onFailure(okhttp3.Call call, java.io.IOException e) {
        ((OnceCompletion) completion).complete("network: " + e.getMessage());
    }

    /** The voice answer carries base64 audio under "audio": it is cached as a file and played. */
    @Override
    public void onResponse(okhttp3.Call call, okhttp3.Response response) {
        OnceCompletion done = (OnceCompletion) completion;
        try (okhttp3.Response answer = response) {
            okhttp3.ResponseBody body = answer.body();
            if (!answer.isSuccessful() || body == null) {
                done.complete("HTTP " + answer.code());
                return;
            }
            byte[] audio = android.util.Base64.decode(
                    new JSONObject(CoachSpeech.INSTANCE.readResponseBody(body)).optString("audio", ""), 0);
            java.io.File file = audio.length == 0 ? null
                    : CoachSpeech.INSTANCE.writeCacheFile((android.content.Context) context, (String) cacheKey, audio);
            if (file == null) {
                done.complete("empty audio");
                return;
            }
            CoachSpeech.INSTANCE.putCachedFile((String) cacheKey, file.getPath());
            CoachSpeech.INSTANCE.playFile(file.getPath(), done, (TimedCallback) timedCallback, done);
        } catch (Exception e) {
            done.complete("tts: " + e.getMessage());
        }
    }
}
