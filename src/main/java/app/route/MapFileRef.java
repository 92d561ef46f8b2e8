package app.route;

import java.io.File;

/**
 * An offline MBTiles map pack checked by RouteStore.openMbtiles; its id is the stored file name.
 */
public final class MapFileRef {
    public final File file;
    /** The pack file as RouteStore.setActiveMap takes it. */
    public final File directory;
    public final String id;
    public final String name;
    public final String attribution;
    public final boolean gcj02;
    public final int minZoom;
    public final int maxZoom;

    public MapFileRef(File file, String name, String attribution, boolean gcj02, int minZoom, int maxZoom) {
        this.file = file;
        this.directory = file;
        this.id = file.getName();
        this.name = name;
        this.attribution = attribution;
        this.gcj02 = gcj02;
        this.minZoom = minZoom;
        this.maxZoom = maxZoom;
    }
}
