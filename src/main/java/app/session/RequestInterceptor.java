/*
 * Intercepts okhttp requests in one of three modes chosen by kind. Mode 0 attaches the live
 * session's bearer token and checks any OwnerSession tag against the live session. It turns
 * requests under the client's base URL that parse as agent operations into AgentActions, which it
 * sends through apiService.execute instead of the chain. After a 401 that matches the current
 * login, it logs the session out. Mode 1 ensures a cloud login before proceeding. Other modes
 * block stale transcriptions and turn the chat-once request into a "chat.voice" action executed by
 * the voice session's coach API.
 */
package app.session;

import android.content.Context;

import app.account.AccountActions;
import app.achievements.WeeklyDraftHolder;
import app.coach2.CoachUtils;
import app.plan.CoachContext;
import app.workout.CoachHelpers;
import app.workout.SpeechRequest;
import app.workout.VoiceCoachSession;
import com.example.relay_apk.ui.RunDetailPresenter;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public final class RequestInterceptor implements okhttp3.Interceptor {
    // 0 authorizes coach API calls and wraps agent actions, 1 refreshes the cloud login,
    // any other value guards and routes voice requests.
    public final int kind;
    public final Object target;

    public RequestInterceptor(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final okhttp3.Response intercept(okhttp3.Interceptor.Chain chain) throws IOException {
        if (kind == 0) {
            CoachApiClient client = (CoachApiClient) target;
            okhttp3.Request.Builder builder = chain.request().newBuilder();
            SessionManager session = client.authStore.session;
            String token = session.getToken();
            // A "guest-local" token marks a guest session, which never gets an Authorization
            // header.
            boolean guest = "guest-local".equals(token);
            // An OwnerSession tag holds the identity a request was built for. If the user id,
            // token or client epoch has changed since then, the request fails before sending; for
            // example, an owner id of 7 against a live id of 8 throws.
            OwnerSession owner = chain.request().tag(OwnerSession.class);
            if (owner != null) {
                final String ownerToken;
                final long liveUserId;
                try {
                    ownerToken = owner.token;
                    liveUserId = session.getUserId();
                } catch (Throwable error) {
                    // Failures while reading the owner become IOExceptions, so they surface as a
                    // failed call and do not escape as runtime errors.
                    throw new IOException("authenticated owner unavailable", error);
                }
                if (token == null || "guest-local".equals(token)
                        || owner.userId <= 0L
                        || liveUserId != owner.userId
                        || !ownerToken.equals(token)
                        || !owner.clientEpoch.equals(session.getClientEpoch())) {
                    throw new IOException("authenticated owner changed before request");
                }
                token = ownerToken;
                guest = false;
            }
            if (token != null && !guest)
                builder.header("Authorization", "Bearer " + token);

            okhttp3.Request request = builder.build();
            String method = request.method();
            AgentAction action = request.tag(AgentAction.class);
            // Requests that already carry an AgentAction tag skip route parsing and go straight to
            // apiService.
            if (action == null) {
                okhttp3.HttpUrl url = request.url();
                String fullUrl = url.toString();
                String basePrefix = client.baseUrl + "/";
                if (fullUrl.startsWith(basePrefix)) {
                    // The path keeps its leading slash; for example, a base of ".../api" with a
                    // URL of ".../api/plans/1" gives "/plans/1".
                    String path = url.toString().substring(client.baseUrl.length());
                    JSONObject routeData = new JSONObject();
                    try {
                        // The first parse uses empty data only to detect an agent route, so the
                        // body is buffered only for matching routes; a second parse then runs with
                        // the body's data.
                        RunDetailPresenter operation =
                                CoachUtils.parseAgentOperation(method, path, routeData);
                        if (operation != null && request.body() != null) {
                            okio.Buffer bodyBuffer = new okio.Buffer();
                            request.body().writeTo(bodyBuffer);
                            // A DELETE goes with okhttp's empty body, which holds no data.
                            String text = bodyBuffer.readUtf8();
                            routeData = text.isEmpty() ? new JSONObject() : new JSONObject(text);
                        }
                        if (operation != null) {
                            operation = CoachUtils.parseAgentOperation(
                                    method,
                                    path,
                                    routeData
                            );
                        }
                        if (operation != null) {
                            JSONObject operationOwner = (JSONObject) operation.owner;
                            Confirmation confirmation =
                                    request.tag(Confirmation.class);
                            // Operations marked cadenceSupported need a Confirmation tag; without
                            // one the request fails before anything is sent.
                            if (operation.cadenceSupported && confirmation == null) {
                                throw new IOException("agent_confirmation_required");
                            }
                            // The domain is taken from the body's domain, then sport_type, then
                            // activity_type, then the owner's domain or the current sport mode. A
                            // "query" object on the operation overrides this with its sport_type,
                            // then its domain, and the result must pass isActivityType.
                            String declared = routeData.optString("domain",
                                    routeData.optString("sport_type",
                                            routeData.optString("activity_type",
                                                    owner == null
                                                            ? CoachHelpers.getCurrentSportMode(session.ctx)
                                                            : owner.domain)));
                            if (operationOwner.optJSONObject("query") != null) {
                                declared = operationOwner.optJSONObject("query").optString(
                                        "sport_type",
                                        operationOwner.optJSONObject("query").optString(
                                                "domain",
                                                declared
                                        )
                                );
                            }
                            if (!AgentSessionManager.isActivityType(declared)) {
                                throw new IOException("agent_action_unsupported");
                            }
                            // A confirmed action gets a name-based UUID built from the sport type
                            // and the confirmation identity, so a retry of the same confirmation
                            // reuses the id.
                            String requestId = confirmation == null
                                    ? AgentSessionManager.deriveRequestId(operation.sportType, routeData)
                                    : UUID.nameUUIDFromBytes(
                                            (operation.sportType + ":" + confirmation.identity)
                                                    .getBytes(StandardCharsets.UTF_8)
                                    ).toString();
                            // The id is derived before client_request_id is removed, so the
                            // removed value can still affect an unconfirmed id, but it is not
                            // carried in the action data.
                            routeData.remove("client_request_id");
                            action = new AgentAction(
                                    operation.sportType,
                                    declared,
                                    (String) operation.sportData,
                                    routeData,
                                    (JSONObject) operation.owner,
                                    confirmation,
                                    requestId,
                                    false,
                                    null
                            );
                        }
                    } catch (JSONException parseError) {
                        throw new IOException("invalid agent payload", parseError);
                    }
                }
            }

            // The epoch is captured before the call so the 401 handling can tell whether the
            // session changed while the request was in flight.
            String authEpoch = session.getClientEpoch();
            // The snapshot uses the frozen owner's values when there is one, and the live
            // session's values otherwise.
            okhttp3.Response response = action == null
                    ? chain.proceed(request)
                    : client.apiService.execute(
                    request,
                    action,
                    new IdentitySnapshot(new WeeklyDraftHolder(
                            owner == null
                                    ? session.getUserId()
                                    : owner.userId,
                            owner == null ? token : owner.token,
                            owner == null ? authEpoch : owner.clientEpoch,
                            owner == null
                                    ? session.getInstanceId()
                                    : owner.instanceId
                    )),
                    chain.call()
            );
            // Only an authenticated 401 is handled, and only if the live token and epoch still
            // equal those sent, so a stale response cannot log out a newer login.
            if (response.code() == 401
                    && token != null && !guest) {
                try {
                    if (token.equals(session.getToken())
                            && authEpoch.equals(session.getClientEpoch())) {
                        // A signed-in, non-guest session is flagged as expired in separate
                        // preferences before logout.
                        if (session.getUserId() > 0
                                && session.getToken() != null
                                && !session.isGuest()) {
                            session.ctx
                                    .getSharedPreferences("sport_master_local_data_recovery_v1",
                                            Context.MODE_PRIVATE)
                                    .edit()
                                    .putBoolean("expired_account", true)
                                    .commit();
                        }
                        synchronized (SessionManager.lock) { session.logout(); }
                    }
                } catch (Throwable ignored) { }
            }
            return response;
        }
        if (kind == 1) {
            ((CloudRouteClient) target).ensureLoggedIn();
            return chain.proceed(chain.request());
        }
        VoiceCoachSession session = (VoiceCoachSession) target;
        okhttp3.Request request = chain.request();
        okhttp3.HttpUrl url = request.url();
        // A transcription request whose SpeechRequest tag no longer matches the current voice
        // session fails before sending.
        if (url.toString().equals(session.transcribeUrl)
                && !session.isSessionCurrent(
                request.tag(SpeechRequest.class))) {
            throw new IOException("voice owner changed before transcription");
        }

        // Every URL except the fixed chat-once endpoint passes through unchanged.
        if (!url.toString().equals("https://coach.example/api/coach-svc/coach/chat-once")) {
            return chain.proceed(request);
        }
        okio.Buffer controlBuffer = new okio.Buffer();
        // The chat-once request must carry a body, which is read as the JSON control payload.
        request.body().writeTo(controlBuffer);
        try {
            JSONObject controlPayload = new JSONObject(controlBuffer.readUtf8());
            CoachContext controlContext = request.tag(CoachContext.class);
            JSONObject chatContext = controlContext == null ? new JSONObject() : controlContext.toContextJson();
            // activity_session_id is copied from the payload into the chat context, so the context
            // from the CoachContext tag, or an empty one, carries it too.
            if (controlPayload.has("activity_session_id")) {
                chatContext.put("activity_session_id", controlPayload.getString("activity_session_id"));
            }
            IdentitySnapshot snapshot = request.tag(IdentitySnapshot.class);
            // Voice actions need the frozen IdentitySnapshot tag and never fall back to the live
            // session.
            if (snapshot == null) throw new IOException("missing frozen voice identity");
            // A missing activity_type makes getString throw, which is reported as an invalid voice
            // payload.
            AgentAction action = new AgentAction(
                    "chat.voice",
                    controlPayload.getString("activity_type"),
                    "during",
                    controlPayload,
                    chatContext,
                    null,
                    AgentSessionManager.deriveRequestId("chat.voice", controlPayload),
                    false,
                    AccountActions.fromJson(controlPayload)
            );
            return session.coachApi.execute(request, action, snapshot, chain.call());
        } catch (JSONException parseError) {
            throw new IOException("invalid voice agent payload", parseError);
        }
    }
}
