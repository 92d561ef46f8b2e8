/*
 * Picks a ViewUtilsBase implementation once at class load, choosing ViewUtilsApi29 on SDK 29 or
 * above, and routes view bound changes through it.
 */
package transition;

import android.graphics.Rect;
import android.os.Build;
import android.view.View;

import androidx.appcompat.widget.g1_2;

public abstract class ViewUtils {
	public static ViewUtilsBase impl;
	public static final g1_2 TRANSLATION_ALPHA;

	static {
		if (Build.VERSION.SDK_INT >= 29) {
			impl = new ViewUtilsApi29();
		} else {
			impl = new ViewUtilsBase();
		}
		TRANSLATION_ALPHA = new g1_2("translationAlpha", 6, Float.class);
		new g1_2("clipBounds", 7, Rect.class);
	}

	public static void setLeftTopRightBottom(final View view, final int left, final int top, final int right, final int bottom) {
		ViewUtils.impl.setLeftTopRightBottom(view, left, top, right, bottom);
	}
}
