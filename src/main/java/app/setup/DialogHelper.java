package app.setup;

import android.content.Context;

import com.google.firebase.FirebaseApp;

import java.util.List;

/** FirebaseApp under its shrunk name: the served FirebaseApp does the work. */
public final class DialogHelper {
    private DialogHelper() {
    }

    /** The apps set up so far; empty before {@link #initialize}. */
    public static List<FirebaseApp> instances() {
        // getApps reads the process-wide table and does not use its context.
        return FirebaseApp.getApps(null);
    }

    public static FirebaseApp initialize(Context context, ActivityClickListener options) {
        return FirebaseApp.initializeApp(context, options.toOptions());
    }
}
