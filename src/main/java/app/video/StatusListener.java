package app.video;

/**
 * Receives the preview position (0..1000) and whether playback is running.
 */
public interface StatusListener {
    void onProgress(int progress, boolean playing);
}
