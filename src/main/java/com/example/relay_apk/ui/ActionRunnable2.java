package com.example.relay_apk.ui;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import app.ble.ResultTask;
import app.codec.PhotoInfo;
import app.codec.PhotoStore;
import app.device.HudSessionManager;
import app.session.Account;
import app.session.SessionManager;
import app.ui4.HistoryCalendarFragment;
import app.ui4.RouteRecord;

import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Objects;

/**
 * A step carrying a screen, a request number and up to five values; kind picks it:
 * 2 load a gallery photo in full for its open viewer (I/O executor); 3 reopen the glasses HUD
 * after its view closed, while link, account and trip are unchanged. The seven-value forms: a
 * month reply of the history calendar, the local runs read for an invite poster, and a run card
 * of the calendar's day sheet.
 */
public final class ActionRunnable2 implements Runnable {
    static final int MONTH_REPLY = 100;
    static final int INVITE_RUNS = 101;
    static final int DAY_RUN = 102;

    public final int kind;
    public final Object target;
    public final long number;
    public final Object first;
    public final Object second;
    public final Object third;
    public final Object fourth;
    public final Object fifth;

    private ActionRunnable2(int kind, Object target, long number, Object first, Object second, Object third, Object fourth, Object fifth) {
        this.kind = kind;
        this.target = target;
        this.number = number;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
        this.fifth = fifth;
    }

    public ActionRunnable2(Object target, Object first, long number, Object second, Object third, Object fourth, Object fifth, int kind) {
        this(kind, target, number, first, second, third, fourth, fifth);
    }

    /** The calendar's month reply: runs action while view, month, owner, account and load still match. */
    public ActionRunnable2(HistoryCalendarFragment fragment, YearMonth month, View root, String owner, Account account, long generation, Runnable action) {
        this(MONTH_REPLY, fragment, generation, month, root, owner, account, action);
    }

    /** The local runs read for the invite poster; the finisher decides once both reads are in. */
    public ActionRunnable2(InviteActivity activity, long generation, Account account, boolean[] flags, ResultSink result, ArrayList list, UiTaskRunnable finisher) {
        this(INVITE_RUNS, activity, generation, account, flags, result, list, finisher);
    }

    /** A run card of the calendar's day sheet: closes the sheet and opens the run. */
    public ActionRunnable2(HistoryCalendarFragment fragment, Dialog sheet, long generation, Account account, String owner, YearMonth month, RouteRecord run) {
        this(DAY_RUN, fragment, generation, sheet, account, owner, month, run);
    }

    @Override
    public void run() {
        switch (kind) {
            case 2:
                loadViewerPhoto();
                return;
            case 3: {
                HudSessionManager hud = (HudSessionManager) target;
                Object link = first;
                SessionManager session = new SessionManager(hud.context);
                // The view is opened again only for the same link and generation, account and trip.
                if (hud.link != link || !hud.viewState.matchesGeneration(number, link) || !hud.needsRestart
                        || !Objects.equals(session.getToken(), fourth) || !Objects.equals(session.getClientEpoch(), fifth)
                        || !Objects.equals(hud.dataStore.getTripId(), second) || !Objects.equals(hud.dataStore.getRouteId(), third)) {
                    return;
                }
                hud.needsRestart = false;
                hud.tryStartHud();
                return;
            }
            case MONTH_REPLY: {
                HistoryCalendarFragment fragment = (HistoryCalendarFragment) target;
                if (fragment.isStillCurrent((View) second, (String) third, (Account) fourth, (YearMonth) first, number)) {
                    ((Runnable) fifth).run();
                }
                return;
            }
            case INVITE_RUNS: {
                InviteActivity activity = (InviteActivity) target;
                boolean[] flags = (boolean[]) second;
                ResultSink result = (ResultSink) third;
                if (activity.isInviteRequestCurrent(number, (Account) first) && result.error == null) {
                    ArrayList list = (ArrayList) fourth;
                    list.addAll(result.pageRuns);
                    list.addAll(result.trailingRuns);
                    // Complete only when no further page of local runs is left.
                    flags[0] = !result.hasMore;
                }
                ((UiTaskRunnable) fifth).run();
                return;
            }
            case DAY_RUN: {
                HistoryCalendarFragment fragment = (HistoryCalendarFragment) target;
                ((Dialog) first).dismiss();
                if (fragment.isStillCurrent(fragment.rootView, (String) third, (Account) second, (YearMonth) fourth, number)) {
                    fragment.onRunClicked((RouteRecord) fifth);
                }
                return;
            }
            default:
                throw new IllegalStateException("ActionRunnable2 kind " + kind);
        }
    }

    /** Reads the photo in full on the I/O executor and shows it while its viewer is still open. */
    private void loadViewerPhoto() {
        RunPhotoGalleryActivity gallery = (RunPhotoGalleryActivity) target;
        PhotoInfo photo = (PhotoInfo) first;
        Bitmap decoded = null;
        try {
            PhotoInfo full = new PhotoStore(gallery).getPhoto(gallery.ownerNamespace, photo.photoId);
            if (full != null) decoded = RunPhotoGalleryActivity.decodeSampledBitmap(2048, full.image);
        } catch (Exception ignored) {
            // A photo that can no longer be read gets ResultTask 26 below.
        }
        final Bitmap bitmap = decoded;
        gallery.runOnUiThread(() -> {
            Dialog viewer = (Dialog) second;
            // A result for a closed or replaced viewer is dropped.
            if (number != gallery.viewerGeneration || !viewer.isShowing()) {
                if (bitmap != null) bitmap.recycle();
                return;
            }
            if (bitmap == null) {
                new ResultTask(gallery, number, viewer, third, 26).run();
                return;
            }
            ((Bitmap[]) fourth)[0] = bitmap;
            ((ImageView) fifth).setImageBitmap(bitmap);
        });
    }
}
