package J4;

import android.content.Context;

import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;

/** The app's map view under its shrunk name: the served osmdroid MapView does the work. */
public class l_2 extends MapView {
    public l_2(Context context) {
        super(context);
    }

    /** The projection of the current frame (getProjection). */
    public Projection getProjection_2() {
        return super.getProjection();
    }

    /** Releases the map for good (onDetach). */
    public final void b() {
        onDetach();
    }

    /** Pauses the map (onPause). */
    public final void c() {
        onPause();
    }
}
