package app.ui4;

import android.app.Activity;
import android.content.Context;

import androidx.constraintlayout.solver.widgets.ConstraintWidget;
import androidx.constraintlayout.solver.widgets.ConstraintWidget.DimensionBehaviour;
import androidx.constraintlayout.solver.widgets.ConstraintWidgetContainer;
import androidx.constraintlayout.solver.widgets.analyzer.BasicMeasure;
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
    public ActionCallback(ConstraintWidgetContainer constraintLayout) {
        this.kind = 3;
        // The list and measure object are created once and reused for every child and every pass.
        this.buffer = new ArrayList();
        this.target = new BasicMeasure.Measure();
        this.host = constraintLayout;
    }

    private final void debugLog(String message) {}

    /** Measures one child widget; returns whether the measurer asked for another solver pass. */
    public boolean measureWidget(int strategy, ConstraintWidget widget, BasicMeasure.Measurer measurer) {
        DimensionBehaviour[] behaviors = widget.mListDimensionBehaviors;
        DimensionBehaviour horizontal = behaviors[0];
        BasicMeasure.Measure measure = (BasicMeasure.Measure) this.target;
        measure.horizontalBehavior = horizontal;
        measure.verticalBehavior = behaviors[1];
        measure.horizontalDimension = widget.getWidth();
        measure.verticalDimension = widget.getHeight();
        measure.measuredNeedsSolverPass = false;
        measure.useCurrentDimensions = strategy != 0;
        boolean horizontalMatch = measure.horizontalBehavior == DimensionBehaviour.MATCH_CONSTRAINT;
        boolean verticalMatch = measure.verticalBehavior == DimensionBehaviour.MATCH_CONSTRAINT;
        // Both axes test the same ratio, so one positive value can switch either axis to fixed
        // when the matching resolved default is 4 (ratio resolved).
        boolean horizontalRatio = horizontalMatch && widget.mDimensionRatio > 0.0F;
        boolean verticalRatio = verticalMatch && widget.mDimensionRatio > 0.0F;
        int[] resolved = widget.mResolvedMatchConstraintDefault;
        if (horizontalRatio && resolved[0] == 4) {
            measure.horizontalBehavior = DimensionBehaviour.FIXED;
        }
        if (verticalRatio && resolved[1] == 4) {
            measure.verticalBehavior = DimensionBehaviour.FIXED;
        }
        // The solver-pass flag and strategy were reset above, so the shared measure object carries
        // nothing over from the previous child into this call.
        measurer.measure(widget, measure);
        widget.setWidth(measure.measuredWidth);
        widget.setHeight(measure.measuredHeight);
        widget.setHasBaseline(measure.measuredHasBaseline);
        widget.setBaselineDistance(measure.measuredBaseline);
        // The strategy is cleared after the call so it does not stay on the shared object.
        measure.useCurrentDimensions = false;
        return measure.measuredNeedsSolverPass;
    }

    /** Applies a new size to the container and re-solves the root with the given strategy. */
    public void resizeContainer(ConstraintWidgetContainer container, int strategy, int width, int height) {
        // The minimum sizes are zeroed while the new size is applied, then restored; a negative
        // saved value comes back as 0.
        int savedMinWidth = container.getMinWidth();
        int savedMinHeight = container.getMinHeight();
        container.setMinWidth(0);
        container.setMinHeight(0);
        container.setWidth(width);
        container.setHeight(height);
        container.setMinWidth(Math.max(savedMinWidth, 0));
        container.setMinHeight(Math.max(savedMinHeight, 0));
        ConstraintWidgetContainer root = (ConstraintWidgetContainer) this.host;
        // The served solver takes no measuring strategy on the root; it lays out with its own.
        root.layout();
    }

    /** Collects the children that match constraints in either direction. */
    public void collectMatchConstraintChildren(ConstraintWidgetContainer container) {
        ArrayList children = (ArrayList) this.buffer;
        // Cleared first because the list is shared across calls; it holds only the current
        // matches.
        children.clear();
        int size = container.mChildren.size();
        for (int index = 0; index < size; index++) {
            ConstraintWidget widget = container.mChildren.get(index);
            DimensionBehaviour[] behaviors = widget.mListDimensionBehaviors;
            if (behaviors[0] == DimensionBehaviour.MATCH_CONSTRAINT || behaviors[1] == DimensionBehaviour.MATCH_CONSTRAINT) {
                children.add(widget);
            }
        }
        // Set even when no child matched.
        container.invalidateGraph();
    }

    @Override
    public void onError(String message) {
        switch (kind) {
            case 0:
                DialogDismissRunnable dismiss = new DialogDismissRunnable(this, (androidx.appcompat.app.i) target, 1);
                ((LeaderboardFragment) host).runOnUiIfSession((Account) buffer, dismiss);
                break;
            case 1:
                SessionConfig cfg = (SessionConfig) buffer;
                Fragment dlg = (DiscoveryFragment) host;
                Activity activity = dlg.getActivity();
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
        callRef2.runOnUiIfSession(radio2, new DialogDismissRunnable(this, (androidx.appcompat.app.i) target, 0));
    }

}
