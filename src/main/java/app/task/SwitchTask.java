/*
 * Runs one of many unrelated jobs, picked by the integer kind, using a target object and three
 * untyped arguments that each branch casts to the types it needs. Branches include cancelling
 * finished work and rescheduling it, copying picked media into a cache file and importing it, and
 * forwarding calls to health-kit helpers. Others preload a public route into a small cache and
 * complete a future, check a push payload before showing it, start text-to-speech, delete routes,
 * bind a plan, and parse and store a GPX route. Most branches send results or errors back through
 * the UI thread, a handler or a future instead of returning them.
 */
package app.task;

import app.plan.AgentStore;
import app.plan.PlanSession;
import app.plan.RequestCallback;
import app.achievements.AppSupport;
import app.journey.ErrorToastTask;
import app.journey.JourneyCache;
import app.relay.dispatch.TaggedTask;
import app.dispatch.DispatchRunnable;
import app.intercom.CallbackDispatcher;
import app.entitlement.EntitlementRequestCallback;
import app.route.LocalRouteManager;
import app.route.Route;
import app.route.RouteStore;
import app.route.RouteUtils;
import app.session.Account;
import app.session.CacheEntry;
import app.session.PublicRouteClient;
import app.session.RouteDetail;
import app.session.RoutePreloader;
import app.session.SessionManager;
import app.ui4.ActionCallback;
import app.ui4.DiscoveryFragment;
import app.ui4.SportHomeFragment;
import app.ui4.SessionConfig;
import app.ui4.TaggedRunnable;
import app.workout.ActivityTypes;
import app.workout.AuthorityToken;
import app.workout.CueAudioPlayer;
import app.workout.RelayCallback;
import app.workout.SpeechInitListener;
import app.workout.SpeechRequest;
import app.workout.VoiceCoachSession;
import androidx.work.Configuration;
import androidx.work.impl.WorkDatabase;
import okhttp3.OkHttpClient;
import okhttp3.Call;
import push.PushPayloads;
import push.PushStateStore;
import app.cache.RouteCacheKey;
import androidx.work.impl.Scheduler;
import androidx.work.impl.model.WorkGenerationalId;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.u_2;

import com.example.relay_apk.journey.JourneyActivity;
import com.example.relay_apk.push.PushOpenActivity;
import com.example.relay_apk.push.PushReceiveWorker;
import com.example.relay_apk.ui.ActionRunnable;
import com.example.relay_apk.ui.CallbackAdapter;
import com.example.relay_apk.ui.UiUpdateTask;
import com.huawei.hihealth.HiHealthKitApi;
import com.huawei.hihealth.HiHealthKitExtendApi;
import com.huawei.hihealth.listener.ResultCallback;
import com.huawei.hihealthkit.auth.IAuthorizationListener;
import com.huawei.hihealthkit.auth.IDataAuthStatusListener;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.json.JSONObject;

public final class SwitchTask implements Runnable {
 /**
  * The three arguments have no fixed meaning; each case casts them itself, so arguments of the
  * wrong type for the chosen kind fail with ClassCastException only when run executes.
  */
 public final Object arg1;
    public final Object arg2;
    /**
     * Stores the values unchanged, with no check that the kind has a branch or that the arguments
     * fit it.
     */
    public final Object arg3;  public SwitchTask(Object target, Object arg1, Object arg2, Object arg3, int kind) {
        this.kind = kind;
        this.target = target;
        this.arg1 = arg1;
        this.arg2 = arg2;
        this.arg3 = arg3;
    }

    @Override
    public final void run() {
        // The default branch sits before case 14 in the source but is taken only for kinds no
        // label matches. It ends in break or return, so it never falls into case 14.
        switch (this.kind) {
 	    case 0 :
// Here the target is the scheduler list, arg1 the finished work's id, arg2 the configuration and
// arg3 the database.
List schedulers = (List) this.target;
// Every scheduler cancels the finished work's spec before any work is handed out.
for (Scheduler scheduler : (List<Scheduler>) schedulers) {
scheduler.cancel(((WorkGenerationalId) this.arg1).getWorkSpecId());
}
// The same list that just cancelled the spec goes to scheduleWork, which reads and marks eligible
// work before calling the schedulers.
Schedulers.scheduleWork((Configuration) this.arg2, (WorkDatabase) this.arg3, schedulers);
break;
            // The target is the activity, arg1 the import kind, arg2 the request whose version and
            // sequence name the cache file, and arg3 the picked content Uri.
            case 1  :    JourneyActivity journeyActivity = (JourneyActivity) this.target;
                String importKind = (String) this.arg1;
                EntitlementRequestCallback entitlementRequest = (EntitlementRequestCallback) this.arg2;
                Uri uri = (Uri) this.arg3;
                int noOpFlag = JourneyActivity.NO_OP_FLAG;
                File file = null;
                try {
                    JourneyCache journeyCache = new JourneyCache(journeyActivity);
                    // Video imports may be 33554432 bytes (32 × 1048576); any other kind is
                    // limited to 12582912 bytes (12 × 1048576). The same limit is passed to the
                    // cache file and to the copy.
                    int sizeLimit = "phone_import_video".equals(importKind) ? 33554432 : 12582912;
                    file = journeyCache.createCacheFile(journeyActivity.sessionId, Collections.emptyList(), ".source", sizeLimit, entitlementRequest.version, entitlementRequest.sequence);
                    // The copy must finish before importFile is called, because the import reads
                    // the file that was just filled.
                    AppSupport.copyPickedMedia(journeyActivity, uri, file, sizeLimit, new TaggedTask(journeyActivity, journeyCache, file, 4));
                    journeyActivity.importFile(entitlementRequest, file);
                } catch (Exception e) {
                    // Failures from creating the cache file, copying or importing are all posted
                    // as an ErrorToastTask to the activity's main handler, not thrown out of run.
                    journeyActivity.mainHandler.post(new ErrorToastTask(journeyActivity, e, 1));
                } finally {
                    // the cached copy is always removed once the import is done or has failed
                    if (file != null) {
                        journeyActivity.deleteOwnedFile(file);
                    }
                }
                break;
            case 2 :   
            // Cases 2 to 7 pass the target and the three arguments unchanged to static helpers of
            // the two health-kit API classes. The auth cases pass two int arrays; the callback
            // cases pass two strings.
            HiHealthKitApi.n((HiHealthKitApi) this.target, (IDataAuthStatusListener) this.arg1, (int[]) this.arg2, (int[]) this.arg3);
                break;
		    case 3 :		   
			HiHealthKitApi.F((HiHealthKitApi) this.target, (ResultCallback) this.arg1, (String) this.arg2, (String) this.arg3);     
		        break;   
            case 4 :
			HiHealthKitApi.v((HiHealthKitApi) this.target, (IAuthorizationListener) this.arg1, (int[]) this.arg2, (int[]) this.arg3);	
		        break;
            case 5 :
			HiHealthKitExtendApi.a((HiHealthKitExtendApi) this.target, (IDataAuthStatusListener) this.arg1, (int[]) this.arg2, (int[]) this.arg3);
			       
		        break;
            case 6 :    
			HiHealthKitExtendApi.f((HiHealthKitExtendApi) this.target, (IAuthorizationListener) this.arg1, (int[]) this.arg2, (int[]) this.arg3);   
		        break;
	    case 7 :					    
						HiHealthKitExtendApi.g((HiHealthKitExtendApi) this.target, (ResultCallback) this.arg1, (String) this.arg2, (String) this.arg3);
						
		break;
            case 8 :
                // The target is the preloader, arg1 the scope to fetch, arg2 its cache key and
                // arg3 the future that may be registered as pending for that key.
                RoutePreloader routePreloader = (RoutePreloader) this.target;
                RouteCacheKey scope = (RouteCacheKey) this.arg1;
                String cacheKey = (String) this.arg2;
                CompletableFuture completableFuture = (CompletableFuture) this.arg3;
                try {
                    // Calling getClass here throws NullPointerException when the policy is null,
                    // before any network work starts.
                    routePreloader.preloadPolicy.getClass();
                    OkHttpClient httpClient = new OkHttpClient();
                    RouteDetail fetchDiscovery;
                    // The try-with-resources block closes the route client after the fetch, even
                    // when the fetch throws.
                    try (PublicRouteClient publicRouteClient = new PublicRouteClient(httpClient)) {
                        fetchDiscovery = publicRouteClient.fetchDiscovery(scope);
                    }
                    // The fetched route must match the requested city, sport and grid size; a
                    // mismatch throws, so the catch below clears the pending entry and
                    // fails the future.
                    if (!scope.city.equals(fetchDiscovery.sourceId) || !scope.sport.equals(fetchDiscovery.sourceName) || scope.gridMeters != fetchDiscovery.version) {
                        throw new IOException("Public route preload scope mismatch");
                    }
                    synchronized (routePreloader) {
                        // The result is cached only while this future is still the pending one for
                        // the key. If another request has replaced it, the result still completes
                        // this future but is not cached.
                        if (routePreloader.pending.get(cacheKey) == completableFuture) {
                            Map map = routePreloader.cache;
                            routePreloader.validityPolicy.getClass();
                            // Milliseconds from the monotonic nanoTime clock, so entry ages don't
                            // jump when the wall clock changes; for example, 5000000000 ns gives
                            // 5000 ms.
                            long nowMillis = System.nanoTime() / 1000000L;
                            map.put(cacheKey, new CacheEntry(fetchDiscovery, nowMillis));
                            // keep at most four cached routes, dropping the oldest first
                            while (routePreloader.cache.size() > 4) {
                                LinkedHashMap linkedHashMap = routePreloader.cache;
                                linkedHashMap.remove(linkedHashMap.keySet().iterator().next());
                            }
                        }
                        // The cache write and the pending removal happen under the same lock, so
                        // another block synchronized on the preloader never sees the key missing
                        // from both maps.
                        if (routePreloader.pending.get(cacheKey) == completableFuture) {
                            routePreloader.pending.remove(cacheKey);
                        }
                    }
                    // The future is completed after the lock is released, so dependent actions run
                    // by complete do not run while the preloader is locked.
                    completableFuture.complete(fetchDiscovery);
                } catch (Exception error) {
                    synchronized (routePreloader) {
                        // The same identity check on failure keeps a newer pending request for
                        // this key from being removed.
                        if (routePreloader.pending.get(cacheKey) == completableFuture) {
                            routePreloader.pending.remove(cacheKey);
                        }
                    }
                    completableFuture.completeExceptionally(error);
                }
                break;
            case 9 :
                // The target is the activity, arg1 the push id, arg2 the state store, and arg3 the
                // layout that the UI update fills.
                String pushId = (String) this.arg1;
                PushStateStore stateStore = (PushStateStore) this.arg2;
                LinearLayout linearLayout = (LinearLayout) this.arg3;

                int requestCode = PushOpenActivity.requestCode;
                PushOpenActivity pushOpenActivity = (PushOpenActivity) this.target;
                try {
                    CallbackAdapter callbackAdapter = pushOpenActivity.budget;
                    RequestCallback registry = pushOpenActivity.registry;
                    callbackAdapter.getClass();
                    JSONObject payload = PushPayloads.load(registry, pushId, true);
                    // The payload is used only when the store's binding matches the activity's
                    // registry and the worker's validity check accepts it for this push id.
                    if (stateStore.bindingMatches(pushOpenActivity.registry) && PushReceiveWorker.isValidPayload(pushOpenActivity.registry, pushId, payload)) {
                        JSONObject episode = payload.getJSONObject("episode");
                        // The episode must repeat the top-level episode_id, name a supported sport
                        // and have an accepted commitment; otherwise the payload is rejected.
                        if (payload.getString("episode_id").equals(episode.optString("episode_id")) && ActivityTypes.supportedTypes.contains(episode.optString("sport")) && "accepted".equals(episode.getJSONObject("commitment").optString("state"))) {
                            // The display text joins a fixed heading, the summary, the next step
                            // and the commitment state, with blank lines between them.
                            pushOpenActivity.runOnUiThread(new UiUpdateTask(pushOpenActivity, stateStore, payload, pushId, "教练关怀\n\n" + episode.optString("summary") + "\n\n" + episode.optString("next_step") + "\n\n约定状态：" + episode.getJSONObject("commitment").optString("state"), episode, linearLayout));
                            return;
                        } else {
                            // Every rejection path, including any exception from loading or
                            // parsing, posts the same DispatchRunnable and returns. That is why
                            // this case has no break and cannot fall into case 10.
                            pushOpenActivity.runOnUiThread(new DispatchRunnable(26, pushOpenActivity));
                            return;
                        }
                    } else {
                        pushOpenActivity.runOnUiThread(new DispatchRunnable(26, pushOpenActivity));
                        return;
                    }
                } catch (Exception error) {
                    pushOpenActivity.runOnUiThread(new DispatchRunnable(26, pushOpenActivity));
                    return;
                }
            case 10 :
                // The target is the player, arg1 the authority token, arg2 the handler given to
                // the init listener, and arg3 the text.
                CueAudioPlayer player = (CueAudioPlayer) this.target;
                AuthorityToken token = (AuthorityToken) this.arg1;
                Handler handler = (Handler) this.arg2;
                String text = (String) this.arg3;
                // Nothing happens once the player is released or when the token is not authorized.
                if (!player.released) {
                    if (player.isAuthorized(token)) {
                        try {
                            // The listener gets the handler, player, token and text, so the work
                            // after engine start is left to it.
                            TextToSpeech textToSpeech = new TextToSpeech(player.context, new SpeechInitListener(handler, player, token, text, 0));
                            player.tts = textToSpeech;
                            // the player may have been released while the engine was being created
                            if (player.released) {
                                textToSpeech.shutdown();
                                player.tts = null;
                                return;
                            }
                            return;
                        } catch (RuntimeException ignored) {
                            return;
                        }
                    } else {
                        return;
                    }
                } else {
                    return;
                }
            case 11 :
                // The target's own target field holds the voice session; arg1 is the call that
                // finished.
                RelayCallback relayCallback = (RelayCallback) this.target;
                Call requestToken = (Call) this.arg1;
                VoiceCoachSession voiceCoachSession = (VoiceCoachSession) relayCallback.target;
                // pendingCall is cleared only if it is still this call, so a newer pending call is
                // not lost; local speech runs either way.
                if (voiceCoachSession.pendingCall == requestToken) {
                    voiceCoachSession.pendingCall = null;
                }
                voiceCoachSession.speakWithLocalTts((String) this.arg2, (SpeechRequest) this.arg3);
                break;
            case 12 :
                // The target shows the full label, arg2 shows its first character in upper case,
                // and arg3 is the view whose child is hidden. An empty label makes substring
                // throw.
                TextView textView = (TextView) this.target;
                String label = (String) this.arg1;
                textView.setText(label);
                ((TextView) this.arg2).setText(label.substring(0, 1).toUpperCase());
                ((TextView) this.arg2).setVisibility(0);
                ((View) this.arg3).findViewById(2131231344).setVisibility(8);
                break;
            case 13 :
                // The target is the fragment; arg1 and arg2 are the two ids and arg3 the entries
                // handed to deleteRoutes.
                DiscoveryFragment discoveryFragment = (DiscoveryFragment) this.target;
                String primaryId = (String) this.arg1;
                String secondaryId = (String) this.arg2;
                ArrayList entries = (ArrayList) this.arg3;
                try {
                    // Routes are deleted with the application context. On success a DeferredTask
                    // is posted to the UI; on failure a TaggedRunnable carrying the error is
                    // posted instead.
                    LocalRouteManager.deleteRoutes(discoveryFragment.O().getApplicationContext(), primaryId, secondaryId, entries);
                    discoveryFragment.runOnUi(new app.ui4.DeferredTask(discoveryFragment, 8));
                    break;
                } catch (Exception error) {
                    discoveryFragment.runOnUi(new TaggedRunnable(discoveryFragment, 12, error));
                    break;
                }
            default:
                // The target is a dispatcher whose own target field is the fragment; arg1 is the
                // account, arg2 the plan session and arg3 the agent store.
                SportHomeFragment historyFragment = (SportHomeFragment) ((CallbackDispatcher) this.target).target;
                SessionManager sessionManager = historyFragment.session;
                Account account = (Account) this.arg1;
                // The plan id is set and the plan bound only when the account belongs to the
                // fragment's session; otherwise the fragment is left unchanged.
                if (account.isOwnedBy(sessionManager)) {
                    historyFragment.planId = account.id;
                    historyFragment.bindPlan((PlanSession) this.arg2, (AgentStore) this.arg3);
                    break;
                }
                return;
            // The target is a callback whose host is the fragment; arg1 is the session config,
            // arg2 the context and arg3 the GPX text.
            case 14 : ActionCallback actionCallback = (ActionCallback) this.target;
                SessionConfig config = (SessionConfig) this.arg1;
                Context context = (Context) this.arg2;
                String gpxText = (String) this.arg3;
                // routeToken is declared outside the try so the catch block can tell whether the
                // route was already saved.
                String routeToken = null;
                try {
                    // validity is checked again after parsing, which may take a while
                    if (((DiscoveryFragment) actionCallback.host).isLoadCurrent(config, context)) {
                        // The GPX text is parsed from its UTF-8 bytes.
                        Route store = RouteUtils.parseGpx(new ByteArrayInputStream(gpxText.getBytes(StandardCharsets.UTF_8)));
                        if (((DiscoveryFragment) actionCallback.host).isLoadCurrent(config, context)) {
                            RouteStore routeStore = RouteStore.create(context, config.baseUrl, config.appKey);
                            // The new token is saved on the config as well as used below, so later
                            // loads with this config can reuse it.
                            routeToken = routeStore.saveNew(store);
                            config.cachedToken = routeToken;
                            Activity activity = ((DiscoveryFragment) actionCallback.host).k();
                            // Without an activity the route is restored directly on this thread.
                            // With one, an ActionRunnable carrying the parsed route is posted to
                            // its UI thread.
                            if (activity == null) {
                                ((DiscoveryFragment) actionCallback.host).restoreRoute(context, config, routeToken);
                            } else {
                                activity.runOnUiThread(new ActionRunnable(actionCallback, config, context, routeToken, store, 17));
                            }
                        }
                    }
                } catch (Exception error) {
                    // A failure after saving still restores the saved route by its token before
                    // the error message is shown.
                    if (routeToken != null) {
                        ((DiscoveryFragment) actionCallback.host).restoreRoute(context, config, routeToken);
                    }
                    u_2 hostFragment = (DiscoveryFragment) actionCallback.host;
                    Activity hostActivity = hostFragment.k();
                    // The failure message is shown only while the fragment still has an activity
                    // to run it on.
                    if (hostActivity != null) {
                        hostActivity.runOnUiThread(new com.huawei.hihealth.i(hostFragment, config, "完整路线准备失败，请重试或导入路线文件", 28));
                    }
                }
        }
    }
 	/**
 	 * kind picks the branch in run, and target is the object that branch acts on or reads a
 	 * further target from.
 	 */
 	public final int kind;    public final Object target;
}
