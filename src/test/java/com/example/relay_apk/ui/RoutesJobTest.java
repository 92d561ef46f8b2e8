/*
 * Robolectric tests that turn outside files into local data. A GPX document served through a
 * registered content URI is imported into the route library and exported again to a cache file. A
 * broken GPX leaves an error that survives a pause and resume of the library. An MBTiles pack
 * built here with SQLite is imported, switched off and on, and then found as the draw screen's
 * offline base map. Picking and creating documents works by reading the intent a screen started
 * for a result and answering it with receiveResult. The public helpers click, find, text and
 * waitFor are also used by the other route tests.
 */
package com.example.relay_apk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import app.achievements.AppSupport;
import app.route.Route;
import app.route.RouteStore;
import app.route.RouteSummary;
import app.route.RouteUtils;
import app.session.SessionManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import testsupport.Launcher;

/** Job 12, routes: a GPX file picked from the device and an MBTiles pack become local data. */
@RunWith(RobolectricTestRunner.class)
public class RoutesJobTest {
    /**
     * Three trackpoints: north by 0.004° of latitude, then east by 0.006° of longitude.
     */
    private static final String GPX = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
            + "<gpx version=\"1.1\" xmlns=\"http://www.topografix.com/GPX/1/1\"><trk><name>西湖环线</name><trkseg>"
            + "<trkpt lat=\"30.2500\" lon=\"120.1500\"/><trkpt lat=\"30.2540\" lon=\"120.1500\"/>"
            + "<trkpt lat=\"30.2540\" lon=\"120.1560\"/></trkseg></trk></gpx>";

    @Test
    public void aPickedGpxFileIsImportedIntoTheRouteLibrary() throws Exception {
        Launcher.signIn(6101L, "routes-token");
        Context app = ApplicationProvider.getApplicationContext();
        Uri picked = Uri.parse("content://com.android.externalstorage.documents/document/west-lake.gpx");
        // The supplier makes a new stream each time the URI is opened, so every read of the picked
        // document starts from its first byte.
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(picked,
                () -> new ByteArrayInputStream(GPX.getBytes(StandardCharsets.UTF_8)));
        MainShellActivity shell = (MainShellActivity) Launcher.launch();
        shell.findViewById(com.example.relay_apk.R.id.tabLayout2).performClick();
        JobSteps.click(shell, "Plan a route");
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        RouteLibraryActivity library = JobSteps.follow(shell);

        // The library asks for a document to open; answering with the registered URI plays the
        // user's pick.
        Intent pick = shadowOf(library).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        shadowOf(library).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));

        RouteStore store = RouteStore.create(app, AppSupport.currentUserKey(new SessionManager(app)), "running");
        // The import runs outside the click, so the test waits for one stored route and for the
        // name in the list; listed gives -1 on any error so polling continues.
        waitFor(() -> listed(store) == 1 && text(library.contentLayout).contains("西湖环线"));
        RouteSummary summary = store.listRoutes(false).get(0);
        Route route = store.readRoute(summary.id);
        assertEquals(3, route.points.size());
        // 0.004° of latitude is about 445 m, and 0.006° of longitude at 30.25° N is about 0.006 ×
        // 111320 × cos 30.25° ≈ 577 m. That gives about 1022 m, inside 1021 ± 20.
        assertEquals(1021.0, route.computeLength(), 20.0);

        // The route's menu exports it to a file the user names ("Export route file", request 1809).
        click(library, "Manage routes");
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        org.robolectric.shadows.ShadowActivity.IntentForResult create = shadowOf(library).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.intent.getAction());
        assertEquals(1809, create.requestCode);
        File exported = new File(app.getCacheDir(), "west-lake-export.gpx");
        // Answering with a file URI in the cache directory lets the test read the exported file
        // directly.
        shadowOf(library).receiveResult(create.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(exported)));
        waitFor(() -> exported.length() > 0);
        // Parsing the export again must give back all three trackpoints.
        assertEquals(3, RouteUtils.parseGpx(new FileInputStream(exported)).points.size());
    }

    @Test
    public void aFailedImportKeepsItsErrorWhenTheLibraryComesBack() throws Exception {
        Launcher.signIn(6103L, "routes-token");
        Context app = ApplicationProvider.getApplicationContext();
        Uri picked = Uri.parse("content://com.android.externalstorage.documents/document/broken.gpx");
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(picked,
                () -> new ByteArrayInputStream("<gpx><trk>".getBytes(StandardCharsets.UTF_8)));
        MainShellActivity shell = (MainShellActivity) Launcher.launch();
        shell.findViewById(com.example.relay_apk.R.id.tabLayout2).performClick();
        shell.findViewById(com.example.relay_apk.R.id.id_03da).performClick();
        RouteLibraryActivity library = (RouteLibraryActivity) Launcher.follow();
        ActivityController<?> shown = Launcher.launched.get(Launcher.launched.size() - 1);
        click(library, "Import a route file");
        Intent pick = shadowOf(library).getNextStartedActivityForResult().intent;
        shadowOf(library).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        // The error is taken once importing turns false, whatever text the status then shows.
        waitFor(() -> !library.importing);
        String error = library.statusView.getText().toString();

        // Back from another screen, the list is not reloaded over the import's error.
        shown.pause().resume();
        // Idling runs anything the resume posted, so a reload would have replaced the status
        // before the comparison.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(error, library.statusView.getText().toString());
    }

    @Test
    public void anMbtilesPackImportedAndChosenBecomesTheMapsBasemap() throws Exception {
        Launcher.signIn(6102L, "maps-token");
        Context app = ApplicationProvider.getApplicationContext();
        // The pack is written first; the supplier opens a new FileInputStream per call and wraps
        // FileNotFoundException as unchecked, since the supplier cannot throw a checked exception.
        File pack = mbtiles(app, "西湖底图");
        Uri picked = Uri.parse("content://com.android.externalstorage.documents/document/west-lake.mbtiles");
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(picked, () -> {
            try {
                return new FileInputStream(pack);
            } catch (FileNotFoundException e) {
                throw new IllegalStateException(e);
            }
        });
        MainShellActivity shell = (MainShellActivity) Launcher.launch();
        shell.findViewById(com.example.relay_apk.R.id.tabLayout2).performClick();
        shell.findViewById(com.example.relay_apk.R.id.id_03da).performClick();
        RouteLibraryActivity library = (RouteLibraryActivity) Launcher.follow();
        click(library, "Offline map packs");
        OfflineMapsActivity maps = Robolectric.buildActivity(OfflineMapsActivity.class,
                shadowOf(library).getNextStartedActivity()).setup().get();

        click(maps, "Import MBTiles from this phone");
        Dialog notice = ShadowDialog.getLatestDialog();
        ((androidx.appcompat.app.AlertDialog) notice).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent pick = shadowOf(maps).getNextStartedActivityForResult().intent;
        shadowOf(maps).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        waitFor(() -> text(maps.mapListContainer).contains("西湖底图 · in use"));

        // Turned off, then chosen again from the pack's row.
        click(maps, "Don't use an offline base map");
        // text puts a newline after each TextView, so the name followed directly by a newline
        // shows the in-use suffix is gone.
        waitFor(() -> text(maps.mapListContainer).contains("西湖底图\n"));
        click(maps, "Use this map");
        waitFor(() -> text(maps.mapListContainer).contains("西湖底图 · in use"));

        click(library, "Draw a route on the map");
        RouteDrawActivity draw = Robolectric.buildActivity(RouteDrawActivity.class,
                shadowOf(library).getNextStartedActivity()).setup().get();
        waitFor(() -> draw.mapView.offlineMapId != null);
        // The chosen pack is expected as a copy under the no-backup files directory in the
        // signed-in user's folder, and equal lengths show the whole pack was copied.
        File chosen = new File(app.getNoBackupFilesDir(), "offline_maps/user_6102/" + draw.mapView.offlineMapId);
        assertTrue(chosen.isFile());
        assertEquals(pack.length(), chosen.length());
    }

    private static int listed(RouteStore store) {
        try {
            return store.listRoutes(false).size();
        } catch (Exception e) {
            return -1;
        }
    }

    /** A raster MBTiles pack (PNG, zoom 1 to 3, one tile a level) as a map tool writes it. */
    private static File mbtiles(Context context, String name) {
        // The old file is deleted so the CREATE TABLE statements do not fail on a second call.
        File file = new File(context.getCacheDir(), "pack.mbtiles");
        file.delete();
        // try-with-resources closes the database before the file is returned, so later reads see
        // every insert.
        try (SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null)) {
            db.execSQL("CREATE TABLE metadata (name TEXT, value TEXT)");
            db.execSQL("CREATE TABLE tiles (zoom_level INTEGER, tile_column INTEGER, tile_row INTEGER, tile_data BLOB)");
            String[][] meta = {{"name", name}, {"format", "png"}, {"attribution", "© test"}};
            for (String[] row : meta) {
                ContentValues values = new ContentValues();
                values.put("name", row[0]);
                values.put("value", row[1]);
                db.insert("metadata", null, values);
            }
            // One tile per zoom level 1 to 3, each at column 0 and row 0, each holding a 64-byte
            // array.
            for (int zoom = 1; zoom <= 3; zoom++) {
                ContentValues tile = new ContentValues();
                tile.put("zoom_level", zoom);
                tile.put("tile_column", 0);
                tile.put("tile_row", 0);
                tile.put("tile_data", new byte[64]);
                db.insert("tiles", null, tile);
            }
        }
        return file;
    }

    public static void click(Activity activity, String label) {
        View button = find(activity.getWindow().getDecorView(), label);
        // A missing label fails the test at once, naming the label.
        if (button == null) throw new AssertionError("no view shows " + label);
        button.performClick();
        // Idling the main looper lets work posted by the click run before the caller goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static View find(View view, String label) {
        // Only a whole-text match counts, and the first match in depth-first order is returned.
        if (view instanceof TextView && label.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), label);
                if (found != null) return found;
            }
        }
        return null;
    }

    public static String text(View view) {
        StringBuilder all = new StringBuilder();
        collect(view, all);
        return all.toString();
    }

    private static void collect(View view, StringBuilder all) {
        // Each TextView's text is followed by a newline, depth first, so callers can match a row's
        // exact end.
        if (view instanceof TextView) all.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), all);
        }
    }

    /** Lets the workers and the main looper run until the condition holds (at most 10 s). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Each round sleeps 100 ms of real time for background threads and advances the main
        // looper by 100 ms. That makes at most 100 rounds, about 10 s, before the last check
        // fails.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
        }
        assertTrue("condition not reached", condition.getAsBoolean());
    }
}
