/*
 * Exposes a chip's parts to accessibility services as virtual views. Id 0 is always listed. Id 1,
 * the close icon, is listed only when c() holds on the chip, e is non-null with closeIconVisible
 * set, and h_2 is set. Id 1 gets a spoken description, its bounds, a click action and the chip's
 * enabled state, and every other id gets an empty description and Chip.A bounds.
 */
package app.chip;

import app.accessibility.NodeAction;
import app.accessibility.NodeInfoWrapper;
import app.widget.VirtualViewHelper;

import android.graphics.Rect;
import android.text.TextUtils;
import android.view.accessibility.AccessibilityNodeInfo;

import com.google.android.material.chip.Chip;

import java.util.ArrayList;

public final class ChipAccessibilityHelper extends VirtualViewHelper {
    public final Chip chip;

    /**
     * The chip whose state is read is kept in the field, while chip2 goes to the base helper, so
     * the two may be different objects.
     */
    public ChipAccessibilityHelper(Chip chip, Chip chip2) {
        super(chip2);
        this.chip = chip;
    }

    @Override
    public final void getVisibleVirtualViews(ArrayList arrayList) {
        // z starts false, so a null e keeps the close icon out of the list.
        boolean z = false;
        // Id 0 is added before any check, so the list handed back is never empty.
        arrayList.add(0);
        Rect rect = Chip.A;
        Chip chip = this.chip;
        if (chip.c()) {
            ContextHolder d = chip.e;
            if (d != null && d.closeIconVisible) {
                z = true;
            }
            // virtual view 1 is the close icon
            if (!(!z || chip.h_2 == null)) {
                // Both the visible flag and a non-null h_2 are required, so a visible icon with no
                // h_2 still gets no node.
                arrayList.add(1);
            }
        }
    }

    @Override
    public final void onPopulateNodeForVirtualView(int i, NodeInfoWrapper accessibilityNodeInfoCompat) {
        AccessibilityNodeInfo accessibilityNodeInfo = accessibilityNodeInfoCompat.info;
        if (i == 1) {
            Chip chip = this.chip;
            CharSequence contentDescription = chip.getCloseIconContentDescription();
            if (contentDescription != null) {
                accessibilityNodeInfo.setContentDescription(contentDescription);
            } else {
                // Without a set close icon description, one is built from a string resource
                // formatted with the chip text. Null or empty text is passed as "", and the
                // trimmed result drops whitespace left around the missing text.
                CharSequence text = chip.getText();
                CharSequence charSequence = "";
                if (!TextUtils.isEmpty(text)) {
                    charSequence = text;
                }
                accessibilityNodeInfo.setContentDescription(chip.getContext().getString(2131823727, charSequence).trim());
            }
            // Bounds, a click action and the enabled flag together let a service focus and
            // activate the icon as a node of its own.
            accessibilityNodeInfo.setBoundsInParent(Chip.a(chip));
            accessibilityNodeInfoCompat.addAction(NodeAction.ACTION_CLICK);
            accessibilityNodeInfo.setEnabled(chip.isEnabled());
            return;
        }
        // Every id other than 1 still needs a description and bounds, hence the empty string and
        // Chip.A.
        accessibilityNodeInfo.setContentDescription("");
        accessibilityNodeInfo.setBoundsInParent(Chip.A);
    }
}
