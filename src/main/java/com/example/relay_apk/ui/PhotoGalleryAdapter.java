/*
 * Shows a list of PhotoInfo entries from RunPhotoGalleryActivity as cards. d builds a card with an
 * image area and a caption and wraps them in a PhotoViewHolder; c fills that holder for one
 * position; g clears it again. Binding never decodes an image itself: it queues an ActionCallback
 * on the activity's executor with the holder, the photo, the activity's owner namespace and its
 * request sequence. The holder's photoPath is set before that task is queued and nulled again in
 * g.
 */
package com.example.relay_apk.ui;

import android.graphics.drawable.GradientDrawable;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.ble.ActionCallback;
import app.codec.PhotoInfo;
import compat.ColorResolver;
import app.i18n.LanguageStrings;
import app.i18n.LanguageText;
import app.journey.ActionClickListener;
import app.journey.TextJoiner;

import java.util.Collections;
import java.util.List;

public final class PhotoGalleryAdapter extends androidx.recyclerview.widget.C_2 {
    /**
     * Starts as the shared empty list, so a() reports 0 before any photos are set. That list is
     * immutable, so new photos have to be supplied by assigning a new list.
     */
    public List<PhotoInfo> photos = Collections.emptyList();
    public final RunPhotoGalleryActivity activity;

    public PhotoGalleryAdapter(RunPhotoGalleryActivity activity) {
        this.activity = activity;
    }

    @Override
    public int a() {
        return this.photos.size();
    }

    @Override
    public void c(androidx.recyclerview.widget.c0_2 holder, int position) {
        PhotoViewHolder holder2 = (PhotoViewHolder) holder;
        PhotoInfo photo = this.photos.get(position);
        // The path is recorded and the old bitmap released before the new load is queued, so a
        // reused holder does not keep showing its previous photo while it waits.
        holder2.photoPath = photo.photoPath;
        holder2.releaseBitmap();
        // The caption has two lines: the short time in MM/dd HH:mm, a newline, then a localized
        // label chosen by hasLocation().
        TextJoiner.appendTo(new StringBuilder().append(RunPhotoGalleryActivity.formatTime(photo.takenAt, "MM/dd HH:mm")).append("\n"),
                LanguageStrings.localize(LanguageText.app, photo.hasLocation() ? "有定位" : "无定位"),
                holder2.captionView);
        // The accessibility text uses the full yyyy-MM-dd HH:mm date, unlike the short caption,
        // followed by its own location label.
        holder2.a.setContentDescription(new StringBuilder()
                .append(LanguageStrings.localize(LanguageText.app, "查看运动照片，拍摄于 "))
                .append(RunPhotoGalleryActivity.formatTime(photo.takenAt, "yyyy-MM-dd HH:mm"))
                .append(LanguageStrings.localize(LanguageText.app, photo.hasLocation() ? "，有定位" : "，无定位"))
                .toString());
        holder2.a.setOnClickListener(new ActionClickListener(this, 12, photo));
        // Each bind queues a new background task; activity.requestSeq is passed as it stands at
        // bind time.
        activity.executor.execute(new ActionCallback(this, activity.ownerNamespace, photo, activity.requestSeq, holder2));
    }

    @Override
    public androidx.recyclerview.widget.c0_2 d(ViewGroup parent) {
        LinearLayout card = new LinearLayout(parent.getContext());
        card.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable background = new GradientDrawable();
        background.setColor(ColorResolver.resolve(activity, 2131034160));
        background.setStroke(activity.dp(1.0F), ColorResolver.resolve(activity, 2131034235));
        background.setCornerRadius(activity.dp(12.0F));
        card.setBackground(background);
        // Clipping to the outline keeps the image inside the background's 12 dp rounded corners.
        card.setClipToOutline(true);
        ViewGroup.MarginLayoutParams cardLayout = new androidx.recyclerview.widget.M_2(-1, -2);
        cardLayout.setMargins(activity.dp(4.0F), activity.dp(4.0F), activity.dp(4.0F), activity.dp(4.0F));
        card.setLayoutParams(cardLayout);
        ImageView image = new ImageView(parent.getContext());
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        image.setBackgroundColor(-12303292);
        // A fixed 150 dp height gives every card an image area of the same size, whatever bitmap
        // is loaded.
        card.addView(image, new LinearLayout.LayoutParams(-1, activity.dp(150.0F)));
        TextView caption = new TextView(parent.getContext());
        caption.setPadding(activity.dp(9.0F), activity.dp(9.0F), activity.dp(9.0F), activity.dp(10.0F));
        caption.setTextColor(ColorResolver.resolve(activity, 2131034926));
        caption.setTextSize(11);
        caption.setGravity(8388611);
        card.addView(caption, new LinearLayout.LayoutParams(-1, -2));
        card.setClickable(true);
        card.setFocusable(true);
        return new PhotoViewHolder(card, image, caption);
    }

    @Override
    public void g(androidx.recyclerview.widget.c0_2 holder) {
        PhotoViewHolder holder2 = (PhotoViewHolder) holder;
        // Clearing the path and then releasing the bitmap leaves the holder with no photo, no
        // image and no bitmap held.
        holder2.photoPath = null;
        holder2.releaseBitmap();
    }
}
