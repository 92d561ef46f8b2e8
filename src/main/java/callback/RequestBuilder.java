package callback;

import android.widget.LinearLayout;
import android.widget.TextView;

import app.session.Account;
import app.session.TokenCallback;
import app.ui4.BoardMessageTask;
import app.ui4.PageFragment;
import com.example.relay_apk.ui.ActionRunnable;
import leaderboard.Leaderboard;

/**
 * The weekly km board of a page: the answer is parsed off the UI thread and shown (ActionRunnable
 * kind 16) while the page still belongs to the same account; a bad answer or an error clears the
 * board and shows a notice (BoardMessageTask).
 */
public final class RequestBuilder implements TokenCallback {
    public final PageFragment fragment;
    public final Account account;
    public final LinearLayout items;
    public final TextView status;
    public final TextView title;
    public final int kind;
    public final boolean more;

    public RequestBuilder(PageFragment page, Account account, LinearLayout items, TextView status, TextView title,
                          int kind, boolean more) {
        this.fragment = page;
        this.account = account;
        this.items = items;
        this.status = status;
        this.title = title;
        this.kind = kind;
        this.more = more;
    }

    @Override
    public void onToken(String body) {
        final Leaderboard board;
        try {
            board = PageFragment.parseLeaderboard(body);
        } catch (Exception e) {
            fragment.runOnUiIfAlive(account, new BoardMessageTask(items, status, 0));
            return;
        }
        fragment.runOnUiIfAlive(account, new ActionRunnable(this, items, title, board, status, 16));
    }

    @Override
    public void onError(String message) {
        fragment.runOnUiIfAlive(account, new BoardMessageTask(items, status, 1));
    }
}
