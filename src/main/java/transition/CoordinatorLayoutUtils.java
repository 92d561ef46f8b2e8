/*
 * Forwards styleable attribute data to CoordinatorLayout.saveAttributeDataForStyleable, passing a
 * fixed default style attribute and 0 as the default style resource.
 */
package transition;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

public abstract class CoordinatorLayoutUtils {
	public static void saveAttributes(final CoordinatorLayout coordinatorLayout, final Context context, final int[] attrs, final AttributeSet attributeSet, final TypedArray value) {
		coordinatorLayout.saveAttributeDataForStyleable(context, attrs, attributeSet, value, 2130903373, 0);
	}
}
