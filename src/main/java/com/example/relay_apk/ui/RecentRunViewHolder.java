package com.example.relay_apk.ui;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * No state of its own; it only passes the row view to RecyclerView.ViewHolder.
 */
public final class RecentRunViewHolder extends RecyclerView.ViewHolder {

    public RecentRunViewHolder(View itemView) {
        super(itemView);
    }
}
