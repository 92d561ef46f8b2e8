/*
 * List entry built either from a readable Jalvenor, using its endTime as the sort time, or from an
 * id, file time and fingerprint for an unreadable file. An entry built from an unreadable file
 * gets corrupted set, revision 0 and a fixed title.
 */
package app.jalvenor;

public final class JalvenorSummary {
    public final String id;
    public final String title;
    public final long revision;
    public final long time;
    public final boolean hasPhoto;
    public final int pointCount;
    public final boolean corrupted;
    // Fingerprint of a corrupt file; null for readable roadbooks.
    public final String corruptionFingerprint;

    public JalvenorSummary(Jalvenor jalvenor) {
        this.id = jalvenor.id;
        this.title = jalvenor.title;
        this.revision = jalvenor.revision;
        this.time = jalvenor.endTime;
        this.hasPhoto = jalvenor.png != null;
        this.pointCount = jalvenor.strokes.size();
        this.corrupted = false;
        this.corruptionFingerprint = null;
    }

    public JalvenorSummary(String id, long time, String corruptionFingerprint) {
        this.id = id;
        this.title = "损坏的路书";
        this.revision = 0L;
        // Negative file times are clamped to zero before they serve as the sort key.
        this.time = Math.max(0L, time);
        this.hasPhoto = false;
        this.pointCount = 0;
        this.corrupted = true;
        this.corruptionFingerprint = corruptionFingerprint;
    }
}
