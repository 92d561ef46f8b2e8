/*
 * Serves as one dismiss listener for dialogs on many screens, with kind choosing the owner type
 * and extra holding the dismissed dialog or its holder. Most cases clear the owner's dialog field
 * only while it still refers to this same dialog, so dismissing an older dialog never clears a
 * newer one. Case 0 also removes the host from a shared map. Case 4 also ends a HUD session and
 * may schedule a follow-up step. Case 7 acts only through the single LocationConsentController
 * instance.
 */
package com.example.relay_apk.ui;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import app.device.HudSessionManager;
import app.ui4.CoachChatFragment;
import app.ui4.DiscoveryFragment;
import app.ui4.TicketFragment;
import app.lock.UpdatePromptManager;
import app.map.LocationConsentController;
import sheet.SheetDialog;

import java.util.WeakHashMap;

public final class DismissListener implements DialogInterface.OnDismissListener {
    public final Object target;
    public final Object extra;
    public final int kind;

    public DismissListener(Object target, int kind, Object extra) {
        this.target = target;
        this.kind = kind;
        this.extra = extra;
    }

    @Override
    public final void onDismiss(DialogInterface d) {
        // target and extra are cast according to kind, so a listener built with the wrong kind
        // throws ClassCastException here.
        switch (kind) {
            case 0: { // forget the host and stop observing its lifecycle
                WeakHashMap hosts = AiSharingUtils.instances;
                androidx.appcompat.app.l_2 host = (androidx.appcompat.app.l_2) target;
                // AiSharingUtils.instances is a WeakHashMap, so entries also disappear when a host
                // is collected; this removes the entry as soon as the dialog is dismissed.
                hosts.remove(host);
                host.a_4.f((DismissOnEventObserver) extra);
                break;
            }
            case 1: {
                LoginActivity a1 = (LoginActivity) target;
                if (a1.agreementDialog == extra) a1.agreementDialog = null;
                break;
            }
            case 2: {
                RunActivity a2 = (RunActivity) target;
                AlertDialog[] holder = (AlertDialog[]) extra;
                // The dialog is read from holder[0] at dismiss time, so the array may be filled
                // after this listener is created.
                if (a2.resumeDialog == holder[0]) a2.resumeDialog = null;
                break;
            }
            case 3: {
                SaveRunActivity a6 = (SaveRunActivity) target;
                android.app.Dialog sheet = (android.app.Dialog) extra;
                if (a6.badgesDialog == sheet) a6.badgesDialog = null;
                break;
            }
            case 4: {
                SaveRunActivity a4 = (SaveRunActivity) target;
                // Pending refreshes are cancelled first. The HUD session is ended only when both
                // the owner key and the session id are set, and both are cleared either way.
                a4.mainHandler.removeCallbacks(a4.refreshRunnable);
                if (a4.coachOwnerKey != null && a4.stretchSessionId != null) {
                    HudSessionManager.Companion.getInstance(a4)
                        .onSessionEnd(a4.coachOwnerKey, a4.stretchSessionId);
                }
                a4.coachOwnerKey = null;
                a4.stretchSessionId = null;
                if (a4.alertDialog == (AlertDialog) extra) a4.alertDialog = null;
                if (a4.postRunPromptsEnabled && a4.resumed) {
                    // The follow-up step is posted 300 ms later, and only if post-run prompts are
                    // enabled and the activity is resumed.
                    a4.titleView.postDelayed(new SaveRunStepRunnable(a4, 4), 300L);
                }
                break;
            }
            case 5: { // only the current dialog resets the pending state
                SportPreflightActivity a5 = (SportPreflightActivity) target;
                SheetDialog sheet = (SheetDialog) extra;
                if (a5.activeDialog == sheet) {
                    a5.activeDialog = null;
                    a5.routePending = false;
                    // destroyToken and routePending change only for the current dialog; a stale
                    // dismissal leaves them as they are.
                    a5.destroyToken += 1L;
                }
                break;
            }
            case 6: {
                SportsPlatformsActivity s = (SportsPlatformsActivity) target;
                if (s.pickerDialog == (AlertDialog) extra) s.pickerDialog = null;
                break;
            }
            case 7: {
                LocationConsentController c7 = LocationConsentController.instance;
                // Three conditions must all hold: a controller exists, its activity is this
                // target, and its secondaryDialog is this dialog. Only then is the dialog cleared,
                // the controller refreshed and UpdatePromptManager notified.
                if (c7 != null) {
                    Object current = c7.activityRef.get();
                    Activity host = (Activity) target;
                    if (current == host) {
                        LocationConsentController active = LocationConsentController.instance;
                        if (active.secondaryDialog == (AlertDialog) extra) {
                            active.secondaryDialog = null;
                            active.refresh();
                            UpdatePromptManager.getInstance(host).onActivityDestroyed(host);
                        }
                    }
                }
                break;
            }
            case 8: {
                CoachChatFragment f8 = (CoachChatFragment) target;
                // This compares against the framework android.app.AlertDialog rather than the
                // appcompat class used by the other cases.
                if (f8.dialog == (android.app.AlertDialog) extra) f8.dialog = null;
                break;
            }
            case 9: {
                DiscoveryFragment f9 = (DiscoveryFragment) target;
                AlertDialog ref = (AlertDialog) extra;
                if (f9.routeLoadingDialog == ref) f9.routeLoadingDialog = null;
                break;
            }
            // Covers kind 10 and any value outside 0 to 9.
            default: {
                TicketFragment f10 = (TicketFragment) target;
                if (f10.categoryDialog == (AlertDialog) extra) f10.categoryDialog = null;
                break;
            }
        }
    }
}
