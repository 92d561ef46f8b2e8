/*
 * Packs several unrelated roles into one final class whose seven Object fields are reinterpreted
 * by variant. It covers threshold preferences (variant 3) parsed from, checked against and written
 * back to JSON, and an installation record (variant 2) serialized for registration. It also covers
 * request callbacks for the invite, history, profile and sports-overview screens (variants 1, 4,
 * 5, 6), whose callback methods cast the fields back to the types their constructor stored. Each
 * callback hands its result to the UI thread or the owning fragment together with the stored
 * request id or generation. The static helpers in fromJson, buildUpdateJson and sanitizeDraft
 * share the same bounds: ftp_w 50–600, threshold pace 120–900 s/km and wheel circumference
 * 500–4000 mm.
 */
package app.plan;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.achievements.AchievementSummary;
import app.session.CachedTextCallback;
import app.session.JsonResponseCallback;
import app.session.SessionManager;
import app.session.Account;
import app.session.TextResponseCallback;
import app.i18n.LanguageStrings;
import app.i18n.LanguageText;
import app.ui4.HistoryFragment;
import app.ui4.ProfileFragment;
import app.ui4.SportsOverviewFragment;

import com.example.relay_apk.ui.ActionRunnable;
import com.example.relay_apk.ui.DeferredUiTask;
import com.example.relay_apk.ui.InviteActivity;
import com.example.relay_apk.ui.UiTaskRunnable;

import java.time.Instant;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shared holder for several request callbacks and value types; {@code variant}
 * selects which constructor filled the fields and how the callbacks behave.
 */
public final class RequestCallback implements TextResponseCallback, JsonResponseCallback, CachedTextCallback {
    /**
     * Tells which constructor ran and so how the Object fields below must be cast; casting a field
     * to a type other than the one its constructor stored throws ClassCastException.
     */
    public final int variant;
    public final Object owner;
    /**
     * Holds the revision, installation generation, version or request id depending on variant; the
     * callbacks pass it on so a reply can be compared with the request that is current.
     */
    public final long stamp;
    public final Object label;
    public final Object target;
    public final Object value;
    public final Object extra;

    /**
     * Threshold preferences. Every key is present; null means unset.
     * revision == 0 is the unset state: no source and every value null.
     */
    public RequestCallback(Integer ftpW, Integer thresholdPaceSPerKm, Integer wheelCircumferenceMm,
            long revision, String source, String effectiveAt) {
        // toJson mirrors this mapping exactly: target, value and extra hold the three thresholds,
        // stamp the revision, label the source and owner the effective time.
        variant = 3;
        this.target = ftpW;
        this.value = thresholdPaceSPerKm;
        this.extra = wheelCircumferenceMm;
        this.stamp = revision;
        this.label = source;
        this.owner = effectiveAt;
    }

    public RequestCallback(Account session, String installationId, String installationSecret,
            long generation, String note) {
        variant = 2;
        this.target = session;
        this.label = installationId;
        this.value = installationSecret;
        this.stamp = generation;
        this.owner = note;
        // The client epoch is read from the session here, so buildInstallationJson reports the
        // value the field held at construction even if the session field is reassigned later.
        extra = session.clientEpoch;
    }

    public RequestCallback(String name, long version, Instant time, ArrayList items, ArrayList extras,
            JSONObject source) {
        variant = 0;
        this.label = name;
        this.stamp = version;
        this.target = time;
        // Collections.unmodifiableList returns a read-only view, so the caller's lists still back
        // these fields.
        value = Collections.unmodifiableList(items);
        extra = Collections.unmodifiableList(extras);
        this.owner = source;
    }

    public RequestCallback(InviteActivity activity, long requestId, Account session, JSONArray[] pages,
            boolean[] flags, UiTaskRunnable listener) {
        variant = 1;
        this.owner = activity;
        this.stamp = requestId;
        this.label = session;
        // pages and flags are arrays shared with the caller: onResponse writes pages[0] and
        // flags[1] so the listener sees the cloud result next to the other loads.
        this.target = pages;
        this.value = flags;
        this.extra = listener;
    }

    public RequestCallback(SportsOverviewFragment fragment, long requestId, SessionManager call, String label,
            String value, String extra) {
        variant = 6;
        this.owner = fragment;
        this.stamp = requestId;
        this.target = call;
        this.label = label;
        this.value = value;
        this.extra = extra;
    }

    public RequestCallback(ProfileFragment fragment, AtomicBoolean handled, View view, Account session,
            long requestId, TextView status) {
        variant = 5;
        this.owner = fragment;
        // The handled flag is set only after a summary parses in onCachedResponse; the error
        // fallback checks it so a summary already shown is not replaced by the unavailable text.
        this.label = handled;
        this.target = view;
        this.value = session;
        this.stamp = requestId;
        this.extra = status;
    }

    public RequestCallback(HistoryFragment fragment, AppCompatActivity activity, long requestId,
            String label, String value, Account session) {
        variant = 4;
        this.owner = fragment;
        this.target = activity;
        this.stamp = requestId;
        this.label = label;
        this.value = value;
        this.extra = session;
    }

    public static Integer parseBoundedInt(int min, int max, String raw, String error) {
        // raw must be non-null, because trim() on null throws NullPointerException before the try
        // block is reached.
        String trimmed = raw.trim();
        // Blank or whitespace-only input means the field is cleared, so null is returned rather
        // than an error.
        if (trimmed.isEmpty())
            return null;
        try {
            // Only one to four ASCII digits pass, so signs, decimals and values that could
            // overflow int never reach parseInt; with bounds 50–600, "0250" gives 250, while
            // "12345" and "700" both end as IllegalArgumentException.
            if (!trimmed.matches("[0-9]{1,4}"))
                throw new NumberFormatException();
            int v = Integer.parseInt(trimmed);
            if (v < min || v > max)
                throw new NumberFormatException();
            return v;
        } catch (NumberFormatException ignored) {
            // Every rejection is rethrown as IllegalArgumentException, so callers see only the
            // message they supplied.
            throw new IllegalArgumentException(error);
        }
    }

    /** Reads a required key that is either JSON null or a whole number within bounds. */
    public static Integer optBoundedInt(JSONObject json, String key, int min, int max) throws JSONException {
        // json.get throws JSONException when the key is absent, so a missing key is an error while
        // an explicit JSON null is accepted.
        Object raw = json.get(key);
        if (raw == JSONObject.NULL)
            return null;
        // Only Integer or Long values pass, so a Double or a numeric String is rejected; with key
        // ftp_w the message is invalid_ftp_w.
        if (!(raw instanceof Integer) && !(raw instanceof Long))
            throw new JSONException("invalid_".concat(key));
        // The comparison runs on the long value, so a Long beyond int range fails the bounds
        // before the narrowing cast could wrap it.
        long v = ((Number) raw).longValue();
        if (v < min || v > max)
            throw new JSONException("invalid_".concat(key));
        return (int) v;
    }

    public static RequestCallback fromJson(JSONObject json) throws JSONException {
        Integer ftp = optBoundedInt(json, "ftp_w", 50, 600);
        Integer pace = optBoundedInt(json, "threshold_pace_s_per_km", 120, 900);
        Integer wheel = optBoundedInt(json, "wheel_circumference_mm", 500, 4000);
        Object rawRev = json.get("revision");
        // Revision must be a whole number of zero or more; a negative value or a Double gives
        // invalid_revision.
        if (!(rawRev instanceof Integer || rawRev instanceof Long)
                || ((Number) rawRev).longValue() < 0)
            throw new JSONException("invalid_revision");
        long revision = ((Number) rawRev).longValue();
        // isNull is also true for an absent key, so a missing source or effective_at arrives here
        // as null; the has check below tells that case apart from an explicit null.
        String source = json.isNull("source") ? null : json.getString("source");
        String effectiveAt = json.isNull("effective_at") ? null : json.getString("effective_at");
        if (!json.has("source") || !json.has("effective_at"))
            throw new JSONException("missing_provenance");
        // Revision 0 must carry no values and no provenance, and any later revision must be manual
        // with a timestamp. For example, revision 0 with ftp_w 250 fails invalid_unset_thresholds,
        // and revision 2 with a null source fails invalid_provenance.
        if (revision == 0) {
            if (ftp != null || pace != null || wheel != null || source != null || effectiveAt != null)
                throw new JSONException("invalid_unset_thresholds");
        } else if (!"manual".equals(source) || effectiveAt == null) {
            throw new JSONException("invalid_provenance");
        } else try {
            // OffsetDateTime.parse needs an explicit offset, so a timestamp without a zone fails
            // here and is reported as invalid_effective_at.
            OffsetDateTime.parse(effectiveAt);
        } catch (RuntimeException e) {
            throw new JSONException("invalid_effective_at");
        }
        return new RequestCallback(ftp, pace, wheel, revision, source, effectiveAt);
    }

    /**
     * An empty field submits an explicit null (clear), never an omitted key.
     * Pace must be minutes:seconds; a bare number is rejected.
     */
    public static JSONObject buildUpdateJson(long expectedRevision, String ftpText,
            String paceText, String wheelText) throws JSONException {
        // A negative expected revision is refused before any field is parsed, so no partial body
        // is built.
        if (expectedRevision < 0)
            throw new IllegalArgumentException("\u8bf7\u5148\u8bfb\u53d6\u6700\u65b0\u8bbe\u7f6e");
        // The body always ends with four keys: expected_revision and the three thresholds, each as
        // a number or JSON null.
        JSONObject body = new JSONObject().put("expected_revision", expectedRevision);
        Integer ftp = parseBoundedInt(50, 600, ftpText, "FTP \u9700\u4e3a 50\u2013600 W");
        body.put("ftp_w", ftp == null ? JSONObject.NULL : ftp);
        String pj = paceText.trim();
        Integer pace;
        if (pj.isEmpty()) {
            pace = null;
        } else if (pj.matches("[0-9]{1,2}:[0-5][0-9]")) {
            String[] parts = pj.split(":");
            // Minutes may have one or two digits and seconds must be 00–59; "5:00" gives 5*60+0 =
            // 300 and "4:35" gives 275. "15:01" gives 901, which exceeds 900, and a bare "300"
            // fails the pattern.
            pace = Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]);
            if (pace < 120 || pace > 900)
                throw new IllegalArgumentException("\u9608\u503c\u914d\u901f\u9700\u4e3a 2:00\u201315:00 /km");
        } else {
            throw new IllegalArgumentException("\u9608\u503c\u914d\u901f\u8bf7\u586b\u5199\u5206:\u79d2\uff0c\u5982 5:00");
        }
        body.put("threshold_pace_s_per_km", pace == null ? JSONObject.NULL : pace);
        Integer wheel = parseBoundedInt(500, 4000, wheelText, "\u8f6e\u5468\u957f\u9700\u4e3a 500\u20134000 mm");
        body.put("wheel_circumference_mm", wheel == null ? JSONObject.NULL : wheel);
        return body;
    }

    /** Validates a draft that holds exactly the three threshold keys and copies them. */
    public static JSONObject sanitizeDraft(JSONObject draft) throws JSONException {
        // Counting keys first rejects any extra or missing key. With exactly three keys, a wrong
        // name still fails because optBoundedInt's get throws for an expected key that is absent.
        if (draft.length() != 3)
            throw new JSONException("invalid_draft_keys");
        // A fresh object is built so only values that passed the bounds are returned, with each
        // one stored as an int.
        JSONObject json = new JSONObject();
        Integer ftp = optBoundedInt(draft, "ftp_w", 50, 600);
        json.put("ftp_w", ftp == null ? JSONObject.NULL : ftp);
        Integer pace = optBoundedInt(draft, "threshold_pace_s_per_km", 120, 900);
        json.put("threshold_pace_s_per_km", pace == null ? JSONObject.NULL : pace);
        Integer wheel = optBoundedInt(draft, "wheel_circumference_mm", 500, 4000);
        json.put("wheel_circumference_mm", wheel == null ? JSONObject.NULL : wheel);
        return json;
    }

    /**
     * Meant for variant 2, whose label, value, stamp and extra hold the installation id, secret,
     * generation and client epoch. A null token leaves fcm_token out, since org.json's put removes
     * the key for a null value.
     */
    public JSONObject buildInstallationJson(String fcmToken) throws JSONException {
        return new JSONObject()
                .put("installation_id", label)
                .put("installation_secret", value)
                .put("generation", stamp)
                .put("client_epoch", extra)
                .put("fcm_token", fcmToken)
                .put("consent_version", 1);
    }

    @Override
    public void onCachedResponse(String body, boolean fromCache) {
        try {
            // Used by variant 5; the summary is parsed before the flag is set, so a malformed body
            // never marks the request as handled.
            AchievementSummary snapshot = new AchievementSummary(new JSONObject(body));
            ((AtomicBoolean) label).set(true);
            // The parsed snapshot goes through refreshSession inside a DeferredUiTask that carries
            // the request id, the status line and the fromCache flag.
            Account session = (Account) value;
            ((ProfileFragment) owner).refreshSession((View) target, session.accountId, session.accessToken,
                    new DeferredUiTask(this, stamp, (TextView) extra, snapshot, fromCache));
        } catch (Exception ignored) {
            // Malformed payloads are reported through onError.
            onError("invalid achievements");
        }
    }

    /**
     * Writes the six keys fromJson requires, with unset values as JSON null rather than omitted
     * keys.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("ftp_w", target == null ? JSONObject.NULL : target);
        json.put("threshold_pace_s_per_km", value == null ? JSONObject.NULL : value);
        json.put("wheel_circumference_mm", extra == null ? JSONObject.NULL : extra);
        json.put("revision", stamp);
        json.put("source", label == null ? JSONObject.NULL : label);
        json.put("effective_at", owner == null ? JSONObject.NULL : owner);
        return json;
    }

    @Override
    public void onResponse(String body) {
        // Variant 1 expects a bare array of invite records; every other variant is parsed as a
        // paged history response.
        switch (variant) {
            case 1: {
                JSONArray records;
                try {
                    records = new JSONArray(body);
                } catch (Exception e) {
                    onError("invalid records");
                    return;
                }
                JSONArray[] pages = (JSONArray[]) target;
                boolean[] flags = (boolean[]) value;
                UiTaskRunnable listener = (UiTaskRunnable) extra;
                Account session = (Account) label;
                InviteActivity activity = (InviteActivity) owner;
                long requestId = stamp;
                // The cloud records fill their slot only for the invite request still current; the
                // shared finisher then decides once every load is in.
                activity.runOnUiThread(() -> {
                    if (activity.isInviteRequestCurrent(requestId, session)) {
                        pages[0] = records;
                        flags[1] = true;
                    }
                    // The listener runs whether or not the slot was filled, so the finisher counts
                    // this load even when its data is dropped.
                    listener.run();
                });
                return;
            }
            default: {
                JSONArray items;
                String nextCursor;
                try {
                    JSONObject page = new JSONObject(body);
                    items = page.getJSONArray("items");
                    // page.get throws when next_cursor is absent, so the key is required; JSON
                    // null marks the last page.
                    Object cursor = page.get("next_cursor");
                    if (cursor == JSONObject.NULL) {
                        nextCursor = null;
                    } else {
                        // A cursor must be a non-empty String of at most 4096 characters; a number
                        // or an empty string rejects the page.
                        if (!(cursor instanceof String) || ((String) cursor).isEmpty()
                                || ((String) cursor).length() > 4096)
                            throw new IllegalArgumentException("invalid cloud cursor");
                        nextCursor = (String) cursor;
                    }
                    // && binds tighter than ||, so a page fails if it has more than 50 items or if
                    // it is empty yet carries a cursor. Zero items with a null cursor is accepted
                    // as the end of the listing.
                    if (items.length() > 50 || items.length() == 0 && nextCursor != null)
                        throw new IllegalArgumentException("invalid cloud page");
                    // Each item is checked before anything is appended, so one non-object item
                    // rejects the whole page.
                    for (int i = 0; i < items.length(); i++) {
                        if (!(items.get(i) instanceof JSONObject))
                            throw new IllegalArgumentException("invalid cloud activity");
                    }
                } catch (Exception e) {
                    // Any parse or validation failure leads to a single onError call, and the
                    // fragment's page state is left untouched.
                    onError("\u4e91\u7aef\u8bb0\u5f55\u683c\u5f0f\u9519\u8bef");
                    return;
                }
                HistoryFragment fragment = (HistoryFragment) owner;
                long generation = stamp;
                String userId = (String) label;
                String region = (String) value;
                Account account = (Account) extra;
                JSONArray page = items;
                String next = nextCursor;
                // A page for the history still shown is appended and its cursor kept; the page is
                // counted as answered either way.
                ((AppCompatActivity) target).runOnUiThread(() -> {
                    if (fragment.checkOrRefresh(generation, userId, region, account)) {
                        for (int i = 0; i < page.length(); i++) fragment.serverRuns.put(page.opt(i));
                        fragment.cursor = next;
                        // A null cursor turns off further page fetches.
                        fragment.canFetchPage = next != null;
                    }
                    fragment.onPageLoaded(generation, userId, region, account);
                });
                return;
            }
        }
    }

    @Override
    public void onError(String message) {
        // Variants 1, 4 and 5 have their own branches; any other variant is handled through the
        // sports overview fragment.
        switch (variant) {
            case 1: {
                // The cloud slot stays unconfirmed; the finisher asks the user to retry.
                UiTaskRunnable listener = (UiTaskRunnable) extra;
                ((InviteActivity) owner).runOnUiThread(listener);
                return;
            }
            case 4: {
                ((AppCompatActivity) target).runOnUiThread(
                        new app.jaldaren.session.TaskRunnable(this, stamp, (String) label, (String) value, (Account) extra, message,
                                13));
                return;
            }
            case 5: {
                Account session = (Account) value;
                String accessToken = session.accessToken;
                ProfileFragment fragment = (ProfileFragment) owner;
                AtomicBoolean applied = (AtomicBoolean) label;
                TextView status = (TextView) extra;
                long requestId = stamp;
                // Without a cached summary already shown, the line says the summary is unavailable.
                Runnable retry = () -> {
                    // Comparing with the fragment's current sequence keeps an error from an older
                    // request from overwriting the status of a newer one.
                    if (!applied.get() && requestId == fragment.achievementsSeq) {
                        status.setText(LanguageStrings.localize(LanguageText.app, "成就暂时无法读取"));
                    }
                };
                // The fallback goes through refreshSession with the same view and credentials as
                // the success path in onCachedResponse.
                fragment.refreshSession((View) target, session.accountId, accessToken, retry);
                return;
            }
            default: {
                ((SportsOverviewFragment) owner).postIfSameSession(
                        new ActionRunnable(this, (SessionManager) target, message, (String) extra, (String) label, 18),
                        stamp);
                return;
            }
        }
    }

    @Override
    public void onSuccess(JSONObject json) {
        ((SportsOverviewFragment) owner).postIfSameSession(
                new ActionRunnable(this, (SessionManager) target, json, (String) label, (String) value, 19),
                stamp);
    }
}
