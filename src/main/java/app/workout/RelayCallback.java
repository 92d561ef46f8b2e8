/*
 * OkHttp callback that turns a finished HTTP call into a task posted on the voice coach session's
 * main handler, and that can also serve as an identity source. The kind field picks the branch
 * taken and how the three Object fields are read: kind 1 holds a String label and a SpeechRequest
 * token, the default branch holds a SpeechRequest label and a RideProgressRenderer token, and kind
 * 2 holds a SessionManager token for the identity getters. The callback methods only parse the
 * reply; the follow-up work runs in the posted tasks.
 */
package app.workout;

import com.example.relay_apk.ui.ActionRunnable;
import com.example.relay_apk.ui.DeferredActionTask;
import com.example.relay_apk.ui.RideProgressRenderer;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

import app.session.IdentitySource;
import app.session.SessionManager;
import app.task.SwitchTask;

public final class RelayCallback implements Callback, IdentitySource {
    /** Shared instance holding empty values. */
    public static final RelayCallback EMPTY = new RelayCallback("", "", "");
    public final int kind;
    public final Object target;
    public final Object label;
    public final Object token;

    public RelayCallback(VoiceCoachSession session, Object label, Object token, int kind) {
        this.kind = kind;
        this.target = session;
        this.label = label;
        this.token = token;
    }

    public RelayCallback(String label, String token, String target) {
        this.kind = 0;
        this.label = label;
        this.token = token;
        this.target = target;
    }

    public RelayCallback(VoiceCoachSession target, SessionManager token, String label) {
        this.kind = 2;
        this.target = target;
        this.token = token;
        this.label = label;
    }

    /**
     * Valid only for a callback built with a VoiceCoachSession target; any other target throws
     * ClassCastException.
     */
    @Override
    public final String getClientEpoch() {
        return ((VoiceCoachSession) this.target).accountKey;
    }

    @Override
    public final String getToken() {
        return (String) this.label;
    }

    /**
     * Like getUserId, this needs the token to be a SessionManager, as the kind 2 constructor sets
     * it.
     */
    @Override
    public final String getPhone() {
        return ((SessionManager) this.token).getInstanceId();
    }

    @Override
    public final long getUserId() {
        return ((SessionManager) this.token).getUserId();
    }

    @Override
    public final void onFailure(Call call, IOException iOException) {
        switch (this.kind) {
            case 1:
                VoiceCoachSession session = (VoiceCoachSession) this.target;
                session.mainHandler.post(new SwitchTask(this, call, (String) this.label, (SpeechRequest) this.token, 11));
                return;
            default:
                iOException.getMessage();
                VoiceCoachSession chatSession = (VoiceCoachSession) this.target;
                chatSession.mainHandler.post(new ChatFailureTask(this, call, (SpeechRequest) this.label, (RideProgressRenderer) this.token, 2));
                return;
        }
    }

    @Override
    public final void onResponse(Call call, Response response) {
        switch (this.kind) {
            case 1:
                String str = "";
                // try-with-resources closes the response on every path; a failed status, a missing
                // body or unparsable JSON all leave str empty, and the task is still posted.
                try (Response closing = response) {
                    if (response.isSuccessful()) {
                        ResponseBody body = response.body();
                        if (body != null) {
                            str = new JSONObject(body.string()).optString("audio", "");
                        }
                    }
                } catch (Exception ignored) {
                    // An unreadable reply leaves the audio empty.
                }
                ((VoiceCoachSession) this.target).mainHandler.post(new ActionRunnable(this, call, (SpeechRequest) this.token, str, (String) this.label, 12));
                return;
            default:
                RideProgressRenderer renderer = (RideProgressRenderer) this.token;
                SpeechRequest request = (SpeechRequest) this.label;
                VoiceCoachSession session = (VoiceCoachSession) this.target;
                try (Response closing = response) {
                    ResponseBody body = response.body();
                    if (response.isSuccessful() && body != null) {
                        JSONObject jSONObject = new JSONObject(body.string());
                        String optString = jSONObject.optString("reply", "");
                        // A successful reply whose "reply" field is missing or empty is posted as
                        // a failure with code 0, while an exception thrown below uses code 1.
                        if (optString.isEmpty()) {
                            session.mainHandler.post(new ChatFailureTask(this, call, request, renderer, 0));
                        } else {
                            // Audio is taken from the reply only when
                            // CoachHelpers.isSupportedLocale accepts the session locale; otherwise
                            // an empty string is passed.
                            session.mainHandler.post(new DeferredActionTask(this, call, request, optString, (RideProgressRenderer) this.token, CoachHelpers.isSupportedLocale(session.locale) ? jSONObject.optString("audio", "") : ""));
                        }
                    } else {
                        // A non-success status or a null body hands the raw response to an
                        // ActionRunnable with code 14 instead of parsing it.
                        session.mainHandler.post(new ActionRunnable(this, call, request, (RideProgressRenderer) this.token, response, 14));
                    }
                } catch (Exception e) {
                    e.getMessage();
                    session.mainHandler.post(new ChatFailureTask(this, call, request, renderer, 1));
                }
        }
    }
}
