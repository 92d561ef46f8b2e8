/*
 * Routes seek bar events to one of four screens. Film and share previews seek on user drags and
 * stop playback when a drag starts. The run screen turns progress into a metronome cadence, and
 * mode 2 forwards raw progress to a ProgressListener.
 */
package app.journey;

import android.content.Intent;
import android.widget.SeekBar;

import com.example.relay_apk.journey.JourneyFilmActivity;
import com.example.relay_apk.run.RunRecordingService;
import com.example.relay_apk.ui.ProgressListener;
import com.example.relay_apk.ui.RunActivity;
import com.example.relay_apk.ui.ShareVideoActivity;

/**
 * Shared seek bar listener.
 *
 * <p>{@code mode} selects which screen's behaviour runs; {@code target} is the object of that
 * screen the listener acts on.</p>
 */
public final class SeekBarListener implements SeekBar.OnSeekBarChangeListener {

    public final int mode;
    public final Object target;

    public SeekBarListener(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        switch (mode) {
            case 0:
                if (fromUser) {
                    ((JourneyFilmActivity) target).previewView.seekTo(progress);
                }
                break;
            case 1: {
                // Each step adds 10 spm to a base of 120, so progress 4 gives 160 spm.
                int bpm = 120 + (progress * 10);
                RunActivity activity = (RunActivity) target;
                activity.cadenceSourceView.setText(bpm + " spm");
                // The label follows every change, but only user drags send the new tempo to the
                // recording service, so programmatic progress changes start no service.
                if (fromUser) {
                    Intent svc = new Intent(activity, RunRecordingService.class);
                    svc.setAction("fpsr.run.METRONOME_BPM");
                    svc.putExtra("bpm", bpm);
                    activity.startService(svc);
                }
                break;
            }
            case 2:
                ((ProgressListener) target).onProgress(progress);
                break;
            // Any mode other than 0, 1 or 2 is treated as the share video screen.
            default:
                if (fromUser) {
                    ((ShareVideoActivity) target).previewView.seekTo(progress);
                }
                break;
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        switch (mode) {
            case 0:
                ((JourneyFilmActivity) target).previewView.stopPlayback();
                break;
            case 1:
            case 2:
                break;
            default:
                ((ShareVideoActivity) target).previewView.stopPlayback();
                break;
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Nothing to do when tracking stops.
    }
}
