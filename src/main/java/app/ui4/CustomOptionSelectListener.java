/*
 * Watches a spinner. Picking an ordinary option stores its position in slot 0 of the shared
 * one-element selection array, while picking the "自定义…" entry opens a dialog with a text field
 * instead. The confirm button gets a DialogActionListener from the relay_apk package, holding the
 * input, label, options, adapter, spinner and selection. The cancel button and the dialog's cancel
 * listener both receive the spinner and that same array. Because the array is shared by reference,
 * every listener sees the last committed position.
 */
package app.ui4;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.e_2;

import app.i18n.LanguageStrings;
import app.i18n.LanguageText;
import app.journey.DialogActionListener;
import app.journey.TextJoiner;
import app.ui.dialog.DialogBuilder;

import java.util.ArrayList;

public final class CustomOptionSelectListener implements AdapterView.OnItemSelectedListener
{
    public final ArrayList options;
    /**
     * Slot 0 holds the last committed position; the cancel paths read it to put the spinner back.
     */
    public final int[] selection;
    public final Context context;
    public final String label;
    public final ArrayAdapter adapter;
    public final Spinner spinner;

    public CustomOptionSelectListener(ArrayList options,
            int[] selection,
            Context context,
            String label,
            ArrayAdapter adapter,
            Spinner spinner)
    {
        this.options = options;
        this.selection = selection;
        this.context = context;
        this.label = label;
        this.adapter = adapter;
        this.spinner = spinner;
    }

    @Override public final void onItemSelected(AdapterView parent, View view, int position, long id)
    {
        String value = (String)this.options.get(position);
        String extra = "自定义…";

        // Only the exact custom entry opens the dialog. Its position is never written to
        // selection, so backing out can return to the earlier choice.
        if (!value.equals(extra))
        {
            this.selection[0] = position;

            return;
        }

        EditText input = new EditText(this.context);
        input.setInputType(8194);

        DialogBuilder dialog = new DialogBuilder(this.context);
        String title = LanguageStrings.translate(LanguageText.current, "自定义");

        String c = this.label;
        // An empty label adds nothing to the title; otherwise " (", the label and ")" are joined
        // and appended.
        title = title + (c.isEmpty() ? "" : TextJoiner.join(new StringBuilder(" ("), c, ")"));

        e_2 params = (e_2)dialog.params;
        params.d = title;
        params.t = input;

        String confirmButton = LanguageStrings.translate(LanguageText.current, "确定");
        String c2 = this.label;

        ArrayList arr = this.options;
        ArrayAdapter attrArray = this.adapter;

        Spinner transitionName = this.spinner;
        int[] layoutSaveCtrl = this.selection;

        com.example.relay_apk.ui.DialogActionListener listener = new com.example.relay_apk.ui.DialogActionListener(input, c2, arr, attrArray, transitionName, layoutSaveCtrl, 1);
        dialog.setPositiveButton(confirmButton, listener);

        String cancelButton = LanguageStrings.translate(LanguageText.current, "取消");

        Spinner transition2 = this.spinner;
        int[] title2 = this.selection;

        DialogActionListener listener2 = new DialogActionListener(transition2, 17, title2);
        dialog.setNegativeButton(cancelButton, listener2);

        Spinner spinner = this.spinner;
        int[] ctrl = this.selection;

        // The SpinnerCancelListener stored here resets the spinner to selection[0] when invoked,
        // so the custom entry does not stay selected.
        SpinnerCancelListener viewCtrl = new SpinnerCancelListener(spinner, ctrl);
        ((e_2)dialog.params).n = viewCtrl;
        dialog.show();
    }

    /**
     * Nothing changes: the stored selection stays as it was.
     */
    @Override public final void onNothingSelected(AdapterView parent) {}
}
