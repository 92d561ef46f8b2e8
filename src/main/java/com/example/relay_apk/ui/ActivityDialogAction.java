package com.example.relay_apk.ui;

import android.content.DialogInterface;
import android.content.Intent;

/**
 * Dialog button of a screen, chosen by kind. Kind 3 (offline maps notice): opens the system file
 * picker for the map pack to import, answered under request code 1809. Kind 7 (trainer screen's
 * remove confirmation): disconnects the machine and forgets its reconnect selection.
 */
public final class ActivityDialogAction implements DialogInterface.OnClickListener {
    public final int kind;
    public final Object activity;

    public ActivityDialogAction(int kind, Object activity) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (kind == 7) {
            TrainerControlActivity trainer = (TrainerControlActivity) activity;
            if (trainer.isServiceReady()) { trainer.getService().disconnectMachine(trainer.getMachineKind(), trainer.getOwner()); trainer.getService().clearMachine(trainer.getMachineKind(), trainer.getOwner()); }
            return;
        }
        OfflineMapsActivity maps = (OfflineMapsActivity) activity;
        if (!maps.isAccountActive()) return;
        maps.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("*/*"), 1809);
    }
}
