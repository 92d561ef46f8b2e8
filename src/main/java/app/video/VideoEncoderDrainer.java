/*
 * Moves encoded video from a MediaCodec into a MediaMuxer track. The muxer is started once, when
 * the encoder reports its output format. The started flag, last timestamp and end-of-stream flag
 * live on the instance, so drain can be called many times without waiting during encoding, then
 * once with waitForEos to finish.
 */
package app.video;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.SystemClock;

import app.coach2.CoachUtils;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/** Drains encoder output to the muxer and checks output ordering. */
public final class VideoEncoderDrainer {
  public final MediaCodec encoder;
  public final MediaMuxer muxer;
  public final ProgressCallback progressCallback;
  public final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
  public int videoTrackIndex = -1;
  public boolean muxerStarted;
  public boolean endOfStream;
  public long lastPresentationTimeUs = -1L;
  public int writtenSamples;

  public VideoEncoderDrainer(MediaCodec encoder, MediaMuxer muxer,
      ProgressCallback progressCallback) {
    this.encoder = encoder;
    this.muxer = muxer;
    this.progressCallback = progressCallback;
  }

  /**
   * Without waitForEos, it polls with a zero timeout and returns as soon as no output is ready.
   * With waitForEos, it waits 10 ms per dequeue until end of stream, and throws once
   * elapsedRealtime reaches the deadline. Cancellation is checked on every pass.
   */
  public void drain(long deadlineMillis, boolean waitForEos) throws IOException {
    while (!endOfStream) {
      CoachUtils.checkNotCancelled(progressCallback);
      if (waitForEos && SystemClock.elapsedRealtime() >= deadlineMillis) {
        throw new IOException("Video encoder EOS timed out");
      }
      long timeoutUs = waitForEos ? 10_000L : 0L;
      int index = encoder.dequeueOutputBuffer(bufferInfo, timeoutUs);
      if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
        if (!waitForEos) break;
        continue;
      }
      if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
        // A second format change is refused because MediaMuxer cannot add a track after start.
        if (muxerStarted) {
          throw new IOException("Unexpected video output format change");
        }
        MediaFormat format = encoder.getOutputFormat();
        videoTrackIndex = muxer.addTrack(format);
        muxer.start();
        muxerStarted = true;
        continue;
      }
      // Other negative info codes carry no buffer and are skipped.
      if (index < 0) continue;
      try {
        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
          // The muxer is started exclusively from INFO_OUTPUT_FORMAT_CHANGED;
          // codec config data is not written as a sample.
          bufferInfo.size = 0;
        }
        if (bufferInfo.size > 0) {
          if (!muxerStarted) {
            throw new IOException("Video output arrived before its format");
          }
          // Timestamps must rise strictly. If the last was 33333 µs and the next is also 33333,
          // this throws.
          if (bufferInfo.presentationTimeUs <= lastPresentationTimeUs) {
            throw new IOException("Non-monotonic video output timestamps");
          }
          ByteBuffer outputBuffer = encoder.getOutputBuffer(index);
          if (outputBuffer == null) {
            throw new IOException("Missing video output buffer");
          }
          ((Buffer) outputBuffer).position(bufferInfo.offset);
          ((Buffer) outputBuffer).limit(bufferInfo.offset + bufferInfo.size);
          muxer.writeSampleData(videoTrackIndex, outputBuffer, bufferInfo);
          lastPresentationTimeUs = bufferInfo.presentationTimeUs;
          writtenSamples++;
        }
        // End of stream ends the loop even when the final buffer holds no data.
        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
          endOfStream = true;
        }
      } finally {
        // Returning the buffer in finally lets the codec reuse it even when a check above throws.
        encoder.releaseOutputBuffer(index, false);
      }
    }
  }
}
