/*
 * Handles a long press on a list row. For a positive position it opens a localized confirm-delete
 * dialog, and its positive button hands the fragment and position to a DialogClickListener with
 * code 3 for nutrition rows or 2 for water-log rows. Positions of zero or below open nothing, but
 * the press is still consumed.
 */
package app.ui4;

import android.view.View;

import app.i18n.LanguageStrings;
import app.i18n.LanguageText;
import app.ui.dialog.DialogBuilder;

import com.example.relay_apk.ui.DialogClickListener;

/**
 * action picks the owner type: 0 casts owner to WaterLogFragment, any other value to
 * NutritionFragment. A mismatched pairing throws ClassCastException.
 */
public final class DeleteLongClickListener implements View.OnLongClickListener {
    public final androidx.fragment.app.u_2 owner;
    public final int position;

    public final int action;
    /**
     * The owner must be of the type that the action code selects. The constructor does not check
     * this.
     */
    public DeleteLongClickListener(androidx.fragment.app.u_2 owner, int position, int action) {
        this.action = action;
        this.owner = owner;
        this.position = position;
    }
    @Override
    public boolean onLongClick(View v) {
        switch (action) {
            default:
                androidx.fragment.app.u_2 owner = this.owner;
                int position = this.position;
                NutritionFragment fragment2 = (NutritionFragment) owner;
                // Zero or negative positions open no dialog.
                if (position <= 0) {
                } else {
                  var builder = new DialogBuilder(fragment2.O());
                  String title = LanguageStrings.localize(LanguageText.app, "\u5220\u9664\u8fd9\u6761\u8bb0\u5f55?");
                  ((androidx.appcompat.app.e_2) builder.target).d = title;
                  String message = LanguageStrings.localize(LanguageText.app, "\u5220\u9664\u540e\u4e0d\u518d\u8ba1\u5165\u4eca\u65e5\u8425\u517b,\u4e5f\u4e0d\u4f1a\u518d\u5582\u7ed9 AI \u6559\u7ec3\u3002");
                  ((androidx.appcompat.app.e_2) builder.target).f = message;
                  // Cancel gets no listener. Only the positive button carries the delete action.
                  builder.setNegativeButton(LanguageStrings.localize(LanguageText.app, "\u53d6\u6d88"), null);
                  // Passes the fragment, the row position and action code 3 to
                  // DialogClickListener. The water-log branch passes code 2 instead.
                  builder.setPositiveButton(LanguageStrings.localize(LanguageText.app, "\u5220\u9664"), new DialogClickListener(fragment2, position, 3));
                  builder.show();
                }

                // Returns true even when no dialog opened, so the long press is always consumed
                // and Android does not also deliver a click.
                return true;

            case 0:
                owner = this.owner;
                position = this.position;
                WaterLogFragment wl = (WaterLogFragment) owner;
                if (position <= 0) {
                } else {
                  var builder = new DialogBuilder(wl.O());
                  // The water-log dialog sets only a title and no message, unlike the nutrition
                  // branch.
                  String lbl = LanguageStrings.localize(LanguageText.app, "\u5220\u9664\u8fd9\u6761\u8865\u6c34\u8bb0\u5f55?");
                  ((androidx.appcompat.app.e_2) builder.target).d = lbl;
                  builder.setNegativeButton(LanguageStrings.localize(LanguageText.app, "\u53d6\u6d88"), null);
                  builder.setPositiveButton(LanguageStrings.localize(LanguageText.app, "\u5220\u9664"), new DialogClickListener(wl, position, 2));
                  builder.show();
                }

                return true;
        }
    }

}
