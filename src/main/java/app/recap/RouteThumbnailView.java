/*
 * Draws a dark rounded card with a faint one-dp border, then either the route polyline fitted and
 * centred in the card or, when the geometry has no points, a centred 24 dp sport icon. The setters
 * change the geometry or icon and invalidate, so onDraw repaints from the latest state. The route
 * field is never null because a null geometry is replaced by SimplifiedRoute.EMPTY.
 */
package app.recap;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.example.relay_apk.ui.SimplifiedRoute;

/** Route thumbnail drawn from simplified geometry, with a sport icon when there is no geometry. */
public final class RouteThumbnailView extends View {
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Path path = new Path();
    /**
     * The length of kept is the point count, and points holds x,y pairs, so points needs at least
     * twice that many entries.
     */
    public SimplifiedRoute route = SimplifiedRoute.EMPTY;
    public Drawable icon;

    /** Creates an accessibility-hidden thumbnail with the default sport icon. */
    public RouteThumbnailView(Context context) {
        super(context);
        setTag("history_route_thumbnail");
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        setSport("unknown");
    }

    /** Installs route geometry and redraws.
     *
     * @param geometry route geometry, or null to clear the thumbnail
     */
    public void setGeometry(SimplifiedRoute geometry) {
        route = geometry == null ? SimplifiedRoute.EMPTY : geometry;
        invalidate();
    }

    /** Clears geometry while keeping the current sport icon.
     *
     * @param loading not used
     */
    public void setLoading(boolean loading) {
        route = SimplifiedRoute.EMPTY;
        invalidate();
    }

    /** Loads the tinted icon drawable for the given sport.
     *
     * @param sport sport code
     */
    public void setSport(String sport) {
        // Any unrecognised code, including the "unknown" passed by the constructor, gets the last
        // resource; mountaineering and hiking share one icon.
        int resource = "cycling".equals(sport) ? 2131165495
                : ("mountaineering".equals(sport) || "hiking".equals(sport)) ? 2131165498
                : "trail_running".equals(sport) ? 2131165500
                : "citywalk".equals(sport) ? 2131165494
                : "running".equals(sport) ? 2131165524
                : 2131165539;
        icon = ContextCompat.getDrawable(getContext(), resource);
        if (icon != null) {
            // mutate gives this view its own drawable state, so the tint does not spread to other
            // users of the same resource.
            icon = icon.mutate();
            icon.setTint(0xFF7E8C99);
        }
        invalidate();
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float density = getResources().getDisplayMetrics().density;
        // Insetting by half a dp keeps the one-dp border stroke inside the view.
        RectF bounds = new RectF(0.5f * density, 0.5f * density, getWidth() - 0.5f * density, getHeight() - 0.5f * density);
        float radius = 12f * density;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.rgb(11, 15, 20));
        canvas.drawRoundRect(bounds, radius, radius, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(density);
        paint.setColor(Color.argb(20, 255, 255, 255));
        canvas.drawRoundRect(bounds, radius, radius, paint);

        // With no points the icon is drawn instead of a path; if no drawable could be loaded, only
        // the card remains.
        if (route.kept.length == 0) {
            if (icon != null) {
                int iconSize = Math.round(24f * density);
                int left = (getWidth() - iconSize) / 2;
                int top = (getHeight() - iconSize) / 2;
                icon.setBounds(left, top, left + iconSize, top + iconSize);
                icon.draw(canvas);
            }
            return;
        }

        float padding = 12f * density;
        // The padding is subtracted once in total, which leaves 6 dp on each side after centring;
        // the floor of 1 keeps tiny views from getting a zero or negative size.
        double availableWidth = Math.max(1f, getWidth() - padding);
        double availableHeight = Math.max(1f, getHeight() - padding);
        // Example: a 200x100 px view at density 1 with width ratio 1 and height ratio 0.5 gives
        // available space of 188x88 and scale min(188, 176) = 176, so the route is 176x88, offset
        // by 12 px and 6 px. The 1e-12 floor avoids dividing by zero.
        double scale = Math.min(availableWidth / Math.max(route.widthRatio, 1e-12),
                availableHeight / Math.max(route.heightRatio, 1e-12));
        double offsetX = (getWidth() - route.widthRatio * scale) / 2d;
        double offsetY = (getHeight() - route.heightRatio * scale) / 2d;

        path.reset();
        for (int index = 0; index < route.kept.length; index++) {
            float x = (float) (offsetX + route.points[index * 2] * scale);
            float y = (float) (offsetY + route.points[index * 2 + 1] * scale);
            // A true kept flag starts a new subpath at that point; false continues the current
            // line.
            if (route.kept[index]) path.moveTo(x, y);
            else path.lineTo(x, y);
        }
        // The paint is still in STROKE style from the border step, so only the color, width, cap
        // and join change here.
        paint.setColor(Color.rgb(255, 90, 31));
        paint.setStrokeWidth(2f * density);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        canvas.drawPath(path, paint);
    }
}
