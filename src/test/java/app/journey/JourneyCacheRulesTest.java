package app.journey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.test.core.app.ApplicationProvider;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The journey cache that holds films and shared copies: what it refuses, when a file counts as fresh, when it goes. */
@RunWith(RobolectricTestRunner.class)
public class JourneyCacheRulesTest {

    @Test
    public void cacheFilesAreReservedCheckedAndReleased() throws Exception {
        Context context = ApplicationProvider.getApplicationContext();
        JourneyCache cache = new JourneyCache(context);
        String owner = "user:7";
        String photo = "photo:" + UUID.randomUUID();
        List<String> one = Collections.singletonList(photo);

        // Unknown suffixes, repeated or foreign keys and a half-given run are refused.
        assertRefused("invalid_journey_cache", () -> cache.createCacheFile(owner, one, ".exe", 1024, 0L, 0L));
        assertRefused("invalid_journey_cache_keys", () -> cache.createCacheFile(owner, Arrays.asList(photo, photo), ".mp4", 1024, 0L, 0L));
        assertRefused("invalid_journey_cache_key", () -> cache.createCacheFile(owner, Collections.singletonList("photo:../x"), ".mp4", 1024, 0L, 0L));
        assertRefused("invalid_journey_cache_run", () -> cache.createCacheFile(owner, one, ".mp4", 1024, 5L, 0L));

        // A film is fresh for its owner only, and must be non-empty and within its reserved size to be shared.
        File film = cache.createCacheFile(owner, one, ".mp4", 1024, 0L, 0L);
        assertTrue(cache.isFresh(film, owner));
        assertFalse(cache.isFresh(film, "user:8"));
        Files.write(film.toPath(), new byte[2048]);
        assertRefused("journey_cache_size", () -> cache.refreshExpiry(film, owner));
        Files.write(film.toPath(), new byte[512]);
        cache.refreshExpiry(film, owner);
        // A shared film is kept on release; an unshared one goes at once.
        cache.releaseFile(film, owner);
        assertTrue(film.isFile());
        File draft = cache.createCacheFile(owner, one, ".mp4", 1024, 0L, 0L);
        Files.write(draft.toPath(), new byte[16]);
        cache.releaseFile(draft, owner);
        assertFalse(draft.exists());

        // Removing the photo removes what was made from it and blocks new films of it.
        cache.markRemoved(owner, photo);
        assertFalse(film.exists());
        assertRefused("journey_media_removed", () -> cache.createCacheFile(owner, one, ".mp4", 1024, 0L, 0L));
    }

    private static void assertRefused(String reason, org.junit.function.ThrowingRunnable call) {
        assertEquals(reason, assertThrows(IOException.class, call).getMessage());
    }
}
