/*
 * Handles a button press on the consent dialog: mode 0 grants consent for the given key and any
 * other mode withdraws it. Both paths check that the key and tag still match the current session,
 * change the stored consent entry and raise the shared consent generation by one in a single
 * commit. They do this under the RecordSupport.class lock. Code that captured the old generation,
 * such as PermissionStillValid and PendingLocationTask, then treats its work as out of date. If
 * nothing is written, the user sees a toast.
 */
package app.map;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import com.example.relay_apk.ui.RunShareHelper;

public final class ConsentClickListener implements DialogInterface.OnClickListener {
    /**
     * 0 selects the grant path; every other value, negative ones included, selects the withdraw
     * path.
     */
    public final int mode;
    public final Activity activity;
    /**
     * key and tag are passed to matchesSessionIdentity before any write, so a click that arrives
     * after the account or device has changed writes nothing.
     */
    public final String key;
    public final String tag;

    public ConsentClickListener(Activity activity, String key, String tag, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.key = key;
        this.tag = tag;
    }

    @Override
    public final void onClick(DialogInterface ignored, int which) {
        switch (mode) {
            case 0: {
                // Store the consent and bump the generation so pending work sees the change.
                boolean saved;
                // Reading the generation and writing generation + 1 happen inside this lock, so
                // other code holding the same lock can't interleave and store the same bumped
                // value twice.
                synchronized (RecordSupport.class) {
                    // The && chain short-circuits: if no prompt is needed or the identity differs,
                    // commit never runs and saved stays false. commit writes synchronously and
                    // returns false if the write fails.
                    saved = RunShareHelper.needsConsentPrompt(activity)
                            && RecordSupport.matchesSessionIdentity(activity, key, tag)
                            && activity.getApplicationContext()
                                    .getSharedPreferences("fpsr_tianditu_consent", Context.MODE_PRIVATE).edit()
                                    .putInt("v1:" + key, 1)
                                    .putLong("generation", RecordSupport.getConsentGeneration(activity) + 1L)
                                    .commit();
                }
                if (!saved) {
                    // One message covers every failure, whether the write was skipped or commit
                    // returned false.
                    Toast.makeText(activity, 2131824528, Toast.LENGTH_LONG).show();
                }
                break;
            }
            default: {
                boolean saved;
                synchronized (RecordSupport.class) {
                    // Unlike granting, withdrawing does not require needsConsentPrompt, so consent
                    // can be removed even when no prompt would be shown.
                    saved = RecordSupport.matchesSessionIdentity(activity, key, tag)
                            && activity.getApplicationContext()
                                    .getSharedPreferences("fpsr_tianditu_consent", Context.MODE_PRIVATE).edit()
                                    .remove("v1:" + key)
                                    .putLong("generation", RecordSupport.getConsentGeneration(activity) + 1L)
                                    .commit();
                }
                if (!saved) {
                    Toast.makeText(activity, 2131824528, Toast.LENGTH_LONG).show();
                }
                break;
            }
        }
    }
}
