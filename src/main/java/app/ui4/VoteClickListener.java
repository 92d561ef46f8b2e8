/*
 * Toggles a like or dislike vote on a coach chat post. state is a one-element array passed in by
 * the caller, holding 1 for liked, -1 for disliked and 0 for none. Mode 0 toggles the like and any
 * other mode toggles the dislike, and the other button is restyled as unselected. Feedback is
 * submitted only when the new state is not zero.
 */
package app.ui4;

import android.view.View;
import android.widget.TextView;

public final class VoteClickListener implements View.OnClickListener
{

    public final long postId;


    public final CoachChatFragment owner;


    public final TextView upButton, downButton;


    public final int[] state;


    public final int mode;

    public VoteClickListener(CoachChatFragment owner, int states[], TextView upButton, TextView downButton, long postId, int mode)
    {
        this.mode = mode;
        this.owner = owner;
        state = states;
        this.upButton = upButton;
        this.downButton = downButton;
        this.postId = postId;
    }

    @Override
    public final void onClick(View view)
    {
        boolean liked = true;
        boolean disliked = true;
        switch (mode)
        {
            default:
                // A second dislike tap returns the state to 0; from 0 or 1 it becomes -1.
                state[0] = state[0] != -1 ? -1 : 0;
                if (state[0] != -1)
                    disliked = false;
                owner.styleFeedbackButton(upButton, "\ud83d\udc4e", disliked);
                owner.styleFeedbackButton(downButton, "\ud83d\udc4d", false);
                if (state[0] != 0)
                    owner.submitFeedback(state[0], postId);
                break;

            case 0:
            CoachChatFragment cc =  owner;
                // From -1 or 0 it becomes 1; a second like tap clears it to 0, which submits
                // nothing.
                state[0] = state[0] != 1 ? 1 : 0;
                if (state[0] != 1)
                    liked = false;
                cc.styleFeedbackButton(upButton, "\ud83d\udc4d", liked);
                cc.styleFeedbackButton(downButton, "\ud83d\udc4e", false);
                if (state[0] != 0)
                    cc.submitFeedback(state[0], postId);
                break;
        }
    }
}
