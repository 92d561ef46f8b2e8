package app.ui4;

import android.app.Activity;
import android.content.Context;

import androidx.fragment.app.Fragment;

import app.session.Account;
import app.session.JsonCallback2;
import app.session.SessionManager;
import app.session.StatusListener;
import app.session.TokenCallback;
import app.task.SwitchTask;
import app.workout.HeartRatePolicyStore;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Callback shared by several screens; kind selects the error handling, and kind 3
 * holds the state used to measure constraint-layout children.
 */
public final class ActionCallback implements JsonCallback2, TokenCallback, StatusListener {
    /**
     * Owner whose type depends on kind: the fragment cast by each callback, or the root container
     * passed for kind 3.
     */
    public final Object host;
    /** Kind-specific first value (account, route request or child list). */
    public final Object buffer;
    /** Kind-specific second value (dialog, context or measure spec). */
    public final Object target;
    /**
     * 0 and 1 pick the onError branches and 3 marks the measuring role; with any other kind,
     * onError does nothing.
     */
    public final int kind;

    /**
     * Kind is not checked against the host type, so a mismatch surfaces as a ClassCastException
     * when a callback casts host.
     */
    public ActionCallback(Fragment hostFragment, Object ctx, Object view, int type) {
        this.kind = type;
        this.host = hostFragment;
        this.buffer = ctx;
        this.target = view;
    }

    /** Layout-measuring role; host is the root container. */
    public ActionCallback(u.f_2 constraintLayout) {
        this.kind = 3;
        // The list and measure object are created once and reused for every child and every pass.
        this.buffer = new ArrayList();
        this.target = new v.b_2();
        this.host = constraintLayout;
    }

    private final void debugLog(String message) {}

    /** Measures one child widget; returns whether the measurer asked for another solver pass. */
    public boolean measureWidget(int strategy, u.e_2 widget, x.f_2 measurer) {
        int[] behaviors = widget.p0;
        int horizontal = behaviors[0];
        v.b_2 measure = (v.b_2) this.target;
        measure.a = horizontal;
        measure.b = behaviors[1];
        measure.c = widget.q();
        measure.d = widget.k();
        measure.i = false;
        measure.j = strategy;
        boolean horizontalMatch = measure.a == 3;
        boolean verticalMatch = measure.b == 3;
        // Both axes test the same W, so one positive value can switch either axis to 1 when the
        // matching t entry is 4.
        boolean horizontalRatio = horizontalMatch && widget.W > 0.0F;
        boolean verticalRatio = verticalMatch && widget.W > 0.0F;
        int[] resolved = widget.t;
        if (horizontalRatio && resolved[0] == 4) {
            measure.a = 1;
        }
        if (verticalRatio && resolved[1] == 4) {
            measure.b = 1;
        }
        // i and j were reset above, so the shared measure object carries nothing over from the
        // previous child into this call.
        measurer.b(widget, measure);
        widget.O(measure.e);
        widget.L(measure.f);
        widget.E = measure.h;
        widget.I(measure.g);
        // j is cleared after the call so the strategy does not stay on the shared object.
        measure.j = 0;
        return measure.i;
    }

    /** Applies a new size to the container and re-solves the root with the given strategy. */
    public void resizeContainer(u.f_2 container, int strategy, int width, int height) {
        // b0 and c0 are zeroed while O and L apply the new size, then restored; a negative saved
        // value comes back as 0.
        int savedMinWidth = container.b0;
        int savedMinHeight = container.c0;
        container.b0 = 0;
        container.c0 = 0;
        container.O(width);
        container.L(height);
        if (savedMinWidth < 0) {
            container.b0 = 0;
        } else {
            container.b0 = savedMinWidth;
        }
        if (savedMinHeight < 0) {
            container.c0 = 0;
        } else {
            container.c0 = savedMinHeight;
        }
        u.f_2 root = (u.f_2) this.host;
        // The strategy must be on the root before U() runs.
        root.t0 = strategy;
        root.U();
    }

    /** Collects the children that match constraints in either direction. */
    public void collectMatchConstraintChildren(u.f_2 container) {
        ArrayList children = (ArrayList) this.buffer;
        // Cleared first because the list is shared across calls; it holds only the current
        // matches.
        children.clear();
        int size = container.q0.size();
        for (int index = 0; index < size; index++) {
            u.e_2 widget = (u.e_2) container.q0.get(index);
            int[] behaviors = widget.p0;
            if (behaviors[0] == 3 || behaviors[1] == 3) {
                children.add(widget);
            }
        }
        // Set even when no child matched.
        container.s0.a = true;
    }

    @Override
    public void onError(String message) {
        switch (kind) {
            case 0:
                DialogDismissRunnable dismiss = new DialogDismissRunnable(this, (androidx.appcompat.app.i) target, 1);
                ((LeaderboardFragment) host).runOnUi((Account) buffer, dismiss);
                break;
            case 1:
                SessionConfig cfg = (SessionConfig) buffer;
                Fragment dlg = (DiscoveryFragment) host;
                Activity activity = dlg.k();
                if (activity != null) {
                    activity.runOnUiThread(new com.huawei.hihealth.i(dlg, cfg, "完整路线准备失败，请检查网络后重试", 28));
                }
                break;
        }
    }

    @Override
    public void onStatus(String message, boolean changed) {
        Context ctxMsg = (Context) target;
        try {
            JSONObject newinfo = new JSONObject(message);
            // Parsing comes first, so malformed JSON ends the call the same way changed == true
            // does.
            if (changed) return;
            SportHomeFragment activity2 = (SportHomeFragment) host;
            Account account = activity2.credentials;
            // This is a reference comparison, so the policy is stored only while the fragment
            // still holds the same Account object captured here.
            if (account == buffer) {
                if (activity2.isActive() && account.isOwnedBy(new SessionManager(ctxMsg))) {
                    new HeartRatePolicyStore(ctxMsg).storePolicy(
                            account.id,
                            System.currentTimeMillis(),
                            newinfo
                    );
                }
            }
        } catch (Exception ignored) {
            // Failures are ignored; nothing is stored.
        }
    }

    @Override
    public void onToken(String token) {
        DiscoveryFragment threadexecutor = (DiscoveryFragment) host;
        // Once the executor is shut down the token is dropped rather than handed to execute.
        if (threadexecutor.loadExecutor.isShutdown()) {
            return;
        }
        SessionConfig cfg = (SessionConfig) buffer;
        Context context = (Context) target;
        threadexecutor.loadExecutor.execute(new SwitchTask(this, cfg, context, token, 14));
    }

    @Override
    public void onSuccess(JSONObject data) {
        LeaderboardFragment callRef2 = (LeaderboardFragment) host;
        Account radio2 = (Account) buffer;
        // Success and failure both dismiss through DialogDismissRunnable; only the last argument
        // differs (0 here, 1 in onError).
        callRef2.runOnUi(radio2, new DialogDismissRunnable(this, (androidx.appcompat.app.i) target, 0));
    }

}
