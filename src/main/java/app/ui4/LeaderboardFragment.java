/*
 * Builds the signed-in user's leaderboard screen: sport, period and scope tabs, controls for
 * public participation and the user's own region, the ranking list, the user's excluded records
 * with appeal actions and, when a run id is passed in the arguments, that run's ranking verdict.
 * Each request goes through CallbackWrapper with a callback that carries the account and a
 * snapshot of a counter. isCurrent accepts a result only while that account is still the session
 * and epoch still equals the snapshot, so reloads, account switches and teardown (which all bump
 * epoch) turn earlier responses stale. View setup runs I, then renderContent, which builds every
 * view and then starts reloadRanking and fetchPublicRegion. The filter and the first appeal draft
 * are written to the saved-state bundle together with the owner id, a token digest and the session
 * epoch, and are restored only when all three match the current session.
 */
package app.ui4;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.e_2;
import androidx.fragment.app.u_2;

import app.ble.RegionLabel;
import app.i18n.LanguageStrings;
import app.i18n.LanguageText;
import app.intercom.PrefChangeListener;
import app.journey.TextJoiner;
import app.journey.ValueMapper;
import app.map.RecordSupport;
import app.ranking.RankFetcher;
import model.AppealSummary;
import app.route.Region;
import app.session.Account;
import app.session.CoachApiClient;
import app.session.SessionManager;
import app.ui.dialog.DialogBuilder;
import app.workout.CoachHelpers;

import app.region.RegionCatalog;
import compat.ColorResolver;
import androidx.appcompat.app.F_2;
import status.PublicRegionCallback;

import com.example.relay_apk.ui.DialogDismissHandler;
import com.example.relay_apk.ui.DialogShowListener4;
import com.example.relay_apk.ui.MultiActionClickListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * View fields are rebuilt on each renderContent call and many are nulled in z, so methods that
 * touch them first check isReady or test the field for null.
 */
public class LeaderboardFragment extends u_2 {
    public LinearLayout contentLayout;
    public TextView headerText;
    public LinearLayout periodTabs;
    public LinearLayout sportTabs;
    public LinearLayout scopeTabs;
    public TextView ownRegionText;
    public TextView publicStatusText;
    public TextView publicToggle;
    public TextView rankingStatus;
    public LinearLayout rankingList;
    public LinearLayout recordList;
    public LinearLayout resultList;
    public TextView exclusionStatus;
    public TextView noticeView;
    public AlertDialog reportDialog;
    public EditText reportInput;
    public TextView reportCounter;
    public long reportRunId;
    public AlertDialog menuDialog;

    public CoachApiClient repository;
    public CallbackWrapper client;

    public SharedPreferences sessionPrefs;
    public final PrefChangeListener prefsListener = new PrefChangeListener(9, this);
    public RegionCatalog regions;
    public AlertDialog regionDialog;
    public F_2 pendingDialog;
    public Account session;
    /**
     * Holds the ranking_sport argument only when RunDataUtils.isKnownSport accepts it; when null,
     * fetchRunRanking sends no sport parameter.
     */
    public String sport;
    /**
     * The current selection: owner holds the sport key, period the period index, filter the scope
     * key ("national", "province" or "city") and region an optional RegionLabel, as the casts in F
     * and reloadRanking read them.
     */
    public RankFetcher filter;
    /**
     * 0 when no argument was given; any positive value makes each reloadRanking also fetch that
     * run's verdict.
     */
    public long runId;
    public boolean firstResume = true;
    /**
     * Bumped at the start of every reloadRanking and in resetForAccountSwitch and z; callbacks
     * capture the value at request time and isCurrent drops any result whose captured value no
     * longer matches.
     */
    public int epoch;
    /**
     * Tags the public-region request; fetchPublicRegion takes a fresh value, and teardown and
     * account reset bump it so an older response no longer matches.
     */
    public int requestSeq;
    public int revision;
    /**
     * Together with busy, blocks the public toggle, region confirmation, province picking and
     * public-status refresh while either is true.
     */
    public boolean loading;
    public boolean busy;
    /**
     * Tri-state: null means the public status is not yet confirmed, which keeps the toggle
     * disabled in updatePublicButton.
     */
    public Boolean publicStatus;
    /**
     * Pagination cursor for the exclusions list; reloadRanking resets it to null so paging starts
     * over, and a non-null value shows the load-more button.
     */
    public Long nextCursor;
    /**
     * Set before an exclusions request so a second call to fetchExclusions returns early instead
     * of sending a duplicate request.
     */
    public boolean exclusionsLoading;
    /**
     * Keyed by record id in insertion order, which is the order renderExclusions draws the cards.
     */
    public final LinkedHashMap<Long, BindingResult> exclusions = new LinkedHashMap<>();
    /**
     * Appeal drafts keyed by run id; insertion order matters because F saves only the first entry.
     */
    public final LinkedHashMap<Long, LabelHolder> drafts = new LinkedHashMap<>();

    /** Runs a status-message update on the UI thread for the given account and request. */
    public static void updatePublicState(LeaderboardFragment self, Account account, int requested, String message) {
        // requested is the caller's snapshot and is handed to runOnUiIfCurrent together with the
        // account, so the status task is skipped when k() returns null.
        self.runOnUiIfCurrent(account, requested, new StatusMessageTask(self, message, 3));
    }

    /** Shows message in the appeal dialog and enables its submit button again, for the given account and attempt. */
    public static void postLoad(LeaderboardFragment self, Account account, int attempt, String message) {
        // Same pattern as updatePublicState, with attempt used as the snapshot value that goes to
        // runOnUiIfCurrent.
        self.runOnUiIfCurrent(account, attempt, new UiUpdateRunnable(self, message, 3));
    }

    /**
     * Inflates the layout with attachToRoot false, so the view is returned unattached rather than
     * added to container here.
     */
    @Override
    public final View x(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(2131427409, container, false);
    }

    /**
     * Resets the status flags and loads the session before anything else, because every later
     * branch depends on whether an account exists.
     */
    @Override
    public final void I(View view, Bundle savedInstanceState) {
        session = Account.fromSession(new SessionManager(O()));
        loading = false;
        busy = false;
        publicStatus = null;
        revision++;
        firstResume = true;
        // The listener registered here stays active until z unregisters it; resetForAccountSwitch
        // leaves it registered.
        sessionPrefs = O().getSharedPreferences("fpsr_session", Context.MODE_PRIVATE);
        sessionPrefs.registerOnSharedPreferenceChangeListener(prefsListener);
        repository = CoachApiClient.getInstance(new SessionManager(O()));
        client = new CallbackWrapper(0, this);
        contentLayout = (LinearLayout) view.findViewById(2131231202);
        headerText = (TextView) view.findViewById(2131231203);
        // This view is hidden on every setup, including the signed-out branch.
        view.findViewById(2131231201).setVisibility(View.GONE);
        Bundle args = getArguments();
        // Missing arguments give runId 0, which disables the single-run verdict.
        runId = args != null ? args.getLong("ranking_run_id", 0L) : 0L;
        // Signed out: filter stays unset and only the login button is added; later methods are
        // kept away from the null filter by isReady, which requires a session.
        if (session == null) {
            headerText.setText(LanguageText.translate(LanguageStrings.app, "登录后查看自己的榜单与记录判定"));
            contentLayout.addView(createActionButton("登录运动大师账号", new SheetClickListener(this, 0)));
            return;
        }
        Bundle restoreArgs = getArguments();
        String requestedSport = restoreArgs == null ? null : restoreArgs.getString("ranking_sport");
        sport = RunDataUtils.isKnownSport(requestedSport) ? requestedSport : null;
        // Sport precedence is a known argument, then the saved preference, then "running"; for
        // example an unknown argument combined with an unknown preference ends up as "running".
        String effectiveSport = RunDataUtils.isKnownSport(requestedSport) ? requestedSport : CoachHelpers.preferredSport(O());
        if (!RunDataUtils.isKnownSport(effectiveSport)) {
            effectiveSport = "running";
        }
        // Default selection: period index 3, national scope, no region filter; renderContent may
        // replace it from the saved bundle.
        filter = new RankFetcher(effectiveSport, 3, "national", null);
        // Passing the saved bundle lets renderContent restore the filter and draft only if the
        // bundle belongs to this same session.
        renderContent(savedInstanceState);
    }

    @Override
    public final void E() {
        G = true;
        // The first resume follows view creation, which already loaded everything.
        if (firstResume) {
            firstResume = false;
            return;
        }
        // A session that was missing at setup can appear later; the screen is then rebuilt from
        // the saved sport preference with the default period and scope, not from the ranking_sport
        // argument.
        if (session == null) {
            Account restored = Account.fromSession(new SessionManager(O()));
            session = restored;
            if (restored != null) {
                String savedSport = CoachHelpers.preferredSport(O());
                if (!RunDataUtils.isKnownSport(savedSport)) {
                    savedSport = "running";
                }
                filter = new RankFetcher(savedSport, 3, "national", null);
                renderContent(null);
            }
            return;
        }
        // A session that is present but fails isReady is handled like an account switch: the
        // content is cleared instead of reloaded.
        if (isReady()) {
            reloadRanking();
            fetchPublicRegion();
        } else {
            resetForAccountSwitch();
        }
    }

    /**
     * Writes the snapshot only for a ready session. The owner id, the token digest from
     * RecordSupport.sha256Hex (not the token itself) and the session epoch let renderContent
     * reject a bundle that was written under another login.
     */
    @Override
    public final void F(Bundle outState) {
        if (!isReady()) {
            return;
        }
        outState.putLong("ranking_owner", session.userId);
        outState.putString("ranking_session", RecordSupport.sha256Hex(session.token));
        outState.putString("ranking_epoch", session.epoch);
        // Produces JSON such as
        // {"sport":"running","period":3,"scope":"city","region":{"province_code":P,"city_code":null}};
        // if building it throws JSONException, the empty string is saved, it fails to parse on
        // restore and the current filter is kept.
        String encodedFilter = "";
        try {
            RegionLabel region = (RegionLabel) filter.region;
            JSONObject saved = new JSONObject()
                    .put("sport", (String) filter.owner)
                    .put("period", filter.period)
                    .put("scope", (String) filter.filter)
                    .put("region", region == null ? JSONObject.NULL : new JSONObject()
                            .put("province_code", region.parentCode)
                            .put("city_code", region.childCode == null ? JSONObject.NULL : region.childCode));
            encodedFilter = saved.toString();
        } catch (JSONException ignored) {
        }
        outState.putString("ranking_filter", encodedFilter);
        // Without drafts, only the session and filter keys are written.
        if (drafts.isEmpty()) {
            return;
        }
        // Only the first pending appeal draft is kept across recreation.
        Map.Entry<Long, LabelHolder> draft = drafts.entrySet().iterator().next();
        LabelHolder state = draft.getValue();
        // When the open appeal dialog belongs to this draft, its live text replaces the stored
        // text so unsent edits survive recreation; the Long key is unboxed for the comparison with
        // reportRunId.
        if (reportInput != null && draft.getKey() == reportRunId) {
            state.text = reportInput.getText().toString();
        }
        outState.putLong("ranking_owner", session.userId);
        outState.putString("ranking_session", RecordSupport.sha256Hex(session.token));
        outState.putLong("ranking_draft_run", draft.getKey());
        outState.putString("ranking_draft_text", state.text);
        outState.putString("ranking_draft_key", state.primary);
        outState.putString("ranking_draft_fingerprint", state.secondary);
    }

    /**
     * Bumping epoch and requestSeq first makes any in-flight callback fail its check, and clearing
     * session afterwards makes isReady false for every later guard.
     */
    @Override
    public final void z() {
        epoch++;
        revision++;
        publicStatus = null;
        busy = false;
        // Each dialog field is dismissed if present so none outlives the torn-down view.
        AlertDialog menu = menuDialog;
        if (menu != null) {
            menu.dismiss();
        }
        SharedPreferences prefs = sessionPrefs;
        if (prefs != null) {
            prefs.unregisterOnSharedPreferenceChangeListener(prefsListener);
            sessionPrefs = null;
        }
        AlertDialog report = reportDialog;
        if (report != null) {
            report.dismiss();
        }
        AlertDialog current = regionDialog;
        if (current != null) {
            current.dismiss();
        }
        requestSeq++;
        F_2 popup = pendingDialog;
        if (popup != null) {
            popup.dismiss();
        }
        drafts.clear();
        exclusions.clear();
        session = null;
        contentLayout = null;
        recordList = null;
        G = true;
    }

    /**
     * Requires session, headerText and contentLayout to be set, because the snapshot check reads
     * session.userId and the header is written unconditionally.
     */
    public final void renderContent(Bundle restoredSnapshot) {
        contentLayout.removeAllViews();
        if (restoredSnapshot != null) {
            long owner = restoredSnapshot.getLong("ranking_owner", -1L);
            Account account = session;
            // All three of owner id, session epoch and token digest must match; a bundle from
            // another login is ignored completely, filter and draft included.
            if (owner == account.userId
                    && account.epoch.equals(restoredSnapshot.getString("ranking_epoch"))
                    && RecordSupport.sha256Hex(session.token).equals(restoredSnapshot.getString("ranking_session"))) {
                String filterJson = restoredSnapshot.getString("ranking_filter");
                if (filterJson != null) {
                    try {
                        JSONObject saved = new JSONObject(filterJson);
                        // The saved region is wrapped as {"privacy_opted_in":false,"region":{...}}
                        // so that RunDataUtils.parseOwnRegion can resolve it against the region
                        // catalog; a missing key, a bad catalog or a parse error falls into the
                        // catch and keeps the filter set in I.
                        RegionLabel savedRegion = !saved.isNull("region") ? RunDataUtils.parseOwnRegion(
                                new JSONObject().put("privacy_opted_in", false).put("region", saved.getJSONObject("region")),
                                loadRegions()) : null;
                        filter = new RankFetcher(saved.getString("sport"), saved.getInt("period"), saved.getString("scope"), savedRegion);
                    } catch (Exception ignored) {
                    }
                }
                // A run id above 0 restores one draft; a missing text becomes the empty string,
                // while the key and fingerprint may remain null.
                long draftRun = restoredSnapshot.getLong("ranking_draft_run", 0L);
                if (draftRun > 0L) {
                    LabelHolder label = new LabelHolder();
                    label.text = restoredSnapshot.getString("ranking_draft_text", "");
                    label.primary = restoredSnapshot.getString("ranking_draft_key");
                    label.secondary = restoredSnapshot.getString("ranking_draft_fingerprint");
                    drafts.put(draftRun, label);
                }
            }
        }
        headerText.setText(LanguageText.translate(LanguageStrings.app,
                "公开里程榜 · 今日按北京时间；近7天/近30天按滚动时间统计"));

        // Each tab container is added to contentLayout and assigned to its field before its render
        // method runs, because those methods clear and refill the field.
        sportTabs = new LinearLayout(O());
        sportTabs.setId(2131231583);
        contentLayout.addView(sportTabs);
        renderSportTabs();

        periodTabs = new LinearLayout(O());
        periodTabs.setId(2131231577);
        periodTabs.setOrientation(LinearLayout.HORIZONTAL);
        contentLayout.addView(periodTabs);
        renderPeriodTabs();

        scopeTabs = new LinearLayout(O());
        scopeTabs.setId(2131231581);
        contentLayout.addView(scopeTabs);
        renderScopeTabs();
        contentLayout.addView(createText(12, 2131034927, LanguageText.translate(LanguageStrings.app,
                "地区筛选只查看榜单，不会设置你的参榜地区；不使用GPS推断地区。")));

        ownRegionText = createText(12, 2131034927, LanguageText.translate(LanguageStrings.app, "正在读取本人参榜地区…"));
        ownRegionText.setId(2131231576);
        contentLayout.addView(ownRegionText);
        publicStatusText = createText(12, 2131034927, LanguageText.translate(LanguageStrings.app, "正在核对公开参榜状态…"));
        publicStatusText.setId(2131231580);
        contentLayout.addView(publicStatusText);
        publicToggle = createActionButton("核对公开参榜状态后可操作", new SheetClickListener(this, 7));
        publicToggle.setId(2131231578);
        publicToggle.setEnabled(false);
        contentLayout.addView(publicToggle);
        TextView publicRefreshButton = createActionButton("刷新公开参榜状态", new SheetClickListener(this, 8));
        publicRefreshButton.setId(2131231579);
        contentLayout.addView(publicRefreshButton);
        TextView pickRegionButton = createActionButton("设置我的参榜地区", new SheetClickListener(this, 9));
        pickRegionButton.setId(2131231582);
        contentLayout.addView(pickRegionButton);
        TextView clearRegionButton = createActionButton("清除我的参榜地区", new SheetClickListener(this, 10));
        clearRegionButton.setId(2131231571);
        contentLayout.addView(clearRegionButton);
        contentLayout.addView(createActionButton("刷新榜单与申诉状态", new SheetClickListener(this, 11)));

        rankingStatus = createText(12, 2131034927, LanguageText.translate(LanguageStrings.app, "正在加载榜单…"));
        rankingStatus.setId(2131231570);
        contentLayout.addView(rankingStatus);
        rankingList = new LinearLayout(O());
        rankingList.setOrientation(LinearLayout.VERTICAL);
        contentLayout.addView(rankingList);

        resultList = new LinearLayout(O());
        resultList.setId(2131231574);
        resultList.setOrientation(LinearLayout.VERTICAL);
        contentLayout.addView(resultList);

        exclusionStatus = createText(12, 2131034927, LanguageText.translate(LanguageStrings.app, "正在核对未计入记录…"));
        exclusionStatus.setId(2131231573);
        contentLayout.addView(exclusionStatus);
        noticeView = createText(13, 2131034925, "");
        noticeView.setId(2131231575);
        GradientDrawable noticeBackground = new GradientDrawable();
        // The fill and the stroke share one RGB value; the fill's alpha byte 0x14 is lower than
        // the stroke's 0x55, so the fill is more transparent.
        noticeBackground.setColor(0x14FFAB40);
        noticeBackground.setStroke(dp(1), 0x55FFAB40);
        noticeBackground.setCornerRadius(dp(16));
        noticeView.setBackground(noticeBackground);
        noticeView.setPadding(dp(14), dp(14), dp(14), dp(14));
        // The notice starts hidden, and reloadRanking hides it again on every reload.
        noticeView.setVisibility(View.GONE);
        noticeView.setClickable(true);
        noticeView.setFocusable(true);
        noticeView.setOnClickListener(new SheetClickListener(this, 1));
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: the notice spans the full width at its
        // natural height.
        contentLayout.addView(noticeView, new LinearLayout.LayoutParams(-1, -2));
        contentLayout.addView(createText(12, 2131034927, LanguageText.translate(LanguageStrings.app,
                "未上传的本机运动仍保留在运动记录中，待同步后才能核对榜单判定或申诉。")));

        // The network loads start only after every view they write to has been created.
        reloadRanking();
        fetchPublicRegion();
    }

    /**
     * Takes the first four entries of RunDataUtils.PERIOD_ORDER; each entry is an index into
     * PERIOD_LABELS and is compared with filter.period to choose the highlighted color and the
     * accessibility suffix.
     */
    public final void renderPeriodTabs() {
        periodTabs.removeAllViews();
        int[] order = RunDataUtils.PERIOD_ORDER;
        for (int index = 0; index < 4; index++) {
            int candidate = order[index];
            String label = RunDataUtils.PERIOD_LABELS[candidate];
            TextView tab = createText(13, candidate == filter.period ? 2131034137 : 2131034926, label);
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(dp(10), dp(10), dp(10), dp(10));
            tab.setContentDescription(RunDataUtils.PERIOD_LABELS[candidate] + LanguageText.translate(LanguageStrings.app,
                    candidate == filter.period ? "，已选中" : "，点击切换"));
            tab.setClickable(true);
            tab.setFocusable(true);
            tab.setOnClickListener(new MultiActionClickListener(this, candidate, 5));
            // Width 0 with weight 1 splits the row evenly among the tabs.
            periodTabs.addView(tab, new LinearLayout.LayoutParams(0, -2, 1.0F));
        }
    }

    /**
     * SPORT_TYPES and SPORT_LABELS are paired by index over their first four entries; a chip is
     * highlighted when its key equals filter.owner.
     */
    public final void renderSportTabs() {
        sportTabs.removeAllViews();
        for (int index = 0; index < 4; index++) {
            String candidate = RunDataUtils.SPORT_TYPES[index];
            sportTabs.addView(createChip(
                    RunDataUtils.SPORT_LABELS[index],
                    ((String) filter.owner).equals(candidate),
                    new CityClickListener(this, candidate, 1)),
                    new LinearLayout.LayoutParams(0, -2, 1.0F));
        }
    }

    /**
     * The keys are the scope values sent as region_scope, and the labels are paired with them by
     * position; the listener's last argument is 0 here and 1 for the sport chips.
     */
    public final void renderScopeTabs() {
        scopeTabs.removeAllViews();
        String[] keys = {"national", "province", "city"};
        String[] labels = {"全国", "省榜", "市榜"};
        for (int index = 0; index < 3; index++) {
            String candidate = keys[index];
            scopeTabs.addView(createChip(labels[index], ((String) filter.filter).equals(candidate),
                    new CityClickListener(this, candidate, 0)),
                    new LinearLayout.LayoutParams(0, -2, 1.0F));
        }
    }

    /**
     * Returns early until both views exist. The toggle is enabled only for a known status with no
     * busy or loading flag and a ready session, and is dimmed to 45% alpha otherwise. For example,
     * publicStatus false with a null message gives the join label and the not-participating text.
     */
    public final void updatePublicButton(String message) {
        TextView toggle = publicToggle;
        if (toggle == null || publicStatusText == null) {
            return;
        }
        Boolean status = publicStatus;
        boolean known = status != null;
        String label;
        if (!known) {
            label = LanguageText.translate(LanguageStrings.app, "核对公开参榜状态后可操作  →");
        } else {
            label = LanguageText.translate(LanguageStrings.app, status ? "退出公开榜单  →" : "参与公开榜单  →");
        }
        toggle.setText(label);
        publicToggle.setEnabled(known && !busy && !loading && isReady());
        publicToggle.setAlpha(publicToggle.isEnabled() ? 1.0F : 0.45F);
        TextView statusText = publicStatusText;
        if (message == null) {
            if (!known) {
                message = LanguageText.translate(LanguageStrings.app, "公开参榜状态未确认，请先刷新核对后再操作");
            } else if (publicStatus) {
                message = LanguageText.translate(LanguageStrings.app, "已参与公开榜单；你可随时退出");
            } else {
                message = LanguageText.translate(LanguageStrings.app, "未参与公开榜单；查看或选择地区不会自动开启");
            }
        }
        statusText.setText(message);
    }

    /**
     * Redraws the whole exclusions section from the exclusions map; it does nothing while
     * recordList is null or the session is not ready.
     */
    public final void renderExclusions() {
        if (recordList == null || !isReady()) {
            return;
        }
        recordList.removeAllViews();
        recordList.addView(createText(12, 2131034927, LanguageText.translate(LanguageStrings.app,
                "只显示已上传的本人记录。原因由服务器判定；申诉需人工复核。")));
        for (BindingResult record : exclusions.values()) {
            String title = record.title;
            // A null or blank title falls back to the record id, for example "运动记录 #57".
            String name = title != null && !title.trim().isEmpty()
                    ? record.title.trim()
                    : "运动记录 #" + record.id;
            // Meters become kilometers with two decimals in the default locale, so 5234 gives
            // "5.23 km", and some locales use a comma as the separator.
            String distance = record.distanceMeters == null ? "距离未知"
                    : String.format(Locale.getDefault(), "%.2f km", record.distanceMeters.doubleValue() / 1000.0);
            recordList.addView(createCard(TextJoiner.join(name, " · ", distance), record.reason));
            AppealSummary appeal = record.appeal;
            if (appeal != null) {
                String statusTitle = "申诉状态 · ".concat(RunDataUtils.appealStatusLabel(appeal.status));
                String note = record.appeal.note;
                recordList.addView(createCard(statusTitle, note == null ? "等待复核结果" : note));
            }
            // The appeal button appears only for runs that RunDataUtils.isRejectedRun accepts, and
            // its label changes once an appeal exists.
            if (RunDataUtils.isRejectedRun(record)) {
                recordList.addView(createActionButton(
                        record.appeal == null ? "申诉这条记录" : "重新申诉这条记录",
                        new RunClickListener(this, record, 0)));
            }
            recordList.addView(createActionButton("查看运动详情", new RunClickListener(this, record, 1)));
        }
        // An empty map shows a loading text while a request is in flight and a nothing-found text
        // otherwise.
        if (exclusions.isEmpty()) {
            recordList.addView(createText(12, 2131034927,
                    LanguageText.translate(LanguageStrings.app, exclusionsLoading ? "正在读取…" : "本周期没有未计入记录")));
        }
        recordList.addView(createActionButton("刷新判定与处理状态", new SheetClickListener(this, 5)));
        TextView cursorStatus = createText(12, 2131034927, "");
        recordList.addView(cursorStatus);
        // The load-more button appears only while the server has supplied a next cursor.
        if (nextCursor != null) {
            recordList.addView(createActionButton("加载更多记录", new SheetClickListener(this, 6)));
        }
    }

    /**
     * Shares most of z's cleanup but keeps the prefs listener and the session reference, and
     * replaces the content with an account-switched message instead of dropping the view
     * references.
     */
    public final void resetForAccountSwitch() {
        epoch++;
        loading = false;
        busy = false;
        publicStatus = null;
        revision++;
        AlertDialog menu = menuDialog;
        if (menu != null) {
            menu.dismiss();
        }
        AlertDialog report = reportDialog;
        if (report != null) {
            report.dismiss();
        }
        AlertDialog current = regionDialog;
        if (current != null) {
            current.dismiss();
        }
        requestSeq++;
        F_2 popup = pendingDialog;
        if (popup != null) {
            popup.dismiss();
        }
        drafts.clear();
        exclusions.clear();
        LinearLayout content = contentLayout;
        if (content != null) {
            content.removeAllViews();
        }
        TextView header = headerText;
        if (header != null) {
            header.setText(LanguageText.translate(LanguageStrings.app, "账号已切换，重新打开榜单查看当前账号数据"));
        }
    }

    /**
     * epoch is bumped before requested is read, so responses to earlier loads fail isCurrent while
     * all three new requests share the new value.
     */
    public final void reloadRanking() {
        if (!isReady()) {
            return;
        }
        epoch++;
        AlertDialog report = reportDialog;
        if (report != null) {
            report.dismiss();
        }
        // Clearing the map and cursor and resetting exclusionsLoading lets fetchExclusions start
        // page one even if an older, now stale request is still in flight.
        exclusions.clear();
        nextCursor = null;
        exclusionsLoading = false;
        rankingList.removeAllViews();
        rankingStatus.setText(LanguageText.translate(LanguageStrings.app, "正在加载榜单…"));
        exclusionStatus.setText(LanguageText.translate(LanguageStrings.app, "正在核对未计入记录…"));
        noticeView.setVisibility(View.GONE);
        renderExclusions();
        int requested = epoch;
        Account account = session;
        RankFetcher current = filter;
        CallbackWrapper requester = client;
        // For example,
        // "/leaderboard?period=<periodParam>&metric=km&scope=public&sport=running&region_scope=city&province_code=P&city_code=C".
        // The province code is sent whenever a region is set, even with national scope, and the
        // city code only when the region has one.
        StringBuilder path = new StringBuilder("/leaderboard?period=").append(RunDataUtils.periodKey(current.period))
                .append("&metric=km&scope=public&sport=").append((String) current.owner)
                .append("&region_scope=").append((String) current.filter);
        RegionLabel region = (RegionLabel) current.region;
        String regionQuery = "";
        // Builds the region suffix, e.g. "&province_code=P&city_code=C", or "&province_code=P"
        // alone when childCode is null.
        if (region != null) {
            StringBuilder provinceQuery = new StringBuilder("&province_code=").append(region.parentCode);
            String cityQuery = "";
            String cityCode = region.childCode;
            if (cityCode != null) {
                cityQuery = "&city_code=".concat(cityCode);
            }
            regionQuery = provinceQuery.append(cityQuery).toString();
        }
        requester.request(path.append(regionQuery).toString(), account, new ListLoadCallback(this, current, account, requested, 0));
        fetchExclusions(epoch);
        if (runId > 0L) {
            fetchRunRanking(epoch);
        }
    }

    /**
     * Fetches one page of up to 50 excluded records for the current period and sport; for example
     * cursor 120 gives "...&limit=50&cursor=120&sport=running".
     */
    public final void fetchExclusions(int requested) {
        if (exclusionsLoading || !isReady()) {
            return;
        }
        exclusionsLoading = true;
        Account account = session;
        Long cursor = nextCursor;
        RankFetcher current = filter;
        String path = "/leaderboard/me/exclusions?period=" + RunDataUtils.periodKey(current.period)
                + "&limit=50" + (cursor == null ? "" : "&cursor=" + cursor)
                + "&sport=" + (String) current.owner;
        client.request(path, account, new ListLoadCallback(this, current, account, requested, 1));
    }

    /**
     * Shows a placeholder card first, then requests "/runs/42/ranking?sport=running" for run 42
     * with a sport, or "/runs/42/ranking" when sport is null.
     */
    public final void fetchRunRanking(int requested) {
        Account account = session;
        long run = runId;
        resultList.removeAllViews();
        resultList.addView(createCard("本条记录 · #" + run, "正在读取榜单判定…"));
        CallbackWrapper requester = client;
        String requestedSport = sport;
        String query;
        if (requestedSport == null) {
            query = "";
        } else {
            // A sport outside the known set throws IllegalArgumentException instead of being sent.
            if (!RunDataUtils.isKnownSport(requestedSport)) {
                throw new IllegalArgumentException("未知记录项目");
            }
            query = "?sport=".concat(requestedSport);
        }
        requester.request("/runs/" + run + "/ranking" + query, account, new JudgeResultCallback(this, run, account, requested));
    }

    /**
     * Refused while busy or loading. A fresh requestSeq value tags the request, and clearing
     * publicStatus and closing the menu disables the toggle until the server answers.
     */
    public final void fetchPublicRegion() {
        if (!isReady() || loading || busy) {
            return;
        }
        Account account = session;
        int requested = ++requestSeq;
        revision++;
        publicStatus = null;
        AlertDialog menu = menuDialog;
        if (menu != null) {
            menu.dismiss();
        }
        updatePublicButton("正在核对公开参榜状态…");
        client.request("/leaderboard/me/region", account, new PublicRegionCallback(this, account, requested));
    }

    /**
     * A null region means clearing the user's own region, which changes both the title and the
     * confirm label.
     */
    public final void confirmRegionChange(RegionLabel region) {
        if (!isReady() || loading || busy) {
            return;
        }
        Account account = session;
        int requested = epoch;
        DialogBuilder builder = new DialogBuilder(O());
        ((e_2) builder.params).d = region == null
                ? LanguageText.translate(LanguageStrings.app, "清除本人参榜地区？")
                : LanguageText.translate(LanguageStrings.app, "确认参榜地区：") + region.displayName();
        ((e_2) builder.params).f = region == null
                ? LanguageText.translate(LanguageStrings.app,
                        "仅清除你主动设置的参榜地区，不删除运动记录，也不修改其他隐私设置。")
                : LanguageText.translate(LanguageStrings.app,
                        "仅保存你主动选择的参榜地区，用于你已自愿开启的公开榜单。不会开启公开参榜、分享GPS或修改个人城市；可随时清除。其他用户可在该地区榜看到你已公开的成绩。");
        // Both buttons are created with null listeners; RegionConfirmShowListener receives the
        // dialog, region, account and epoch snapshot when the dialog is shown.
        builder.setNegativeButton(LanguageText.translate(LanguageStrings.app, "取消"), null);
        builder.setPositiveButton(LanguageText.translate(LanguageStrings.app, region == null ? "确认清除" : "确认保存"), null);
        AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new RegionConfirmShowListener(requested, region, dialog, account, this));
        showDialog(dialog);
    }

    /**
     * If the catalog cannot be loaded, the failure is shown in ownRegionText and no dialog opens.
     */
    public final void showProvincePicker(String selectedCode, boolean ownRegion) {
        if (!isReady() || loading || busy) {
            return;
        }
        RegionCatalog catalog;
        try {
            catalog = loadRegions();
        } catch (Exception e) {
            ownRegionText.setText(LanguageText.translate(LanguageStrings.app, "地区列表暂不可用，请重新打开页面"));
            return;
        }
        Account account = session;
        int requested = epoch;
        int size = catalog.provinces.size();
        String[] names = new String[size];
        // Names keep the order of catalog.provinces, so a tapped item index maps to the same
        // position in the catalog passed to the listener.
        for (int index = 0; index < size; index++) {
            names[index] = ((Region) catalog.provinces.get(index)).name;
        }
        DialogBuilder builder = new DialogBuilder(O());
        ((e_2) builder.params).d = LanguageText.translate(LanguageStrings.app,
                ownRegion ? "我的参榜地区 · 选择省份" : "筛选榜单 · 选择省份");
        builder.setItems(names, new RegionPickerListener(this, account, requested, catalog, ownRegion, selectedCode));
        builder.setNegativeButton(LanguageText.translate(LanguageStrings.app, "取消"), null);
        showDialog(builder.create());
    }

    /**
     * Opens only for runs that RunDataUtils.isRejectedRun accepts. computeIfAbsent creates one
     * draft per run id and reuses it, so text typed earlier for the same run reappears.
     */
    public final void showRunReportDialog(BindingResult record, String origin) {
        if (!isReady() || !RunDataUtils.isRejectedRun(record)) {
            return;
        }
        LabelHolder draft = (LabelHolder) drafts.computeIfAbsent(record.id, new ValueMapper(16));
        // reportRunId tells F which draft the live text of reportInput belongs to.
        reportRunId = record.id;
        LinearLayout layout = new LinearLayout(O());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(dp(20), dp(8), dp(20), dp(4));
        layout.addView(createText(13, 2131034926,
                TextJoiner.appendAll(new StringBuilder("记录 #").append(record.id).append(" · "), record.reason,
                        "\n请说明你认为判定有误的原因。")));
        reportInput = new EditText(O());
        reportInput.setId(2131231568);
        reportInput.setHint(LanguageText.translate(LanguageStrings.app, "申诉说明（2–500 字）"));
        reportInput.setInputType(131073);
        // LengthFilter caps input at 500 characters; the lower bound in the hint is not enforced
        // here.
        reportInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(500)});
        reportInput.setMinLines(3);
        reportInput.setText(draft.text);
        // With its own state saving turned off, the field takes its text only from the draft map,
        // which F saves and renderContent restores.
        reportInput.setSaveEnabled(false);
        layout.addView(reportInput);
        reportCounter = createText(12, 2131034927, "");
        reportCounter.setId(2131231569);
        layout.addView(reportCounter);
        DialogBuilder builder = new DialogBuilder(O());
        String title = LanguageText.translate(LanguageStrings.app, "申请人工复核");
        e_2 params = (e_2) builder.params;
        params.d = title;
        params.t = layout;
        builder.setNegativeButton(LanguageText.translate(LanguageStrings.app, "取消"), null);
        builder.setPositiveButton(LanguageText.translate(LanguageStrings.app, "提交申诉"), null);
        reportDialog = builder.create();
        reportDialog.setOnShowListener(new DialogShowListener4(this, record, origin, 3));
        reportDialog.setOnDismissListener(new DialogDismissHandler(this, record, draft, 3));
        // Shown directly instead of through showDialog, so it is tracked only in reportDialog,
        // which reloadRanking, resetForAccountSwitch and z dismiss.
        reportDialog.show();
    }

    /**
     * Keeps at most one dialog in regionDialog by dismissing the previous one; DialogClearListener
     * receives the dialog instance it watches.
     */
    public final void showDialog(AlertDialog dialog) {
        AlertDialog previous = regionDialog;
        if (previous != null) {
            previous.dismiss();
        }
        regionDialog = dialog;
        dialog.setOnDismissListener(new DialogClearListener(this, dialog, 1));
        dialog.show();
    }

    /**
     * Loads the catalog once and caches it. If reading or parsing throws, regions stays null and
     * the next call tries again.
     */
    public final RegionCatalog loadRegions() throws IOException, JSONException {
        if (regions == null) {
            try (InputStream stream = O().getAssets().open("route_regions.json");
                 ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
                // Copies the asset in 4 KB chunks until read returns -1, then decodes the whole
                // buffer as UTF-8; try-with-resources closes both streams.
                byte[] chunk = new byte[4096];
                int read;
                while ((read = stream.read(chunk)) != -1) {
                    buffer.write(chunk, 0, read);
                }
                regions = new RegionCatalog(buffer.toString("UTF-8"));
            }
        }
        return regions;
    }

    /**
     * Returns without posting when k() yields null; otherwise the action is wrapped together with
     * the account before going to the UI thread.
     */
    public final void runOnUiIfSession(Account account, Runnable action) {
        if (k() == null) {
            return;
        }
        N().runOnUiThread(new com.huawei.hihealth.i(this, account, action, 21));
    }

    /**
     * Same early return as runOnUiIfSession; the account and the requested snapshot are wrapped
     * with the action in a GuardedRunnable.
     */
    public final void runOnUiIfCurrent(Account account, int requested, Runnable action) {
        if (k() == null) {
            return;
        }
        N().runOnUiThread(new GuardedRunnable(this, account, requested, action, 4));
    }

    /**
     * The account is compared by reference, so an equal but newly created Account does not count;
     * for example, after a reload moves epoch from 4 to 5, a response captured with 4 is rejected.
     */
    public final boolean isCurrent(Account account, int requested) {
        return account == session && epoch == requested && isReady();
    }

    /**
     * primary switches to the highlight color and the "selected" accessibility suffix.
     */
    public final TextView createChip(String label, boolean primary, View.OnClickListener listener) {
        TextView chip = createText(13, primary ? 2131034137 : 2131034926, label);
        chip.setGravity(Gravity.CENTER);
        chip.setPadding(dp(6), dp(10), dp(6), dp(10));
        chip.setContentDescription(label + LanguageText.translate(LanguageStrings.app, primary ? "，已选中" : "，点击切换"));
        chip.setClickable(true);
        chip.setFocusable(true);
        chip.setOnClickListener(listener);
        return chip;
    }

    /**
     * Appends the arrow to every action title, so callers pass the bare text.
     */
    public final TextView createActionButton(String title, View.OnClickListener listener) {
        TextView button = createText(13, 2131034137, title.concat("  →"));
        button.setPadding(dp(14), dp(12), dp(14), dp(12));
        button.setClickable(true);
        button.setFocusable(true);
        button.setOnClickListener(listener);
        return button;
    }

    /**
     * -1 and -2 make the card full-width and wrap-content, with an 8 dp gap below; a null or empty
     * detail adds no second line.
     */
    public final LinearLayout createCard(String title, String detail) {
        LinearLayout card = new LinearLayout(O());
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(14), dp(9), dp(14), dp(9));
        card.setBackgroundResource(2131165312);
        LinearLayout.LayoutParams parameters = new LinearLayout.LayoutParams(-1, -2);
        parameters.bottomMargin = dp(8);
        card.setLayoutParams(parameters);
        card.addView(createText(14, 2131034925, title));
        if (detail != null && !detail.isEmpty()) {
            card.addView(createText(12, 2131034926, detail));
        }
        return card;
    }

    /**
     * The size is in sp so it follows the user's font scale, and 7 dp of vertical padding is
     * applied to every text.
     */
    public final TextView createText(int sizeSp, int colorRes, String text) {
        TextView view = new TextView(O());
        view.setText(text);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        view.setTextColor(ColorResolver.getColor(O(), colorRes));
        view.setPadding(0, dp(7), 0, dp(7));
        return view;
    }

    /**
     * Converts dp to pixels with rounding; at density 2.75, dp(14) is 38.5 and rounds to 39.
     */
    public final int dp(int value) {
        return Math.round(value * O().getResources().getDisplayMetrics().density);
    }

    /**
     * Checks the stored session against a freshly built SessionManager on every call, so a session
     * that has become inactive fails even though the field is still non-null.
     */
    public final boolean isReady() {
        return session != null && I != null && s()
                && session.isActive(new SessionManager(O()));
    }

}
