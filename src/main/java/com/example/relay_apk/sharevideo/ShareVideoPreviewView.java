/*
 * Draws a share-video preview by handing the canvas to a VideoRenderer at a progress from 0.0 to
 * 1.0, scaled from a fixed frame size to the view's size. Playback is driven by frameTicker on the
 * main-thread handler: startPlayback records the start time and progress and posts it, and
 * stopPlayback removes it. Each play, stop or seek reports the position to the listener as a whole
 * number from 0 to 1000. Detaching from the window stops playback and closes the renderer.
 */
package com.example.relay_apk.sharevideo;

import app.task.DeferredTask;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import app.video.StatusListener;
import app.video.VideoRenderer;

public final class ShareVideoPreviewView extends View {
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final DeferredTask frameTicker = new DeferredTask(29, this);
    public VideoRenderer renderer;
    public StatusListener positionListener;
    public long startedAt;
    public int frameWidth;
    public int frameHeight;
    public int durationSeconds;
    public double progress;
    public double startProgress;
    public boolean playing;

    public ShareVideoPreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPositionListener(StatusListener positionListener) {
        this.positionListener = positionListener;
    }

    public final void seekTo(int millis) {
        boolean wasPlaying = playing;
        stopPlayback();
        // The argument is clamped to 0–1000 and read as thousandths of the timeline, not real
        // milliseconds; for example 250 gives 0.25, and 1500 gives 1.0.
        progress = Math.max(0, Math.min(1000, millis)) / 1000.0;
        invalidate();
        notifyPositionChanged();
        // Playback resumes only if it was running before and the seek did not land at the end;
        // seeking to 1000 leaves it stopped.
        if (wasPlaying && progress < 1.0) startPlayback();
    }

    /**
     * Does nothing without a renderer or when already playing. A finished preview restarts from 0.
     */
    public final void startPlayback() {
        if (renderer == null || playing) return;
        if (progress >= 1.0) progress = 0;
        startedAt = SystemClock.elapsedRealtime();
        // The start time and start progress are captured together at the moment playback begins.
        startProgress = progress;
        playing = true;
        handler.post(frameTicker);
        notifyPositionChanged();
    }

    public final void stopPlayback() {
        playing = false;
        handler.removeCallbacks(frameTicker);
        notifyPositionChanged();
    }

    public final void releasePlayer() {
        // Playback stops before the renderer is closed, so no queued tick can reach a closed
        // renderer.
        stopPlayback();
        if (renderer != null) {
            renderer.close();
            renderer = null;
        }
    }

    @Override public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn before layout or without a renderer.
        if (renderer == null || getWidth() == 0 || getHeight() == 0) return;
        int save = canvas.save();
        // Maps the fixed frame size onto the view; for example, a 1080-wide frame in a
        // 540-pixel-wide view is scaled by 0.5.
        canvas.scale((float) getWidth() / frameWidth, (float) getHeight() / frameHeight);
        // The time argument is progress times the duration; for example, 0.25 of a 20-second clip
        // renders at 5 seconds.
        renderer.render(canvas, frameWidth, frameHeight, progress, progress * durationSeconds);
        canvas.restoreToCount(save);
    }

    /**
     * Closes the renderer and stops ticks, so a detached view holds no renderer.
     */
    @Override public final void onDetachedFromWindow() {
        releasePlayer();
        super.onDetachedFromWindow();
    }

    public final void notifyPositionChanged() {
        if (positionListener != null) {
            // Progress is rounded to 0–1000; for example, 0.3336 is reported as 334, along with
            // the playing flag.
            positionListener.onProgress((int) Math.round(progress * 1000.0), playing);
        }
    }
}
