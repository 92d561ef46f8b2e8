/*
 * Vets an image header before ImageDecoder decodes the pixels. It throws on unsupported formats or
 * dimensions, and otherwise sets a reduced target size, software allocation and sRGB output.
 * messageIds is an out-slot shared with the caller: each stage writes the string resource for its
 * own failure before checking, so after a throw index 0 names the stage that failed.
 */
package com.example.relay_apk.ui;

import android.graphics.ColorSpace;
import android.graphics.ImageDecoder;

import com.example.relay_apk.R;

import java.util.Locale;

public final class ImageDecodeListener implements ImageDecoder.OnHeaderDecodedListener {
    public final int[] messageIds;

    public ImageDecodeListener(int[] messageIds) {
        this.messageIds = messageIds;
    }

    @Override public void onHeaderDecoded(ImageDecoder decoder, ImageDecoder.ImageInfo info, ImageDecoder.Source source) {
        String mimeType = info.getMimeType();
        boolean valid = false;
        if (mimeType != null) {
            // MIME types are trimmed and lowercased, so "IMAGE/PNG " counts as PNG.
            switch (mimeType.trim().toLowerCase(Locale.ROOT)) {
                case "image/jpeg":
                case "image/webp":
                case "image/png":
                    valid = true;
                    break;
            }
        }
        if (!valid) {
            messageIds[0] = R.string.shared_run_photo_unsupported;
            throw new IllegalArgumentException("unsupported image format");
        }
        messageIds[0] = R.string.shared_run_photo_too_large;
        int width = info.getSize().getWidth();
        int height = info.getSize().getHeight();
        // Each side must be 1 to 16000 px and the total at most 80,000,000 pixels, multiplied in
        // long.
        if (width <= 0 || height <= 0 || width > 16000 || height > 16000
                || (long)width * (long)height > 80000000L) {
            throw new IllegalArgumentException("invalid_photo_dimensions");
        }
        // Fit the source into 2048 px first, then decode at no more than 1440 px on the long edge.
        double sourceScale = Math.min(1d, 2048.0 / Math.max(width, height));
        // For example 4000x3000 fits to 2048x1536 and then decodes at 1440x1080; smaller images
        // keep their size. max(1, ...) stops a thin image such as 16000x1 from rounding a side to
        // 0.
        int sourceWidth = Math.max(1, (int)Math.round(width * sourceScale));
        int sourceHeight = Math.max(1, (int)Math.round(height * sourceScale));
        messageIds[0] = R.string.shared_run_photo_process_failed;
        double previewScale = Math.min(1d, 1440.0 / Math.max(sourceWidth, sourceHeight));
        decoder.setTargetSize(Math.max(1, (int)Math.round(sourceWidth * previewScale)),
                Math.max(1, (int)Math.round(sourceHeight * previewScale)));
        decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
        decoder.setTargetColorSpace(ColorSpace.get(ColorSpace.Named.SRGB));
        decoder.setOnPartialImageListener(new PartialImageListener(0));
    }
}
