/*
 * Adapts a ContentInfoCompat to the platform AccessibilityNodeProvider API. Node creation, focus
 * lookup and actions are forwarded to the delegate. The compat node objects it returns are
 * unwrapped into platform AccessibilityNodeInfo instances, and a null from the delegate is passed
 * on as null. Extra-data requests and text search do no work beyond touching the delegate.
 */
package app.accessibility;

import android.os.Bundle;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityNodeProvider;

import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

import app.compat.ContentInfoCompat;

import java.util.List;

public final class NodeProviderAdapter extends AccessibilityNodeProvider {
    public final ContentInfoCompat delegate;

    public NodeProviderAdapter(final ContentInfoCompat contentInfoCompat) {
        this.delegate = contentInfoCompat;
    }

    @Override
    public final void addExtraDataToAccessibilityNodeInfo(final int virtualViewId, final AccessibilityNodeInfo accessibilityNodeInfo, final String extraDataKey, final Bundle bundle) {
        // Calling getClass() fails with a NullPointerException when the delegate is null; the
        // extra data and bundle are left as they are.
        this.delegate.getClass();
    }

    @Override
    public final AccessibilityNodeInfo createAccessibilityNodeInfo(final int virtualViewId) {
        // Virtual view ids are resolved through the delegate. The node is the platform info it wraps.
        final AccessibilityNodeInfoCompat optionalItem = this.delegate.createAccessibilityNodeInfo(virtualViewId);
        // A null compat node means the delegate has no node for this id.
        if (optionalItem == null) {
            return null;
        }
        return optionalItem.unwrap();
    }

    @Override
    public final List findAccessibilityNodeInfosByText(final String text, final int virtualViewId) {
        this.delegate.getClass();
        // Text search always yields null here, whatever the text or id.
        return null;
    }

    @Override
    public final AccessibilityNodeInfo findFocus(final int focusType) {
        // The focus type is passed through unchanged, and a null result means no node holds that
        // kind of focus.
        final AccessibilityNodeInfoCompat altItem = this.delegate.findFocus(focusType);
        if (altItem == null) {
            return null;
        }
        return altItem.unwrap();
    }

    @Override
    public final boolean performAction(final int virtualViewId, final int action, final Bundle bundle) {
        return this.delegate.performAction(virtualViewId, action, bundle);
    }
}
