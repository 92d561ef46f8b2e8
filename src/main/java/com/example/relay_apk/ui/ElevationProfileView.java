/*
 * Draws a route's elevation profile: a header with the elevation range, then one polyline through
 * every point that has a finite elevation. If the route has fewer than two such points or no
 * positive length, only a notice is drawn. Horizontal position comes from distance travelled along
 * the route divided by the route's length, and vertical position comes from where the elevation
 * falls between the minimum and maximum.
 */
package com.example.relay_apk.ui;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import app.i18n.LanguageStrings;
import app.i18n.LanguageText;
import app.route.Route;
import app.route.RoutePoint;

import java.util.List;
import java.util.Locale;

public final class ElevationProfileView extends View {
    public Route profile; public final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG);
    public ElevationProfileView(RouteNavigationActivity a){super(a);setContentDescription(LanguageStrings.localize(LanguageText.app,"\u8def\u7ebf\u6d77\u62d4\u5256\u9762"));}
    /**
     * Nothing is drawn until profile is set. The first pass over the points finds the minimum and
     * maximum finite elevation and counts how many points have one.
     */
    @Override public final void onDraw(Canvas canvas){super.onDraw(canvas);Route route=profile; if(route==null)return; double length=route.computeLength(); double min=Double.POSITIVE_INFINITY,max=Double.NEGATIVE_INFINITY;int known=0; for(RoutePoint p:(List<RoutePoint>)profile.points) if(Double.isFinite(p.elevation)){min=Math.min(min,p.elevation);max=Math.max(max,p.elevation);known++;}
        paint.setColor(0xffcccccc);paint.setTextSize(13f*getResources().getDisplayMetrics().scaledDensity); if(known<2||length<=0){canvas.drawText(LanguageStrings.localize(LanguageText.app,"路线未提供可靠海拔剖面"),8,30,paint);return;} canvas.drawText(String.format(Locale.CHINA,LanguageStrings.localize(LanguageText.app,"文件海拔 %.0f—%.0f m"),min,max),8,25,paint);
        // Distance accumulates only between consecutive points in the same segmentIndex, so gaps
        // between segments add no length. The pen lifts at each segment change and at each point
        // with no elevation. Width has 8 px margins on each side, and height reserves 45 px for
        // the header. Math.max(1.0, max-min) avoids dividing by zero on a flat route. With a width
        // of 216, a point halfway along sits at x=108.
        Path path=new Path(); double distance=0;RoutePoint previous=null; boolean segment=false; for(RoutePoint p:(List<RoutePoint>)profile.points){ if(previous==null||previous.segmentIndex!=p.segmentIndex){segment=false;} else distance+=Route.distanceMeters(previous.latitude,previous.longitude,p.latitude,p.longitude); if(Double.isFinite(p.elevation)){float x=8+(float)(distance/length)*(getWidth()-16);float y=getHeight()-8-(float)((p.elevation-min)/Math.max(1.0,max-min))*(getHeight()-45);if(segment)path.lineTo(x,y);else path.moveTo(x,y);segment=true;}else segment=false;previous=p;}
        paint.setColor(Color.rgb(255,150,55));paint.setStrokeWidth(3);paint.setStyle(Paint.Style.STROKE);canvas.drawPath(path,paint);paint.setStyle(Paint.Style.FILL);
    }
}
