package androidx.appcompat.app;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;

/** The app's activity base under its shrunk name: the served AppCompatActivity does the work. */
public class l_2 extends AppCompatActivity {
    /** Registers an activity result contract (registerForActivityResult). */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public final ActivityResultLauncher k(ActivityResultContract contract, ActivityResultCallback callback) {
        return registerForActivityResult(contract, callback);
    }
}
