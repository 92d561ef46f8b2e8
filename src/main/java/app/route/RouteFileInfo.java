/*
 * Holds a route file's path, size in bytes and favorite flag, together with whether the file is
 * complete.
 */
package app.route;

public final class RouteFileInfo {
    public final boolean complete;
    public final boolean completeCopy;
    public final String path;
    public final long sizeBytes;
    public final boolean favorite;

    public RouteFileInfo(boolean complete, String path, long sizeBytes, boolean favorite) {
        this.complete = complete;
        // completeCopy always equals complete.
        this.completeCopy = complete;
        this.path = path;
        this.sizeBytes = sizeBytes;
        this.favorite = favorite;
    }
}
