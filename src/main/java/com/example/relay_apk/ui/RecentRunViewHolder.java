package com.example.relay_apk.ui;

import android.view.View;

import androidx.recyclerview.widget.c0_2;

/**
 * No state of its own; it only passes the row view to c0_2.
 */
public final class RecentRunViewHolder extends c0_2 {

    public RecentRunViewHolder(View itemView) {
        super(itemView);
    }
}
