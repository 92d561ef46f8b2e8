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
        boolean handled = true;
        // kind 0 is the hold-to-talk button. Any other kind treats captured as the text-field
        // delegate.
        switch (kind) {
            case 0: {
                IntercomActivity activity = (IntercomActivity) captured;
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    // Returning false for a disabled view leaves the gesture unconsumed, so the
                    // rest of this touch stream is not delivered here.
                    if (!view.isEnabled()) {
                        handled = false;
                    } else {
                        // Stops a scrolling parent from taking the gesture while the button is
                        // held. It is allowed again on up, cancel or a second finger.
                        view.getParent().requestDisallowInterceptTouchEvent(true);
                        if (activity.isAlive() && activity.connected && activity.session != null
                                && activity.session.isConnected() && activity.audioEnabled
                                && activity.audioEngine != null) {
                            // Without RECORD_AUDIO, talking state is cleared and permission is
                            // requested. The user must press again after granting it.
                            if (Permissions.check(activity, Manifest.permission.RECORD_AUDIO) != 0) {
                                activity.stopTalking("按住发言需要麦克风权限");
                                activity.permissionLauncher.launch(Manifest.permission.RECORD_AUDIO);
                            } else {
                                IntercomSession session = activity.session;
                                if (!session.networkCheck.getAsBoolean()) {
                                    session.reset();
                                } else {
                                    String requestId = UUID.randomUUID().toString();
                                    PendingRequest guard = session.floorGuard;
                                    // The guard admits one floor request at a time. It must be
                                    // armed and not already ready, otherwise nothing changes and
                                    // nothing is sent. A random UUID, 36 hex digits and dashes,
                                    // always passes the pattern.
                                    synchronized (guard) {
                                        if (!guard.armed || guard.ready || requestId == null
                                                || !requestId.matches("[A-Za-z0-9_-]{1,64}")) {
                                            return handled;
                                        }
                                        guard.ready = true;
                                        guard.pendingText = requestId;
                                        guard.pendingId = 0L;
                                        guard.deadline = 0L;
                                    }
                                    session.lastPingAt = SystemClock.elapsedRealtime();
                                    boolean sent;
                                    try {
                                        sent = session.sendJson(new JSONObject()
                                                .put("type", "floor_request")
                                                .put("request_id", requestId));
                                    } catch (Exception ignored) {
                                        sent = false;
                                    }
                                    if (sent) {
                                        activity.floorRequested = true;
                                        activity.statusText.setText(LanguageText.localize(LanguageStrings.app,
                                                "正在申请话权，麦克风仍关闭…"));
                                        activity.talkLabel.setText(LanguageText.localize(LanguageStrings.app,
                                                "正在申请话权…"));
                                        // The mic stays off until the floor is granted. The
                                        // timeout fires after 3000 ms unless startCapture removes
                                        // it first.
                                        activity.handler.postDelayed(activity.floorTimeout, 3000L);
                                        return handled;
                                    }
                                    // A failed send releases the guard slot, so the next press can
                                    // retry.
                                    session.releaseFloor();
                                }
                            }
                        }
                    }
                } else if (event.getActionMasked() == MotionEvent.ACTION_UP
                        || event.getActionMasked() == MotionEvent.ACTION_CANCEL
                        || event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
                    view.getParent().requestDisallowInterceptTouchEvent(false);
                    activity.stopTalking("关麦 · 收听中");
                    if (event.getActionMasked() == MotionEvent.ACTION_UP) view.performClick();
                } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE
                        && (event.getX() < 0 || event.getY() < 0
                        || event.getX() > view.getWidth() || event.getY() > view.getHeight())) {
                    // 手指移出按钮即停止发言
                    activity.stopTalking("关麦 · 收听中");
                }
                return handled;
            }
            default: {
                com.google.android.material.textfield.h delegate =
                        (com.google.android.material.textfield.h) captured;
                // delegate.m is cleared before u() only when the gap since the stored time falls
                // outside 0..300 ms. A negative gap from a wall-clock change counts as outside.
                // Returning false lets the view's own handling continue.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    long duration = System.currentTimeMillis() - delegate.o;
                    if (!(duration >= 0L && duration <= 300L)) {
                        delegate.m = false;
                    }
                    delegate.u();
                    delegate.m = true;
                    delegate.o = System.currentTimeMillis();
                }
                return false;
            }
        }
    }
}
