/*
 * Applies a text update to one part of the leaderboard fragment, chosen by mode. It updates either
 * the report counter, the exclusion status, the ranking status, or an action button in the result
 * list that refetches the run ranking.
 */
package app.ui4;

import android.widget.TextView;

public final class UiUpdateRunnable implements Runnable
{
    public final LeaderboardFragment owner;

    public final int mode;

    public final String text;


    public UiUpdateRunnable(LeaderboardFragment owner, String text, int mode)
    {
        this.mode = mode;
        this.owner = owner;
        this.text = text;
    }

    @Override
    public final void run()
    {
        switch (mode)
        {
            default:
            {
                LeaderboardFragment fragment = owner;
                // Skipped when no report dialog exists or the counter view is missing; otherwise
                // the dialog's button -1 is enabled again along with the new text.
                if (fragment.reportDialog != null)
                {
                    TextView counter = fragment.reportCounter;
                    if (counter != null)
                    {
                        counter.setText(text);
                        fragment.reportDialog.getButton(-1).setEnabled(true);
                    }
                }
                break;
            }

            case 0:
            {
                LeaderboardFragment fragment = owner;
                // Clears the loading flag and makes the status tappable; a tap runs
                // SheetClickListener mode 3, which refetches the exclusions.
                fragment.exclusionsLoading = false;
                fragment.exclusionStatus.setText(text);
                fragment.exclusionStatus.setClickable(true);
                fragment.exclusionStatus.setOnClickListener(new SheetClickListener(fragment, 3));
                fragment.renderExclusions();
                break;
            }

            case 1:
            {
                LeaderboardFragment fragment = owner;
                // Existing rows are removed, so only the status text describes the ranking.
                fragment.rankingList.removeAllViews();
                fragment.rankingStatus.setText(text);
                break;
            }

            case 2:
            {
                LeaderboardFragment fragment = owner;
                fragment.resultList.removeAllViews();
                // Replaces the result list with a single button whose tap runs SheetClickListener
                // mode 4, which refetches the run ranking.
                fragment.resultList.addView(fragment.createActionButton(text, new SheetClickListener(fragment, 4)));
                break;
            }
        }
    }
}
