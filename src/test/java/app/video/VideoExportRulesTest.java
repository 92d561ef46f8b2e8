/*
 * Runs the share-video export checks in one ordered test. The VideoRenderer constructor refuses a
 * template or length that the record cannot serve, CoachUtils.exportShareVideo encodes frames from
 * the renderer into an MP4, and RecordSupport.verifyVideoFile reads a file back against the
 * requested width, height and length. The order matters: the metadata mismatches are checked on
 * the intact file before it is truncated in place for the last check. Native graphics mode gives
 * Robolectric real drawing for the renderer.
 */
package app.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import app.coach2.CoachUtils;
import app.map.RecordSupport;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The share video's export checks: what the renderer, the encoder step and the file check refuse. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VideoExportRulesTest {
    /**
     * A fresh folder is created for each test and deleted after it, so the no-overwrite check
     * always starts without run.mp4.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void exportsAreCheckedBeforeAndAfterEncoding() throws Exception {
        // The record has two empty lists and a NaN value, and with them the photo and route-replay
        // templates are refused.
        VideoRecord record = new VideoRecord("user:7", "local:7:1000", "晨跑", "跑步", "2026-05-02", 5.2, 1900L,
                Double.NaN, Collections.emptyList(), Collections.emptyList(), false, null, null, 0L, null);
        // A template the record cannot fill, or another length, is refused before anything is drawn.
        assertEquals("照片集锦需要本场照片", assertThrows(IllegalArgumentException.class,
                () -> new VideoRenderer(record, "photos", 8, null, null, "gps")).getMessage());
        assertEquals("路书重演需要可分享轨迹", assertThrows(IllegalArgumentException.class,
                () -> new VideoRenderer(record, "book", 8, null, null, "gps")).getMessage());
        // The same "flash" template is accepted at length 8 but refused at 10, so the length is
        // checked against the template.
        assertThrows(IllegalArgumentException.class, () -> new VideoRenderer(record, "flash", 10, null, null, "gps"));

        File mp4 = new File(folder.getRoot(), "run.mp4");
        // This callback ignores progress and never cancels, so each export runs to the end.
        ProgressCallback job = new ProgressCallback() {
            @Override public void onProgress(int progress) { }
            @Override public boolean isCancelled() { return false; }
        };
        // Try-with-resources closes the renderer once the three export calls are done.
        try (VideoRenderer renderer = new VideoRenderer(record, "flash", 8, null, null, "gps")) {
            // A 600×800 size is refused before encoding, while 540×960 at the same length encodes.
            assertThrows(IllegalArgumentException.class, () -> CoachUtils.exportShareVideo(mp4, 600, 800, 8, renderer, job));
            CoachUtils.exportShareVideo(mp4, 540, 960, 8, renderer, job);
            // A finished video is never overwritten.
            assertEquals("Video output already exists", assertThrows(java.io.IOException.class,
                    () -> CoachUtils.exportShareVideo(mp4, 540, 960, 8, renderer, job)).getMessage());
        }
        // Verification passes only with the same width, height and length used for the export.
        RecordSupport.verifyVideoFile(mp4, 540, 960, 8);
        // The file must have the size and length that were asked for, be readable and be whole.
        assertEquals("invalid_video_metadata", assertThrows(java.io.IOException.class,
                () -> RecordSupport.verifyVideoFile(mp4, 540, 960, 15)).getMessage());
        assertEquals("invalid_video_metadata", assertThrows(java.io.IOException.class,
                () -> RecordSupport.verifyVideoFile(mp4, 960, 540, 8)).getMessage());
        // A file of 4096 zero bytes is not a readable video and gets invalid_video.
        File junk = folder.newFile("junk.mp4");
        Files.write(junk.toPath(), new byte[4096]);
        assertEquals("invalid_video", assertThrows(java.io.IOException.class,
                () -> RecordSupport.verifyVideoFile(junk, 540, 960, 8)).getMessage());
        // Cutting the exported file to its first 512 bytes makes verification report empty_video
        // rather than invalid_video.
        Files.write(mp4.toPath(), Arrays.copyOf(Files.readAllBytes(mp4.toPath()), 512));
        assertEquals("empty_video", assertThrows(java.io.IOException.class,
                () -> RecordSupport.verifyVideoFile(mp4, 540, 960, 8)).getMessage());
    }
}
