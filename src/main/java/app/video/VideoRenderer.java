/*
 * Renders the frames of a short share video of a recorded activity onto an Android Canvas, in one
 * of three templates: an animated route replay ("book"), a run of full-screen stat cards
 * ("flash"), or a photo slideshow ("photos"). The constructor checks its inputs and projects the
 * route into a unit square. It also picks the subset of point indices to draw and decodes the
 * brand image and up to four photos into bitmaps. The caller then calls render once per frame with
 * a progress ratio; render applies the layout transform, calls the drawer for the template, and
 * adds a fade-out, device names and a footer on top. One Paint and two Path objects are shared by
 * every helper, so each helper sets the paint style before it draws, and after close any further
 * render throws.
 */
package app.video;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;

import aiui.util.BindingSupport;
import androidx.appcompat.app.u_2;
import app.backup.AppUtils;
import app.common.FrameState;
import app.journey.TextJoiner;
import app.relay.support.RelayHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Holds decoded bitmaps and must be closed. render and close are both synchronized, so a frame
 * never draws while close is recycling the bitmaps.
 */
public final class VideoRenderer implements AutoCloseable {
    public final VideoRecord snapshot;
    public final String template;
    public final int durationSeconds;
    public final boolean gpsMode;
    /**
     * Route positions scaled so that the larger of the two spans fits 0..1 around a centre of 0.5.
     * There is one entry per snapshot route point, in the same order, and the list is empty when
     * the route has no points.
     */
    public final List<PointD> points;
    /**
     * Segment id of each route point, indexed like points; consecutive points with different ids
     * are never joined by a line.
     */
    public final int[] segmentIds;
    /**
     * Ascending subset of point indices used to draw both the map path and the elevation chart; it
     * is empty unless the template is "book".
     */
    public final int[] drawIndices;
    public final List<String> deviceNames;
    /**
     * Taken over finite elevations only; when a route has none, this stays at positive infinity
     * and the maximum stays at negative infinity.
     */
    public final double minElevation;
    public final double maxElevation;
    public final boolean showElevation;
    /**
     * Bitmaps for at most the first four photos; entry i belongs to snapshot.photos entry i, and
     * the list stays empty for the "flash" template.
     */
    public final ArrayList<Bitmap> photoBitmaps = new ArrayList<>();
    /**
     * Shared by every draw helper and changed on each call, so it is only usable under the render
     * lock.
     */
    public final android.graphics.Paint paint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG | android.graphics.Paint.FILTER_BITMAP_FLAG);
    /**
     * Reused as the map clip shape, the map route and each chart polyline; every builder rewinds
     * it first.
     */
    public final android.graphics.Path routePath = new android.graphics.Path();
    /**
     * Holds the closed area under a highlighted chart run, built from a copy of routePath.
     */
    public final android.graphics.Path strokePath = new android.graphics.Path();
    public Bitmap snapshotBitmap;
    public Bitmap mapBitmap;
    public boolean closed;

    /**
     * Rejects a bad template or duration before any other work. The duration of 8 or 15 seconds
     * later caps the elapsed time in render.
     */
    public VideoRenderer(VideoRecord snapshot, String template, int durationSeconds, BindingSupport mapImage, u_2 disclosure, String sportEra) {
        if (!"book".equals(template) && !"flash".equals(template) && !"photos".equals(template)) throw new IllegalArgumentException("unknown video template");
        if (durationSeconds != 8 && durationSeconds != 15) throw new IllegalArgumentException("video duration must be 8 or 15 seconds");
        AppUtils.checkLocationSource(sportEra);
        AppUtils.checkMapSource(sportEra);
        if (mapImage != null) throw new IllegalArgumentException("Overseas video exports do not accept external map images");
        gpsMode = AppUtils.isBookMapPair(template, "gps");
        if (snapshot == null) throw new IllegalArgumentException("missing video snapshot");
        if ("book".equals(template) && !snapshot.hasSegmentBreak()) throw new IllegalArgumentException("路书重演需要可分享轨迹");
        if ("photos".equals(template) && snapshot.photos.isEmpty()) throw new IllegalArgumentException("照片集锦需要本场照片");
        if (gpsMode && mapImage == null) throw new IllegalArgumentException("请先加载本次轨迹的真实地图");
        if ("book".equals(template) && !gpsMode && mapImage != null) throw new IllegalArgumentException("GPS轨迹背景不使用真实地图");
        this.snapshot = snapshot;
        this.template = template;
        this.durationSeconds = durationSeconds;
        // Names keep the order of defaultDisclosure.b and stay only when the selected list
        // contains them, so a passed disclosure can drop names but cannot add or reorder them.
        u_2 defaultDisclosure = u_2.B(snapshot.mapStyle, null);
        List<String> selected = disclosure == null ? defaultDisclosure.Q() : disclosure.Q();
        ArrayList<String> names = new ArrayList<>();
        for (String name : (List<String>) defaultDisclosure.b) if (selected.contains(name)) names.add(name);
        deviceNames = Collections.unmodifiableList(names);
        ArrayList<double[]> lonLat = new ArrayList<>();
        List<RoutePoint> routePoints = snapshot.points;
        segmentIds = new int[routePoints.size()];
        double[] elevations = new double[routePoints.size()];
        double low = Double.POSITIVE_INFINITY;
        double high = Double.NEGATIVE_INFINITY;
        for (int i = 0; i < routePoints.size(); i++) {
            RoutePoint point = routePoints.get(i);
            // Latitude goes in slot 0 and longitude in slot 1, the order that normalizeRoute
            // reads.
            lonLat.add(new double[]{point.latitude, point.longitude});
            segmentIds[i] = point.segmentId;
            // A missing elevation becomes NaN so that createDrawIndices can find gaps with
            // isFinite.
            elevations[i] = point.elevation == null ? Double.NaN : point.elevation;
            if (point.elevation != null && Double.isFinite(point.elevation)) {
                low = Math.min(low, point.elevation);
                high = Math.max(high, point.elevation);
            }
        }
        if (gpsMode) {
            ArrayList<PointD> projected = new ArrayList<>(lonLat.size());
            // Unreachable: GPS mode is rejected above without a map image
            if (!lonLat.isEmpty()) throw new NullPointerException();
            this.points = Collections.unmodifiableList(projected);
        } else {
            this.points = normalizeRoute(lonLat);
        }
        // Each photo with a valid ratio maps to a point index; these anchors are passed on so that
        // those points are always kept for drawing.
        ArrayList<Integer> anchors = new ArrayList<>();
        for (VideoPhoto photo : snapshot.photos) {
            int index = findPointIndex(photo);
            if (index >= 0) anchors.add(index);
        }
        int[] anchorArray = new int[anchors.size()];
        for (int i = 0; i < anchorArray.length; i++) anchorArray[i] = anchors.get(i);
        drawIndices = "book".equals(template) ? createDrawIndices(segmentIds, elevations, anchorArray) : new int[0];
        minElevation = low;
        maxElevation = high;
        // Needs the snapshot's span flag and a range of at least 1 m. This keeps the chart divisor
        // maxElevation - minElevation at 1 or more, and a route with no finite elevation fails the
        // test because negative infinity minus positive infinity is below 1.
        showElevation = snapshot.hasElevationSpan() && maxElevation - minElevation >= 1;
        try {
            // The brand image is decoded from a clone of the snapshot bytes.
            byte[] brand = snapshot.brandImage == null ? null : snapshot.brandImage.clone();
            if (brand != null) snapshotBitmap = decodeBitmap(brand);
            // Unreachable: GPS mode is rejected above without a map image
            if (gpsMode) throw new NullPointerException();
            // The flash template never draws photos, so it decodes none; the other templates
            // decode at most the first four.
            if (!"flash".equals(template)) {
                for (int i = 0; i < snapshot.photos.size() && i < 4; i++) photoBitmaps.add(decodeBitmap(snapshot.photos.get(i).imageBytes.clone()));
            }
        } catch (RuntimeException exception) {
            close();
            throw exception;
        } catch (OutOfMemoryError exception) {
            close();
            throw exception;
        }
    }

    /**
     * Progress is clamped to 0..1. A finite elapsedSeconds is clamped to 0..duration; otherwise
     * elapsed is derived from progress, so 15 s at progress .4 gives 6 s. Elapsed only drives the
     * pulsing marker in the book template.
     */
    public synchronized void render(Canvas canvas, int width, int height, double progress, double elapsedSeconds) {
        if (closed) throw new IllegalStateException("video renderer is closed");
        if (canvas == null) throw new IllegalArgumentException("missing frame canvas");
        FrameLayout2 layout = new FrameLayout2(width, height);
        double ratio = RelayHelpers.clampUnit(progress);
        double elapsed = Double.isFinite(elapsedSeconds) ? Math.max(0d, Math.min(durationSeconds, elapsedSeconds)) : durationSeconds * ratio;
        canvas.drawColor(0xff060606);
        // The restore runs in finally, so the layout transform cannot leak into later drawing on
        // the canvas even when a drawer throws.
        int save = canvas.save();
        try {
            // Everything below draws in layout units of canvasWidth by canvasHeight, which
            // FrameLayout2 maps onto the requested pixel size.
            canvas.translate((float) layout.offsetX, (float) layout.offsetY);
            canvas.scale((float) layout.scale, (float) layout.scale);
            if ("book".equals(template)) drawBookFrame(canvas, layout, ratio, elapsed);
            else if ("flash".equals(template)) drawFlashFrame(canvas, layout, ratio);
            else drawPhotoFrame(canvas, layout, ratio);
            if (ratio > .92) {
                // Fades the last 8% of the video toward black. Progress .96 gives alpha
                // (.04/.08)*140 = 70, and progress 1 gives 140.
                setFillColor(0xff060606, (int) Math.round((ratio - .92) / .08 * 140));
                canvas.drawRect(0, 0, layout.canvasWidth, layout.canvasHeight, paint);
                // Unreachable: GPS mode is rejected in the constructor
                if (gpsMode) throw new NullPointerException();
            }
            // Device names and the footer are drawn after the fade layer, so the fade never
            // darkens them.
            drawDeviceLines(canvas, layout);
            drawFittedText(canvas, "运动大师 · 本机生成", layout.canvasWidth / 2d, layout.canvasHeight - 16, 11, 0x57ffffff, true, Paint.Align.CENTER, layout.canvasWidth - 24);
            if ("book".equals(template)) {
                String removal = snapshot.hidden ? "完整轨迹 · 含起终点" : "起终点附近 500 米已隐藏";
                drawFittedText(canvas, removal, layout.canvasWidth / 2d, layout.canvasHeight - 33, 10, 0x99ffffff, false, Paint.Align.CENTER, layout.canvasWidth - 24);
            }
        } finally {
            canvas.restoreToCount(save);
        }
    }

    @Override public synchronized void close() {
        // Repeat calls do nothing. References are cleared, so a recycled bitmap is never drawn or
        // recycled again.
        if (closed) return;
        closed = true;
        for (Bitmap bitmap : photoBitmaps) bitmap.recycle();
        photoBitmaps.clear();
        if (snapshotBitmap != null) {
            snapshotBitmap.recycle();
            snapshotBitmap = null;
        }
        if (mapBitmap != null) {
            mapBitmap.recycle();
            mapBitmap = null;
        }
    }

    /**
     * The first 10% of progress shows the intro. Progress from .1 to .658 then drives the replay
     * through an ease-out cubic, and the route stays complete after that. For example, progress
     * .379 gives playRatio (.379-.1)/.558 = .5 and eased 1 - .5^3 = .875.
     */
    public void drawBookFrame(Canvas canvas, FrameLayout2 layout, double ratio, double elapsed) {
        if (ratio < .1) {
            drawIntroFrame(canvas, layout, ratio);
            return;
        }
        double playRatio = RelayHelpers.clampUnit((RelayHelpers.clampUnit(ratio) - .1) / .558);
        double remaining = 1 - playRatio;
        double eased = 1 - remaining * remaining * remaining;
        if (points == null || points.isEmpty() || segmentIds == null || segmentIds.length != points.size()) throw new IllegalArgumentException("missing public route");
        // With 101 points and eased .875, exactIndex is 87.5, so currentIndex is 87 and local is
        // .5.
        double exactIndex = RelayHelpers.clampUnit(eased) * (points.size() - 1);
        int currentIndex = Math.min(points.size() - 1, (int) Math.floor(exactIndex));
        double local = exactIndex - currentIndex;
        // The marker only moves toward the next point when both points share a segment; at a
        // segment break it stays on currentIndex.
        boolean samePath = currentIndex + 1 < points.size() && segmentIds[currentIndex] == segmentIds[currentIndex + 1];
        PointD current = points.get(currentIndex);
        if (samePath) {
            PointD next = points.get(currentIndex + 1);
            current = new PointD(TextJoiner.lerp(next.pointX, current.pointX, local, current.pointX), TextJoiner.lerp(next.pointY, current.pointY, local, current.pointY));
        }
        FrameState state = new FrameState(currentIndex, current, 11);
        // layout.titleTop and layout.dateTop serve as the left and top of the map square, and
        // layout.footerY as its side. A normalized point therefore lands at left + x*side, and the
        // frame reaches 14 units past the square on every side.
        double left = layout.titleTop;
        double top = layout.dateTop;
        double side = layout.footerY;
        RectF map = new RectF((float) left - 14, (float) top - 14, (float) (left + side + 14), (float) (top + side + 14));
        int clip = canvas.save();
        android.graphics.Path mapClip = routePath;
        // Unreachable: GPS mode is rejected in the constructor
        if (gpsMode) throw new NullPointerException();
        // routePath is borrowed for the rounded clip. clipPath applies the clip when it is called,
        // so the path can be rebuilt for the route right after.
        mapClip.rewind();
        mapClip.addRoundRect(map, 18, 18, android.graphics.Path.Direction.CW);
        canvas.clipPath(mapClip);
        if (!gpsMode) {
            setFillColor(0xff101010, 255);
            canvas.drawRect(map, paint);
        } else {
            if (mapBitmap == null || mapBitmap.isRecycled()) throw new IllegalStateException("真实地图不可用，请重新加载");
            setFillColor(0xffffffff, 255);
            canvas.drawBitmap(mapBitmap, null, map, paint);
            setFillColor(0xff060606, 55);
            canvas.drawRect(map, paint);
        }
        // The whole route is drawn faintly first, then the travelled part twice: a wide
        // translucent glow and then a 4-unit solid line on top.
        buildRoutePath(layout, points.size() - 1, null);
        setStrokeStyle(3, 0x29ffffff, 255);
        canvas.drawPath(routePath, paint);
        buildRoutePath(layout, currentIndex, state);
        setStrokeStyle(11, 0xffff5a1f, 45);
        canvas.drawPath(routePath, paint);
        setStrokeStyle(4, 0xffff5a1f, 255);
        canvas.drawPath(routePath, paint);
        PointD start = points.get(0);
        drawDot(canvas, left + start.pointX * side, top + start.pointY * side, 5, 0xe6ffffff);
        // The marker radius pulses between 4.5 and 7.5 at 6 radians per elapsed second.
        drawDot(canvas, left + current.pointX * side, top + current.pointY * side, 6 + Math.sin(elapsed * 6) * 1.5, 0xffff5a1f);
        for (int index = 0; index < snapshot.photos.size(); index++) {
            VideoPhoto photo = snapshot.photos.get(index);
            int anchorIndex = findPointIndex(photo);
            // A photo pin appears once eased reaches the photo's ratio and stays after that. Pins
            // are drawn inside the map clip.
            if (anchorIndex >= 0 && !(eased < photo.ratio)) {
                PointD anchor = points.get(anchorIndex);
                double x = left + anchor.pointX * side;
                double y = top + anchor.pointY * side;
                drawDot(canvas, x, y, 3.6, 0xffff5a1f);
                setStrokeStyle(1.4f, 0xbfffffff, 255);
                canvas.drawCircle((float) x, (float) y, 6.5f, paint);
            }
        }
        // The clip is removed before the border and the photo cards are drawn, so cards can reach
        // outside the map.
        canvas.restoreToCount(clip);
        setStrokeStyle(1, 0x1fffffff, 255);
        canvas.drawRoundRect(map, 18, 18, paint);
        // Loops only over decoded bitmaps, so at most four cards are shown; each index matches
        // snapshot.photos.
        for (int index = 0; index < photoBitmaps.size(); index++) {
            VideoPhoto photo = snapshot.photos.get(index);
            int anchorIndex = findPointIndex(photo);
            // A card shows while delta is between 0 and .22: it fades in over the first .03 and
            // out over the last .05. Delta .01 gives alpha .33, .1 gives 1, and .2 gives .4. A
            // photo at ratio exactly 1 shows only once eased reaches 1.
            double delta = RelayHelpers.clampUnit(eased) - photo.ratio;
            double alpha = !Double.isFinite(photo.ratio) || photo.ratio < 0 || photo.ratio > 1 ? 0
                    : (photo.ratio == 1 ? (RelayHelpers.clampUnit(eased) == 1 ? 1 : 0)
                    : (delta <= 0 || delta >= .22 ? 0
                    : Math.min(RelayHelpers.clampUnit(delta / .03), RelayHelpers.clampUnit((.22 - delta) / .05))));
            if (anchorIndex < 0 || alpha <= 0) continue;
            PointD anchor = points.get(anchorIndex);
            double cardWidth = 106;
            double cardHeight = 112;
            // The card is centred on the anchor and held 8 units inside the left and right edges.
            double x = Math.max(8, Math.min(layout.canvasWidth - cardWidth - 8, left + anchor.pointX * side - cardWidth / 2));
            double anchorY = top + anchor.pointY * side;
            double yBase = anchorY - 128;
            // The card goes 128 units above the anchor. If that would put it within 8 of the top,
            // it goes 16 below the anchor instead, and it is then kept off the bottom edge.
            double y = yBase < 8 ? anchorY + 16 : yBase;
            y = Math.min(layout.canvasHeight - cardHeight - 8, y);
            int photoSave = canvas.save();
            canvas.translate((float) x, (float) y);
            // The card grows from .8 to full size about its centre as alpha rises.
            float scale = (float) (.8 + alpha * .2);
            canvas.scale(scale, scale, (float) cardWidth / 2, (float) cardHeight / 2);
            setFillColor(0xfff6f3e5, (int) Math.round(255 * alpha));
            canvas.drawRoundRect(0, 0, (float) cardWidth, (float) cardHeight, 10, 10, paint);
            RectF image = new RectF(6, 6, (float) (cardWidth - 6), (float) (cardHeight - 18));
            drawBitmapCover(canvas, photoBitmaps.get(index), image, 1, 0, alpha);
            int textColor = scaleAlpha(0xff1a1a1a, (float) alpha);
            drawFittedText(canvas, photo.title, cardWidth / 2, cardHeight - 8, 9.5, textColor, true, Paint.Align.CENTER, cardWidth - 14);
            canvas.restoreToCount(photoSave);
        }
        // Unreachable: GPS mode is rejected in the constructor
        if (gpsMode) throw new NullPointerException();
        double hudTop = layout.landscape ? 128 : 42;
        // The recording label shows only until the replay is complete.
        if (eased < 1) {
            double hudLeft = layout.landscape ? 70 : 54;
            drawDot(canvas, hudLeft, hudTop - 4, 4, 0xffff5a1f);
            drawFittedText(canvas, "REC · 路书重演", hudLeft + 10, hudTop, 11, 0x99ffffff, true, Paint.Align.LEFT, 260);
        }
        // The chart uses layout.statsTop as its left edge, paceTop as its width, distanceTop as
        // its top and chartTop as its height. The maximum label sits at the top and the minimum
        // label at the bottom.
        if (showElevation) {
            double y = layout.distanceTop;
            drawFittedText(canvas, "海拔 ELEV", layout.statsTop, y - 8, 10, 0x66ffffff, true, Paint.Align.LEFT, 180);
            String maxLabel = Math.round(maxElevation) + " m";
            drawFittedText(canvas, maxLabel, layout.statsTop + layout.paceTop, y + 12, 10, 0x66ffffff, true, Paint.Align.RIGHT, 100);
            String minLabel = Math.round(minElevation) + " m";
            drawFittedText(canvas, minLabel, layout.statsTop + layout.paceTop, y + layout.chartTop, 10, 0x66ffffff, true, Paint.Align.RIGHT, 100);
            // The whole profile is drawn faintly first, then highlighted up to the marker's index.
            drawRouteRuns(canvas, layout, points.size() - 1, false);
            drawRouteRuns(canvas, layout, state.index, true);
            RoutePoint point = snapshot.points.get(state.index);
            if (point.elevation != null && Double.isFinite(point.elevation)) {
                double x = indexToX(layout, state.index);
                // Maps elevation linearly, so minElevation lands on the chart's bottom and
                // maxElevation on its top.
                double pointY = y + layout.chartTop - (point.elevation - minElevation) / (maxElevation - minElevation) * layout.chartTop;
                drawDot(canvas, x, pointY, 4.5, 0xffffffff);
                // The label's x is capped 52 units left of the chart's right edge, so long labels
                // stay inside the chart.
                drawFittedText(canvas, Math.round(point.elevation) + " m", Math.min(x + 8, layout.statsTop + layout.paceTop - 52), pointY - 6, 13, 0xffffffff, true, Paint.Align.LEFT, 100);
            }
        }
        // The shown distance counts up with eased and uses two decimals in the US locale, so it
        // always uses a dot.
        String heroDistance = Double.isFinite(snapshot.distance) && snapshot.distance >= 0 ? String.format(Locale.US, "%.2f", snapshot.distance * eased) : "—";
        drawFittedText(canvas, heroDistance, layout.mapWidth, layout.mapHeight, layout.brandSize, 0xffffffff, true, Paint.Align.CENTER, layout.landscape ? 400 : 360);
        drawFittedText(canvas, "公里 KM", layout.mapWidth, layout.mapHeight + 22, 13, 0x73ffffff, true, Paint.Align.CENTER, 280);
        String time = snapshot.startTimeMillis >= 0 ? RelayHelpers.formatClock(Math.round(snapshot.startTimeMillis * eased)) : "—";
        String pace = RelayHelpers.formatPace(snapshot.maxSpeed);
        if (layout.landscape) {
            double y = layout.mapHeight + 66;
            drawStat(canvas, 135, y, time, "时间");
            drawStat(canvas, 270, y, pace, "配速");
            String date = snapshot.dateText;
            // A date text of 10 or more characters is cut to characters 5 through 9 with dashes
            // turned into slashes; shorter text is shown as it is.
            String day = date != null && !date.isEmpty() ? (date.length() >= 10 ? date.substring(5, 10).replace('-', '/') : date) : "—";
            drawStat(canvas, 405, y, day, "日期");
            drawFittedText(canvas, snapshot.endText, 270, y + 50, 14, 0xbfffffff, false, Paint.Align.CENTER, 480);
        } else {
            drawStat(canvas, layout.mapWidth, 313.2, time, "时间");
            drawStat(canvas, layout.mapWidth, 378, pace, "配速");
            drawStat(canvas, layout.mapWidth, 442.8, snapshot.dateText, "日期");
            drawFittedText(canvas, snapshot.endText, layout.mapWidth, 494, 13, 0xbfffffff, false, Paint.Align.CENTER, 430);
        }
    }

    public void drawIntroFrame(Canvas canvas, FrameLayout2 layout, double ratio) {
        // Fades in over the first 4% of the ratio it is given. In the book template the intro runs
        // until .1, so it is fully opaque from .04 on.
        float opacity = (float) RelayHelpers.clampUnit(ratio / .04);
        double centerX = layout.canvasWidth / 2d;
        double centerY = layout.canvasHeight * .42;
        if (snapshotBitmap != null) {
            setFillColor(0xffffffff, Math.round(255 * opacity));
            canvas.drawBitmap(snapshotBitmap, null, new RectF((float) centerX - 28, (float) centerY - 28, (float) centerX + 28, (float) centerY + 28), paint);
        }
        drawFittedText(canvas, "运动大师", centerX, centerY + 52, 21, scaleAlpha(0xffffffff, opacity), true, Paint.Align.CENTER, layout.canvasWidth - 40);
        drawFittedText(canvas, "SPORT MASTER", centerX, centerY + 70, 10, scaleAlpha(0x73ffffff, opacity), true, Paint.Align.CENTER, layout.canvasWidth - 40);
    }

    /**
     * Only called for the photos template, where the constructor has decoded at least one bitmap.
     */
    public void drawPhotoFrame(Canvas canvas, FrameLayout2 layout, double ratio) {
        int index = RelayHelpers.pickPhotoIndex(photoBitmaps.size(), ratio);
        int totalBlocks = photoBitmaps.size();
        // Gives the position within the current photo's share of the timeline. For four photos at
        // progress .6, if the picked index is 2, blockRatio is 2.4 - 2 = .4.
        double blockRatio = RelayHelpers.clampUnit(RelayHelpers.clampUnit(ratio) * totalBlocks - RelayHelpers.pickPhotoIndex(totalBlocks, ratio));
        RectF cover = new RectF(0, 0, layout.canvasWidth, layout.canvasHeight);
        // During the first third of a block, the previous photo is drawn at its end state, zoom
        // 1.14 and drift 14. The new photo fades in over it from zoom 1.06 with no drift, so the
        // cross-fade starts from the same framing.
        if (index > 0 && blockRatio < 1.0 / 3.0) drawBitmapCover(canvas, photoBitmaps.get(index - 1), cover, 1.14, 14, 1);
        drawBitmapCover(canvas, photoBitmaps.get(index), cover, 1.06 + blockRatio * .08, 14 * blockRatio, index == 0 ? 1 : Math.min(1, blockRatio * 3));
        // The dark panel grows taller with each extra row of device names.
        double overlayTop = layout.canvasHeight - 128 - layout.deviceRowHeight(deviceNames.size());
        setFillColor(0xff060606, 184);
        canvas.drawRect(0, (float) overlayTop, layout.canvasWidth, layout.canvasHeight, paint);
        setFillColor(0xffff5a1f, 255);
        double remaining = 1 - RelayHelpers.clampUnit(ratio);
        // The progress bar fills the width along an ease-out cubic of the overall progress.
        double progressWidth = (1 - remaining * remaining * remaining) * layout.canvasWidth;
        canvas.drawRect(0, (float) overlayTop, (float) progressWidth, (float) overlayTop + 2, paint);
        drawFittedText(canvas, formatKm() + " km", 22, layout.canvasHeight - 74 - layout.deviceRowHeight(deviceNames.size()), 30, 0xffffffff, true, Paint.Align.LEFT, layout.canvasWidth - 44);
        drawFittedText(canvas, snapshot.sportType + " · " + RelayHelpers.formatClock(snapshot.startTimeMillis) + " · " + snapshot.dateText, 22, layout.canvasHeight - 46 - layout.deviceRowHeight(deviceNames.size()), 13, 0x8cffffff, true, Paint.Align.LEFT, layout.canvasWidth - 120);
        drawFittedText(canvas, (index + 1) + " / " + photoBitmaps.size(), layout.canvasWidth - 22, layout.canvasHeight - 46 - layout.deviceRowHeight(deviceNames.size()), 11, 0x66ffffff, true, Paint.Align.RIGHT, 90);
    }

    public void drawFlashFrame(Canvas canvas, FrameLayout2 layout, double ratio) {
        double activeRatio = RelayHelpers.clampUnit(ratio);
        // Before progress .08 the intro plays, with its ratio sped up by 1.4. After that a new
        // card starts every .18, capped at the fifth: progress .5 gives floor(.42/.18) = 2.
        int step = activeRatio < .08 ? -1 : Math.min(4, (int) Math.floor((activeRatio - .08) / .18));
        if (step < 0) {
            drawIntroFrame(canvas, layout, ratio * 1.4);
            return;
        }
        String[] values = {formatKm(), RelayHelpers.formatClock(snapshot.startTimeMillis), RelayHelpers.formatPace(snapshot.maxSpeed), snapshot.sportType, "SPORT MASTER"};
        String[] labels = {"公里 KM", "时长 TIME", "平均配速 /KM", "运动类型", "完成者"};
        double localRatio = RelayHelpers.clampUnit(ratio);
        step = localRatio < .08 ? -1 : Math.min(4, (int) Math.floor((localRatio - .08) / .18));
        // Each card ramps in over its first .08. At progress .5 the card started at .44, so
        // stepProgress is .75.
        double stepProgress = step < 0 ? 0 : RelayHelpers.clampUnit((RelayHelpers.clampUnit(ratio) - (.08 + step * .18)) / .08);
        double remaining = 1 - RelayHelpers.clampUnit(stepProgress);
        // The text drops in from 34 units below its rest line at 44% height, by the cube of the
        // remaining progress.
        double baseline = (1 - (1 - remaining * remaining * remaining)) * 34 + layout.canvasHeight * .44;
        drawFittedText(canvas, labels[step], layout.canvasWidth / 2d, baseline - 66, 11, scaleAlpha(0xffff5a1f, (float) stepProgress), true, Paint.Align.CENTER, layout.canvasWidth - 44);
        String value = values[step] != null && !values[step].isEmpty() ? values[step] : "—";
        // Values longer than six characters use the smaller font so they fit.
        drawFittedText(canvas, value, layout.canvasWidth / 2d, baseline + 16, value.length() > 6 ? 56 : 84, scaleAlpha(0xffffffff, (float) stepProgress), true, Paint.Align.CENTER, layout.canvasWidth - 56);
        setStrokeStyle(1, 0x1fffffff, (int) Math.round(stepProgress * 255));
        canvas.drawLine((float) layout.canvasWidth * .3f, (float) baseline + 44, (float) layout.canvasWidth * .7f, (float) baseline + 44, paint);
        // The dots up to the current card are large and orange.
        for (int dot = 0; dot < 5; dot++) drawDot(canvas, layout.canvasWidth / 2d + (dot - 2) * 16, layout.canvasHeight * .8, dot <= step ? 4 : 3, dot <= step ? 0xffff5a1f : 0x2effffff);
    }

    public void drawDeviceLines(Canvas canvas, FrameLayout2 layout) {
        if (deviceNames.isEmpty()) return;
        // Names are paired two per line, so five names make three lines with the last one alone.
        int lines = (deviceNames.size() + 1) / 2;
        double center = layout.landscape ? layout.canvasWidth / 2d : layout.mapWidth;
        if (!layout.landscape && "photos".equals(template)) {
            setFillColor(0xff060606, 184);
            canvas.drawRoundRect((float) center - 225, 10, (float) center + 225, 34 + (lines - 1) * 15, 6, 6, paint);
        }
        for (int line = 0; line < lines; line++) {
            String text = deviceNames.get(line * 2) + (line * 2 + 1 < deviceNames.size() ? " · " + deviceNames.get(line * 2 + 1) : "");
            int count = deviceNames.size();
            // These checks hold the count to at most six names, and so at most three lines.
            if (count < 0 || count > 6) throw new IllegalArgumentException("invalid device count");
            if (line < 0 || line >= (count + 1) / 2) throw new IllegalArgumentException("invalid device line");
            // Landscape stacks lines upward so the last line sits 55 above the bottom; portrait
            // stacks them down from 28.
            double y = layout.landscape ? layout.canvasHeight - 55 - (lines - 1 - line) * 15 : 28 + line * 15;
            drawFittedText(canvas, text, center, y, 12, 0xccffffff, false, Paint.Align.CENTER, layout.landscape ? layout.canvasWidth - 40 : 430);
        }
    }

    public void drawRouteRuns(Canvas canvas, FrameLayout2 layout, int currentIndex, boolean highlight) {
        int previous = -1;
        int runStart = -1;
        for (int position = 0; position <= drawIndices.length; position++) {
            int index = position < drawIndices.length ? drawIndices[position] : currentIndex + 1;
            boolean past = index > currentIndex;
            // If the previous kept index is already currentIndex, segment becomes currentIndex+1
            // instead. That has no point, which closes the last run.
            int segment = past && previous < currentIndex ? currentIndex : (past ? currentIndex + 1 : index);
            RoutePoint point = segment <= currentIndex ? snapshot.points.get(segment) : null;
            boolean valid = point != null && point.elevation != null && Double.isFinite(point.elevation);
            boolean sameSegment = valid && previous >= 0 && segmentIds[segment] == segmentIds[previous];
            if (!valid || !sameSegment) {
                drawPolyline(canvas, layout, runStart, previous, highlight);
                runStart = valid ? segment : -1;
            } else if (runStart < 0) runStart = segment;
            if (past) {
                drawPolyline(canvas, layout, runStart, valid ? segment : segment - 1, highlight);
                return;
            }
            previous = segment;
        }
    }

    /**
     * Draws kept indices from start through end. The first kept index past end is pulled back to
     * end, so the line stops exactly there, and a repeated index stops the walk.
     */
    public void drawPolyline(Canvas canvas, FrameLayout2 layout, int start, int end, boolean highlight) {
        if (start < 0 || end <= start) return;
        routePath.rewind();
        int previous = -1;
        for (int position = 0; position <= drawIndices.length; position++) {
            int index = position < drawIndices.length ? drawIndices[position] : end;
            if (index < start) continue;
            if (index > end) index = end;
            if (index == previous) break;
            float x = (float) indexToX(layout, index);
            float y = (float) (layout.distanceTop + layout.chartTop - (snapshot.points.get(index).elevation - minElevation) / (maxElevation - minElevation) * layout.chartTop);
            if (previous < 0) routePath.moveTo(x, y);
            else routePath.lineTo(x, y);
            if (index == end) break;
            previous = index;
        }
        // The area under the run is filled first, so the stroke drawn afterwards stays on top of
        // it.
        if (highlight) {
            strokePath.set(routePath);
            strokePath.lineTo((float) indexToX(layout, end), (float) (layout.distanceTop + layout.chartTop));
            strokePath.lineTo((float) indexToX(layout, start), (float) (layout.distanceTop + layout.chartTop));
            strokePath.close();
            setFillColor(0xffff5a1f, 51);
            canvas.drawPath(strokePath, paint);
        }
        setStrokeStyle(highlight ? 2 : 1.5f, highlight ? 0xffff5a1f : 0x21ffffff, 255);
        canvas.drawPath(routePath, paint);
    }

    /**
     * Lifts the pen wherever the segment id changes between kept points. When a state is given,
     * the marker point is added and is joined only if it shares a segment with the last kept
     * point.
     */
    public void buildRoutePath(FrameLayout2 layout, int currentIndex, FrameState state) {
        routePath.rewind();
        int previous = -1;
        for (int index : drawIndices) {
            if (index > currentIndex) break;
            PointD point = points.get(index);
            float x = (float) (layout.titleTop + point.pointX * layout.footerY);
            float y = (float) (layout.dateTop + point.pointY * layout.footerY);
            if (previous < 0 || segmentIds[index] != segmentIds[previous]) routePath.moveTo(x, y);
            else routePath.lineTo(x, y);
            previous = index;
        }
        if (state != null) {
            PointD point = (PointD) state.target;
            float x = (float) (layout.titleTop + point.pointX * layout.footerY);
            float y = (float) (layout.dateTop + point.pointY * layout.footerY);
            if (previous < 0 || segmentIds[previous] != segmentIds[state.index]) routePath.moveTo(x, y);
            else routePath.lineTo(x, y);
        }
    }

    public double indexToX(FrameLayout2 layout, int index) {
        // Spreads point indices evenly across the chart width, so the last index lands on the
        // right edge.
        return layout.statsTop + (double) index / (points.size() - 1) * layout.paceTop;
    }

    /**
     * Returns -1 for a non-finite ratio, a ratio outside 0..1, or an empty route. Otherwise it
     * rounds: ratio .333 on 101 points gives 33.
     */
    public int findPointIndex(VideoPhoto photo) {
        if (!Double.isFinite(photo.ratio) || photo.ratio < 0 || photo.ratio > 1 || points.isEmpty()) return -1;
        return (int) Math.round(photo.ratio * (points.size() - 1));
    }

    public void drawStat(Canvas canvas, double x, double y, String value, String label) {
        drawFittedText(canvas, value, x, y, 19, 0xffffffff, true, Paint.Align.CENTER, 200);
        drawFittedText(canvas, label, x, y + 18, 10.5, 0x6bffffff, true, Paint.Align.CENTER, 160);
    }

    public void drawDot(Canvas canvas, double x, double y, double radius, int color) {
        setFillColor(color, 255);
        canvas.drawCircle((float) x, (float) y, (float) radius, paint);
    }

    public void drawBitmapCover(Canvas canvas, Bitmap bitmap, RectF bounds, double scale, double horizontalDrift, double opacity) {
        int save = canvas.save();
        canvas.clipRect(bounds);
        // Uses the larger of the two fit factors so the image covers the bounds, then applies the
        // extra scale. A 1024x768 bitmap in 540x960 bounds gives max(.53, 1.25) * 1.06 = 1.325.
        double cover = Math.max(bounds.width() / bitmap.getWidth(), bounds.height() / bitmap.getHeight()) * scale;
        float width = (float) (bitmap.getWidth() * cover);
        float height = (float) (bitmap.getHeight() * cover);
        float drift = (float) horizontalDrift;
        // A positive drift moves the image left; the clip hides any overflow.
        RectF target = new RectF(bounds.centerX() - width / 2 - drift, bounds.centerY() - height / 2, bounds.centerX() + width / 2 - drift, bounds.centerY() + height / 2);
        setFillColor(0xffffffff, (int) Math.round(255 * RelayHelpers.clampUnit(opacity)));
        canvas.drawBitmap(bitmap, null, target, paint);
        canvas.restoreToCount(save);
    }

    public void drawFittedText(Canvas canvas, String text, double x, double y, double size, int color, boolean bold, Paint.Align align, double maxWidth) {
        setFillColor(color, 255);
        paint.setTextSize((float) size);
        paint.setTextAlign(align);
        paint.setTypeface(Typeface.create("sans-serif", bold ? Typeface.BOLD : Typeface.NORMAL));
        String value = text == null || text.isEmpty() ? "—" : text;
        while (value.length() > 1 && paint.measureText(value) > maxWidth) value = value.substring(0, value.offsetByCodePoints(0, value.codePointCount(0, value.length()) - 1));
        canvas.drawText(value, (float) x, (float) y, paint);
    }

    public void setFillColor(int color, int alpha) {
        paint.setStyle(android.graphics.Paint.Style.FILL);
        paint.setColor(color);
        // setColor also sets the alpha, so the alpha is set afterwards as the colour's own alpha
        // scaled by alpha/255: colour alpha 0x99 (153) with 184 gives 110.
        paint.setAlpha(Math.max(0, Math.min(255, (color >>> 24) * alpha / 255)));
    }

    public void setStrokeStyle(float width, int color, int alpha) {
        setFillColor(color, alpha);
        // The style must be set after setFillColor, which resets it to FILL.
        paint.setStyle(android.graphics.Paint.Style.STROKE);
        paint.setStrokeWidth(width);
        paint.setStrokeCap(android.graphics.Paint.Cap.ROUND);
        paint.setStrokeJoin(android.graphics.Paint.Join.ROUND);
    }

    public String formatKm() { return Double.isFinite(snapshot.distance) && snapshot.distance >= 0 ? String.format(Locale.US, "%.2f", snapshot.distance) : "—"; }
    /**
     * Multiplies the alpha byte by a 0..1 factor and keeps the RGB: 0x73 (115) at .5 rounds to 58.
     */
    public static int scaleAlpha(int color, float alpha) { return (Math.max(0, Math.min(255, Math.round((color >>> 24) * alpha))) << 24) | (color & 0x00ffffff); }

    public static Bitmap decodeBitmap(byte[] data) {
        // Rejects empty input and input over 4 MiB. The first decode pass reads only the
        // dimensions, which are then bounded before any pixels are decoded.
        if (data.length == 0 || data.length > 4194304) throw new IllegalArgumentException("分享照片无法读取");
        android.graphics.BitmapFactory.Options bounds = new android.graphics.BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        android.graphics.BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0 || bounds.outWidth > 16000 || bounds.outHeight > 16000 || (long) bounds.outWidth * bounds.outHeight > 80_000_000L) throw new IllegalArgumentException("分享照片尺寸无效");
        android.graphics.BitmapFactory.Options options = new android.graphics.BitmapFactory.Options();
        options.inSampleSize = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > 1024) options.inSampleSize *= 2;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap bitmap = android.graphics.BitmapFactory.decodeByteArray(data, 0, data.length, options);
        if (bitmap == null || bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0) throw new IllegalArgumentException("分享照片无法解码");
        return bitmap;
    }

    /**
     * Projects latitude and longitude to a flat plane and scales it into a unit square centred on
     * .5, with y flipped so north points up.
     */
    private List<PointD> normalizeRoute(ArrayList<double[]> source) {
        if (source.isEmpty()) return Collections.emptyList();
        double minLat = 90, maxLat = -90;
        for (double[] point : source) {
            if (point == null || point.length < 2 || !Double.isFinite(point[0]) || !Double.isFinite(point[1])
                    || Math.abs(point[0]) > 90 || Math.abs(point[1]) > 180) throw new IllegalArgumentException("invalid public point");
            minLat = Math.min(minLat, point[0]);
            maxLat = Math.max(maxLat, point[0]);
        }
        double originLon = source.get(0)[1];
        double centerLat = (minLat + maxLat) / 2;
        // Longitude is shrunk by the cosine of the centre latitude; the 1e-6 floor keeps the scale
        // above zero near the poles.
        double lonScale = Math.max(1e-6, Math.cos(Math.toRadians(centerLat)));
        double minX = Double.POSITIVE_INFINITY, maxX = Double.NEGATIVE_INFINITY;
        for (double[] point : source) {
            // Longitude is taken relative to the first point and wrapped into -180..180, so a
            // route across the 180° line stays continuous: origin 179 and point -179 give 2.
            double longitude = (((point[1] - originLon + 180) % 360 + 360) % 360) - 180;
            double x = longitude * lonScale;
            minX = Math.min(minX, x);
            maxX = Math.max(maxX, x);
        }
        // The larger span scales both axes, which keeps the shape's proportions. The 1e-6 floor
        // makes a single point or a route with no extent land at (.5, .5) without dividing by
        // zero.
        double span = Math.max(1e-6, Math.max(maxX - minX, maxLat - minLat));
        double centerX = (minX + maxX) / 2;
        ArrayList<PointD> normalized = new ArrayList<>(source.size());
        for (double[] point : source) {
            double longitude = (((point[1] - originLon + 180) % 360 + 360) % 360) - 180;
            double x = longitude * lonScale;
            normalized.add(new PointD(.5 + (x - centerX) / span, .5 - (point[0] - centerLat) / span));
        }
        return Collections.unmodifiableList(normalized);
    }

    /**
     * Always keeps the first and last points and every step-th point, where step = ceil(n/2048),
     * so 5000 points give step 3. It also keeps both sides of each segment change and of each
     * elevation gap, the first lowest and highest points, and every photo anchor. It throws if
     * more than 8192 indices remain, and returns them in ascending order.
     */
    private int[] createDrawIndices(int[] segments, double[] elevations, int[] mustKeep) {
        if (segments == null || segments.length != elevations.length) throw new IllegalArgumentException("invalid drawing budget");
        if (segments.length == 0) return new int[0];
        boolean[] keep = new boolean[segments.length];
        keep[0] = true;
        keep[segments.length - 1] = true;
        int step = Math.max(1, (int) Math.ceil(segments.length / 2048d));
        int low = -1, high = -1;
        for (int index = 0; index < segments.length; index++) {
            if (index % step == 0) keep[index] = true;
            if (index > 0 && (segments[index] != segments[index - 1] || Double.isFinite(elevations[index]) != Double.isFinite(elevations[index - 1]))) {
                keep[index - 1] = true;
                keep[index] = true;
            }
            if (Double.isFinite(elevations[index])) {
                if (low < 0 || elevations[index] < elevations[low]) low = index;
                if (high < 0 || elevations[index] > elevations[high]) high = index;
            }
        }
        if (low >= 0) {
            keep[low] = true;
            keep[high] = true;
        }
        for (int index : mustKeep) {
            if (index < 0 || index >= keep.length) throw new IllegalArgumentException("invalid photo anchor");
            keep[index] = true;
        }
        int count = 0;
        for (boolean value : keep) if (value) count++;
        if (count > 8192) throw new IllegalArgumentException("轨迹分段过多，请选择数据速览");
        int[] result = new int[count];
        int position = 0;
        for (int index = 0; index < keep.length; index++) if (keep[index]) result[position++] = index;
        return result;
    }
}
