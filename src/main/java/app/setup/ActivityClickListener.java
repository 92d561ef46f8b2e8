/*
 * Carries seven Firebase project settings as strings and turns them into a FirebaseOptions on
 * demand. DialogHelper.initialize calls toOptions and passes the result to
 * FirebaseApp.initializeApp, so these values decide which project the app is set up against.
 */
package app.setup;

import com.google.firebase.FirebaseOptions;

/** FirebaseOptions under its shrunk name: holds the values and builds the served FirebaseOptions. */
public final class ActivityClickListener {
    public final String applicationId;
    public final String apiKey;
    public final String databaseUrl;
    public final String gaTrackingId;
    public final String gcmSenderId;
    public final String storageBucket;
    public final String projectId;

    public ActivityClickListener(String applicationId, String apiKey, String databaseUrl,
                                 String gaTrackingId, String gcmSenderId, String storageBucket,
                                 String projectId) {
        this.applicationId = applicationId;
        this.apiKey = apiKey;
        this.databaseUrl = databaseUrl;
        this.gaTrackingId = gaTrackingId;
        this.gcmSenderId = gcmSenderId;
        this.storageBucket = storageBucket;
        this.projectId = projectId;
    }

    /**
     * Each call builds a fresh FirebaseOptions from the fields, each setter getting its matching
     * field. Any check on a null or empty value is left to the Firebase builder.
     */
    public FirebaseOptions toOptions() {
        return new FirebaseOptions.Builder()
                .setApplicationId(applicationId)
                .setApiKey(apiKey)
                .setDatabaseUrl(databaseUrl)
                .setGaTrackingId(gaTrackingId)
                .setGcmSenderId(gcmSenderId)
                .setStorageBucket(storageBucket)
                .setProjectId(projectId)
                .build();
    }
}
