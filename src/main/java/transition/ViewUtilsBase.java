/*
 * Fallback view helpers used below SDK 29. Each helper calls a View method directly. The first
 * time that method is missing at runtime, it catches NoSuchMethodError and clears a static flag,
 * so later calls do nothing. All four flags start true and are shared by every instance.
 */
package transition;

import android.graphics.Matrix;
import android.os.Build;
import android.text.InputFilter;
import android.text.method.TransformationMethod;
import android.view.View;

import app.backup.AppUtils;

public class ViewUtilsBase extends AppUtils {
	/**
	 * Static flags, so one failure disables that call across the whole process.
	 */
	public static boolean transformMatrixToGlobalAllowed;
	public static boolean transformMatrixToLocalAllowed;
	public static boolean setLeftTopRightBottomAllowed;
	public static boolean setTransitionVisibilityAllowed;

	static {
		ViewUtilsBase.transformMatrixToGlobalAllowed = true;
		ViewUtilsBase.transformMatrixToLocalAllowed = true;
		ViewUtilsBase.setLeftTopRightBottomAllowed = true;
		ViewUtilsBase.setTransitionVisibilityAllowed = true;
	}

	// The text hooks of the base class do nothing here: text and its filters pass through as they are.
	@Override
	public boolean isInitialized() {
		return false;
	}

	@Override
	public void setActive(final boolean active) {
	}

	@Override
	public void setEnabledState(final boolean enabled) {
	}

	@Override
	public TransformationMethod wrapTransformation(final TransformationMethod method) {
		return method;
	}

	@Override
	public InputFilter[] applyInputFilters(final InputFilter[] filters) {
		return filters;
	}

	@Override
	public void setViewVisibility(final View view, final int visibility) {
		// On API 28, visibility is handled by the superclass; other levels use
		// setTransitionVisibility behind the flag.
		if (Build.VERSION.SDK_INT == 28) {
			super.setViewVisibility(view, visibility);
		} else if (ViewUtilsBase.setTransitionVisibilityAllowed) {
			try {
				view.setTransitionVisibility(visibility);
			} catch (NoSuchMethodError e) {
				// After this failure, later visibility changes are dropped, not applied some other
				// way.
				ViewUtilsBase.setTransitionVisibilityAllowed = false;
			}
		}
	}

	public void setLeftTopRightBottom(final View view, final int left, final int top, final int right, final int bottom) {
		if (ViewUtilsBase.setLeftTopRightBottomAllowed) {
			try {
				view.setLeftTopRightBottom(left, top, right, bottom);
			} catch (NoSuchMethodError e) {
				// A missing method seen on one view disables bound changes for every later view
				// too.
				ViewUtilsBase.setLeftTopRightBottomAllowed = false;
			}
		}
	}

	public void transformMatrixToGlobal(final View view, final Matrix matrix) {
		if (ViewUtilsBase.transformMatrixToGlobalAllowed) {
			try {
				view.transformMatrixToGlobal(matrix);
			} catch (NoSuchMethodError e) {
				ViewUtilsBase.transformMatrixToGlobalAllowed = false;
			}
		}
	}

	public void transformMatrixToLocal(final View view, final Matrix matrix) {
		if (ViewUtilsBase.transformMatrixToLocalAllowed) {
			try {
				view.transformMatrixToLocal(matrix);
			} catch (NoSuchMethodError e) {
				ViewUtilsBase.transformMatrixToLocalAllowed = false;
			}
		}
	}
}
