/*
 * Drives the hold-to-talk button. Pressing sends a floor request over the session; lifting,
 * cancelling, adding a second finger or sliding off the button closes the microphone. The press
 * path checks the session, listening state, audio engine and microphone permission in turn. It
 * then reserves the floor guard under its lock before sending, so overlapping presses do not send
 * two requests.
 */
package app.intercom;

import android.Manifest;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.example.relay_apk.intercom.IntercomActivity;

import app.i18n.LanguageStrings;
import app.i18n.LanguageText;
import compat.Permissions;

import java.util.UUID;

import org.json.JSONObject;

/** 按住发言按钮与下拉图标的触摸处理，按 kind 分支。 */
public final class IntercomTouchListener implements View.OnTouchListener {
    public final int kind;
    public final Object captured;

    public IntercomTouchListener(int kind, Object captured) {
        this.kind = kind;
        this.captured = captured;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        // Starts as true, so every branch consumes the event except a press on a disabled button.
        boolean handled = true;
        switch (kind) {
            case 0: {
                IntercomActivity activity = (IntercomActivity) captured;
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    if (!view.isEnabled()) {
                        handled = false;
                    } else {
                        // Stops the parent from taking over the gesture while the button is held.
                        view.getParent().requestDisallowInterceptTouchEvent(true);
                        if (activity.isSessionActive() && activity.getConnected() && activity.getSession() != null
                                && activity.getSession().isConnected() && activity.getListening()
                                && activity.getAudioEngine() != null) {
                            // Without the permission, the microphone is closed, the system request
                            // is launched, and nothing is sent.
                            if (Permissions.check(activity, Manifest.permission.RECORD_AUDIO) != 0) {
                                activity.stopWithStatus("按住发言需要麦克风权限");
                                activity.getPermissionLauncher().launch(Manifest.permission.RECORD_AUDIO);
                            } else {
                                IntercomSession session = activity.getSession();
                                // If the network check fails, the session is reset instead of
                                // sending a request.
                                if (!session.networkCheck.getAsBoolean()) {
                                    session.reset();
                                } else {
                                    String requestId = UUID.randomUUID().toString();
                                    PendingRequest guard = session.floorGuard;
                                    synchronized (guard) {
                                        // The request is refused when the guard is not armed or is
                                        // already reserved. A UUID string of 36 hex digits and
                                        // hyphens passes the pattern.
                                        if (!guard.armed || guard.ready || requestId == null
                                                || !requestId.matches("[A-Za-z0-9_-]{1,64}")) {
                                            return handled;
                                        }
                                        // Reserves the guard and clears the previous id and
                                        // deadline, all inside the same lock, before anything is
                                        // sent.
                                        guard.ready = true;
                                        guard.pendingText = requestId;
                                        guard.pendingId = 0L;
                                        guard.deadline = 0L;
                                    }
                                    session.lastPingAt = SystemClock.elapsedRealtime();
                                    boolean sent;
                                    try {
                                        // A JSON error and a failed send both leave sent false.
                                        sent = session.sendJson(new JSONObject()
                                                .put("type", "floor_request")
                                                .put("request_id", requestId));
                                    } catch (Exception ignored) {
                                        sent = false;
                                    }
                                    if (sent) {
                                        activity.setTalking(true);
                                        activity.getStatusView().setText(LanguageText.localize(LanguageStrings.app,
                                                "正在申请话权，麦克风仍关闭…"));
                                        activity.getPushToTalkButton().setText(LanguageText.localize(LanguageStrings.app,
                                                "正在申请话权…"));
                                        // The idle task runs 3000 ms later unless startCapture or
                                        // onCaptureStopped removes it first.
                                        activity.getMainHandler().postDelayed(activity.getIdleRunnable(), 3000L);
                                        return handled;
                                    }
                                    // Reached only when the send failed.
                                    session.releaseFloor();
                                }
                            }
                        }
                    }
                } else if (event.getActionMasked() == MotionEvent.ACTION_UP
                        || event.getActionMasked() == MotionEvent.ACTION_CANCEL
                        || event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
                    // Lets the parent intercept again. Lifting, cancelling and adding a second
                    // finger all close the microphone alike.
                    view.getParent().requestDisallowInterceptTouchEvent(false);
                    activity.stopWithStatus("关麦 · 收听中");
                    // Only a real lift counts as a click, so a cancel or a second finger does not
                    // fire the click listener.
                    if (event.getActionMasked() == MotionEvent.ACTION_UP) view.performClick();
                } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE
                        && (event.getX() < 0 || event.getY() < 0
                        || event.getX() > view.getWidth() || event.getY() > view.getHeight())) {
                    // 手指移出按钮即停止发言
                    activity.stopWithStatus("关麦 · 收听中");
                }
                return handled;
            }
            default:
                // Only the hold-to-talk button uses this listener.
                return false;
        }
    }
}
