/*
 * Answers a yes-or-no readiness check for one of several activity screens, chosen by kind.
 * getAsBoolean casts the stored activity to the type that kind expects and combines that screen's
 * session, busy and pending flags. The cast is unchecked, so a kind paired with the wrong activity
 * throws ClassCastException on the first call. Kinds 0 to 4 each name one screen, and every other
 * kind falls to the video export check.
 */
package com.example.relay_apk.ui;

import android.speech.tts.TextToSpeech;

import app.achievements.AppSupport;
import app.session.SessionManager;
import app.video.ExportState;
import app.video.MapExportViewModel;

import java.util.function.BooleanSupplier;

public final class ActivityCondition implements BooleanSupplier {
    /**
     * Selects the branch in getAsBoolean; any value outside 0 to 4 uses the default branch.
     */
    public final int kind;
    public final androidx.appcompat.app.l_2 activity;

    public ActivityCondition(androidx.appcompat.app.l_2 activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final boolean getAsBoolean() {
        switch (this.kind) {
            case 0: return ((HuaweiHealthActivity) this.activity).resumed && ((HuaweiHealthActivity) this.activity).ready && ((HuaweiHealthActivity) this.activity).isServiceAvailable();
            case 1: {
                TextToSpeech tts = ((IndoorExhibitionActivity) this.activity).tts;
                // A null engine, for example before text-to-speech is set up, counts as not
                // speaking.
                return tts != null && tts.isSpeaking();
            }
            case 2: {
                return ((RunDetailActivity) this.activity).isSessionAlive() && !((RunDetailActivity) this.activity).isCloudDeleting && !((RunDetailActivity) this.activity).cloudDeleteAcked;
            }
            case 3: {
                // The null check on shareViewModel comes before started is read, so the &&
                // short-circuit avoids a NullPointerException when the view model is absent.
                return ((ShareCardActivity) this.activity).isSessionValid() && ((ShareCardActivity) this.activity).shareViewModel != null && ((ShareCardActivity) this.activity).shareViewModel.started && ((ShareCardActivity) this.activity).shareViewModel.isSessionReady() && !((ShareCardActivity) this.activity).busy && !((ShareCardActivity) this.activity).getDocumentPickerPending() && !((ShareCardActivity) this.activity).publishing;
            }
            case 4: {
                ShareMakerActivity maker = (ShareMakerActivity) this.activity;
                return maker.isSessionValid() && maker.getRunRequest() != null && maker.getRunRequest().isReady();
            }
            default:
                ShareVideoActivity activity = (ShareVideoActivity) this.activity;
                // True only for a run of the current user, export stage 2, and no save or preview
                // load running.
                MapExportViewModel viewModel = activity.viewModel;
                // LiveData returns null until a first value is set, so the null check below keeps
                // stage from being read on an empty state.
                ExportState exportState = (ExportState) viewModel.state.getValue();
                return viewModel.hasValidMap() && exportState != null && exportState.stage == 2
                        && !viewModel.saving && !viewModel.loadingPreview;
        }
    }
}
