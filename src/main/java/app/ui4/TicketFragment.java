package app.ui4;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.relay_apk.R;
import com.example.relay_apk.ui.ActivityClickHandler;
import com.google.android.material.button.MaterialButton;

import java.util.HashSet;

import compat.ColorResolver;
import app.plan.SubmissionQueue;
import app.i18n.LanguageStrings;
import app.i18n.LanguageText;
import app.relay.Utils;
import app.session.Account;
import app.session.CoachApiClient;
import app.session.SessionManager;
import app.workout.ResponseCallback;

public class TicketFragment extends androidx.fragment.app.u_2 {
    /**
     * Each pair is drawn as one card on every view setup: index 0 is the clickable heading and
     * index 1 is the answer, hidden at first.
     */
    public static final String[][] faqEntries = {
            {"记录会同步到云端吗？", "登录并开启同步后，已上传的运动记录保存在本人账号；未上传的记录仍留在本机。可在设置中查看数据和隐私选项。"},
            {"为什么我的记录没有进入地区榜？", "榜单仅统计符合当前规则的记录。先确认记录已同步；若认为结果有误，可在下方选择“榜单与排名”提交反馈。"},
            {"Pro 试用到期会自动扣费吗？", "当前正式版没有付费入口。已有权益到期日以服务端显示为准；打开本页不会产生扣费。"},
            {"如何删除我的全部数据？", "请在设置的数据管理或账号管理中查看导出、删除与注销选项，确认提示中的范围后再执行。"},
            {"眼镜连接不上怎么办？", "请先检查手机蓝牙和眼镜电量；仍无法连接时，在设备与平台页面解除授权后重新连接。"}
    };

    /**
     * Emptied together with the ticket rows when E finds the account no longer valid.
     */
    public final HashSet<Long> expandedItems = new HashSet<Long>();

    public TextView statusText;
    public LinearLayout faqContainer;
    /**
     * Bumped on view setup, on teardown and on account change. loadTickets copies it into each
     * request's callback.
     */
    public long loadGeneration;

    public EditText bodyInput;

    public EditText contactInput;

    public Account session;
    public boolean loading;
    /**
     * Bumped by every refresh, teardown and account change. A page request issued before a refresh
     * therefore carries an older value than the current one.
     */
    public long pageGeneration;

    /**
     * Index into RunDataUtils.FEEDBACK_LABELS. It is clamped only when the label is shown; the
     * stored value stays raw.
     */
    public int category;
    public String requestId;
    public String requestFingerprint;
    public androidx.appcompat.app.i categoryDialog;
    public SessionManager ticketContext;
    public CoachApiClient ticketApi;
    @Override public final View x(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_ticket, container, false);
    }

    @Override public final void I(@androidx.annotation.NonNull View root, @androidx.annotation.Nullable Bundle savedInstanceState) {
        // Bumped first, so anything that captured the counter under an earlier setup now holds an
        // older value.
        loadGeneration++;
        ticketContext = new SessionManager(O());
        session = Account.load(ticketContext);
        ticketApi = CoachApiClient.getInstance(ticketContext);
        faqContainer = root.findViewById(R.id.ticketFaq);
        statusText = root.findViewById(R.id.ticketStatus);
        loadMoreText = root.findViewById(R.id.ticketLoadMore);
        errorText = root.findViewById(R.id.ticketError);
        categoryView = root.findViewById(R.id.ticketCategory);
        loginPrompt = root.findViewById(R.id.ticketLoginPrompt);
        historyButton = root.findViewById(R.id.ticketHistoryButton);
        bodyInput = root.findViewById(R.id.ticketBody);
        contactInput = root.findViewById(R.id.ticketContact);
        submitButton = root.findViewById(R.id.ticketSubmit);
        // Automatic view state saving is off for these fields, so their text comes only from the
        // owner-checked restore below.
        bodyInput.setSaveEnabled(false);
        contactInput.setSaveEnabled(false);
        categoryView.setSaveEnabled(false);

        LinearLayout faqEntriesLayout = root.findViewById(R.id.ticketFaqEntries);
        // Builds one card per entry. The bold question line is at least 48dp tall, the answer
        // starts GONE, and both views go to ActivityClickHandler with mode 13.
        for (String[] faq : faqEntries) {
            LinearLayout row = new LinearLayout(O());
            row.setOrientation(LinearLayout.VERTICAL);
            row.setPadding(dpToPx(14), dpToPx(5), dpToPx(14), dpToPx(5));
            row.setBackgroundResource(R.drawable.bg_card);
            LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(-1, -2);
            rowLp.bottomMargin = dpToPx(7);
            row.setLayoutParams(rowLp);

            TextView q = new TextView(O());
            q.setText(faq[0] + "  ▾");
            q.setTextColor(ColorResolver.getColor(O(), R.color.text_primary));
            q.setTextSize(13);
            q.setTypeface(null, android.graphics.Typeface.BOLD);
            q.setGravity(Gravity.CENTER_VERTICAL);
            q.setMinHeight(dpToPx(48));
            q.setClickable(true);
            q.setFocusable(true);
            q.setContentDescription(faq[0] + LanguageText.localize(LanguageStrings.app, "，展开答案"));

            TextView a = new TextView(O());
            a.setText(faq[1]);
            a.setTextColor(ColorResolver.getColor(O(), R.color.text_secondary));
            a.setTextSize(12);
            a.setLineSpacing(dpToPx(2), 1f);
            a.setPadding(0, 0, 0, dpToPx(13));
            a.setVisibility(View.GONE);

            q.setOnClickListener(new ActivityClickHandler(a, q, faq, 13));
            row.addView(q);
            row.addView(a);
            faqEntriesLayout.addView(row);
        }

        // The draft is restored only if the bundle's user id matches and the SHA-256 hex of the
        // current token equals the stored hash. A missing owner key reads as -1, and a missing
        // hash fails equals.
        if (savedInstanceState != null && session != null) {
            if (savedInstanceState.getLong("ticket_owner", -1) == session.userId
                    && SubmissionQueue.sha256Hex(session.token).equals(savedInstanceState.getString("ticket_session"))) {
                category = savedInstanceState.getInt("ticket_category", 0);
                bodyInput.setText(savedInstanceState.getString("ticket_body", ""));
                contactInput.setText(savedInstanceState.getString("ticket_contact", ""));
                requestId = savedInstanceState.getString("ticket_request_id");
                requestFingerprint = savedInstanceState.getString("ticket_request_fingerprint");
            }
        }
        // Clamping keeps the label lookup in range. A category of 7 shows label 4 and -2 shows
        // label 0.
        categoryView.setText(RunDataUtils.FEEDBACK_LABELS[Math.max(0, Math.min(category, 4))] + "  ▾");
        categoryView.setOnClickListener(new FeedbackClickListener(this, 0));

        // Signed out: submit is disabled, the login prompt is clickable and history is hidden.
        // Signed in: submit, status, history and load-more get FeedbackClickListener modes 2 to 5,
        // and the first page loads at once.
        boolean loggedIn = session != null;
        submitButton.setEnabled(loggedIn);
        if (!loggedIn) {
            submitButton.setText(LanguageText.localize(LanguageStrings.app, "登录后提交反馈"));
            statusText.setText(LanguageText.localize(LanguageStrings.app, "登录后可提交和查看工单"));
            loginPrompt.setOnClickListener(new FeedbackClickListener(this, 1));
            loginPrompt.setClickable(true);
            historyButton.setVisibility(View.GONE);
        } else {
            loginPrompt.setVisibility(View.GONE);
            submitButton.setOnClickListener(new FeedbackClickListener(this, 2));
            statusText.setOnClickListener(new FeedbackClickListener(this, 3));
            historyButton.setOnClickListener(new FeedbackClickListener(this, 4));
            loadMoreText.setOnClickListener(new FeedbackClickListener(this, 5));
            loadMore();
        }
    }

    @Override public final void F(@androidx.annotation.NonNull Bundle outState) {
        if (hasValidSession()) {
            outState.putLong("ticket_owner", session.userId);
            outState.putString("ticket_session", SubmissionQueue.sha256Hex(session.token));
            outState.putInt("ticket_category", category);
            outState.putString("ticket_body", bodyInput.getText().toString());
            outState.putString("ticket_contact", contactInput.getText().toString());
            outState.putString("ticket_request_id", requestId);
            outState.putString("ticket_request_fingerprint", requestFingerprint);
        }
    }

    /**
     * Appends a full-width line of text with a top margin given in dp. Null or empty text adds
     * nothing.
     */
    public final void addRow(LinearLayout parent, String text, int color, int textSize, int marginTopDp) {
        if (TextUtils.isEmpty(text)) return;
        TextView view = new TextView(O());
        view.setText(text);
        view.setTextColor(ColorResolver.getColor(O(), color));
        view.setTextSize(textSize);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.topMargin = dpToPx(marginTopDp);
        view.setLayoutParams(lp);
        parent.addView(view);
    }

    public TextView loadMoreText;
    public TextView errorText;
    public TextView categoryView;
    public TextView loginPrompt;
    public TextView historyButton;
    public MaterialButton submitButton;
    /**
     * Zero means the first page; only a positive value is sent as a cursor parameter.
     */
    public long nextCursor;
    public final boolean hasValidSession() {
        if (!s()
                || I == null
                || session == null
                || !session.isValid(ticketContext)) {
            return false;
        }
        return true;
    }

    /**
     * Scales by display density and rounds to the nearest pixel: 14dp at density 2.75 gives 38.5,
     * which rounds to 39.
     */
    public final int dpToPx(float dp) {
        return Math.round(dp * p().getDisplayMetrics().density);
    }

    /**
     * Starts over from the first page. It bumps pageGeneration, zeroes the cursor and clears
     * loading so that an in-flight request cannot block this call to loadTickets.
     */
    public final void loadMore() {
        if (!hasValidSession()) return;
        pageGeneration++;
        nextCursor = 0;
        loading = false;
        loadMoreText.setVisibility(View.GONE);
        loadMoreText.setText(LanguageText.localize(LanguageStrings.app, "加载更多"));
        loadTickets(true);
    }

    /**
     * Sets loading and disables load-more before sending, so overlapping calls return early. The
     * loading text appears only while the list container has no rows.
     */
    public final void loadTickets(boolean replace) {
        if (!hasValidSession() || loading) return;
        long generation = loadGeneration;
        long page = pageGeneration;
        long cursor = nextCursor;
        loading = true;
        loadMoreText.setEnabled(false);
        if (faqContainer.getChildCount() == 0) {
            statusText.setVisibility(View.VISIBLE);
            statusText.setText(LanguageText.localize(LanguageStrings.app, "正在加载工单…"));
        }
        // With cursor 0 the path is just /me/tickets?limit=50. A positive cursor adds a part built
        // by Utils.concatLongString.
        String cursorPart = cursor > 0 ? Utils.concatLongString(cursor, "&cursor=") : "";
        String path = "/me/tickets?limit=50" + cursorPart;
        // The callback holds this call's load counter, page counter, replace flag and cursor, in
        // requestToken, requestTime, cancelled and retryCount.
        ResponseCallback callback = new ResponseCallback();
        callback.target = this;
        callback.requestToken = generation;
        callback.requestTime = page;
        callback.cancelled = replace;
        callback.retryCount = cursor;
        ticketApi.getWithOwnerResult(path, session.userId, session.token, callback);
    }

    /** 在界面线程上执行任务，附带发起时的加载代次 */
    public final void postToUi(Runnable runnable, long generation) {
        // If k() returns null the task is dropped. Otherwise MainThreadTask gets the generation
        // and mode 8.
        Activity activity = k();
        if (activity != null) {
            activity.runOnUiThread(new MainThreadTask(this, generation, runnable, 8));
        }
    }

    /** 提交期间禁用按钮与输入框 */
    public final void setSubmitting(boolean submitting) {
        // The button label switches between the in-progress and idle submit texts.
        submitButton.setEnabled(!submitting);
        submitButton.setText(LanguageText.localize(LanguageStrings.app, submitting ? "提交中…" : "提交反馈"));
        bodyInput.setEnabled(!submitting);
        contactInput.setEnabled(!submitting);
        categoryView.setEnabled(!submitting);
    }

    /**
     * Shows the error line; E hides it again when it finds the account changed.
     */
    public final void showError(String message) {
        errorText.setText(message);
        errorText.setVisibility(View.VISIBLE);
    }

    /**
     * Bumps both counters so earlier callbacks and UI tasks hold older values. It then dismisses
     * any open category dialog, drops the session, request id, fingerprint and every view
     * reference, and sets G.
     */
    @Override public final void z() {
        loadGeneration++;
        pageGeneration++;
        if (categoryDialog != null) categoryDialog.dismiss();
        categoryDialog = null;
        session = null;
        requestId = null;
        requestFingerprint = null;
        faqContainer = null;
        statusText = null;
        loadMoreText = null;
        errorText = null;
        categoryView = null;
        loginPrompt = null;
        historyButton = null;
        bodyInput = null;
        contactInput = null;
        submitButton = null;
        G = true;
    }

    @Override public final void E() {
        G = true;
        // 账号在后台失效或切换后，清空表单与工单列表
        if (session != null && !session.isValid(ticketContext) && I != null) {
            loadGeneration++;
            pageGeneration++;
            session = null;
            requestId = null;
            requestFingerprint = null;
            bodyInput.setText("");
            contactInput.setText("");
            bodyInput.setEnabled(false);
            contactInput.setEnabled(false);
            categoryView.setEnabled(false);
            submitButton.setEnabled(false);
            // Removes the loaded ticket rows along with their expansion state, so another
            // account's tickets are not left on screen.
            faqContainer.removeAllViews();
            expandedItems.clear();
            loadMoreText.setVisibility(View.GONE);
            statusText.setVisibility(View.VISIBLE);
            statusText.setText(LanguageText.localize(LanguageStrings.app, "账号已变化，请重新打开工单页"));
            errorText.setVisibility(View.GONE);
        }
    }

}
