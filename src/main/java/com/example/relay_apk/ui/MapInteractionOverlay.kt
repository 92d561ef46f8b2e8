package com.example.relay_apk.ui

import android.view.MotionEvent
import app.recap.OverlayLayer

/** The draw screen's hold on its route map: each touch is taken (true) or left to the map (null). */
interface MapInteractionOverlay : OverlayLayer {
    fun dispatchTouchEvent(event: MotionEvent): Boolean?
}
