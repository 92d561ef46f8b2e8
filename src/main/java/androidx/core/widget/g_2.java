package androidx.core.widget;

import android.view.View;
import android.widget.ListView;

/** List auto-scrolling under its shrunk name: state (s running, q starting, r cancel touch) and the scroller. */
public class g_2 {
    /** Ramp of the scroll speed: start e, stop g, last delta f, ramp h, ramp-down i, direction d. */
    public static final class Scroller {
        public long e;
        public long g = -1L;
        public long f;
        public float h;
        public int i = 500;
        public int d;

        /** Progress of the ramp at time (0..1). */
        public float a(long time) {
            if (time < e) return 0f;
            if (g < 0 || time < g) return Math.min(1f, Math.max(0f, (time - e) / 500f)) * 0.5f;
            return (1f - h) + h * Math.min(1f, Math.max(0f, (time - g) / (float) i));
        }
    }

    public final Scroller a = new Scroller();
    public final View c;
    public final ListView u;
    public boolean s;
    public boolean q;
    public boolean r;

    public g_2(ListView target) {
        this.u = target;
        this.c = target;
    }

    /** Whether the list can still scroll in the current direction. */
    public boolean e() {
        return a.d > 0 ? u.canScrollList(1) : a.d < 0 && u.canScrollList(-1);
    }
}
