/*
 * Receives progress values and lets long-running work poll for cancellation.
 */
package app.video;

public interface ProgressCallback {
  void onProgress(int progress);
  boolean isCancelled();
}
