/*
 * Packs several unrelated jobs into one Runnable, where kind picks the branch in run and the five
 * shared fields are reinterpreted for each branch. Kind 0 reads a route off the main thread and
 * posts a kind 1 task to the service's main handler, carrying either the route or a wrapped
 * failure. Kind 1 applies that result only if the same navigation session is still active. Kind 2
 * speaks a start cue, kind 3 speaks a voice-coach reply with a local voice, and every other kind
 * adds invite rows to a layout.
 */
package app.route;

import android.Manifest;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.example.relay_apk.navigation.RouteNavigationService;
import com.example.relay_apk.ui.ActivityClickHandler;
import com.example.relay_apk.ui.RunShareHelper;

import java.util.Locale;

import app.achievements.AppSupport;
import app.relay.support.ExperienceRenderer;
import app.session.Account;
import app.session.SessionManager;
import app.ui4.ResponseCallback;
import app.ui4.PageFragment;
import app.workout.AuthorityToken;
import app.workout.CoachHelpers;
import app.workout.CueAudioPlayer;
import app.workout.SpeechProgressListener;
import app.workout.SpeechRequest;
import app.workout.VoiceCoachSession;

public final class NavigationBackgroundTask implements Runnable {
    /**
     * The meaning of these fields depends on kind. run casts them back to the types its branch
     * expects, so a field filled for a different kind fails with ClassCastException.
     */
    public final int kind;
    public final Object target;
    public final int count;
    public final Object extraSecond;
    public final String text;
    public final Object extra;

    /**
     * Starts the load chain: the owner id goes in text, the route id in extra, the plan id in
     * extraSecond, and the session generation in count.
     */
    public NavigationBackgroundTask(RouteNavigationService service, String ownerId, String routeId,
            String planId, int sessionGeneration) {
        this.kind = 0;
        this.target = service;
        this.text = ownerId;
        this.extra = routeId;
        this.extraSecond = planId;
        this.count = sessionGeneration;
    }

    public NavigationBackgroundTask(Object target, int count, Object extraSecond, String text,
            String extra, int kind) {
        this.kind = kind;
        this.target = target;
        this.count = count;
        this.extraSecond = extraSecond;
        this.text = text;
        this.extra = extra;
    }

    /**
     * The engine is passed in a one-element array and read when the task runs. The int parameter
     * lands in count, and case 3 only proceeds when count is 0.
     */
    public NavigationBackgroundTask(VoiceCoachSession session, TextToSpeech[] ttsRef, SpeechRequest request,
            String text, int locale) {
        this.kind = 3;
        this.target = session;
        this.extra = ttsRef;
        this.extraSecond = request;
        this.text = text;
        this.count = locale;
    }

    public NavigationBackgroundTask(ResponseCallback action3, LinearLayout responseLayout,
            String inviteCode, int memberCount, Account account) {
        this.kind = 4;
        this.target = action3;
        this.extra = responseLayout;
        this.text = inviteCode;
        this.count = memberCount;
        this.extraSecond = account;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                RouteNavigationService service = (RouteNavigationService) this.target;
                String routeStoreName = this.text;
                String routeId = (String) this.extra;
                String routePlanId = (String) this.extraSecond;
                Object readRouteAsResult;
                try {
                    // Any Throwable from opening the store or reading the route is wrapped, so
                    // kind 1 always receives a result and tells failure from success with
                    // instanceof.
                    RouteStore store = RouteStore.create(service, routeStoreName, null);
                    readRouteAsResult = store.readRouteAs(routeId, routePlanId);
                } catch (Throwable throwable) {
                    readRouteAsResult = ExperienceRenderer.wrapFailure(throwable);
                }
                // The follow-up carries the generation in count, the result in extraSecond, the
                // plan id in text and the owner id in extra.
                service.mainHandler.post(new NavigationBackgroundTask(
                        service, this.count, readRouteAsResult, routePlanId, routeStoreName, 1));
                break;
            }
            case 1: {
                RouteNavigationService route = (RouteNavigationService) this.target;
                // If the service has stopped or a newer session generation exists, this load is
                // stale and its result is dropped without touching any state.
                if (!route.active || route.sessionGeneration != this.count) {
                    break;
                }
                String owner = route.owner;
                SessionManager session = new SessionManager(route);
                // The signed-in user must still match the navigation owner; otherwise navigation
                // stops before any route is installed.
                if (!AppSupport.isCurrentUser(session, owner)) {
                    route.stopNavigation();
                    break;
                }
                if (this.extraSecond instanceof outcome.Failure) {
                    route.loadingMessage = "无法加载路线，请重新导入";
                    route.publishState();
                    route.stopSelf();
                    break;
                }
                Route validRoute = (Route) this.extraSecond;
                // Here text holds the plan id. The last known location is passed to evaluateFix
                // only if isUsableFix accepts it, otherwise null is passed. An unusable decision
                // is shown as a long toast, and navigation then stops.
                if (RouteUtils.isRunningSport(this.text)) {
                    Location currentLbs = (Location) LocationTracker.lastKnownFinder.apply(route, validRoute);
                    FixResult decision = LocationTracker.evaluateFix(
                            validRoute, LocationTracker.isUsableFix(validRoute, currentLbs) ? currentLbs : null);
                    if (!decision.usable) {
                        route.loadingMessage = decision.getStatusMessage();
                        Toast.makeText(route, route.loadingMessage, 1).show();
                        route.stopNavigation();
                        break;
                    }
                    // The user is checked a second time, now against the owner id carried in
                    // extra, after the location lookup.
                    if (!AppSupport.isCurrentUser(new SessionManager(route), (String) this.extra)) {
                        route.stopNavigation();
                        break;
                    }
                }
                route.route = validRoute;
                route.navigator = new RunningRouteState(route.owner, route.sessionId, route.routeId, validRoute);
                // Each successful load gets a new random session id. The waiting-for-GPS message
                // is set before subscribing so that a later failure can overwrite it.
                route.routeSessionId = java.util.UUID.randomUUID().toString();
                route.loadingMessage = "等待可靠 GPS；原路返回以本次导航起点为准";
                route.locationManager = route.getSystemService(LocationManager.class);
                try {
                    // Updates are requested only when this check returns PERMISSION_GRANTED. GPS
                    // updates then arrive every 1000 ms with no minimum distance, on the main
                    // looper. A missing manager or a disabled GPS provider replaces the message
                    // with a request to turn location on.
                    if (C.g_2.a(route,
                            Manifest.permission.ACCESS_FINE_LOCATION)
                            == PackageManager.PERMISSION_GRANTED) {
                        if (route.locationManager != null) {
                            route.locationManager.requestLocationUpdates(
                                    LocationManager.GPS_PROVIDER, 1000, 0f, route.locationListener,
                                    Looper.getMainLooper());
                        }
                        LocationManager gps = route.locationManager;
                        if (gps == null || !gps.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                            route.loadingMessage = "请打开手机定位服务";
                        }
                    }
                } catch (Exception gps) {
                    route.loadingMessage = "无法订阅 GPS，请检查定位权限";
                }
                route.stopRunnable.run();
                break;
            }
            case 2: {
                CueAudioPlayer cueAudioPlayer = (CueAudioPlayer) this.target;
                int locale = this.count;
                AuthorityToken token = (AuthorityToken) this.extraSecond;
                String language = this.text;
                String playUtteranceId = (String) this.extra;
                // Speaks only if the player is not released, count still equals its generation
                // counter, the player is audible, and the token is authorized. A generation change
                // after the task was scheduled therefore drops the cue.
                if (!cueAudioPlayer.released
                        && locale == cueAudioPlayer.generation.get()
                        && cueAudioPlayer.isAudible()
                        && cueAudioPlayer.isAuthorized(token)) {
                    TextToSpeech tts = cueAudioPlayer.tts;
                    if (tts != null) {
                        try {
                            // The current voice must match the language in text. extra is then
                            // spoken with queue mode 0 (QUEUE_FLUSH) under a fresh run-start id,
                            // and runtime errors from the engine are ignored.
                            if (CoachHelpers.voiceMatchesLanguage(tts.getVoice(), language)) {
                                tts.speak(playUtteranceId, 0, null, "run-start-" + System.nanoTime());
                            }
                        } catch (RuntimeException ignored) {
                        }
                    }
                }
                break;
            }
            case 3: {
                String text = this.text;
                VoiceCoachSession voiceCoachSession = (VoiceCoachSession) this.target;
                TextToSpeech tts2 = ((TextToSpeech[]) this.extra)[0];
                SpeechRequest activeRequest = (SpeechRequest) this.extraSecond;
                int type = this.count;
                boolean ttsCurrent = false;
                // Proceeds only when the engine from the array is still the session's engine for
                // this same request and no utterance id is set yet; otherwise the task does
                // nothing.
                if (tts2 != null && voiceCoachSession.tts == tts2 && voiceCoachSession.ttsRequest == activeRequest) {
                    ttsCurrent = true;
                }
                if (ttsCurrent && voiceCoachSession.ttsUtteranceId == null) {
                    // If the session has moved on from this request, speech is stopped and the
                    // session for this request is ended instead of speaking.
                    if (!voiceCoachSession.isSessionCurrent(activeRequest)
                            || voiceCoachSession.activeRequest != activeRequest) {
                        voiceCoachSession.stopTts();
                        voiceCoachSession.endSession(activeRequest);
                    } else {
                        try {
                            // Requires count 0, the current time to be before ttsDeadlineMillis,
                            // and a language check of at least 0, because isLanguageAvailable
                            // returns negative codes for missing or unsupported languages.
                            if (type == 0
                                    && SystemClock.elapsedRealtime() < voiceCoachSession.ttsDeadlineMillis
                                    && tts2.isLanguageAvailable(Locale.forLanguageTag(
                                    CoachHelpers.normalizeLocale(voiceCoachSession.locale))) >= 0) {
                                java.util.Set<Voice> localVoices = tts2.getVoices();
                                Voice localVoice = null;
                                if (localVoices != null) {
                                    // Takes the first installed voice that matches the session
                                    // locale; setVoice must then return 0, which is SUCCESS.
                                    for (Voice candidate : localVoices) {
                                        if (VoiceCoachSession.isVoiceForLocale(candidate, voiceCoachSession.locale)) {
                                            localVoice = candidate;
                                            break;
                                        }
                                    }
                                }
                                if (localVoice == null || tts2.setVoice(localVoice) != 0) {
                                    throw new IllegalStateException("offline voice unavailable");
                                }
                                // The engine's active voice is read back and must match the locale
                                // and equal the chosen voice in both name and locale.
                                Voice selected = tts2.getVoice();
                                if (!VoiceCoachSession.isVoiceForLocale(selected, voiceCoachSession.locale)
                                        || !java.util.Objects.equals(localVoice.getName(), selected.getName())
                                        || !java.util.Objects.equals(
                                        localVoice.getLocale(), selected.getLocale())) {
                                    throw new IllegalStateException("offline voice unavailable");
                                }
                                String offlineUtteranceId =
                                        "voice-chat-" + activeRequest.sequence + "-" + System.nanoTime();
                                // The id is stored on the session and given to the listener, so
                                // both refer to the same utterance.
                                voiceCoachSession.ttsUtteranceId = offlineUtteranceId;
                                if (tts2.setOnUtteranceProgressListener(new SpeechProgressListener(
                                        voiceCoachSession, tts2, activeRequest, offlineUtteranceId)) != 0) {
                                    throw new IllegalStateException("offline callback unavailable");
                                }
                                // Whether the session is still current is checked again just
                                // before speaking. On success the deadline becomes now plus 30000
                                // ms, and the prefixed reply is queued with QUEUE_ADD.
                                if (!voiceCoachSession.isSessionCurrent(activeRequest)
                                        || voiceCoachSession.activeRequest != activeRequest) {
                                    voiceCoachSession.stopTts();
                                    voiceCoachSession.endSession(activeRequest);
                                } else {
                                    voiceCoachSession.ttsDeadlineMillis = SystemClock.elapsedRealtime() + 30000L;
                                    if (tts2.speak(RunShareHelper.prefixAiCoach(text, voiceCoachSession.locale),
                                            TextToSpeech.QUEUE_ADD, null, offlineUtteranceId)
                                            != TextToSpeech.SUCCESS) {
                                        throw new IllegalStateException("offline speech rejected");
                                    }
                                }
                            } else {
                                throw new IllegalStateException("offline language unavailable");
                            }
                        } catch (RuntimeException e) {
                            voiceCoachSession.stopTts();
                            voiceCoachSession.handlePlaybackError(activeRequest);
                        }
                    }
                }
                break;
            }
            default: {
                // Reached by kind 4 and by any value other than 0 to 3. It adds an invite-code
                // card, an invited-count card showing count plus a unit, and a copy action built
                // from the account and the code.
                ResponseCallback inviteCode = (ResponseCallback) this.target;
                PageFragment pageFragment = inviteCode.owner;
                String member = this.text;
                LinearLayout linearLayout = pageFragment.infoCard("我的邀请码", member);
                LinearLayout itr = (LinearLayout) this.extra;
                itr.addView(linearLayout);
                itr.addView(pageFragment.infoCard("已邀请", this.count + " 人"));
                itr.addView(pageFragment.actionRow("复制邀请码", new ActivityClickHandler(
                        inviteCode, (Account) this.extraSecond, member, 11)));
                break;
            }
        }
    }
}
