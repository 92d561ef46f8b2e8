/*
 * Shows the run history for the current user key and sport mode as a scrollable list, with a
 * search field, time-range chips and a load-more button, and builds its whole view in code.
 * refresh reads the user key and sport mode, resets the filters when either has changed, and calls
 * reload. reload derives the query state and clears old results, then fetchNextPage starts up to
 * two paged requests: one through RunSyncDispatcher and, when there is an account, one to the
 * coach API. Each request is handed the generation, user, region and account captured when it
 * started, and isCurrentRequest compares that snapshot with the live state, so publishResults
 * ignores stale snapshots. publishResults merges and filters the rows, hands them to the adapter,
 * and sets the spinner, the empty text and the load-more button.
 */
package app.ui4;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.l_2;
import androidx.fragment.app.u_2;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.achievements.AppSupport;
import app.plan.RequestCallback;
import app.relay.Utils;
import app.session.Account;
import app.session.CoachApiClient;
import app.session.SessionManager;
import app.journey.TextJoiner;
import app.workout.ActivityTypes;
import app.workout.CoachHelpers;
import app.workout.SwitchRunnable;
import compat.ColorResolver;

import com.example.relay_apk.ui.MultiActionClickListener;
import com.example.relay_apk.ui.RunShareHelper;
import com.example.relay_apk.ui.RunSyncDispatcher;
import com.example.relay_apk.ui.TrainingDurationCallback;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONArray;

public final class HistoryFragment extends u_2 {
    /**
     * The page size is sent both to RunSyncDispatcher.updateRun and as the limit parameter of the
     * remote page request.
     */
    private static final int PAGE_SIZE = 50;
    /**
     * These are the scope codes stored in scope: 1 is CURRENT, 2 is ALL, 3 is UNKNOWN and 4 is
     * LEGACY. The time range takes effect only under SCOPE_ALL.
     */
    private static final int SCOPE_ALL = 2;
    private static final int SCOPE_CURRENT = 1;
    private static final int SCOPE_LEGACY = 4;
    private static final int SCOPE_UNKNOWN = 3;

    public HistoryRecordAdapter adapter;
    public ProgressBar loadingSpinner;
    public TextView emptyText, headerText, subText;
    public Button retryButton, loadMoreButton;
    public EditText searchField;
    public LinearLayout scopeContainer;
    public RunHistoryRepository historyLoader;
    public RecyclerView recyclerView;
    /**
     * Holds server runs kept from the previous load of an identical query key. reload empties it
     * whenever the key, the adapter's user, the sync token or the account differ.
     */
    public JSONArray cachedRuns = new JSONArray();
    public List serverItems = Collections.emptyList();
    public ArrayList recentItems = new ArrayList<>();
    /**
     * Holds runs for the current load. When the query repeats and this array is non-empty, reload
     * copies it into cachedRuns before resetting it.
     */
    public JSONArray serverRuns = new JSONArray();
    /**
     * A refresh posted on mainHandler; H, reload and z remove it from the handler and clear the
     * field.
     */
    public SwitchRunnable pendingRefresh;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    public long sinceMillis;
    public String userId, region, sportType, searchQuery;
    public String cursor;
    public String emptyHint = "", emptyDetail = "";
    public String lastQueryKey;
    public Account lastFilter;

    /**
     * For range, 1 means no time limit, 2 the last 7 days and 3 the last 30 days. pendingRequests
     * counts how many page requests from the latest fetchNextPage are still outstanding (0 to 2).
     */
    public int scope = SCOPE_ALL, range = 1, pendingRequests;
    /**
     * H, reload and z increment this counter, and isCurrentRequest treats any request whose
     * captured value differs as stale.
     */
    public long generation;
    public Long startTime, endTime;
    /**
     * fetching stays true from fetchNextPage until onPageLoaded sees the last outstanding request.
     * needsFetch and canFetchPage say whether the RunSyncDispatcher request and the remote request
     * may still be issued. localOnly (no account, or legacy scope) keeps the account key and
     * cachedRuns out of publishResults' merge.
     */
    public boolean fetching, loading, exhausted, resumed, needsFetch, canFetchPage, cacheStale, localOnly;

    /**
     * Calls refresh(false), so the list is rebuilt for the current user key and sport mode, and
     * the filters reset only if either of them changed.
     */
    @Override
    public final void E() {
        G = true;
        refresh(false);
    }

    /**
     * Marks the fragment resumed, which isCurrentRequest requires, and reactivates the history
     * repository unless it has been closed.
     */
    @Override
    public final void G() {
        G = true;
        resumed = true;
        RunHistoryRepository repository = historyLoader;
        if (repository != null && !repository.closed) {
            repository.active = true;
        }
    }

    /**
     * Clears resumed and bumps generation so every response still in flight fails
     * isCurrentRequest. Then it cancels any posted refresh, deactivates and invalidates the
     * repository, and refreshes the visible adapter rows.
     */
    @Override
    public final void H() {
        resumed = false;
        generation++;

        SwitchRunnable switchRunnable = pendingRefresh;
        if (switchRunnable != null) {
            mainHandler.removeCallbacks(switchRunnable);
            switchRunnable = null;
        }
        pendingRefresh = switchRunnable;
        if (historyLoader != null) {
            historyLoader.active = false;
            historyLoader.invalidate();
        }
        if (adapter != null) {
            adapter.refreshVisibleHolders();
        }
        G = true;
    }

    /**
     * Returns true while the snapshot still matches. If the generation is unchanged but the user
     * key, sport mode or account has changed while resumed, it starts refresh(false) so the list
     * follows the new session. A stale generation is simply ignored. In both of those cases it
     * returns false.
     */
    public final boolean checkOrRefresh(long generation, String userId, String region, Account expected) {
        if (isCurrentRequest(generation, userId, region, expected)) return true;
        if (resumed && s() && recyclerView != null && generation == this.generation) {
            SessionManager sm = new SessionManager(O());
            if (!Objects.equals(userId, AppSupport.currentUserKey(sm)) || !Objects.equals(region, CoachHelpers.getCurrentSportMode(O())) || expected != null && !expected.matches(sm)) {
                refresh(false);
            }
        }
        return false;
    }

    /**
     * Example: 8 dp at density 2.75 gives round(22.0) = 22 px, and 6 dp gives round(16.5) = 17 px.
     */
    public final int dpToPx(int dp) {
        return Math.round((float) dp * p().getDisplayMetrics().density);
    }

    /**
     * Decrements pendingRequests, clamping it at zero. fetching and loading are cleared only when
     * it reaches zero, so with both requests in flight the first answer leaves them set. It then
     * publishes with the caller's snapshot, which publishResults drops if the snapshot is stale.
     */
    public final void onPageLoaded(long generation, String userId, String region, Account expected) {
        int i = pendingRequests - 1;
        pendingRequests = i;
        if (i <= 0) {
            pendingRequests = 0;
            fetching = false;
            loading = false;
        }
        updateCountText();
        publishResults(generation, userId, region, expected);
        updateLoadMore();
    }

    /**
     * Starts a fresh load for the current user, sport mode, scope, range and search text. It
     * cancels any pending refresh and bumps generation so older responses are ignored. It then
     * resets the paging state and either shows the no-user message or publishes what is cached and
     * requests the first page.
     */
    public final void reload() {
        RecyclerView recyclerView = this.recyclerView;
        if (recyclerView == null) return;
        SwitchRunnable switchRunnable = pendingRefresh;
        if (switchRunnable != null) {
            mainHandler.removeCallbacks(switchRunnable);
            switchRunnable = null;
        }
        pendingRefresh = switchRunnable;
        long gen = generation + 1;
        generation = gen;
        if (historyLoader != null) {
            historyLoader.invalidate();
        }
        String uid = userId;
        String cond = region;
        // Legacy scope lists runs under the fixed owner "legacy:unclaimed"; any other scope uses
        // the user key, which may be null.
        String cached = scope == SCOPE_LEGACY ? "legacy:unclaimed" : uid;
        SessionManager sm = new SessionManager(O());
        Account f = Account.current(sm);
        EditText searchField = this.searchField;
        String sq = searchField == null ? "" : Utils.readText(searchField);
        // Example: user key u1, region run, scope ALL, range 2 and an empty search give the key
        // "u1|run|ALL|WEEK|".
        String key = (cached + "|" + cond + "|" + (scope == SCOPE_CURRENT ? "CURRENT" : scope == SCOPE_ALL ? "ALL" : scope == SCOPE_UNKNOWN ? "UNKNOWN" : scope == SCOPE_LEGACY ? "LEGACY" : "null")) + "|" + ((range == 1 ? "ALL" : range == 2 ? "WEEK" : range == 3 ? "RECENT" : "null") + "|" + sq);
        // The previous results stay on screen only while the same query for the same user is reloaded.
        if (!Objects.equals(lastQueryKey, key) || !Objects.equals(adapter.userId, uid) || !Objects.equals(adapter.syncToken, cond) || (lastFilter == null ? f != null : !lastFilter.matches(new SessionManager(O())))) {
            cachedRuns = new JSONArray();
        } else if (exhausted || serverRuns.length() > 0) {
            // When the query repeats and the last load either ran to its end or returned server
            // runs, those runs become the cache that publishResults shows until the new page
            // arrives. Otherwise the earlier cache is kept unchanged.
            cachedRuns = serverRuns;
        }
        cacheStale = false;
        lastQueryKey = key;
        // loading and needsFetch depend only on having an owner key. With none, nothing is fetched
        // and the no-user branch below runs.
        loading = cached != null;
        lastFilter = f;
        // Unknown scope asks for sport type "unknown" instead of the current sport mode.
        sportType = scope == SCOPE_UNKNOWN ? "unknown" : region;
        EditText sf = searchField;
        searchQuery = sf == null ? "" : Utils.readText(sf);
        long days = range == 2 ? 7 : range == 3 ? 30 : 0;
        // Example: range 2 gives 7 days, so sinceMillis = now − 7 × 86,400,000 = now − 604,800,000
        // ms. Range 1 gives 0, which means no lower bound.
        sinceMillis = scope == SCOPE_ALL && days > 0 ? System.currentTimeMillis() - days * 86400000L : 0;
        recentItems = new ArrayList();
        serverItems = Collections.emptyList();
        serverRuns = new JSONArray();
        startTime = null;
        endTime = null;
        cursor = null;
        needsFetch = cached != null;
        // A remote page needs an owner key, an account and a non-legacy scope. localOnly covers
        // exactly the cases with no account or with legacy scope.
        canFetchPage = cached != null && f != null && scope != SCOPE_LEGACY;
        localOnly = f == null || scope == SCOPE_LEGACY;
        exhausted = false;
        fetching = false;
        pendingRequests = 0;
        // emptyDetail is always reset to an empty string. emptyHint gets a resource string only
        // when there is an account outside legacy scope. Both feed the count text, the empty
        // message and the load-more label.
        String emptyDetail = "";
        this.emptyDetail = emptyDetail;
        if (f != null && scope != SCOPE_LEGACY)
            emptyDetail = q(2131824292);
        this.emptyHint = emptyDetail;
        updateCountText();
        // With no owner key, the list is cleared and the no-user message is shown at once.
        // Otherwise cached results are published before the first page is requested.
        if (cached == null) {
            loadingSpinner.setVisibility(View.GONE);
            emptyText.setText(q(2131824243));
            emptyText.setVisibility(View.VISIBLE);
            adapter.setData(Collections.emptyList(), gen, uid, cond, f);
            updateLoadMore();
        } else {
            publishResults(gen, uid, cond, f);
            fetchNextPage();
        }
    }

    /**
     * Issues one page of each request that is still allowed. It returns early if the view is gone
     * or a fetch is already running, so repeated scroll events do not stack requests.
     */
    public final void fetchNextPage() {
        if (recyclerView == null) return;
        if (fetching) return;

        boolean needsLocal = needsFetch;
        boolean needsRemote = canFetchPage;
        if (!needsLocal && !needsRemote) return;
        // Captures the generation, user, region and account now and passes them to both callbacks,
        // so each response can be checked against the state it was issued for.
        long capturedGen = generation;
        String capturedUserId = userId;
        String capturedRegion = region;
        String ownerKey = (scope == SCOPE_LEGACY) ? "legacy:unclaimed" : capturedUserId;
        Account account = lastFilter;
        boolean hasRemote = needsRemote && account != null;

        // Example: needsFetch and canFetchPage both true with an account gives 2. Without an
        // account only the RunSyncDispatcher request counts, giving 1.
        int totalPending = (needsLocal ? 1 : 0) + (hasRemote ? 1 : 0);
        pendingRequests = totalPending;
        if (totalPending == 0) return;

        fetching = true;
        updateLoadMore();
        // Publishing before sending the requests lets the spinner appear, since publishResults
        // shows it while the list is empty and fetching is set.
        publishResults(capturedGen, capturedUserId, capturedRegion, account);
        l_2 activity = N();
        if (needsLocal) {
            RunSyncDispatcher.updateRun(O(), ownerKey, sportType, searchQuery, sinceMillis, startTime, endTime, PAGE_SIZE, new TrainingDurationCallback(this, activity, capturedGen, capturedUserId, capturedRegion, account));
        }
        if (hasRemote) {
            CoachApiClient client = CoachApiClient.getInstance(new SessionManager(O()));
            // Example: cursor "abc", sport type "run", an empty search and no since bound build
            // "/runs/page?limit=50&cursor=abc&sport_type=run". Each value is URI-encoded, and
            // since is written with Instant.toString as an ISO-8601 UTC timestamp.
            StringBuilder builder = new StringBuilder();
            builder.append("/runs/page?limit=");
            builder.append(PAGE_SIZE);
            if (cursor != null) {
                builder.append("&cursor=");
                builder.append(Uri.encode(cursor));
            }
            if (sportType != null) {
                builder.append("&sport_type=");
                builder.append(Uri.encode(sportType));
            }
            if (!searchQuery.isEmpty()) {
                builder.append("&q=");
                builder.append(Uri.encode(searchQuery));
            }
            if (sinceMillis > 0) {
                builder.append("&since=");
                builder.append(Uri.encode(Instant.ofEpochMilli(sinceMillis).toString()));
            }
            String path = builder.toString();
            long ownerId = account.id;
            RequestCallback callback = new RequestCallback(this, activity, capturedGen, capturedUserId, capturedRegion, account);
            client.get(path, ownerId, account.token, callback);
        }
    }

    /**
     * Does nothing once the view is gone. Otherwise, when force is set or the user key or sport
     * mode has changed, scope returns to SCOPE_ALL, range returns to 1 and the search text is
     * cleared. The header, chips and list are then rebuilt.
     */
    public final void refresh(boolean force) {
        if (!s() || recyclerView == null) return;

        SessionManager session = new SessionManager(O());
        String userKey = AppSupport.currentUserKey(session);
        String sportMode = CoachHelpers.getCurrentSportMode(O());
        boolean changed = force || !Objects.equals(userKey, this.userId)
                || !Objects.equals(sportMode, this.region);

        if (changed) {
            scope = SCOPE_ALL;
            range = 1;
            if (searchField != null && searchField.length() > 0) {
                searchField.setText("");
            }
        }

        this.userId = userKey;
        this.region = sportMode;
        updateHeader();
        rebuildScopeTabs();
        reload();
    }

    /**
     * Builds the visible rows from recentItems, serverItems and a server run array, then filters
     * them by scope, time bound and search text. It returns without touching any view when the
     * snapshot is stale.
     */
    public final void publishResults(long gen, String userId, String region, Account filter) {
        if (!isCurrentRequest(gen, userId, region, filter)) return;
        // The account's user key goes to the merge only for a load that has an account, is not in
        // legacy scope and is not local-only.
        String localKey = (filter != null && scope != SCOPE_LEGACY && !localOnly) ? AppSupport.userKey(filter.id) : null;

        int total = recentItems.size() + serverItems.size();
        ArrayList merged = new ArrayList(total);
        merged.addAll(recentItems);
        merged.addAll(serverItems);
        // The merged list holds recent items first, then server items. During a reload with an
        // account the previous server runs stand in until this load settles, or after a temporary
        // cloud error, so the list does not flash empty.
        List results = RunDataUtils.mergeRunRecords(userId, localKey, merged,
                !localOnly && !exhausted && cachedRuns.length() > 0 && (loading || cacheStale)
                        ? cachedRuns : serverRuns,
                exhausted);

        // scopeType repeats the scope code after a round trip through its name, so codes 1 to 4
        // map to themselves.
        String scopeName = scope == 1 ? "CURRENT" : scope == 2 ? "ALL" : scope == 3 ? "UNKNOWN" : scope == 4 ? "LEGACY" : null;
        int scopeType;
        if (scopeName.equals("CURRENT")) scopeType = 1;
        else if (scopeName.equals("ALL")) scopeType = 2;
        else if (scopeName.equals("UNKNOWN")) scopeType = 3;
        else if (scopeName.equals("LEGACY")) scopeType = 4;
        else throw new IllegalArgumentException("No enum constant com.example.relay_apk.ui.tabs.ActivityHistoryRecords.Scope." + scopeName);

        String currentSearch = searchQuery;
        long sinceTs = sinceMillis;
        List filtered;
        // When the sport mode is not in ActivityTypes.supportedTypes, nothing is shown, whatever
        // was loaded.
        if (!ActivityTypes.supportedTypes.contains(region)) {
            filtered = Collections.emptyList();
        } else {
            // Rows are filtered only for a user key that AppSupport.isGuestOrLocalUser accepts;
            // for any other key, filtered stays empty.
            if (results != null && scopeType != 0 && AppSupport.isGuestOrLocalUser(userId)) {
                String query = currentSearch == null ? "" : currentSearch.trim().toLowerCase(Locale.ROOT);
                ArrayList chosen = new ArrayList();
                for (RouteRecord r : (List<RouteRecord>) results) {
                    // Drops null records and records whose steps value is below sinceMillis.
                    if (r == null || r.steps < sinceTs) continue;
                    String ownerName = r.name;
                    String label = r.label;
                    boolean matchesOwner;
                    // In legacy scope, a record is kept when its name is "legacy:unclaimed". In
                    // other scopes, the name must equal the user key. CURRENT, or ALL with a
                    // region, also needs the label to equal the normalized region, and UNKNOWN
                    // needs the label "unknown".
                    if (scopeType == 4) {
                        matchesOwner = "legacy:unclaimed".equals(ownerName);
                    } else {
                        matchesOwner = userId.equals(ownerName)
                                && !((scopeType == 1 || scopeType == 2 && region != null) && !ActivityTypes.normalizeType(region).equals(label))
                                && !(scopeType == 3 && !"unknown".equals(label));
                    }
                    if (!matchesOwner) continue;
                    String unit = r.unit;
                    if (unit == null) unit = "";
                    // Matches the search text case-insensitively as a substring of the unit, the
                    // localized name and the label joined by spaces. Example: the query " Run "
                    // trims to "run" and matches any record labelled "run". An empty query keeps
                    // every record.
                    String searchKey = TextJoiner.append(unit, " ").append(ActivityTypes.localizedNameZh(label)).append(" ").append(label).toString().toLowerCase(Locale.ROOT);
                    if (query.isEmpty() || searchKey.contains(query))
                        chosen.add(r);
                }
                filtered = Collections.unmodifiableList(chosen);
            } else {
                filtered = Collections.emptyList();
            }
            // Outside the unknown scope, a second pass keeps only records whose label equals the
            // sport mode exactly.
            if (scopeType != 3) {
                ArrayList sameSport = new ArrayList();
                for (RouteRecord r : (List<RouteRecord>) filtered) {
                    if (region.equals(r.label))
                        sameSport.add(r);
                }
                filtered = Collections.unmodifiableList(sameSport);
            }
        }
        adapter.setData(filtered, gen, userId, region, filter);
        // Shows the spinner only while the list is empty and a load is running; once rows are
        // shown, it is hidden.
        loadingSpinner.setVisibility(filtered.isEmpty() && (loading || fetching) ? View.VISIBLE : View.GONE);
        emptyText.setVisibility(filtered.isEmpty() ? View.VISIBLE : View.GONE);
        if (filtered.isEmpty()) {
            // While loading or fetching, one fixed text is shown. After that, a different text
            // appears when either hint is set. When nothing more can be fetched, the text is
            // specific to the unknown scope or to the sport. When more pages remain, another text
            // is used.
            emptyText.setText(!loading && !fetching
                    ? !emptyDetail.isEmpty() || !emptyHint.isEmpty()
                        ? q(2131823936)
                        : !needsFetch && !canFetchPage
                            ? scope == SCOPE_UNKNOWN
                                ? q(2131824165)
                                : q(2131824163) + RunShareHelper.sportTypeLabel(O(), region)
                            : q(2131824164)
                    : q(2131824119));
        }
        updateLoadMore();
    }

    /**
     * True only while resumed, with the view present, the generation matching, and the user key
     * and sport mode equal to the session's current ones. A null account always passes; otherwise
     * the account must match the session.
     */
    public final boolean isCurrentRequest(long gen, String userId, String region, Account filter) {
        return resumed && s() && recyclerView != null
                && gen == generation
                && Objects.equals(userId, AppSupport.currentUserKey(new SessionManager(O())))
                && Objects.equals(region, CoachHelpers.getCurrentSportMode(O()))
                && (filter == null || filter.matches(new SessionManager(O())));
    }

    /**
     * Draws a 1 dp stroke only when strokeColor is non-zero. Example: cornerDp 18 at density 2.0
     * gives a 36 px radius.
     */
    public final GradientDrawable makeBackground(int fillColor, int strokeColor, int cornerDp) {
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(fillColor);
        bg.setCornerRadius((float) dpToPx(cornerDp));
        if (strokeColor != 0) {
            bg.setStroke(dpToPx(1), strokeColor);
        }
        return bg;
    }

    public final TextView makeLabel(int textSizeSp, String text) {
        TextView tv = new TextView(O());
        tv.setText(text);
        tv.setTextSize((float) textSizeSp);
        tv.setPadding(dpToPx(8), dpToPx(10), dpToPx(8), dpToPx(10));
        tv.setTextColor(ColorResolver.resolve(O(), 2131034925));
        return tv;
    }

    /**
     * Sets the line under the header. Unknown scope shows the sport label and legacy scope shows a
     * fixed text. Otherwise a prefix chosen by whether an account exists is followed by
     * emptyDetail, plus emptyHint when there is an account, joined into subText by
     * TextJoiner.appendTo.
     */
    public final void updateCountText() {
        if (subText == null) return;
        if (scope == SCOPE_UNKNOWN) {
            subText.setText(r(2131823884,
                    RunShareHelper.sportTypeLabel(O(), region)));
        } else if (scope == SCOPE_LEGACY) {
            subText.setText(q(2131824111));
        } else if (Account.current(new SessionManager(O())) == null) {
            StringBuilder sb = new StringBuilder();
            sb.append(q(2131824127));
            TextJoiner.appendTo(sb, emptyDetail, subText);
        } else {
            StringBuilder sb = new StringBuilder();
            sb.append(q(2131824129));
            sb.append(emptyDetail);
            TextJoiner.appendTo(sb, emptyHint, subText);
        }
    }

    /**
     * Rebuilds the range chips on every call, since removeAllViews drops the old ones. labels
     * holds three entries, so TextJoiner.rangeIndices(3) must yield at most three ranges.
     */
    public final void rebuildScopeTabs() {
        final LinearLayout container = scopeContainer;
        if (container == null) return;
        container.removeAllViews();

        String[] labels = {
                q(2131823967),
                q(2131824102),
                q(2131824101)
        };

        int[] ranges = TextJoiner.rangeIndices(3);
        for (int idx = 0; idx < ranges.length; idx++) {
            int r = ranges[idx];
            TextView chip = new TextView(O());
            chip.setText(labels[idx]);
            chip.setTextSize(13.0f);
            chip.setGravity(Gravity.CENTER);
            chip.setClickable(true);
            chip.setFocusable(true);
            chip.setPadding(dpToPx(6), 0, dpToPx(6), 0);

            // A chip is shown selected only under SCOPE_ALL when its range is current; in any
            // other scope, no chip is selected.
            boolean selected = scope == SCOPE_ALL && range == r;
            chip.setContentDescription(r(2131823879,
                    labels[idx], RunShareHelper.sportTypeLabel(O(), region)));
            chip.setSelected(selected);
            chip.setTextColor(Color.WHITE);
            chip.setBackground(makeBackground(
                    selected ? ColorResolver.resolve(O(), 2131034137) : Color.argb(20, 255, 255, 255),
                    selected ? 0 : Color.argb(42, 255, 255, 255),
                    18));
            // Each chip's listener is given that chip's range value r.
            chip.setOnClickListener(new MultiActionClickListener(this, r, 2));

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    dpToPx(r == 1 ? 64 : 80), dpToPx(38));
            lp.setMargins(0, 0, dpToPx(6), 0);
            container.addView(chip, lp);
        }
    }

    /**
     * Chooses the title from TextJoiner.scopeIndex(scope). Indexes 2 and 3 have their own texts,
     * with the sport label appended for 3; any other index formats the sport label into the title.
     * It also refreshes the count text and the retry button label.
     */
    public final void updateHeader() {
        if (headerText == null) return;

        int scopeIndex = TextJoiner.scopeIndex(scope);
        String title;
        switch (scopeIndex) {
            case 2:
                title = q(2131824289);
                break;
            case 3:
                title = q(2131824288) + RunShareHelper.sportTypeLabel(O(), region);
                break;
            default:
                title = r(2131823883, RunShareHelper.sportTypeLabel(O(), region));
                break;
        }
        headerText.setText(title);
        updateCountText();
        retryButton.setText(q(2131823996));
    }

    /**
     * The button stays visible while a fetch runs or more pages can be fetched, and is enabled
     * only when idle with more to fetch. Example: fetching true with nothing more to fetch leaves
     * it visible but disabled.
     */
    public final void updateLoadMore() {
        if (loadMoreButton == null) return;
        boolean visible = needsFetch || canFetchPage;
        loadMoreButton.setVisibility(!visible && !fetching ? View.GONE : View.VISIBLE);
        loadMoreButton.setEnabled(!fetching && visible);
        loadMoreButton.setText(fetching ? q(2131824120)
                : q(!emptyDetail.isEmpty() || !emptyHint.isEmpty()
                ? 2131824207 : 2131824116));
    }

    /**
     * Reads the user key and sport mode, creates the history repository, and builds the layout top
     * to bottom. The order is header, count line, retry button, search field, range chips,
     * spinner, status text, the list, and the load-more button. The list has weight 1 so it fills
     * the remaining height.
     */
    @Override
    public final View x(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context ctx = O();

        userId = AppSupport.currentUserKey(new SessionManager(ctx));
        region = CoachHelpers.getCurrentSportMode(ctx);

        historyLoader = new RunHistoryRepository(ctx, new PollTask(this, 0));

        scope = SCOPE_ALL;

        LinearLayout root = new LinearLayout(ctx);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dpToPx(20), dpToPx(16), dpToPx(20), dpToPx(16));
        root.setBackgroundColor(ColorResolver.resolve(ctx, 2131034160));

        headerText = makeLabel(24, "");
        root.addView(headerText);

        subText = makeLabel(13, "");
        root.addView(subText);

        retryButton = new Button(ctx);
        retryButton.setText(q(2131824149));
        retryButton.setAllCaps(false);
        retryButton.setTextSize(13.0f);
        retryButton.setTextColor(Color.WHITE);
        retryButton.setBackground(makeBackground(
                Color.argb(20, 255, 255, 255),
                Color.argb(42, 255, 255, 255), 10));
        retryButton.setOnClickListener(new RouteOptionsClickListener(this, 0));
        root.addView(retryButton, new LinearLayout.LayoutParams(-1, dpToPx(42)));

        searchField = new EditText(ctx);
        searchField.setSingleLine(true);
        searchField.setTextSize(15.0f);
        searchField.setHint(q(2131824232));
        searchField.setContentDescription(q(2131824232));
        searchField.setTextColor(Color.WHITE);
        // Caps the search text at 80 characters.
        searchField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(80)});
        searchField.setHintTextColor(ColorResolver.resolve(ctx, 2131034926));
        searchField.setPadding(dpToPx(12), dpToPx(8), dpToPx(12), dpToPx(8));
        searchField.setBackground(makeBackground(
                Color.argb(20, 255, 255, 255),
                Color.argb(42, 255, 255, 255), 10));
        searchField.addTextChangedListener(new androidx.appcompat.widget.Q0_2(7, this));
        LinearLayout.LayoutParams searchLp = new LinearLayout.LayoutParams(-1, dpToPx(44));
        searchLp.setMargins(0, dpToPx(8), 0, dpToPx(8));
        root.addView(searchField, searchLp);

        HorizontalScrollView scrollView = new HorizontalScrollView(ctx);
        scrollView.setHorizontalScrollBarEnabled(false);
        scopeContainer = new LinearLayout(ctx);
        scopeContainer.setOrientation(LinearLayout.HORIZONTAL);
        scrollView.addView(scopeContainer);
        LinearLayout.LayoutParams scrollLp = new LinearLayout.LayoutParams(-1, -2);
        scrollLp.bottomMargin = dpToPx(10);
        root.addView(scrollView, scrollLp);

        rebuildScopeTabs();

        ProgressBar spinner = new ProgressBar(ctx);
        loadingSpinner = spinner;
        spinner.setTag("history_loading_spinner");
        spinner.setIndeterminateTintList(ColorStateList.valueOf(ColorResolver.resolve(ctx, 2131034137)));
        spinner.setContentDescription(q(2131824122));
        LinearLayout.LayoutParams spinnerLp = new LinearLayout.LayoutParams(dpToPx(32), dpToPx(32));
        spinnerLp.gravity = Gravity.CENTER_HORIZONTAL;
        spinnerLp.topMargin = dpToPx(16);
        root.addView(loadingSpinner, spinnerLp);

        emptyText = makeLabel(16, q(2131824119));
        emptyText.setTag("history_loading_status");
        root.addView(emptyText);

        recyclerView = new RecyclerView(ctx, null);
        recyclerView.setLayoutManager(new LinearLayoutManager(ctx, 1, false));
        adapter = new HistoryRecordAdapter(this);
        recyclerView.setAdapter(adapter);
        // Scrolling down to the last five rows asks for the next page.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {
                // Only downward scrolls count. Example: with 50 items and last visible position
                // 45, 45 ≥ 45 calls fetchNextPage, which returns at once if a fetch is already
                // running.
                if (dy <= 0 || !(view.getLayoutManager() instanceof LinearLayoutManager)) return;
                LinearLayoutManager manager = (LinearLayoutManager) view.getLayoutManager();
                if (manager.findLastVisibleItemPosition() >= manager.getItemCount() - 5) fetchNextPage();
            }
        });
        root.addView(recyclerView, new LinearLayout.LayoutParams(-1, 0, 1.0f));

        loadMoreButton = new Button(ctx);
        loadMoreButton.setAllCaps(false);
        loadMoreButton.setText(q(2131824116));
        loadMoreButton.setOnClickListener(new RouteOptionsClickListener(this, 1));
        root.addView(loadMoreButton, new LinearLayout.LayoutParams(-1, dpToPx(44)));

        updateLoadMore();
        updateHeader();
        return root;
    }

    /**
     * Bumps generation so late responses are ignored, then closes and drops the repository. It
     * refreshes the adapter's rows before dropping the adapter, and cancels any pending refresh.
     * It also clears the view references and cached results, so later calls that check
     * recyclerView or a view return early.
     */
    @Override
    public final void z() {
        generation++;
        resumed = false;
        if (historyLoader != null) historyLoader.close();
        historyLoader = null;
        if (adapter != null) adapter.refreshVisibleHolders();
        SwitchRunnable switchRunnable = pendingRefresh;
        if (switchRunnable != null) {
            mainHandler.removeCallbacks(switchRunnable);
            switchRunnable = null;
        }
        pendingRefresh = switchRunnable;
        recyclerView = null;
        adapter = null;
        emptyText = null;
        loadingSpinner = null;
        lastQueryKey = null;
        cachedRuns = new JSONArray();
        cacheStale = false;
        loading = false;
        loadMoreButton = null;
        headerText = null;
        subText = null;
        retryButton = null;
        searchField = null;
        scopeContainer = null;
        recentItems = new ArrayList();
        serverItems = Collections.emptyList();
        serverRuns = new JSONArray();
        lastFilter = null;
        exhausted = false;
        G = true;
    }
}
