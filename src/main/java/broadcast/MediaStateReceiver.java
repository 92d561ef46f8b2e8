package broadcast;

/** What MultiReceiver kind 0 tells when external storage is mounted or unmounted. */
public interface MediaStateReceiver {
    void onMediaMounted();

    void onMediaUnmounted();
}
