/*
 * Routes LiveData changes to one of five screens, chosen by the kind given at construction. owner
 * is cast to that screen's class, so each kind must be paired with the matching activity. Kinds 1
 * and 3 expect a RouteDraftSnapshot value and the default kind an ExportState; kinds 0 and 2
 * ignore the value and read the activity's own state.
 */
package com.example.relay_apk.ui;

import androidx.appcompat.app.l_2;
import androidx.lifecycle.Observer;

import app.video.ExportState;

public final class LiveDataObserver implements Observer {
   public final int kind;
   public final l_2 owner;

   public LiveDataObserver(l_2 owner, int kind) {
      this.kind = kind;
      this.owner = owner;
   }

   @Override
   public final void onChanged(Object value) {
      l_2 owner = this.owner;
      switch (this.kind) {
         case 0: {
            Object lock = JalvenorEditorActivity.sLock;
            JalvenorEditorActivity activity = (JalvenorEditorActivity)owner;
            // In the editor, buttons refresh after each change, and a nonzero save result is shown
            // only when nothing is processing or busy.
            if (activity.ensureSessionValid()) {
               activity.updateButtons();
               if (!activity.getProcessing() && !activity.busy) {
                  int saveResult = activity.editorState.saveResult;
                  if (saveResult != 0) {
                     activity.statusText.setText(saveResult);
                  }
               }

               JalvenorEditorActivity.EditorState state = activity.editorState;
               // Once the save has finished with the resource result that the pending close waits
               // for, the flag is cleared before finish() so later changes do not call finish()
               // again.
               if (!state.savePending && state.closeAfterSave && state.saveResult == 2131824377) {
                  state.closeAfterSave = false;
                  activity.finish();
               }
            }
            break;
         }
         case 1: {
            RouteDraftSnapshot snapshot = (RouteDraftSnapshot)value;
            String[] labels = GrowthActivity.Companion.getWEEKDAY_LABELS();
            ((GrowthActivity)owner).onSnapshot(snapshot);
            break;
         }
         case 2: {
            int defaultMode = RouteDrawActivity.DEFAULT_MODE;
            ((RouteDrawActivity)owner).refreshUi();
            break;
         }
         case 3: {
            RouteDraftSnapshot snapshot = (RouteDraftSnapshot)value;
            int[] stageTitleIds = SaveRunActivity.STAGE_TITLE_IDS;
            ((SaveRunActivity)owner).onAgentEvent(snapshot);
            break;
         }
         default: {
            ExportState state = (ExportState)value;
            int defaultPosition = ShareVideoActivity.DEFAULT_POSITION;
            ((ShareVideoActivity)owner).applyState(state);
         }
      }

   }
}
