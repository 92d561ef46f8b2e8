/*
 * Checks a decoded image header against an expected PNG size before pixels are decoded, and
 * rejects anything else. If the header passes, decoding uses software memory, the sRGB colour
 * space and a partial-image listener.
 */
package com.example.relay_apk.ui;

public final class SavedPhotoHeaderListener implements android.graphics.ImageDecoder.OnHeaderDecodedListener {
    public final int expectedWidth;
    public final int expectedHeight;

    public SavedPhotoHeaderListener(int width, int height) {
        expectedWidth = width;
        expectedHeight = height;
    }

    @Override
    public final void onHeaderDecoded(
            android.graphics.ImageDecoder decoder,
            android.graphics.ImageDecoder.ImageInfo info,
            android.graphics.ImageDecoder.Source ignored) {
        // The image must be a PNG whose width and height exactly match the expected size, with
        // neither side over 2048 px; for example a 2048×1536 PNG passes, but the same size as JPEG
        // throws.
        if (!"image/png".equals(info.getMimeType())
                || info.getSize().getWidth() != expectedWidth
                || info.getSize().getHeight() != expectedHeight
                || Math.max(expectedWidth, expectedHeight) > 2048) {
            throw new java.lang.IllegalArgumentException("invalid_saved_photo");
        }
        // A software allocator gives a bitmap whose pixels can be read and changed, unlike a
        // hardware bitmap.
        decoder.setAllocator(android.graphics.ImageDecoder.ALLOCATOR_SOFTWARE);
        decoder.setTargetColorSpace(android.graphics.ColorSpace.get(
                android.graphics.ColorSpace.Named.SRGB));
        decoder.setOnPartialImageListener(new PartialImageListener(0));
    }
}
