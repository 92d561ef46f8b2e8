package androidx.fragment.app;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.contract.ActivityResultContract;

/**
 * The app's fragment base under its shrunk name: the served Fragment does the work, and its
 * lifecycle calls the short-named hooks the screens override (w create, x create view, I view
 * created, G start, E resume, C pause, H stop, F save state, z destroy view, y destroy). G, I and
 * C_3 mirror the called flag, the view and the removing state.
 */
public class u_2 extends Fragment {
    /** Set by the hooks, as the served callbacks set their called flag. */
    public boolean G;
    /** The fragment's view while it exists. */
    public View I;
    /** True while the fragment is being removed. */
    public boolean C_3;

    public final Context O() {
        return requireContext();
    }

    public final androidx.appcompat.app.l_2 N() {
        return (androidx.appcompat.app.l_2) requireActivity();
    }

    public final androidx.appcompat.app.l_2 k() {
        return (androidx.appcompat.app.l_2) getActivity();
    }

    public final Context m() {
        return getContext();
    }

    public final Resources p() {
        return requireContext().getResources();
    }

    public final View P() {
        return requireView();
    }

    public final String q(int resId) {
        return getString(resId);
    }

    public final String r(int resId, Object... args) {
        return getString(resId, args);
    }

    public final boolean s() {
        return isAdded();
    }

    public final boolean t() {
        return isResumed();
    }

    public final void S(Intent intent) {
        startActivity(intent);
    }

    /** The same as O() and S(), under the names some screens' helpers use. */
    public final Context getHostContext() {
        return requireContext();
    }

    public final void startScreen(Intent intent) {
        startActivity(intent);
    }

    /** Sets the fragment's arguments (setArguments). */
    public final void R(Bundle args) {
        setArguments(args);
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public final r_2 L(ActivityResultContract contract, ActivityResultCallback callback) {
        return new r_2(registerForActivityResult(contract, callback));
    }

    // ─── hooks ───

    public void w(Bundle savedInstanceState) {
        G = true;
    }

    public View x(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    public void I(View view, Bundle savedInstanceState) {
    }

    public void G() {
        G = true;
    }

    public void E() {
        G = true;
    }

    public void C() {
        G = true;
    }

    public void H() {
        G = true;
    }

    public void F(Bundle outState) {
    }

    public void z() {
        G = true;
    }

    public void y() {
        G = true;
    }

    // ─── served lifecycle ───

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        w(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = x(inflater, container, savedInstanceState);
        return view != null ? view : super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        I = view;
        I(view, savedInstanceState);
    }

    /** As Fragment's own view field: the view is known before onViewCreated, also where a screen overrides it. */
    @Override
    void performViewCreated() {
        I = getView();
        super.performViewCreated();
    }

    /** Screens that override onViewCreated itself skip the hook above; their view is known from here on. */
    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (I == null) I = getView();
    }

    @Override
    public void onStart() {
        super.onStart();
        G();
    }

    @Override
    public void onResume() {
        super.onResume();
        E();
    }

    @Override
    public void onPause() {
        super.onPause();
        C_3 = isRemoving();
        C();
    }

    @Override
    public void onStop() {
        super.onStop();
        H();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        F(outState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        C_3 = isRemoving();
        z();
        I = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        y();
    }
}
