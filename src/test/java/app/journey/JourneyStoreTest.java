/*
 * Encodes one journey media record with JourneyStore.encodeRecord, writes it to a temporary file
 * and reads it back through JourneyStore.readJourney. A read succeeds only when the asked owner
 * and key match and the bytes are intact, and each refusal is checked by its exact IOException
 * message.
 */
package app.journey;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import app.intercom.CallbackDispatcher;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JourneyStoreTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The first two and last two bytes are the JPEG start and end markers; passing false zeroes
     * the final byte, so the image has no end marker.
     */
    private static byte[] jpeg(boolean closed) {
        byte[] bytes = new byte[64];
        bytes[0] = (byte) 0xFF;
        bytes[1] = (byte) 0xD8;
        bytes[62] = (byte) 0xFF;
        bytes[63] = (byte) (closed ? 0xD9 : 0x00);
        return bytes;
    }

    private Path write(String key, byte[] media) throws IOException {
        // A standalone camera photo of the guest: no run, a journey session, shot and stored times.
        JourneyRecord record = new JourneyRecord(key, "guest:local", 0L, 0L, "journey_" + UUID.randomUUID(),
                "phone_camera", 5_000L, 0L, 6_000L, null, null, null,
                new CallbackDispatcher("image/jpeg", 0L, media), true);
        // The file is named by the key inside the per-test folder, so each call writes a separate
        // record.
        Path file = folder.getRoot().toPath().resolve(key + ".journeymedia");
        Files.write(file, JourneyStore.encodeRecord(record));
        return file;
    }

    private static void assertUnreadable(Path file, String owner, String key, String reason) {
        try {
            JourneyStore.readJourney(file, owner, key, true);
            fail("read " + reason);
        } catch (IOException expected) {
            assertEquals(reason, expected.getMessage());
        }
    }

    @Test
    public void recordsReadBackOnlyWhole() throws IOException {
        String key = UUID.randomUUID().toString();
        Path file = write(key, jpeg(true));
        // The read gives back the key, image/jpeg in relativeWidth and exactly the media bytes
        // that were written.
        JourneyRecord read = JourneyStore.readJourney(file, "guest:local", key, true);
        assertEquals(key, read.key);
        assertEquals("image/jpeg", read.relativeWidth);
        assertArrayEquals(jpeg(true), read.bytes);

        // Another owner, another key, one flipped byte or a broken JPEG are all refused.
        assertUnreadable(file, "user:7", key, "journey_identity");
        assertUnreadable(file, "guest:local", UUID.randomUUID().toString(), "journey_identity");
        // The identity cases run before the file is damaged, so each sees only its own fault; one
        // bit of byte 40 is then flipped in place.
        byte[] bytes = Files.readAllBytes(file);
        bytes[40] ^= 1;
        Files.write(file, bytes);
        assertUnreadable(file, "guest:local", key, "journey_checksum");
        String other = UUID.randomUUID().toString();
        // A fresh record around a JPEG without its end marker is refused for its content, not for
        // identity or checksum.
        assertUnreadable(write(other, jpeg(false)), "guest:local", other, "invalid_journey_jpeg");
    }
}
