package app.ui4;

import app.ranking.RankFetcher;

import android.view.View;
import android.widget.TextView;

public final class OptionClickListener implements View.OnClickListener {
    public final int mode;
    public final CoachChatFragment owner;
    public final String value;

    public final LeaderboardFragment board;

    public OptionClickListener(CoachChatFragment owner, String value, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.value = value;
        this.board = null;
    }

    /** The leaderboard's tabs: mode 0 a region scope, 1 a sport (kept apart as 10 and 11). */
    public OptionClickListener(LeaderboardFragment board, String value, int mode) {
        this.mode = 10 + mode;
        this.owner = null;
        this.value = value;
        this.board = board;
    }

    @Override
    public final void onClick(View v) {
        switch (mode) {
            case 0:
                owner.selectedTone = value;
                // Chip i is matched against TONE_OPTIONS[i], so chip order must follow
                // TONE_OPTIONS and there must be no more chips than options.
                for (int i = 0; i < owner.toneChips.getChildCount(); i++) {
                    owner.styleToneChip((TextView) owner.toneChips.getChildAt(i),
                            CoachChatFragment.TONE_OPTIONS[i][0].equals(owner.selectedTone));
                }
                break;
            case 10: {
                if (!board.isReady() || value.equals(board.filter.filter)) break;
                // A province or city board needs its region picked first; the picker sets the filter.
                if (!"national".equals(value)) {
                    board.showProvincePicker(value, false);
                    break;
                }
                board.filter = new RankFetcher((String) board.filter.owner, board.filter.period, "national", null);
                board.renderScopeTabs();
                board.reloadRanking();
                break;
            }
            case 11: {
                if (!board.isReady() || value.equals(board.filter.owner)) break;
                board.filter = new RankFetcher(value, board.filter.period, (String) board.filter.filter,
                        (app.ble.RegionLabel) board.filter.region);
                board.renderSportTabs();
                board.reloadRanking();
                break;
            }
            default:
                // Quick options fill the input and send it at once.
                owner.inputView.setText(value);
                owner.sendMessage();
                break;
        }
    }
}
