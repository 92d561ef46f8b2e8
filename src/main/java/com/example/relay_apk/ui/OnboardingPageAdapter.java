/*
 * RecyclerView adapter that builds onboarding pages from the activity's pageSpecs, one page per
 * spec. Binding fills a compact page layout and uses smaller sizes on short screens (under 720 dp)
 * and on the last page. The last page alone shows the permission and consent controls. Binding
 * then registers the view in the activity's pageViews under its position and asks the activity to
 * update motion. Recycling removes that registration and stops the page's motion, so no position
 * is left mapped to a recycled view.
 */
package com.example.relay_apk.ui;

import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.example.relay_apk.R;

import compat.ColorResolver;

public final class OnboardingPageAdapter
  extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
  public final OnboardingActivity activity;

  public OnboardingPageAdapter(OnboardingActivity paramOnboardingActivity)
  {
    this.activity = paramOnboardingActivity;
  }

  @Override
  public final int getItemCount()
  {
    return activity.pageSpecs.length;
  }

  @Override
  public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position)
  {
    int p = this.activity.pageSpecs.length;
    View v = viewHolder.itemView;
    // A reused holder may still be registered under its previous position. Dropping that entry
    // keeps two positions from sharing one view, and lastAnimatedPage is cleared if it named that
    // position.
    for (var i = 0; i < p; i++) {
      if (activity.pageViews.get(i) == v) {
        activity.pageViews.remove(i);
        if (activity.lastAnimatedPage == i) activity.lastAnimatedPage = -1;
      }
    }
    var item = this.activity.pageSpecs[position];
    var h = this.activity.getResources().getConfiguration().screenHeightDp;
    var page = position == p - 1;
    // Short screens and the last page use the compact sizes.
    var smb = (h < 720 || page) ? 150 : 178;
    var s = v.findViewById(R.id.onboardingSceneWrap);
    s.setVisibility(View.VISIBLE);
    s.getLayoutParams().height = Math.round(smb * this.activity.getResources().getDisplayMetrics().density);
    var ttl = (TextView) v.findViewById(R.id.onboardingTitle);
    var body = (TextView) v.findViewById(R.id.onboardingBody);
    ttl.setText(item.title); ttl.setTextSize(23f);
    body.setText(item.body); body.setTextSize((h < 720 || page) ? 12f : 13f);
    ((TextView) v.findViewById(R.id.onboardingNextGoal)).setText(item.nextGoal);
    var stepPill = (TextView) v.findViewById(R.id.onboardingStep);
    stepPill.setText("●  " + this.activity.getString(item.stepLabel));
    var pillLp = (FrameLayout.LayoutParams) stepPill.getLayoutParams();
    var pillMargin = Math.round(this.activity.getResources().getDisplayMetrics().density * 16f);
    // Only page index 2 puts the step pill at top-start with 16 dp top and left margins. Every
    // other page uses bottom-end with 16 dp right and bottom margins.
    pillLp.gravity = position == 2 ? Gravity.TOP | Gravity.START : Gravity.BOTTOM | Gravity.END;
    pillLp.leftMargin = position == 2 ? pillMargin : 0;
    pillLp.topMargin = position == 2 ? pillMargin : 0;
    pillLp.rightMargin = position == 2 ? 0 : pillMargin;
    pillLp.bottomMargin = position == 2 ? 0 : pillMargin;
    stepPill.setLayoutParams(pillLp);
    v.findViewById(R.id.onboardingPermissionWrap).setVisibility(position == p - 1 ? View.VISIBLE : View.GONE);
    var consentWrap = (LinearLayout) v.findViewById(R.id.onboardingConsentWrap);
    // Cleared on every bind so a recycled view never keeps consent controls from an earlier bind
    // of the last page.
    consentWrap.removeAllViews();
    if (position == p - 1) {
      consentWrap.setVisibility(View.VISIBLE);
      // With attachToRoot true, inflate returns consentWrap itself, so the lookups below find the
      // controls just added to it.
      var consentView = LayoutInflater.from(consentWrap.getContext()).inflate(R.layout.view_onboarding_consent, consentWrap, true);
      // The activity keeps references to the current checkbox and switch; listener kind 0 serves
      // the checkbox and kind 1 the switch.
      this.activity.shareCheckBox = consentView.findViewById(R.id.onboardingProjectConsentCheck);
      this.activity.shareCheckBox.setChecked(this.activity.medicalConsent);
      this.activity.shareCheckBox.setOnCheckedChangeListener(new CheckedListener(this, 0));
      this.activity.medicalSwitch = consentView.findViewById(R.id.onboardingGpxConsentSwitch);
      this.activity.medicalSwitch.setChecked(this.activity.shareConsent);
      this.activity.medicalSwitch.setOnCheckedChangeListener(new CheckedListener(this, 1));
    } else {
      consentWrap.setVisibility(View.GONE);
    }
    var requestRow = (View) v.findViewById(R.id.onboardingTextHighlight).getParent();
    requestRow.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
    requestRow.setMinimumHeight(Math.round(this.activity.getResources().getDisplayMetrics().density * 56f));
    // The page root is cast to ScrollView, so the compact page layout needs a ScrollView root; its
    // first child gets a top inset of 8 or 12 dp.
    var m = ((ScrollView) v).getChildAt(0);
    var n = Math.round(((h < 720 || page) ? 8 : 12) * this.activity.getResources().getDisplayMetrics().density);
    m.setPadding(m.getPaddingLeft(), n, m.getPaddingRight(), m.getPaddingBottom());
    var icon = (ImageView) v.findViewById(R.id.onboardingPageIcon);
    icon.setImageResource(item.iconRes);
    // Tint and color filter are reset because a reused view may still carry the muted filter from
    // another page; only page 0 is left unfiltered and unpadded.
    androidx.core.widget.ImageViewCompat.setImageTintList(icon, null);
    icon.clearColorFilter();
    var o = position == 0 ? 0 : Math.round(this.activity.getResources().getDisplayMetrics().density * 18f);
    icon.setPadding(o, o, o, o);
    if (position != 0) icon.setColorFilter(ColorResolver.getColor(this.activity, R.color.text_muted));
    var sceneStage = (OnboardingMotionView) v.findViewById(R.id.onboardingSceneStage);
    sceneStage.setScene(position);
    sceneStage.iconView = icon;
    sceneStage.labelView = stepPill;
    var highlightWrap = (LinearLayout) v.findViewById(R.id.onboardingHighlightWrap);
    highlightWrap.removeAllViews();
    var labels = item.highlights;
    // Exactly three highlights are read, so each spec's highlights array needs at least three
    // entries.
    for (var i = 0; i < 3; i++) {
      var highlight = labels[i];
      // Inflating against highlightWrap without attaching still gives the view layout params, and
      // the height change below relies on them.
      var highlightView = LayoutInflater.from(highlightWrap.getContext()).inflate(R.layout.view_onboarding_highlight, highlightWrap, false);
      ((ImageView)     highlightView.findViewById(R.id.onboardingHighlightIcon)).setImageResource(highlight.iconRes);
      ((TextView)      highlightView.findViewById(R.id.onboardingHighlightTitle)).setText(highlight.title);
      ((TextView)      highlightView.findViewById(R.id.onboardingHighlightBody)).setText(highlight.body);
      highlightView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
      highlightView.setMinimumHeight(Math.round(((h < 720 || page) ? 60 : 68) * this.activity.getResources().getDisplayMetrics().density));
      var p8 = Math.round(this.activity.getResources().getDisplayMetrics().density * 8f);
      highlightView.setPadding(highlightView.getPaddingLeft(), p8, highlightView.getPaddingRight(), p8);
      highlightWrap.addView(highlightView);
    }
    // The page is registered only after all its content is set, so updateMotion sees the finished
    // page.
    this.activity.pageViews.put(position, v);
    this.activity.updateMotion();
  }

  @Override
  public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType)
  {
    // The compact onboarding layout is wrapped in a RecentRunViewHolder used as a plain holder.
    return new RecentRunViewHolder(
      LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.page_onboarding_compact, viewGroup, false)
    );
  }

  @Override
  public final void onViewRecycled(RecyclerView.ViewHolder viewHolder)
  {
    // Same cleanup as at bind time; after it, motion is switched off and animations are reset so a
    // reused view starts still.
    for (int i = 0; i < this.activity.pageSpecs.length; i++) {
      if (this.activity.pageViews.get(i) == viewHolder.itemView) {
        this.activity.pageViews.remove(i);
        if (this.activity.lastAnimatedPage == i) {
          this.activity.lastAnimatedPage = -1;
        }
      }
    }
    ((OnboardingMotionView)
                   viewHolder.itemView.findViewById(R.id.onboardingSceneStage))
           .setMotionActive(false);
    OnboardingActivity.resetAnimations(viewHolder.itemView);
  }
}
