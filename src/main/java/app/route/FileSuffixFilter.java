/*
 * Filename filter chosen by an integer kind: kinds 0 to 2 accept GPX files, kinds 3 and 4 accept
 * MBTiles files, and any other kind accepts MP4 files with a fixed name prefix.
 */
package app.route;

import java.io.File;
import java.io.FilenameFilter;

public final class FileSuffixFilter implements FilenameFilter {
    public final int kind;

    public FileSuffixFilter(int kind) {
        this.kind = kind;
    }

    @Override
    public boolean accept(File dir, String name) {
        // Suffix checks are case-sensitive, so "route.GPX" is rejected by kinds 0 to 2.
        switch (this.kind) {
            case 0:
                return name.endsWith(".gpx");
            case 1:
                return name.endsWith(".gpx");
            case 2:
                return name.endsWith(".gpx");
            case 3:
                return name.endsWith(".mbtiles");
            case 4:
                return name.endsWith(".mbtiles");
            default:
                return name.startsWith("SportMaster-") && name.endsWith(".mp4");
        }
    }
}
