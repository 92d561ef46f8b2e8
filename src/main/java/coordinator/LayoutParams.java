/*
 * Per-child layout settings for a CoordinatorLayout: an anchor, gravity values, a keyline, inset
 * edges and an optional Behavior, plus two flags read by isBlockingInteraction. The attribute
 * constructor reads these from XML and instantiates the Behavior by class name through reflection,
 * caching the constructors per thread. The copy constructors keep only the size and margins and
 * leave every other field at its default.
 */
package coordinator;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

import res.Styleables;
import util.Strings;

public final class LayoutParams extends ViewGroup.MarginLayoutParams {
    public View anchorView;
    public int anchorId = -1;
    public int anchorGravity = 0;
    public int keyline = -1;
    public int insetEdge = 0;
    public int dodgeInsetEdges = 0;
    public Behavior behavior;
    public boolean behaviorResolved = false;
    public boolean didBlockInteraction;
    public boolean didAfterNestedScroll;
    public final Rect insetRect = new Rect();
    public View dodgeView;
    public int gravity = 0;
    public int insetLeft;
    public int insetTop;

    public LayoutParams(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray array = context.obtainStyledAttributes(attrs, Styleables.coordinatorLayoutParams);
        gravity = array.getInteger(0, 0);
        anchorId = array.getResourceId(1, -1);
        anchorGravity = array.getInteger(2, 0);
        keyline = array.getInteger(6, -1);
        insetEdge = array.getInt(5, 0);
        dodgeInsetEdges = array.getInt(4, 0);
        // behaviorResolved becomes true whenever the attribute is present. An empty class name
        // then sets behavior to null.
        behaviorResolved = array.hasValue(3);
        if (behaviorResolved) {
            String name = array.getString(3);
            Behavior resolved;
            if (TextUtils.isEmpty(name)) {
                resolved = null;
            } else {
                // Relative names use the app package; bare names use the default widget package.
                if (name.startsWith(".")) {
                    // With package pkg, ".MyBehavior" becomes "pkg.MyBehavior". A bare
                    // "MyBehavior" gets CoordinatorLayout.x plus a dot as its prefix when x is
                    // non-empty, and a dotted name is used unchanged.
                    name = context.getPackageName() + name;
                } else if (name.indexOf('.') < 0) {
                    String widgetPackage = CoordinatorLayout.x;
                    if (!TextUtils.isEmpty(widgetPackage)) {
                        name = widgetPackage + "." + name;
                    }
                }
                try {
                    // Constructors are cached per thread by resolved class name, so later
                    // inflations skip Class.forName. Because each thread has its own map, no
                    // locking is needed. Passing false to Class.forName defers the class's static
                    // initialization until the instance is built.
                    ThreadLocal constructors = CoordinatorLayout.z_3;
                    Map map = (Map) constructors.get();
                    if (map == null) {
                        map = new HashMap<>();
                        constructors.set(map);
                    }
                    Constructor constructor = (Constructor) map.get(name);
                    if (constructor == null) {
                        constructor = Class.forName(name, false, context.getClassLoader())
                                .getConstructor(CoordinatorLayout.y_3);
                        constructor.setAccessible(true);
                        map.put(name, constructor);
                    }
                    // Builds the Behavior through the constructor matching the types in y_3,
                    // passing the context and attributes.
                    resolved = (Behavior) constructor.newInstance(context, attrs);
                } catch (Exception e) {
                    // A missing class, a missing constructor, a throwing constructor or a failed
                    // cast all surface here as a RuntimeException naming the class.
                    throw new RuntimeException(Strings.concat("Could not inflate Behavior subclass ", name), e);
                }
            }
            behavior = resolved;
        }
        array.recycle();
        // onAttachedToLayoutParams is called only after the TypedArray has been recycled, and only
        // if a Behavior was built.
        Behavior current = behavior;
        if (current != null) {
            current.onAttachedToLayoutParams(this);
        }
    }

    public LayoutParams() {
        // -2 is WRAP_CONTENT for both width and height.
        super(-2, -2);
    }

    public LayoutParams(ViewGroup.MarginLayoutParams marginLayoutParams) {
        super(marginLayoutParams);
    }

    public LayoutParams(ViewGroup.LayoutParams layoutParams) {
        super(layoutParams);
    }

    public LayoutParams(LayoutParams layoutParams) {
        super(layoutParams);
    }

    /**
     * Type 0 reports didBlockInteraction, type 1 reports didAfterNestedScroll, and any other type
     * reports false.
     */
    public final boolean isBlockingInteraction(int type) {
        if (type != 0) {
            if (type != 1) {
                return false;
            }
            return this.didAfterNestedScroll;
        }
        return this.didBlockInteraction;
    }
}
