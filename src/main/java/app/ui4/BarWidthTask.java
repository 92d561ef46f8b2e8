/*
 * Sets a fill bar's width to a percentage of its track's width; it is meant to be posted so it
 * runs after the track is laid out.
 */
package app.ui4;

import android.view.View;
import android.widget.FrameLayout;

public final class BarWidthTask implements Runnable {
    public final View bar;
    public final FrameLayout track;
    public final double percent;

    public BarWidthTask(View bar, FrameLayout track, double percent) {
        this.bar = bar;
        this.track = track;
        this.percent = percent;
    }

    @Override public void run() {
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) bar.getLayoutParams();
        // Example: a 300 px track at 45.5 percent gives 136 px, because the int cast truncates
        // 136.5.
        lp.width = (int) (track.getWidth() * percent / 100.0);
        bar.setLayoutParams(lp);
    }
}
