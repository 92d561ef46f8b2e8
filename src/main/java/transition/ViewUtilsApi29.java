/*
 * On API 29 and later, each helper calls the matching public View method directly, without the
 * NoSuchMethodError fallbacks that ViewUtilsBase uses.
 */
package transition;

import android.graphics.Matrix;
import android.view.View;

public final class ViewUtilsApi29 extends ViewUtilsBase {
	@Override
	public final void setViewAlpha(final View view, final float alpha) {
		// Transition alpha is separate from the view's normal alpha, so changing it leaves
		// getAlpha untouched.
		view.setTransitionAlpha(alpha);
	}

	@Override
	public final void setViewVisibility(final View view, final int visibility) {
		view.setTransitionVisibility(visibility);
	}

	@Override
	public final void setLeftTopRightBottom(final View view, final int left, final int top, final int right, final int bottom) {
		view.setLeftTopRightBottom(left, top, right, bottom);
	}

	@Override
	public final void transformMatrixToGlobal(final View view, final Matrix matrix) {
		view.transformMatrixToGlobal(matrix);
	}

	@Override
	public final void transformMatrixToLocal(final View view, final Matrix matrix) {
		view.transformMatrixToLocal(matrix);
	}

	@Override
	public final float getViewAlpha(final View view) {
		return view.getTransitionAlpha();
	}
}
