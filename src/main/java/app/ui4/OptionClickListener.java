/*
 * Handles taps on chat options. Mode 0 picks a tone and restyles the tone chips. Any other mode
 * puts the option's value into the input view and sends it at once through sendMessage.
 */
package app.ui4;

import android.view.View;
import android.widget.TextView;

public final class OptionClickListener implements View.OnClickListener {
    public final int mode;
    public final CoachChatFragment owner;
    public final String value;

    public OptionClickListener(CoachChatFragment owner, String value, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.value = value;
    }

    @Override
    public final void onClick(View v) {
        switch (mode) {
            case 0:
                owner.selectedTone = value;
                // Each chip at position i is matched against TONE_OPTIONS[i][0], so the chip order
                // must follow TONE_OPTIONS. Exactly the chips whose key equals the new tone are
                // styled as selected.
                for (int i = 0; i < owner.toneChips.getChildCount(); i++) {
                    owner.styleToneChip((TextView) owner.toneChips.getChildAt(i),
                            CoachChatFragment.TONE_OPTIONS[i][0].equals(owner.selectedTone));
                }
                break;
            default:
                owner.inputView.setText(value);
                owner.sendMessage();
                break;
        }
    }
}
