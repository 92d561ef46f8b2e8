/*
 * Builds update manifests as JSON text and passes them to UpdateManifestParser.parseManifest. It
 * returns a RequestGuard for a newer release of the app's own channel, or null when there is none.
 * Any manifest that breaks its shape makes it throw an IllegalArgumentException with one fixed
 * message.
 */
package app.lock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import app.workout.RequestGuard;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpdateManifestParserTest {
    /**
     * 64 hex characters, the length of a SHA-256 digest, used for both the package hash and the
     * certificate hash.
     */
    private static final String SHA = "ab".repeat(32);

    /**
     * Every field a release carries; the download URL sits under the sport-master downloads path
     * and names both version and channel.
     */
    private static JSONObject release(String channel, long code, String name) throws Exception {
        return new JSONObject().put("channel", channel).put("package_name", "com.example.sportmaster")
                .put("version_code", code).put("version_name", name)
                .put("download_url", "https://sportmaster.example/downloads/sport-master/" + name
                        + "/SportMaster-v" + name + "-" + channel + "-release.apk")
                .put("sha256", SHA).put("certificate_sha256", SHA).put("distribution", "direct");
    }

    private static String manifest(JSONObject... releases) throws Exception {
        return new JSONObject().put("schema_version", 1).put("releases", new JSONArray(java.util.Arrays.asList(releases))).toString();
    }

    private static void assertInvalid(String manifest) {
        try {
            UpdateManifestParser.parseManifest(manifest);
            fail("accepted: " + manifest);
        } catch (IllegalArgumentException expected) {
            assertEquals("Invalid update manifest", expected.getMessage());
        }
    }

    @Test
    public void offersOnlyANewerReleaseOfThisChannel() throws Exception {
        // The global release with the higher code 300 is skipped; for the qualerix release,
        // stampMillis carries its version code 185 and nonce its download URL.
        RequestGuard update = UpdateManifestParser.parseManifest(manifest(release("global", 300, "3.0.0"), release("qualerix", 185, "1.8.5")));
        assertEquals(185, update.stampMillis);
        assertEquals("https://sportmaster.example/downloads/sport-master/1.8.5/SportMaster-v1.8.5-qualerix-release.apk", update.nonce);
        // A lone release with code 184 yields null, as does a manifest with an empty releases
        // list.
        assertNull(UpdateManifestParser.parseManifest(manifest(release("qualerix", 184, "1.8.4"))));
        assertNull(UpdateManifestParser.parseManifest(manifest()));
    }

    @Test
    public void refusesManifestsThatDoNotHoldExactly() throws Exception {
        // Two releases for one channel, a URL on another host, trailing text after the JSON,
        // schema_version given as a string and an unknown key are each refused.
        assertInvalid(manifest(release("qualerix", 185, "1.8.5"), release("qualerix", 186, "1.8.6")));
        assertInvalid(manifest(release("qualerix", 185, "1.8.5").put("download_url", "https://elsewhere.example/app.apk")));
        assertInvalid(manifest(release("qualerix", 185, "1.8.5")) + " x");
        assertInvalid(new JSONObject(manifest()).put("schema_version", "1").toString());
        assertInvalid(manifest(release("qualerix", 185, "1.8.5").put("extra", true)));
    }
}
