/*
 * Builds one of several profile sub-pages inside a single fragment, picked by the "kind" argument
 * that newInstance stores and onViewCreated reads back. Static rows and cards are built in code by
 * actionRow, infoCard and createLabel. Pages that need an account fetch data through
 * CoachApiClient and pass this fragment to callback objects. The notifications page keeps state
 * across calls: the current filter, the generation counter that numbers each load, the item list,
 * and a reload runnable that E() runs on later resumes. E() and z() can null out session, after
 * which isCurrentSession rejects the old account.
 */
package app.ui4;

import android.app.Activity;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.os.BaseBundle;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.example.relay_apk.R;
import com.example.relay_apk.ui.MainShellActivity;
import com.example.relay_apk.ui.SubScreenActivity;

import app.session.Account;
import app.session.CoachApiClient;
import app.session.SessionManager;
import callback.RequestBuilder;
import compat.ColorResolver;
import compat.Permissions;
import app.i18n.LanguageStrings;
import app.i18n.LanguageText;
import leaderboard.Leaderboard;
import androidx.core.app.NotificationManagerCompat;
import app.workout.ScheduleRunnable;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PageFragment extends androidx.fragment.app.u_2 {
  /**
   * Account captured when the view was built. E() and z() set it to null, and isCurrentSession
   * compares against it by identity.
   */
  @Nullable public Account session;
  /**
   * Bumped for every notification load and on z(), so each request number passed to a callback
   * differs from all earlier ones.
   */
  public int generation;
  /**
   * Set only by the notifications page. E() runs it on resume unless reloadPending says the
   * initial load has just been issued.
   */
  @Nullable public ScheduleRunnable pendingReload;
  /**
   * True between onViewCreated and the next E(), so the first resume does not repeat the load that
   * showNotificationFilter already started.
   */
  public boolean reloadPending;
  /**
   * Reset to false whenever a new filter is shown; nothing else in this class sets it.
   */
  public boolean loadingMore;
  /**
   * Current notification scope, set by showNotificationFilter only after the scope passes
   * RunDataUtils.isKnownScope.
   */
  public String filter = "all";
  /**
   * Loaded notification model objects. This is separate from the "items" view containers that
   * several methods take as parameters.
   */
  public final ArrayList<Notification2> items = new ArrayList<>();

  @NonNull
  public static PageFragment newInstance(@NonNull String kind) {
    // The kind is passed through arguments. An absent or unrecognised kind ends in the "unknown
    // page" branch of onViewCreated.
    PageFragment fragment = new PageFragment();
    Bundle args = new Bundle();
    args.putString("kind", kind);
    fragment.setArguments(args);
    return fragment;
  }

  /**
   * The fragment parameter is not read. Input is rounded to whole seconds first: 3725.4 becomes
   * 3725, which gives 1 hour, 125 % 60... i.e. 3725 % 3600 = 125 s, so 2 minutes and 5 seconds,
   * "1:02:05". An input of 59.6 rounds to 60 and gives "1:00".
   */
  public static String formatDuration(PageFragment fragment, double seconds) {
    long total = Math.round(seconds);
    // Zero, negative values and anything that rounds to 0 (such as 0.4) show a dash instead of
    // "0:00".
    if (total <= 0L) {
      return "—";
    }
    long hours = total / 3600L;
    long minutes = total % 3600L / 60L;
    long secs = total % 60L;
    return hours > 0L
        ? String.format(Locale.getDefault(), "%d:%02d:%02d", hours, minutes, secs)
        : String.format(Locale.getDefault(), "%d:%02d", minutes, secs);
  }

  /**
   * Strict parser: any missing key, wrong type or failed check throws JSONException, so a response
   * either yields every row or none.
   */
  public static Leaderboard parseLeaderboard(String body) throws JSONException {
    JSONObject root = new JSONObject(body);
    if (!"week".equals(root.getString("period")) || !"km".equals(root.getString("metric"))) {
      throw new JSONException("Unexpected leaderboard period or metric");
    }
    JSONArray rows = root.getJSONArray("rows");
    ArrayList<LeaderboardRow> list = new ArrayList<>(rows.length());
    for (int i = 0; i < rows.length(); i++) {
      JSONObject row = rows.getJSONObject(i);
      int rank = row.getInt("rank");
      // The nickname is trimmed before the emptiness check, so a name made only of spaces is
      // rejected.
      String nickname = row.getString("nickname").trim();
      double value = row.getDouble("value");
      String unit = row.getString("unit");
      // Double.isFinite rejects NaN and both infinities. Together with value < 0.0, only finite
      // non-negative distances in km pass.
      if (rank <= 0 || nickname.isEmpty() || !Double.isFinite(value) || value < 0.0 || !"km".equals(unit)) {
        throw new JSONException("Invalid leaderboard row");
      }
      // is_me is read with getBoolean, so a row without it throws rather than defaulting to false.
      list.add(new LeaderboardRow(rank, nickname, value, unit, row.getBoolean("is_me")));
    }
    return new Leaderboard(3, list, root.getBoolean("eligible"));
  }

  /**
   * Both the permission early return and a SecurityException end silently, so the caller cannot
   * tell whether the scan actually stopped.
   */
  public static void stopScan(Context context, BluetoothLeScanner scanner, ScanCallback callback) {
    // On Android 12+ stopping a scan needs BLUETOOTH_SCAN; without it there is nothing to do.
    if (Build.VERSION.SDK_INT >= 31 && Permissions.check(context, "android.permission.BLUETOOTH_SCAN") != 0) {
      return;
    }
    try {
      scanner.stopScan(callback);
    } catch (SecurityException e) {
      // Permission revoked in the meantime; the scan cannot be stopped from here.
    }
  }

  @Override
  public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.workout_ui_98, container, false);
  }

  // Resume: drop the page if the signed-in account changed, otherwise refresh pending notifications.
  @Override
  public final void E() {
    G = true;
    // No session means a signed-out page or a view already torn down by z(), so there is nothing
    // to validate or reload.
    if (session == null) return;
    // A different account is now signed in. Nulling session makes isCurrentSession false for the
    // old account, and nulling pendingReload stops later resumes from reloading its data.
    if (!session.matches(new SessionManager(O()))) {
      pendingReload = null;
      session = null;
      View root = I;
      // Without a view there is nothing to repaint; the session is still dropped.
      if (root == null) return;
      ((LinearLayout) root.findViewById(R.id.items)).removeAllViews();
      ((TextView) root.findViewById(R.id.title)).setText(LanguageStrings.localize(LanguageText.app, "账号已切换"));
      TextView status = (TextView) root.findViewById(R.id.status);
      status.setText(LanguageStrings.localize(LanguageText.app, "请返回后重新打开此页面"));
      status.setVisibility(View.VISIBLE);
    } else if (pendingReload != null) {
      // The first resume after onViewCreated only consumes the flag. Each later resume reruns the
      // notification load.
      if (reloadPending) {
        reloadPending = false;
      } else {
        pendingReload.run();
      }
    }
  }

  // View destroyed: invalidate in-flight requests and forget the session.
  @Override
  public final void z() {
    // Raising the counter makes every request number issued so far differ from the current one.
    generation++;
    items.clear();
    pendingReload = null;
    reloadPending = false;
    // With session null, a later E() returns at its first check, and isCurrentSession fails for
    // any account.
    session = null;
    G = true;
  }

  @Override
  public final void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
    BaseBundle args = getArguments();
    // Missing arguments are treated as an empty kind, which falls to the default branch.
    String kind = args != null ? args.getString("kind", "") : "";
    TextView title = view.findViewById(R.id.title);
    LinearLayout items = view.findViewById(R.id.items);
    TextView status = view.findViewById(R.id.status);
    // The container is emptied before rebuilding, so rows from an earlier build do not stack.
    items.removeAllViews();

    SessionManager sessionManager = new SessionManager(O());
    session = Account.fromSession(sessionManager);
    // Only the six kinds listed need an account and stop here with a sign-in message. tickets,
    // devices, privacy, about and unknown kinds render without one.
    if (session == null) {
      switch (kind) {
        case "leaderboard":
        case "notifs":
        case "persona":
        case "goals":
        case "insights":
        case "invites":
          title.setText(LanguageStrings.localize(LanguageText.app, "此页面需要运动大师账号"));
          status.setText(LanguageStrings.localize(LanguageText.app, "请先登录，再查看自己的数据"));
          status.setVisibility(View.VISIBLE);
          return;
        default:
          break;
      }
    }

    CoachApiClient api = CoachApiClient.getInstance(sessionManager);
    switch (kind) {
      case "goals": {
        title.setText(LanguageStrings.localize(LanguageText.app, "追踪长期目标，AI 会基于进度调整训练计划"));
        // session is non-null here because the null case returned above for this kind; the same
        // holds for the other account-using cases.
        Account account = session;
        // goals and insights share ResponseCallback and differ only in its final int argument.
        api.fetchCached(O(), "/goals", account.ownerId, account.token, new ResponseCallback(
            this, account, status, items, 1));
        break;
      }
      case "insights": {
        title.setText(LanguageStrings.localize(LanguageText.app, "AI 根据你的跑步数据生成的洞察 · 完成 3-5 次跑步后开始解锁"));
        Account account = session;
        api.fetchCached(O(), "/me/insights", account.ownerId, account.token, new ResponseCallback(
            this, account, status, items, 0));
        break;
      }
      case "tickets":
        title.setText(LanguageStrings.localize(LanguageText.app, "常见问题 · 意见反馈 · 我的工单"));
        // Each row on these pages passes a distinct index (0 to 11 across the fragment) to
        // ProfileClickListener, which receives this fragment.
        items.addView(actionRow("打开帮助与反馈", new ProfileClickListener(this, 0)));
        break;
      case "devices":
        title.setText(LanguageStrings.localize(LanguageText.app, "智能设备连接管理 · 跑步时辅助数据源"));
        items.addView(infoCard("📱 手机 GPS", "已启用 · 主数据源"));
        items.addView(actionRow("💓 BLE 心率带 (Polar/Garmin/Wahoo/小米)", new ProfileClickListener(this, 1)));
        items.addView(actionRow("⌚ Garmin 手表 · 导入历史跑步", new ProfileClickListener(this, 2)));
        items.addView(actionRow("👓 Qualerix AI 眼镜 · HUD 投屏跑步数据", new ProfileClickListener(this, 3)));
        break;
      case "privacy":
        title.setText(LanguageStrings.localize(LanguageText.app, "你的数据，你做主"));
        items.addView(actionRow("导出我的数据 (GDPR)", new ProfileClickListener(this, 9)));
        items.addView(actionRow("销户 (永久删除)", new ProfileClickListener(this, 10)));
        items.addView(infoCard("数据范围", "我们存储: 跑步记录(GPS/心率) · 训练计划 · AI 对话记录 · 隐私不卖给第三方"));
        break;
      case "about": {
        title.setText(getString(R.string.public_info143_fmt, getString(R.string.public_info205_app_name), "0.5.154"));
        View about = actionRow(getString(R.string.public_info112_about), new ProfileClickListener(this, 4));
        // The tag on this row and the resource id on the licenses row let other code locate them
        // with findViewWithTag or findViewById.
        about.setTag("public_info148_about_entry");
        items.addView(about);
        items.addView(infoCard("产品", "AI 跑步教练 · 手机 + Garmin + Qualerix AI 眼镜 三端联动"));
        items.addView(infoCard("后端", "https://coach.example/api/coach-svc"));
        items.addView(infoCard("数据来源", "用户跑步上传 + Garmin Connect 导入 + GPX"));
        items.addView(actionRow("意见反馈 / 提交工单", new ProfileClickListener(this, 5)));
        items.addView(actionRow("用户协议", new ProfileClickListener(this, 6)));
        items.addView(actionRow("隐私政策", new ProfileClickListener(this, 7)));
        View licenses = actionRow(getString(R.string.public_info205_licenses), new ProfileClickListener(this, 8));
        licenses.setId(R.id.open_source_licenses);
        items.addView(licenses);
        // An empty value makes infoCard show the label line only.
        items.addView(infoCard("© 2026 Example Studio", ""));
        break;
      }
      case "persona": {
        title.setText(LanguageStrings.localize(LanguageText.app, "选 AI 教练风格 · 影响回复语气"));
        // Each entry is {key, label, description}. The row shows label · description, and the
        // whole array goes to the click listener.
        String[][] personas = {
            {"warm", "温柔型", "鼓励为主，注重恢复"},
            {"strict", "严厉型", "高强度训练，目标导向"},
            {"coach", "教练型", "中性专业，数据驱动"},
            {"data-driven", "数据控", "每次回复都附数据引用"}
        };
        CoachApiClient client = CoachApiClient.getInstance(new SessionManager(O()));
        Account account = session;
        for (String[] p : personas) {
          items.addView(actionRow(p[1] + " · " + p[2], new SavePersonaClickListener(this, account, p, client)));
        }
        break;
      }
      case "leaderboard": {
        title.setText(LanguageStrings.localize(LanguageText.app, "关注跑者周跑量榜 · 按距离排序"));
        // The loading message stays visible until RequestBuilder handles the response.
        status.setText(LanguageStrings.localize(LanguageText.app, "正在加载榜单…"));
        status.setVisibility(View.VISIBLE);
        Account account = session;
        api.getWithOwnerResult("/leaderboard?period=week&metric=km&scope=friends",
            account.ownerId, account.token, new RequestBuilder(this, account, items, status, title, 15, false));
        break;
      }
      case "invites": {
        title.setText(LanguageStrings.localize(LanguageText.app, "分享你的邀请码 · 朋友注册后双方各得 1 个月 PRO"));
        Account account = session;
        api.getWithOwner("/me/invite", account.ownerId, account.token, new ResponseCallback(this, account, items, status));
        break;
      }
      case "notifs": {
        Account account = session;
        Context context = O();
        // Notification permission is read once, when the view is built, so the banner text does
        // not change until the page is rebuilt.
        title.setText(NotificationManagerCompat.from(context).areNotificationsEnabled()
            ? LanguageStrings.localize(LanguageText.app, "站内消息可查看 · 点此设置教练系统推送")
            : LanguageStrings.localize(LanguageText.app, "系统通知未开启\n应用内消息仍可查看 · 点此打开设置"));
        title.setTextColor(ColorResolver.resolve(O(), R.color.workout_notice_text));
        title.setBackgroundResource(R.drawable.workout_t105);
        title.setPadding(dp(14), dp(12), dp(14), dp(12));
        title.setCompoundDrawablesWithIntrinsicBounds(R.drawable.workout_ic_notifications, 0, 0, 0);
        title.setCompoundDrawableTintList(ColorStateList.valueOf(ColorResolver.resolve(O(), R.color.workout_cF59E0B)));
        title.setCompoundDrawablePadding(dp(10));
        title.setOnClickListener(new ProfileClickListener(this, 11));
        // Layout: a horizontal bar holding the tabs (weight 1) and a fixed 88dp "mark all read"
        // label, then the vertical message list "controls", then the load-more label.
        LinearLayout filters = new LinearLayout(O());
        filters.setOrientation(LinearLayout.HORIZONTAL);
        filters.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout tabs = new LinearLayout(O());
        tabs.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout controls = new LinearLayout(O());
        controls.setOrientation(LinearLayout.VERTICAL);
        TextView markAllRead = createLabel(LanguageStrings.localize(LanguageText.app, "全部已读"));
        markAllRead.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f);
        TextView loadMore = createLabel(LanguageStrings.localize(LanguageText.app, "加载更多消息"));
        filters.addView(tabs, new LinearLayout.LayoutParams(0, dp(48), 1));
        filters.addView(markAllRead, new LinearLayout.LayoutParams(dp(88), dp(42)));
        items.addView(filters);
        items.addView(controls);
        items.addView(loadMore);
        // The leading 1 and 0 are the only difference between the mark-all-read and load-more
        // listeners, which share all other views and the account.
        markAllRead.setOnClickListener(new NotificationsClickListener(1, tabs, controls,
            markAllRead, loadMore, status, api, account, this));
        loadMore.setOnClickListener(new NotificationsClickListener(0, tabs, controls,
            markAllRead, loadMore, status, api, account, this));
        // Stored for E() to rerun on later resumes. reloadPending suppresses the rerun on the
        // first resume, since the call below already loads the "all" scope.
        pendingReload = new ScheduleRunnable(this, api, account, tabs, controls, markAllRead,
            loadMore, status);
        reloadPending = true;
        // "controls" is passed in the items position, so message rows go into that inner list and
        // not into the page container.
        showNotificationFilter(api, account, "all", tabs, controls, markAllRead,
            loadMore, status);
        break;
      }
      default:
        title.setText(LanguageStrings.localize(LanguageText.app, "未知页面"));
        status.setVisibility(View.VISIBLE);
        break;
    }
  }

  /**
   * Builds a full-width clickable row: text weighted to fill the width, an 18dp chevron at the
   * end, and a 10dp bottom margin between rows.
   */
  public final LinearLayout actionRow(String text, View.OnClickListener click) {
    LinearLayout row = new LinearLayout(O());
    row.setOrientation(LinearLayout.HORIZONTAL);
    row.setGravity(Gravity.CENTER_VERTICAL);
    row.setPadding(dp(14), dp(16), dp(14), dp(16));
    row.setBackgroundResource(R.drawable.workout_t105);
    row.setClickable(true);
    row.setFocusable(true);
    row.setOnClickListener(click);
    LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    rowLp.bottomMargin = dp(10);
    row.setLayoutParams(rowLp);

    TextView t = new TextView(O());
    t.setText(text);
    t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
    t.setTextColor(ColorResolver.resolve(O(), R.color.workout_cC8C8E6));
    LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
    t.setLayoutParams(tp);
    row.addView(t);

    ImageView chev = new ImageView(O());
    chev.setImageResource(R.drawable.workout_rsi_chevron_right);
    chev.setColorFilter(ColorResolver.resolve(O(), R.color.workout_c8888AA));
    LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(dp(18), dp(18));
    chev.setLayoutParams(cp);
    row.addView(chev);
    return row;
  }

  public final int dp(float sizeDp) {
    // Converts dp to pixels with the current screen density and rounds. For example, 14dp at
    // density 2.75 is 38.5, which rounds to 39 px.
    return Math.round(sizeDp * p().getDisplayMetrics().density);
  }

  public final LinearLayout infoCard(String label, @Nullable String value) {
    LinearLayout card = new LinearLayout(O());
    card.setOrientation(LinearLayout.VERTICAL);
    card.setPadding(dp(14), dp(14), dp(14), dp(14));
    card.setBackgroundResource(R.drawable.workout_t105);
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    lp.bottomMargin = dp(10);
    card.setLayoutParams(lp);

    TextView lbl = new TextView(O());
    lbl.setText(label);
    lbl.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
    lbl.setTypeface(null, Typeface.BOLD);
    lbl.setTextColor(ColorResolver.resolve(O(), R.color.workout_cC8C8E6));
    card.addView(lbl);

    // A null or empty value leaves the card with only its bold label.
    if (value != null && !value.isEmpty()) {
      TextView v = new TextView(O());
      v.setText(value);
      v.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
      v.setTextColor(ColorResolver.resolve(O(), R.color.workout_c8888AA));
      v.setLineSpacing(0, 1.5f);
      LinearLayout.LayoutParams vp = new LinearLayout.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      vp.topMargin = dp(4);
      v.setLayoutParams(vp);
      card.addView(v);
    }
    return card;
  }

  /**
   * Rebuilds the tab bar for a scope and starts its first page. Here the items parameter is the
   * message list view, while this.items is the model list.
   */
  public final void showNotificationFilter(@NonNull CoachApiClient api, @NonNull Account account,
      @NonNull String nextFilter, @NonNull LinearLayout tabs, @NonNull LinearLayout items,
      @NonNull TextView markAllRead, @NonNull TextView loadMore, @NonNull TextView status) {
    // Calls for a stale account, after z() or after an account switch, and calls with an unknown
    // scope return without changing any state.
    if (!isCurrentSession(account) || !RunDataUtils.isKnownScope(nextFilter)) return;
    filter = nextFilter;
    // The incremented counter becomes this load's request number.
    int request = ++generation;
    this.items.clear();
    loadingMore = false;
    tabs.removeAllViews();
    String[] labels = {"全部", "训练", "互动", "系统"};
    // labels and RunDataUtils.FEED_SCOPES are read by the same index, so the four labels must stay
    // in scope order.
    for (int i = 0; i < 4; i++) {
      String toggleFilter = RunDataUtils.FEED_SCOPES[i];
      TextView tab = createLabel(labels[i]);
      // The selected tab is drawn amber with a background; the other tabs are grey with none.
      tab.setTextColor(ColorResolver.resolve(O(), nextFilter.equals(toggleFilter) ? R.color.workout_cF59E0B : R.color.workout_c8888AA));
      if (nextFilter.equals(toggleFilter)) tab.setBackgroundResource(R.drawable.workout_t105);
      tabs.addView(tab, new LinearLayout.LayoutParams(0, dp(45), 1));
      // Each tab reloads through this method with its own scope, so tapping the active tab reloads
      // it.
      tab.setOnClickListener(new ActionClickListener5(this, api, account, toggleFilter, tabs,
          items, markAllRead, loadMore, status));
    }
    items.removeAllViews();
    // Both labels stay hidden until a page has been handled. The status click is cleared so a
    // leftover handler cannot fire during the load.
    markAllRead.setVisibility(View.GONE);
    loadMore.setVisibility(View.GONE);
    status.setOnClickListener(null);
    status.setText(LanguageStrings.localize(LanguageText.app, "正在获取应用内消息…"));
    status.setVisibility(View.VISIBLE);
    // Cursor 0 requests the first page.
    loadNotifications(api, account, nextFilter, 0, request, tabs, items, markAllRead, loadMore,
        status);
  }

  public final void loadNotifications(@NonNull CoachApiClient api, @NonNull Account account,
      @NonNull String nextFilter, long cursor, int request, @NonNull LinearLayout tabs,
      @NonNull LinearLayout items, @NonNull TextView markAllRead, @NonNull TextView loadMore,
      @NonNull TextView status) {
    // Load-more stays disabled while this page request is in flight, so a repeat tap cannot queue
    // the same page twice.
    loadMore.setEnabled(false);
    if (!RunDataUtils.isKnownScope(nextFilter) || cursor < 0) {
      throw new IllegalArgumentException("invalid notification page");
    }
    // Cursor 0 omits the parameter, giving "/me/notifications?category=<scope>&limit=50". A cursor
    // of 1234 appends "&cursor=1234".
    String path = "/me/notifications?category=" + nextFilter + "&limit=50"
        + (cursor == 0 ? "" : "&cursor=" + cursor);
    api.getWithOwnerResult(path, account.ownerId, account.token,
        new NotificationCallback(this, cursor, account, request, loadMore, status, api, nextFilter, tabs, items, markAllRead));
  }

  public final TextView createLabel(@NonNull String text) {
    TextView label = new TextView(O());
    label.setText(text);
    label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
    // Amber is only the default colour; showNotificationFilter recolours tabs by selection.
    label.setTextColor(ColorResolver.resolve(O(), R.color.workout_cF59E0B));
    label.setPadding(dp(6), dp(13), dp(6), dp(13));
    label.setGravity(Gravity.CENTER);
    label.setClickable(true);
    return label;
  }

  /**
   * Only exact strings act: "coach:" followed by one of six sports opens a chat for that sport,
   * "records" opens the activities screen, and "training" opens the main shell with its training
   * flag. null and anything else do nothing.
   */
  public final void openDeepLink(@Nullable String url) {
    String sport = null;
    String[] sports = {"running", "cycling", "hiking", "mountaineering", "citywalk", "trail_running"};
    for (String item : sports) {
      // Comparing the built string against url keeps this null-safe when url is null.
      if (("coach:" + item).equals(url)) {
        sport = item;
        break;
      }
    }
    if (sport != null) {
      startActivity(SubScreenActivity.createChatIntent(
          O(),
          sport,
          "来自已保存的专项准备建议，请本人查看后决定；尚未采用或开练",
          "chat",
          null,
          new JSONObject()));
    } else if ("records".equals(url)) {
      startActivity(new Intent(O(), SubScreenActivity.class).putExtra("screen", "activities"));
    } else if ("training".equals(url)) {
      startActivity(new Intent(O(), MainShellActivity.class)
          .putExtra("com.example.relay_apk.extra.OPEN_TRAINING", true));
    }
  }

  public final boolean isCurrentSession(Account account) {
    // Identity comparison means a fresh Account for the same user still fails once session has
    // been replaced or cleared. The check against SessionManager catches a switch that E() has not
    // yet seen.
    return account != null && session == account && I != null
        && account.matches(new SessionManager(O()));
  }

  public final void runOnUiIfAlive(@NonNull Account account, @NonNull Runnable action) {
    // The action is wrapped together with the account before posting.
    com.huawei.hihealth.i guarded = new com.huawei.hihealth.i(this, account, action, 18);
    Activity activity = k();
    // The wrapped action is posted only when s() is true and k() returns an activity; otherwise it
    // is dropped silently.
    if (s() && activity != null) activity.runOnUiThread(guarded);
  }
}
