/*
 * Holds either the look of one calendar item (fill, text and stroke colours, stroke width, corner
 * shape and insets) or a training calendar of workouts, keeping both in the same six Object
 * fields; the constructor used decides which. fromStyleResource reads a style resource into the
 * look, and apply turns that look into an inset ripple background on a TextView. filterByType
 * works on the calendar form: it reads the workout list back out of strokeColor and builds a new
 * calendar with only the matching slots. The calendar names alias the same values, and the style
 * constructor leaves them null or zero.
 */
package app.plan;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.RippleDrawable;
import android.widget.TextView;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.relay.support.RelayHelpers;
import app.workout.ActivityTypes;
import com.google.android.material.R;
import com.google.android.material.resources.MaterialResources;
import com.google.android.material.shape.MaterialShapeDrawable;
import com.google.android.material.shape.ShapeAppearanceModel;

public final class CalendarItemStyle {

  /**
   * After the first constructor these hold style values and after the second calendar values; each
   * reader casts to its own form, so apply on a calendar or filterByType on a style throws
   * ClassCastException.
   */
  public final Object shapeModel;
  public final Object insets;
  public final Object textColor;
  public final Object fillColor;
  public final Object strokeColor;

  public final int strokeWidth;

  /** The training calendar under the names the schedule screens read it by (null without one). */
  public final Object startDate;
  public final int days;
  public final Object timezone;
  public final String memoryStatus;
  public final Object slots;
  public final List<String> hints;

  public CalendarItemStyle(
      ColorStateList fillColor,
      ColorStateList textColor,
      ColorStateList strokeColor,
      int strokeWidth,
      ShapeAppearanceModel shapeModel,
      Rect insets) {
    RelayHelpers.checkNonNegative(insets.left);
    RelayHelpers.checkNonNegative(insets.top);
    RelayHelpers.checkNonNegative(insets.right);
    RelayHelpers.checkNonNegative(insets.bottom);
    // The Rect is stored by reference, not copied.
    this.insets = insets;
    this.textColor = textColor;
    this.fillColor = fillColor;
    this.strokeColor = strokeColor;
    this.strokeWidth = strokeWidth;
    this.shapeModel = shapeModel;
    this.startDate = this.timezone = this.slots = null;
    this.days = 0;
    this.memoryStatus = null;
    this.hints = null;
  }

  public CalendarItemStyle(
      LocalDate startDate,
      int count,
      String title,
      String description,
      ArrayList workouts,
      List extras) {
    // Calendar values also fill the style-named fields so that filterByType can cast them back
    // when it builds its copy.
    this.insets = startDate;
    this.strokeWidth = count;
    this.textColor = title;
    this.fillColor = description;
    // Both lists are wrapped read-only, and slots and hints point at these same wrappers.
    this.strokeColor = Collections.unmodifiableList(workouts);
    this.shapeModel = Collections.unmodifiableList(extras);
    this.startDate = startDate;
    this.days = count;
    this.timezone = title;
    this.memoryStatus = description;
    this.slots = this.strokeColor;
    this.hints = (List<String>) this.shapeModel;
  }

  /** Reads the insets, colors, stroke width and shape of a calendar item from a style resource. */
  public static CalendarItemStyle fromStyleResource(Context context, int styleResId) {
    // A zero id is rejected before any attribute is read.
    RelayHelpers.checkArgument(
        "Cannot create a CalendarItemStyle with a styleResId of 0", styleResId != 0);
    TypedArray a =
        context.obtainStyledAttributes(
            styleResId, R.styleable.MaterialCalendarItem);
    int insetStartPx = a.getDimensionPixelOffset(0, 0);
    int insetTopPx = a.getDimensionPixelOffset(2, 0);
    int insetEndPx = a.getDimensionPixelOffset(1, 0);
    int insetBottomPx = a.getDimensionPixelOffset(3, 0);
    // Start and end go straight into left and right, and any inset the style leaves out reads as
    // 0.
    Rect insets = new Rect(insetStartPx, insetTopPx, insetEndPx, insetBottomPx);
    ColorStateList itemColor =
        MaterialResources.getColorStateList(context, a, 4);
    ColorStateList textColor =
        MaterialResources.getColorStateList(context, a, 9);
    ColorStateList strokeColor =
        MaterialResources.getColorStateList(context, a, 7);
    int strokeWidth = a.getDimensionPixelSize(8, 0);
    ShapeAppearanceModel shapeModel =
        ShapeAppearanceModel.builder(
                context,
                a.getResourceId(5, 0),
                a.getResourceId(6, 0))
            .build();
    // Recycled after the last read and before the constructor runs.
    a.recycle();
    return new CalendarItemStyle(
        itemColor, textColor, strokeColor, strokeWidth, shapeModel, insets);
  }

  public CalendarItemStyle filterByType(String type, LocalDate weekStart) {
    // An unsupported sport throws before any slot is looked at.
    if (!ActivityTypes.isSupportedSport(type)) {
      throw new IllegalArgumentException("请选择跑步、骑行、徒步或越野跑训练");
    }
    ArrayList<WorkoutSlot> filtered = new ArrayList<>();
    for (WorkoutSlot slot : (List<WorkoutSlot>) this.strokeColor) {
      // A slot's sport is kept in note and must equal type exactly.
      if (type.equals(slot.note)) {
        // With weekStart on day D, slots from D through D+6 are kept and one on D+7 is dropped; a
        // null weekStart keeps every matching slot.
        if (weekStart == null
            || (!slot.day.isBefore(weekStart) && slot.day.isBefore(weekStart.plusDays(7))))
          filtered.add(slot);
      }
    }
    // Start date, day count, title, description and extras carry over unchanged, and this object
    // is left as it was.
    return new CalendarItemStyle(
        (LocalDate) insets, strokeWidth, (String) textColor, (String) fillColor, filtered, (List) shapeModel);
  }

  public void apply(TextView textView) {
    MaterialShapeDrawable dayBackground = new MaterialShapeDrawable();
    // Both drawables share one shape model: the background paints fill and stroke, and the mask
    // keeps the ripple inside the same outline.
    MaterialShapeDrawable maskDrawable = new MaterialShapeDrawable();
    ShapeAppearanceModel model = (ShapeAppearanceModel) shapeModel;
    dayBackground.setShapeAppearanceModel(model);
    maskDrawable.setShapeAppearanceModel(model);

    dayBackground.setFillColor((ColorStateList) fillColor);
    dayBackground.setStrokeWidth(strokeWidth);
    // The stroke color list takes effect for the drawable's current state.
    dayBackground.setStrokeColor((ColorStateList) strokeColor);

    ColorStateList text = (ColorStateList) textColor;
    textView.setTextColor(text);
    RippleDrawable itemBackground =
        new RippleDrawable(
            text.withAlpha(30), dayBackground, maskDrawable);

    Rect bounds = (Rect) insets;
    // The insets pad the whole ripple inside the view's bounds.
    InsetDrawable insetBackgroundDrawable =
        new InsetDrawable(
            itemBackground, bounds.left, bounds.top, bounds.right, bounds.bottom);

    textView.setBackground(insetBackgroundDrawable);
  }
}
