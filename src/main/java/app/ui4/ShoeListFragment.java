/*
 * Shows the stored running shoes as a vertical list of cards built in code, followed by an add
 * card. Each card shows the shoe's name, a badge when its id equals the stored active shoe id, a
 * brand and model line, a wear bar and a distance line. A tap on a card goes to ItemClickListener,
 * a long press to DeleteLongClickListener2, and the add card has its own listener. onCreateView
 * inflates the layout, and onViewCreated binds the views, sets the title and renders once.
 */
package app.ui4;

import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.example.relay_apk.shoes.ShoeStore$Shoe;

import java.util.ArrayList;
import java.util.Locale;

import app.achievements.AppSupport;
import app.i18n.LanguageStrings;
import app.i18n.LanguageText;
import compat.ColorResolver;

public class ShoeListFragment extends androidx.fragment.app.u_2 {

  public LinearLayout shoeContainer;
  public TextView emptyText;

  @Override
  public final void onViewCreated(View view, Bundle savedInstanceState) {
    TextView title = view.findViewById(2131231203);
    shoeContainer = view.findViewById(2131231202);
    emptyText = view.findViewById(2131231201);
    title.setText(LanguageStrings.localize(LanguageText.app, "跑鞋寿命跟踪 · 跑步后自动累加里程"));
    renderShoes();
  }


  public final int dpToPx(float dp) {
    // Rounds to the nearest pixel. At density 2.75, 14 dp is 38.5 and rounds to 39.
    return Math.round(dp * getResources().getDisplayMetrics().density);
  }

  /**
   * Rebuilds every view under shoeContainer from the shoes AppSupport loads. It must run after
   * onViewCreated has bound shoeContainer and emptyText, or those fields are null.
   */
  public final void renderShoes() {
    // Clearing first lets renderShoes run again after a change without duplicating cards.
    shoeContainer.removeAllViews();
    ArrayList<ShoeStore$Shoe> shoes = AppSupport.loadShoes(O());
    // With no shoes, only the empty text and the add card are shown.
    if (shoes.isEmpty()) {
      emptyText.setText(LanguageStrings.localize(LanguageText.app, "还没添加跑鞋\n点上方「+ 添加跑鞋」开始记录"));
      emptyText.setVisibility(View.VISIBLE);
    } else {
      emptyText.setVisibility(View.GONE);
      long activeId = AppSupport.loadActiveShoeId(O());

      for (ShoeStore$Shoe shoe : shoes) {
        // Compared by primitive equality with the stored active id. If no shoe matches, no card
        // gets the badge.
        boolean isActive = shoe.id == activeId;
        LinearLayout card = new LinearLayout(O());
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(this.dpToPx(14.0F), this.dpToPx(14.0F), this.dpToPx(14.0F), this.dpToPx(14.0F));
        card.setBackgroundResource(2131165312);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
        LayoutParams cp = new LayoutParams(-1, -2);
        cp.bottomMargin = this.dpToPx(10.0F);
        card.setLayoutParams(cp);
        card.setOnLongClickListener(new DeleteLongClickListener2(this, shoe, 0));
        card.setOnClickListener(new ItemClickListener(this, 4, shoe));
        LinearLayout nameRow = new LinearLayout(O());
        nameRow.setOrientation(LinearLayout.HORIZONTAL);
        nameRow.setGravity(Gravity.CENTER_VERTICAL);
        TextView nameTv = new TextView(O());
        nameTv.setText(shoe.name);
        nameTv.setTextSize(2, 15.0F);
        nameTv.setTypeface(null, Typeface.BOLD);
        nameTv.setTextColor(ColorResolver.resolveColor(O(), 2131034925));
        // Zero width with weight 1 lets the name take the space left beside the badge.
        nameTv.setLayoutParams(new LayoutParams(0, -2, 1.0F));
        nameRow.addView(nameTv);
        if (isActive) {
          TextView badge = new TextView(O());
          badge.setText(LanguageStrings.localize(LanguageText.app, "常用"));
          badge.setTextSize(2, 10.0F);
          badge.setTypeface(null, Typeface.BOLD);
          badge.setTextColor(ColorResolver.resolveColor(O(), 2131034137));
          badge.setPadding(this.dpToPx(8.0F), this.dpToPx(2.0F), this.dpToPx(8.0F), this.dpToPx(2.0F));
          badge.setBackgroundResource(2131165306);
          nameRow.addView(badge);
        }

        card.addView(nameRow);
        TextView brandTv = new TextView(O());
        // Brand and model are joined with a middle dot. Either one alone is shown by itself, and a
        // fixed placeholder is used when both are empty.
        StringBuilder brandText = new StringBuilder();
        if (!TextUtils.isEmpty(shoe.brand)) {
          brandText.append(shoe.brand);
        }
        if (!TextUtils.isEmpty(shoe.model)) {
          if (brandText.length() > 0) {
            brandText.append(" · ");
          }
          brandText.append(shoe.model);
        }
        if (brandText.length() == 0) {
          brandText.append("未填品牌");
        }
        brandTv.setText(brandText.toString());
        brandTv.setTextSize(2, 11.0F);
        brandTv.setTextColor(ColorResolver.resolveColor(O(), 2131034927));
        LayoutParams brandLp = new LayoutParams(-1, -2);
        brandLp.topMargin = this.dpToPx(4.0F);
        brandTv.setLayoutParams(brandLp);
        card.addView(brandTv);
        // Wear in percent of the retirement distance, capped at 100.
        double progress = shoe.retireKm > 0.0D
            ? Math.min(100.0D, shoe.currentKm / shoe.retireKm * 100.0D)
            : 0.0D;
        FrameLayout progressTrack = new FrameLayout(O());
        GradientDrawable trackBg = new GradientDrawable();
        trackBg.setColor(234881023);
        trackBg.setCornerRadius((float) this.dpToPx(4.0F));
        View trackBar = new View(O());
        trackBar.setBackground(trackBg);
        // The track view fills the frame, and the fill view is added after it so it draws on top.
        progressTrack.addView(trackBar, new FrameLayout.LayoutParams(-1, -1));
        View fillBar = new View(O());
        GradientDrawable fillBg = new GradientDrawable();
        int fillColor;
        // Example: 350 of 500 km gives 70, which falls in the middle band because the first band
        // ends below 70. 600 of 500 km is capped at 100 and takes the last band, and a retire
        // distance of 0 or less gives 0 and the first band.
        if (progress < 70.0D) {
          fillColor = -12592809;
        } else if (progress < 90.0D) {
          fillColor = -1718971;
        } else {
          fillColor = -48043;
        }
        fillBg.setColor(fillColor);
        fillBg.setCornerRadius((float) this.dpToPx(4.0F));
        fillBar.setBackground(fillBg);
        // The fill starts at zero width and 8 dp high.
        progressTrack.addView(fillBar, new FrameLayout.LayoutParams(0, this.dpToPx(8.0F)));
        LayoutParams trackLp = new LayoutParams(-1, this.dpToPx(8.0F));
        trackLp.topMargin = this.dpToPx(12.0F);
        progressTrack.setLayoutParams(trackLp);
        // Posting defers sizing until the track has been laid out. The newly created track's width
        // is still 0 at this point.
        progressTrack.post(new BarWidthTask(fillBar, progressTrack, progress));
        card.addView(progressTrack);
        TextView kmText = new TextView(O());
        // The percent is truncated by the int cast, so 350 of 500 km prints 350.0 / 500 km · 70%.
        // Without a retire distance only the current km is shown. The default locale sets the
        // decimal separator.
        String kmInfo = shoe.retireKm > 0.0D
            ? String.format(Locale.getDefault(), "%.1f / %.0f km · %d%%", shoe.currentKm, shoe.retireKm, (int) progress)
            : String.format(Locale.getDefault(), "%.1f km", shoe.currentKm);
        kmText.setText(kmInfo);
        kmText.setTextSize(2, 11.0F);
        kmText.setTextColor(ColorResolver.resolveColor(O(), 2131034927));
        kmText.setTypeface(android.graphics.Typeface.MONOSPACE);
        LayoutParams kmLp = new LayoutParams(-1, -2);
        kmLp.topMargin = this.dpToPx(6.0F);
        kmText.setLayoutParams(kmLp);
        card.addView(kmText);
        shoeContainer.addView(card);
      }
    }

    // The add card is appended after the list in every case, including when there are no shoes.
    TextView addCard = new TextView(O());
    addCard.setText(LanguageStrings.localize(LanguageText.app, "+  添加跑鞋"));
    addCard.setTextColor(ColorResolver.resolveColor(O(), 2131034137));
    addCard.setTextSize(2, 15.0F);
    addCard.setTypeface(null, Typeface.BOLD);
    addCard.setGravity(Gravity.CENTER);
    addCard.setPadding(this.dpToPx(14.0F), this.dpToPx(18.0F), this.dpToPx(14.0F), this.dpToPx(18.0F));
    GradientDrawable addBg = new GradientDrawable();
    addBg.setShape(GradientDrawable.RECTANGLE);
    addBg.setCornerRadius((float) this.dpToPx(14.0F));
    addBg.setStroke(this.dpToPx(1.0F), ColorResolver.resolveColor(O(), 2131034137));
    addBg.setColor(352078850);
    addCard.setBackground(addBg);
    LayoutParams addLp = new LayoutParams(-1, -2);
    addLp.topMargin = this.dpToPx(4.0F);
    addCard.setLayoutParams(addLp);
    addCard.setClickable(true);
    addCard.setFocusable(true);
    addCard.setOnClickListener(new com.google.android.material.datepicker.q_2(8, this));
    shoeContainer.addView(addCard);
  }


  @Override
  public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // attachToRoot is false because the fragment framework adds the returned view to the container
    // itself.
    return inflater.inflate(2131427409, container, false);
  }
}
