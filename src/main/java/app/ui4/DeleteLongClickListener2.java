/*
 * Long-click handler that asks for confirmation before deleting an entry, serving two lists from
 * one class. Mode 0 treats the host as ShoeListFragment and the item as a shoe, and any other mode
 * treats them as WorkoutListFragment and a workout. Each branch shows a dialog with a localized
 * title, a message naming the item, a cancel button with no action, and a delete button whose
 * DialogActionListener carries the fragment, a numeric code and the item. The click is consumed in
 * both branches.
 */
package app.ui4;

import android.view.View;

import androidx.appcompat.app.e_2;
import androidx.fragment.app.u_2;

import app.i18n.LanguageStrings;
import app.i18n.LanguageText;
import app.journey.DialogActionListener;
import app.journey.TextJoiner;
import app.ui.dialog.DialogBuilder;

import com.example.relay_apk.shoes.ShoeStore$Shoe;
import com.example.relay_apk.workouts.WorkoutStore;

public final class DeleteLongClickListener2 implements View.OnLongClickListener {
    /**
     * Only 0 selects the shoe branch. The mode must agree with the types of host and item,
     * otherwise the casts below throw ClassCastException.
     */
    public final int mode;
    public final u_2 host;
    public final Object item;
    public DeleteLongClickListener2(u_2 host, Object item, int mode) {
        this.mode = mode;
        this.host = host;
        this.item = item;
    }

    @Override
    public final boolean onLongClick(View view) {
        switch(mode){
            case 0: {
                ShoeListFragment shoeListFragment = (ShoeListFragment) host;
                ShoeStore$Shoe shoeStore$Shoe = (ShoeStore$Shoe) item;
                DialogBuilder dialogBuilder = new DialogBuilder(shoeListFragment.O());
                String title = LanguageStrings.localize(LanguageText.app, "删除跑鞋");
                e_2 params = (e_2) dialogBuilder.target;
                params.d = title;
                // The shoe message is the localized opening bracket, the shoe name, then localized
                // closing text that adds a note about mileage already in run records.
                StringBuilder stringBuilder = new StringBuilder().append(LanguageStrings.localize(LanguageText.app, "删除「"))
                        .append(shoeStore$Shoe.name);
                String message = TextJoiner.appendLocalizedAndBuild(LanguageText.app, "」？跑步记录里的里程不会被退回。", stringBuilder);
                e_2 messageParams = (e_2) dialogBuilder.target;
                messageParams.f = message;
                dialogBuilder.setNegativeButton(LanguageStrings.localize(LanguageText.app, "取消"), null);
                // The code passed to DialogActionListener differs by branch, 21 here and 23 for
                // workouts, and it travels with the fragment and the shoe to the positive button's
                // handler.
                dialogBuilder.setPositiveButton(LanguageStrings.localize(LanguageText.app, "删除"), new DialogActionListener(shoeListFragment, 21, shoeStore$Shoe));
                dialogBuilder.show();
                return true;
            }
            default: {
                WorkoutListFragment workoutListFragment = (WorkoutListFragment) host;
                WorkoutStore.Workout workoutStore$Workout = (WorkoutStore.Workout) item;
                DialogBuilder dialogBuilder = new DialogBuilder(workoutListFragment.O());
                String title = LanguageStrings.localize(LanguageText.app, "删除训练");
                e_2 params = (e_2) dialogBuilder.target;
                params.d = title;
                // The workout message is only the name wrapped in corner brackets. It gets no
                // localization call and carries no extra note.
                String message = TextJoiner.appendAndBuild(new StringBuilder("「"), workoutStore$Workout.name, "」");
                e_2 messageParams = (e_2) dialogBuilder.target;
                messageParams.f = message;
                dialogBuilder.setNegativeButton(LanguageStrings.localize(LanguageText.app, "取消"), null);
                dialogBuilder.setPositiveButton(LanguageStrings.localize(LanguageText.app, "删除"), new DialogActionListener(workoutListFragment, 23, workoutStore$Workout));
                dialogBuilder.show();
                return true;
            }
        }
    }
}
