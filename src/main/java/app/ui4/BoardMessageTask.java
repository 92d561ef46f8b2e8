/*
 * Shows a leaderboard error by emptying the given container and making the message view visible
 * with one of two translated texts chosen by kind.
 */
package app.ui4;

import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class BoardMessageTask implements Runnable {
    public final int kind;
    public final LinearLayout container;
    public final TextView message;

    public BoardMessageTask(LinearLayout container, TextView message, int kind) {
        this.kind = kind;
        this.container = container;
        this.message = message;
    }

    @Override
    public final void run() {
        switch (kind) {
            // Kind 0 selects the bad-data message; any other kind selects the load-failure
            // message, so an unknown kind still shows an error.
            case 0: {
                ViewGroup content = container;
                TextView text = message;
                content.removeAllViews();
                text.setText(app.i18n.LanguageText.translate(app.i18n.LanguageStrings.app, "榜单数据异常，请稍后重试"));
                // 0 is View.VISIBLE, so the message appears once the old rows are removed.
                text.setVisibility(0);
                break;
            }
            default: {
                ViewGroup content = container;
                TextView text = message;
                content.removeAllViews();
                text.setText(app.i18n.LanguageText.translate(app.i18n.LanguageStrings.app, "榜单加载失败，请稍后重试"));
                text.setVisibility(0);
                break;
            }
        }
    }
}
