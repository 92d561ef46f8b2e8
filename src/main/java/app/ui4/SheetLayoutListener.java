/*
 * Resizes the route bottom sheet whenever its container is laid out. The sheet height starts at
 * 64% of the container, is held within a 350 to 470 dp band, and is then cut so that 126 dp of map
 * stays visible. The peek height is the rest of the container.
 */
package app.ui4;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.example.relay_apk.ui.RunShareHelper;

public final class SheetLayoutListener implements View.OnLayoutChangeListener {
    public final DiscoveryFragment fragment;
    public final LinearLayout sheet;

    /**
     * 根据容器高度计算底部面板的展开高度和收起高度。
     */
    @Override
    public final void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        int containerHeight = bottom - top;
        if (containerHeight <= 0) {
            return;
        }

        /* ==================== 布局语义 ==================== */
        final float SHEET_RATIO       = 0.64f;
        DiscoveryFragment routes = fragment;
        int   minSheetHeight    = RunShareHelper.dpToPx(routes.N(), 350);
        int   maxSheetHeight    = RunShareHelper.dpToPx(routes.N(), 470);
        int   mapVisibleTarget  = RunShareHelper.dpToPx(routes.N(), 126);

        /* ==================== 核心计算 ==================== */
        int sheetHeight = Math.round(containerHeight * SHEET_RATIO);
        sheetHeight = Math.max(minSheetHeight, sheetHeight);
        sheetHeight = Math.min(maxSheetHeight, sheetHeight);

        /* 硬约束：面板上方至少保留 126dp 的地图区域 */
        int hardLimit = Math.max(0, containerHeight - mapVisibleTarget);
        // The map limit wins over the minimum height. If dpToPx gives 1050, 1410 and 378 px, a
        // 1200 px container yields 768, which is raised to 1050 and then cut to 822, with a peek
        // of 378. A 2000 px container yields 1280 and a peek of 720.
        sheetHeight = Math.min(sheetHeight, hardLimit);

        int peekHeight = containerHeight - sheetHeight;

        /* ==================== 应用结果 ==================== */
        ViewGroup.LayoutParams lp = sheet.getLayoutParams();
        // Values are written only when they differ, since setLayoutParams requests a new layout
        // that fires this listener again. A zero sheet height leaves the params alone but still
        // updates the peek height.
        if (sheetHeight > 0 && lp.height != sheetHeight) {
            lp.height = sheetHeight;
            sheet.setLayoutParams(lp);
        }

        if (routes.sheetBehavior.getPeekHeight() != peekHeight) {
            routes.sheetBehavior.setPeekHeight(peekHeight);
        }
    }

    public SheetLayoutListener(DiscoveryFragment fragment, LinearLayout sheet) {
        this.fragment = fragment;
        this.sheet = sheet;
    }
}
