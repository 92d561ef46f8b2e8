/*
 * Hosts content in Material's bottom sheet layout under a BottomSheetBehavior. Each setContentView
 * passes through wrap, which creates the container once, places the content in the sheet and hands
 * the container to the window. The cancelable flag is kept here so hiding the sheet and touching
 * outside it follow setCancelable.
 */
package sheet;

import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

import androidx.appcompat.app.F_2;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

/**
 * A dialog shown as a bottom sheet: the served BottomSheetBehavior and Material's sheet layout do
 * the work, on the app's dialog base. Hiding the sheet or touching outside cancels it.
 */
public class SheetDialog extends F_2 {
    /** The sheet's behaviour once ensureBehavior has run. */
    public BottomSheetBehavior<FrameLayout> behavior;
    private FrameLayout container;
    private FrameLayout sheet;
    /**
     * Read by the outside-touch handler and copied into the behaviour's hideable state.
     */
    private boolean cancelable = true;

    public SheetDialog(Context context) {
        super(context, sheetTheme(context));
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    static int sheetTheme(Context context) {
        TypedValue value = new TypedValue();
        // Prefers the theme's bottomSheetDialogTheme, and falls back to Material's light bottom
        // sheet dialog theme.
        if (context.getTheme().resolveAttribute(com.google.android.material.R.attr.bottomSheetDialogTheme, value, true)) {
            return value.resourceId;
        }
        return com.google.android.material.R.style.Theme_Design_Light_BottomSheetDialog;
    }

    /** Creates the sheet container and its behaviour if they do not exist yet. */
    public void ensureBehavior() {
        // Later calls keep the existing container, sheet and behaviour.
        if (container != null) return;
        container = (FrameLayout) View.inflate(getContext(), com.google.android.material.R.layout.design_bottom_sheet_dialog, null);
        sheet = container.findViewById(com.google.android.material.R.id.design_bottom_sheet);
        behavior = BottomSheetBehavior.from(sheet);
        behavior.setHideable(cancelable);
        behavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(View bottomSheet, int newState) {
                // A sheet that reaches the hidden state cancels the dialog.
                if (newState == BottomSheetBehavior.STATE_HIDDEN) cancel();
            }

            @Override
            public void onSlide(View bottomSheet, float slideOffset) {
            }
        });
    }

    private View wrap(int layoutId, View view, ViewGroup.LayoutParams params) {
        ensureBehavior();
        // Clearing first makes each setContentView replace the earlier content rather than add to
        // it.
        sheet.removeAllViews();
        if (view == null && layoutId != 0) {
            // Inflated with sheet as parent for its layout params but not attached, so the addView
            // below attaches it once.
            view = getLayoutInflater().inflate(layoutId, sheet, false);
        }
        if (params == null) sheet.addView(view);
        else sheet.addView(view, params);
        container.findViewById(com.google.android.material.R.id.touch_outside).setOnClickListener(v -> {
            // cancelable is read at click time, so a later setCancelable still applies.
            if (cancelable && isShowing()) cancel();
        });
        return container;
    }

    @Override
    public void setContentView(int layoutResId) {
        super.setContentView(wrap(layoutResId, null, null));
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(wrap(0, view, null));
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(wrap(0, view, params));
    }

    @Override
    public void setCancelable(boolean flag) {
        super.setCancelable(flag);
        cancelable = flag;
        // When there is no behaviour yet, ensureBehavior applies the flag as it creates one.
        if (behavior != null) behavior.setHideable(flag);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        if (window != null) {
            // A full-screen window lets the container lay out the sheet and its outside-touch area
            // over the whole screen.
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A sheet left hidden by an earlier drag is collapsed again when the dialog restarts.
        if (behavior != null && behavior.getState() == BottomSheetBehavior.STATE_HIDDEN) {
            behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        }
    }
}
