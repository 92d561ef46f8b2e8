package app.results;

import androidx.activity.result.ActivityResultCallback;

/** Receives an activity result; registered with a launcher as its result callback. */
public interface ResultCallback2<O> extends ActivityResultCallback<O> {
    void onResult(O result);

    @Override
    default void onActivityResult(O result) {
        onResult(result);
    }
}
