/*
 * Builds a leaderboard query from a sport, a period and a region filter and formats its label,
 * tracks speed readings to switch between running and auto-pause, reads a size-limited HTTP body
 * and hands it to a TokenCallback, and forwards JSON results to a LeaderboardFragment. Each role
 * reuses the same four fields with different types. owner holds the sport, the pause state or the
 * callback. filter holds the region type, the low-speed start time or the session. region holds
 * the label, the last timestamp or the client, and period holds the period, the fast-reading count
 * or the byte limit.
 */
package app.ranking;

import app.ble.RegionLabel;

import app.plan.TaskRunnable;

import app.session.Account;
import app.session.CoachApiClient;
import app.session.JsonCallback2;
import app.session.OwnerSession;
import app.session.TokenCallback;

import app.ui4.LeaderboardFragment;
import app.ui4.RunDataUtils;

import app.workout.ConnectionState;
import app.workout.PauseState;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import okhttp3.Call;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

import okio.Buffer;
import okio.BufferedSource;

/**
 * One object serves several roles (ranking query, speed tracker, network callback), and the four fields hold different types in each role. Every cast below must match
 * how this instance was built.
 */
public final class RankFetcher implements okhttp3.Callback, JsonCallback2 {
    public static RankFetcher instance;
    public int period;
    public Object filter;
    public Object owner;
    public Object region;

    /**
     * Leaves every field null or zero.
     */
    public RankFetcher() {
    }

    /** The network-callback role: a GET whose body may hold at most maxBytes (CoachApiClient.fetchLimited). */
    public RankFetcher(CoachApiClient client, TokenCallback callback, OwnerSession owner, int maxBytes) {
        // The client goes to region, the callback to owner, the session to filter and the byte
        // limit to period, where onFailure and onResponse cast them back.
        this.region = client;
        this.owner = callback;
        this.filter = owner;
        this.period = maxBytes;
    }

    public RankFetcher(String sport, int period, String regionType, RegionLabel regionLabel) {
        // Only periods 0 to 3 are accepted, because describe uses the period as an index into
        // PERIOD_LABELS.
        if (!RunDataUtils.isKnownSport(sport) || period < 0 || period >= 4) {
            throw new IllegalArgumentException("未知运动或统计周期");
        }
        // The label must fit the region type: national takes no label, province takes a label
        // without a child code, and city takes one with a child code. Any other pairing throws,
        // including an unknown type or a null label for province or city.
        if (("national".equals(regionType) && regionLabel == null)
                || ("province".equals(regionType) && regionLabel != null && regionLabel.childCode == null)
                || ("city".equals(regionType) && regionLabel != null && regionLabel.childCode != null)) {
            this.owner = sport;
            this.period = period;
            this.filter = regionType;
            this.region = regionLabel;
            return;
        }
        throw new IllegalArgumentException("地区筛选不完整");
    }

    public String describe() {
        // Finds the sport among the four SPORT_TYPES and joins the label at that index, the period
        // label and the region name with " · ". For example, a sport at index 2 with period 1
        // joins SPORT_LABELS[2] and PERIOD_LABELS[1]. A sport that is not found throws.
        for (int i = 0; i < 4; i++) {
            if (RunDataUtils.SPORT_TYPES[i].equals((String) this.owner)) {
                String label = RunDataUtils.SPORT_LABELS[i]
                        + " · "
                        + RunDataUtils.PERIOD_LABELS[this.period]
                        + " · "
                        + (this.region == null ? "全国" : ((RegionLabel) this.region).displayName());
                return label;
            }
        }
        throw new IllegalArgumentException("未知运动项目");
    }

    public PauseState getState() {
        return (PauseState) this.owner;
    }

    // Pauses after 10 s of low readings; resumes after two high readings in a row.
    public ConnectionState evaluateSpeed(long timestampMillis, long currentTimestamp, Float currentSpeed, Float previousSpeed) {
        // A manual pause ignores every reading and leaves the tracking fields as they are.
        if ((PauseState) this.owner == PauseState.MANUAL_PAUSED) {
            return ConnectionState.NONE;
        }
        long elapsed = currentTimestamp - timestampMillis;
        // Rejects a reading more than 10 s away from currentTimestamp, a non-positive timestamp,
        // and speeds that are missing, not finite, or outside 0–30 (current) or 0–12 (previous).
        // Each rejection clears the low-speed start and the count. Only previousSpeed drives the
        // decisions below.
        if (timestampMillis <= 0L || 0L > elapsed || elapsed >= 10001L || currentSpeed == null || Float.isInfinite(currentSpeed) || Float.isNaN(currentSpeed)
                || currentSpeed < 0.0f || currentSpeed > 30.0f || previousSpeed == null || Float.isInfinite(previousSpeed) || Float.isNaN(previousSpeed)
                || previousSpeed < 0.0f || previousSpeed > 12.0f) {
            this.filter = null;
            this.period = 0;
            return ConnectionState.NONE;
        }
        Long lastTimestamp = (Long) this.region;
        // Repeated or out-of-order timestamps are dropped without changing any state.
        if (lastTimestamp != null && timestampMillis <= lastTimestamp) {
            return ConnectionState.NONE;
        }
        this.region = timestampMillis;
        PauseState state = (PauseState) this.owner;
        if (state != PauseState.AUTO_PAUSED) {
            // A gap of more than 5 s between accepted readings restarts the low-speed window.
            if (lastTimestamp != null && timestampMillis - lastTimestamp > 5000L) {
                this.filter = null;
            }
            // Any reading above 0.4 ends the slow run. For example, slow readings at 1000 ms and
            // 11000 ms, with no gap over 5 s between them, reach 10000 and pause.
            if (previousSpeed > 0.4f) {
                this.filter = null;
            } else {
                Long smallStart = (Long) this.filter;
                if (smallStart == null) {
                    smallStart = timestampMillis;
                    this.filter = timestampMillis;
                }
                if (timestampMillis - smallStart >= 10000L) {
                    // Pausing clears all tracking so that counting toward a resume starts fresh.
                    this.owner = PauseState.AUTO_PAUSED;
                    this.filter = null;
                    this.region = null;
                    this.period = 0;
                    return ConnectionState.PAUSE;
                }
            }
        } else {
            // While auto-paused, a gap of more than 5 s resets the count of fast readings.
            if (lastTimestamp != null && timestampMillis - lastTimestamp > 5000L) {
                this.period = 0;
            }
            // Readings at or above 0.8 count toward a resume, and two in a row resume. Anything
            // slower resets the count.
            if (previousSpeed >= 0.8f) {
                int count = this.period + 1;
                this.period = count;
                if (count >= 2) {
                    this.owner = PauseState.RUNNING;
                    this.filter = null;
                    this.region = null;
                    this.period = 0;
                    return ConnectionState.RESUME;
                }
            } else {
                this.period = 0;
            }
        }
        return ConnectionState.NONE;
    }

    @Override
    public void onError(String message) {
        ((LeaderboardFragment) this.region).runOnUiIfSession((Account) this.owner, new TaskRunnable(this.period, 12, (LeaderboardFragment) this.region, (androidx.appcompat.app.i) this.filter));
    }

    @Override
    public void onFailure(Call request, IOException error) {
        ((TokenCallback) this.owner).onError(((CoachApiClient) this.region).isOwnerValid((OwnerSession) this.filter)
                ? "network: " + error.getMessage()
                : "authenticated owner changed before callback");
    }

    @Override
    public void onResponse(Call call, Response response) {
        // Stays empty when the body is null, so onToken then receives an empty string.
        String text = "";
        // The response is closed on every path.
        try (Response resource = response) {
            ResponseBody body = response.body();
            // The owner is checked before the body is read, using the status code.
            if (!CoachApiClient.canRetainOwner((CoachApiClient) this.region, (OwnerSession) this.filter, response.code())) {
                ((TokenCallback) this.owner).onError("authenticated owner changed before callback");
            } else {
                if (!response.isSuccessful()) {
                    ((TokenCallback) this.owner).onError("HTTP " + response.code());
                } else {
                    if (body != null) {
                        // The byte limit is held in period. A body whose declared length already exceeds it is
                        // rejected before any read.
                        if (body.contentLength() > (long) this.period) {
                            // Thrown inside the try, so the catch below reports it as a network
                            // error. A length of -1, meaning unknown, passes this check and is
                            // limited by the loop.
                            throw new IOException("response too large");
                        }
                        // Reads at most one byte past the limit so an oversized body is detected.
                        Buffer buffer = new Buffer();
                        BufferedSource source = body.source();
                        long read = 0L;
                        while (true) {
                            // Each read asks for at most 8192 bytes and never more than one past
                            // the remaining allowance. For example, with a limit of 10000 and 9000
                            // already read, it asks for 1001.
                            long chunk = source.read(buffer, Math.min(8192L, this.period - read + 1L));
                            if (chunk == -1L) {
                                break;
                            }
                            read += chunk;
                            if (read > this.period) {
                                throw new IOException("response too large");
                            }
                            // Cancellation and session validity are checked again after every
                            // chunk, so a long download stops early.
                            if (call.isCanceled()) {
                                throw new IOException("Canceled");
                            }
                            if (!((CoachApiClient) this.region).isOwnerValid((OwnerSession) this.filter)) {
                                throw new IOException("authenticated owner changed before callback");
                            }
                        }
                        // Decoded as UTF-8 only once the whole body is known to fit within the
                        // limit.
                        text = buffer.readString(StandardCharsets.UTF_8);
                    }
                    // Checked again here because a null body skips the read loop.
                    if (call.isCanceled()) {
                        throw new IOException("Canceled");
                    }
                    if (!((CoachApiClient) this.region).isOwnerValid((OwnerSession) this.filter)) {
                        ((TokenCallback) this.owner).onError("authenticated owner changed before callback");
                    } else {
                        ((TokenCallback) this.owner).onToken(text);
                    }
                }
            }
        } catch (IOException error) {
            ((TokenCallback) this.owner).onError(((CoachApiClient) this.region).isOwnerValid((OwnerSession) this.filter)
                    ? "network: " + error.getMessage()
                    : "authenticated owner changed before callback");
        }
    }

    @Override
    public void onSuccess(JSONObject response) {
        ((LeaderboardFragment) this.region).runOnUiIfSession((Account) this.owner, new TaskRunnable(this.period, 12, (LeaderboardFragment) this.region, (androidx.appcompat.app.i) this.filter));
    }
}
