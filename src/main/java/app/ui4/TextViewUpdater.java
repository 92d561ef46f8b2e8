/*
 * Applies a status change to one TextView, chosen by a numeric code given at construction. Code 4
 * first sets the translated message saying there is no goal yet. Every other code, including
 * unknown ones, only makes the view visible with the text it already has.
 */
package app.ui4;

import android.widget.TextView;

import app.i18n.LanguageStrings;
import app.i18n.LanguageText;

public final class TextViewUpdater implements Runnable
{
    public final int kind;
    public final TextView view;

    public TextViewUpdater(TextView playerView, int kind)
    {
        this.kind = kind;
        this.view = playerView;
    }

    @Override public final void run()
    {
        switch (this.kind)
        {
            case 0:
                // 0 is View.VISIBLE. Codes 0 to 3, 5 and the default all take this same single
                // step, and ResponseCallback picks among them for each outcome.
                this.view.setVisibility(0);

                break;
            case 1:
                this.view.setVisibility(0);

                break;
            case 2:
                this.view.setVisibility(0);

                break;
            case 3:
                this.view.setVisibility(0);

                break;
            case 4:
                TextView tv = this.view;
                String a = LanguageStrings.translate(LanguageText.current, "还没有目标 · 去「训练」页的 AI 教练对话,告诉它你的目标(如 5 公里破 30 分),它会帮你规划");
                tv.setText(a);

                tv.setVisibility(0);

                break;
            case 5:
                this.view.setVisibility(0);

                break;
            default:
                this.view.setVisibility(0);
        }
    }
}
