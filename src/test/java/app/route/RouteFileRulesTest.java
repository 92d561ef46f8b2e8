/*
 * Checks two importers. RouteUtils.parseGpx turns GPX text into a named Route of track points and
 * refuses DOCTYPE declarations and non-GPX roots. RouteStore.openMbtiles opens a SQLite MBTiles
 * file into a MapFileRef with a name and a zoom range, and refuses a vector format, zoom 23 and
 * tiles outside their zoom's grid.
 */
package app.route;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import androidx.test.core.app.ApplicationProvider;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RouteFileRulesTest {

    private static Route parse(String gpx) throws IOException {
        return RouteUtils.parseGpx(new ByteArrayInputStream(gpx.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Any IOException counts as a refusal; its message is not checked.
     */
    private static void assertRejected(String gpx) {
        try {
            parse(gpx);
            fail("accepted: " + gpx);
        } catch (IOException expected) {
            // rejected as it should be
        }
    }

    @Test
    public void gpxParsesTracksAndRefusesEntitiesAndOtherRoots() throws IOException {
        Route route = parse("<?xml version=\"1.0\" encoding=\"UTF-8\"?><gpx version=\"1.1\" xmlns=\"http://www.topografix.com/GPX/1/1\">"
                + "<trk><name>晨跑</name><trkseg><trkpt lat=\"30.0\" lon=\"120.0\"><ele>5</ele></trkpt>"
                + "<trkpt lat=\"30.001\" lon=\"120.0\"/></trkseg></trk></gpx>");
        assertEquals("晨跑", route.name);
        assertEquals(2, route.points.size());
        // The two points are 0.001° of latitude apart, about 111.2 m on the Earth's sphere, hence
        // the length within 1 m.
        assertEquals(111.2, route.computeLength(), 1.0);

        // XXE: a DOCTYPE or entity never reaches the parser, whatever its case.
        assertRejected("<?xml version=\"1.0\"?><!DOCTYPE gpx [<!ENTITY x SYSTEM \"file:///etc/passwd\">]>"
                + "<gpx><trk><name>&x;</name></trk></gpx>");
        assertRejected("<?xml version=\"1.0\"?><!doctype gpx><gpx/>");
        // A well-formed KML document fails because its root is not gpx.
        assertRejected("<kml><Placemark/></kml>");
    }

    /**
     * Builds an MBTiles file in the cache directory: metadata rows for name, format and
     * attribution, then one 64-byte tile per zoom from 1 to maxZoom, all at the given column and
     * row 0. The file name holds all three arguments and any old file is deleted first, so each
     * case starts from an empty database.
     */
    private static File mbtiles(String format, int maxZoom, int column) {
        File file = new File(ApplicationProvider.getApplicationContext().getCacheDir(), "map-" + format + maxZoom + column + ".mbtiles");
        file.delete();
        try (SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null)) {
            db.execSQL("CREATE TABLE metadata (name TEXT, value TEXT)");
            db.execSQL("CREATE TABLE tiles (zoom_level INTEGER, tile_column INTEGER, tile_row INTEGER, tile_data BLOB)");
            String[][] meta = {{"name", "西湖"}, {"format", format}, {"attribution", "© test"}};
            for (String[] row : meta) {
                ContentValues values = new ContentValues();
                values.put("name", row[0]);
                values.put("value", row[1]);
                db.insert("metadata", null, values);
            }
            for (int zoom = 1; zoom <= maxZoom; zoom++) {
                ContentValues tile = new ContentValues();
                tile.put("zoom_level", zoom);
                tile.put("tile_column", column);
                tile.put("tile_row", 0);
                tile.put("tile_data", new byte[64]);
                db.insert("tiles", null, tile);
            }
        }
        return file;
    }

    @Test
    public void mbtilesNeedsRasterTmsTilesInsideTheirGrid() throws IOException {
        // Zoom 1 has two columns, 0 and 1, so column 1 fits every zoom up to 3; with no zoom
        // metadata, the range 1 to 3 comes from the stored tiles.
        MapFileRef map = RouteStore.openMbtiles(mbtiles("png", 3, 1), false);
        assertEquals("西湖", map.name);
        assertEquals(1, map.minZoom);
        assertEquals(3, map.maxZoom);

        // Each spec is format:maxZoom:column; pbf is a vector format, 23 is the zoom under test,
        // and column 9 exceeds the four columns of zoom 2.
        String[] rejected = {"pbf:3:1", "png:23:1", "png:2:9"};
        for (String spec : rejected) {
            String[] p = spec.split(":");
            try {
                RouteStore.openMbtiles(mbtiles(p[0], Integer.parseInt(p[1]), Integer.parseInt(p[2])), true);
                fail("accepted " + spec);
            } catch (IOException expected) {
                assertTrue(expected.getMessage(), !expected.getMessage().isEmpty());
            }
        }
    }
}
