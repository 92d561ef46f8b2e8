package speedSmoothing;

/** Guard asked while journey media is copied: false once the journey no longer wants the file. */
public interface PrefsWrapper {
    boolean isJourneyReady();
}
