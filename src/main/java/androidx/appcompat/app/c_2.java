package androidx.appcompat.app;

import android.view.View;
import android.widget.AdapterView;

/** Item clicks of a plain or single-choice alert list; a plain list closes the dialog. */
public class c_2 implements AdapterView.OnItemClickListener {
    private final e_2 params;
    private final h controller;

    public c_2(e_2 params, h controller) {
        this.params = params;
        this.controller = controller;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        params.s.onClick(controller.a, position);
        if (!params.w) {
            controller.a.dismiss();
        }
    }
}
