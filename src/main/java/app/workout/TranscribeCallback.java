/*
 * OkHttp callback for a cloud transcription request, and every outcome is posted to the
 * controller's main handler. A network failure or an exception becomes a TranscribeFailureTask. A
 * successful body that passes the receipt checks becomes a DeferredActionTask carrying the text.
 * Any other response goes to an ActionRunnable with code 13.
 */
package app.workout;

import java.io.IOException;

import org.json.JSONObject;

import com.example.relay_apk.ui.ActionRunnable;
import com.example.relay_apk.ui.DeferredActionTask;
import com.example.relay_apk.ui.RideProgressRenderer;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

/* ======================== TranscribeCallback（云端转写） ======================== */
public final class TranscribeCallback implements Callback {
  public final VoiceCoachSession controller;
  public final SpeechRequest request;
  public final RideProgressRenderer screen;
  public final RunStartParams settings;

  public TranscribeCallback(VoiceCoachSession controller,
                            SpeechRequest request,
                            RideProgressRenderer screen,
                            RunStartParams settings) {
    this.controller = controller;
    this.request = request;
    this.screen = screen;
    this.settings = settings;
  }

  @Override
  public void onFailure(Call c, IOException e) {
    controller.mainHandler.post(new TranscribeFailureTask(this, c, request, screen, 0));
  }

  @Override
  public void onResponse(Call c, Response r) {
    boolean parsed = false;
    try (Response response = r) {
      if (response.isSuccessful()) {
        ResponseBody body = response.body();
        if (body != null) {
          JSONObject object = new JSONObject(body.string());
          String text = object.optString("text", "").trim();
          // The receipt is accepted only when input_source equals the fixed value, audio_retained
          // is explicitly false (a missing flag counts as true), and the trimmed text is 1 to 500
          // characters long.
          if (!"qualerix_glasses".equals(object.optString("input_source"))
              || object.optBoolean("audio_retained", true)
              || text.isEmpty() || text.length() > 500) {
            throw new IOException("invalid transcription receipt");
          }
          parsed = true;
          controller.mainHandler.post(
              new DeferredActionTask(this, c, text, settings, request, screen));
        }
      }
      // A non-successful status or a null body leaves parsed false.
      if (!parsed) {
        controller.mainHandler.post(new ActionRunnable(this, c, request, screen, response, 13));
      }
    } catch (Exception ignored) {
      controller.mainHandler.post(new TranscribeFailureTask(this, c, request, screen, 1));
    }
  }
}
