/*
 * Header callback for ImageDecoder. It rejects empty or oversized images and sets a
 * software-allocated target size whose longer side is at most maxSize, keeping the aspect ratio.
 */
package com.example.relay_apk.ui;

import android.graphics.ImageDecoder;

public final class ImageDownsampleListener implements ImageDecoder.OnHeaderDecodedListener {
    public final int maxSize;

    public ImageDownsampleListener(int maxSize) {
        this.maxSize = maxSize;
    }

    @Override
    public void onHeaderDecoded(ImageDecoder decoder, ImageDecoder.ImageInfo info, ImageDecoder.Source source) {
        int width = info.getSize().getWidth();
        int height = info.getSize().getHeight();
        // Each side must be 1 to 10000 pixels and the area at most 24,000,000. The long multiply
        // keeps 10000 by 10000 (100,000,000) from overflowing int. Throwing here aborts the decode
        // with this exception.
        if (width <= 0 || height <= 0 || width > 10000 || height > 10000
                || (long) width * height > 24_000_000L) {
            throw new IllegalArgumentException("照片过大，请选择较小的原图");
        }
        // The scale is capped at 1, so images are never enlarged. For example, 4000x3000 with
        // maxSize 1024 gives a scale of 0.256 and a size of 1024x768. Math.max(1, ...) keeps
        // 4000x1 from rounding its height to 0.
        double scale = Math.min(1d, maxSize / (double) Math.max(width, height));
        decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
        decoder.setTargetSize(Math.max(1, (int) Math.round(width * scale)),
                Math.max(1, (int) Math.round(height * scale)));
    }

}
