/*
 * Supplies the chip's view outline, which drives shadows and clipping, by copying it from the
 * chip's ChipDrawable. Without a drawable, the outline is made fully transparent instead.
 */
package app.chip;

import android.graphics.Outline;
import android.view.View;
import android.view.ViewOutlineProvider;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipDrawable;

public final class ChipOutlineProvider extends ViewOutlineProvider {
    public final Chip chip;

    public ChipOutlineProvider(Chip chip) {
        this.chip = chip;
    }

    public void getOutline(View view, Outline outline) {
        if (chip.getChipDrawable() != null) {
            // The cast requires that a non-null getChipDrawable result is a ChipDrawable.
            ChipDrawable d = (ChipDrawable) chip.getChipDrawable();
            d.getOutline(outline);
            return;
        }
        // Alpha 0 keeps a chip with no drawable from casting a shadow.
        outline.setAlpha(0.0f);
    }
}
