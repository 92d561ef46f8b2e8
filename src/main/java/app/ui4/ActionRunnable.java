/*
 * Performs one of several actions on a CoachChatFragment, chosen by mode: scrolling the messages
 * to the end, opening an image picker for the current chat session, closing the chat after a
 * session change, or sending the typed message.
 */
package app.ui4;

import android.view.View;

public final class ActionRunnable implements Runnable {
        public final int mode;
        public final CoachChatFragment owner;
        public ActionRunnable(CoachChatFragment owner, int mode) { this.mode = mode; this.owner = owner; }
        @Override public final void run() {
            switch (mode) {
                case 0:
                owner.scrollView.fullScroll(View.FOCUS_DOWN);
                return;
                case 1: {
                CoachChatFragment owner = this.owner;
                // The picker opens only when no send is running and the session is still valid for
                // the current client; the session and its epoch are captured first so the picked
                // image can be tied to them.
                if (owner.sending || owner.chatSession == null || !owner.chatSession.isValidFor(owner.chatClient)) return;
                owner.pendingSend = owner.chatSession;
                owner.lastEpoch = owner.sessionEpoch;
                owner.activityLauncher.launch("image/*");
                return;
                }
                case 2: {
                // Shut the chat down once the account or sport has changed.
                CoachChatFragment owner = this.owner;
                // Setting sessionClosed makes any later call skip this block; without a view there
                // is nothing to clear.
                if (!owner.sessionClosed && owner.getView() != null) {
                    owner.sessionClosed = true;
                    // Bumping all three epochs makes runnables and callbacks that captured older
                    // values find a mismatch and do nothing.
                    owner.sessionEpoch += 1L;
                    owner.replyEpoch += 1L;
                    owner.historyEpoch += 1L;
                    owner.sending = false;
                    owner.pendingSend = null;
                    owner.removeTypingIndicator();
                    owner.renderedIds.clear();
                    owner.failedIds.clear();
                    owner.messageList.removeAllViews();
                    owner.draftCache.clear();
                    owner.inputView.setText("");
                    owner.inputView.setEnabled(false);
                    owner.actionView.setEnabled(false);
                    owner.addSystemMessage("账号或运动已变化，请重新打开对应运动的教练页。");
                }
                return;
                }
                // Every mode other than 0, 1 and 2 sends the message.
                default:
                owner.sendMessage();
            }
        }
    }
