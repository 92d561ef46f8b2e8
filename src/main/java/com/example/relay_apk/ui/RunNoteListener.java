/*
 * Single-method callback that receives a run entity and a string.
 */
package com.example.relay_apk.ui;

import com.example.relay_apk.db.RunEntity;

public interface RunNoteListener {
    void onNoteSaved(RunEntity runEntity, String str);
}
