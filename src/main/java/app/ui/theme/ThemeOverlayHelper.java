/*
 * Wraps a context in a ThemedContext when the view's attributes or default style name a theme
 * overlay resource. If the context is already a ThemedContext for the same resource, or no overlay
 * is set, the context is returned as it is, so nested views do not stack wrappers. On a new
 * wrapper, the view's own theme attribute, or the second theme attribute as fallback, is applied
 * on top with force.
 */
package app.ui.theme;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import app.ui.context.ThemedContext;

public abstract class ThemeOverlayHelper {
    public static final int[] THEME_ATTRS = {android.R.attr.theme, 2130904203};
    public static final int[] STYLE_ATTRS = {2130903834};

    public static Context wrapWithThemeOverlay(Context context, AttributeSet attributeSet, int defStyleAttr, int defStyleRes) {
        TypedArray styleAttributes = context.obtainStyledAttributes(attributeSet, STYLE_ATTRS, defStyleAttr, defStyleRes);
        // A resource id of 0 means no overlay is set anywhere in the attribute set, defStyleAttr
        // or defStyleRes.
        int resourceId = styleAttributes.getResourceId(0, 0);
        styleAttributes.recycle();
        boolean alreadyWrapped = true;
        if (!(context instanceof ThemedContext) || ((ThemedContext) context).themeResId != resourceId) {
            alreadyWrapped = false;
        }
        if (resourceId == 0 || alreadyWrapped) {
            return context;
        }
        ThemedContext wrapper = new ThemedContext(context, resourceId);
        // The theme attributes are read from the attribute set alone, without the default style.
        TypedArray themeAttributes = context.obtainStyledAttributes(attributeSet, THEME_ATTRS);
        int themeId = themeAttributes.getResourceId(0, 0);
        int fallbackThemeId = themeAttributes.getResourceId(1, 0);
        themeAttributes.recycle();
        if (themeId == 0) {
            themeId = fallbackThemeId;
        }
        if (themeId != 0) {
            // Forced application lets this style's values replace those already in the wrapper's
            // theme.
            wrapper.getTheme().applyStyle(themeId, true);
        }
        return wrapper;
    }
}
