package com.example.relay_apk.ui;

import android.graphics.ImageDecoder;

/**
 * Header listener of PhotoStore.normalizeImage (kind 1): the photo is decoded in software and
 * shrunk into 1200 × 1200, the size PhotoStore.checkImageDimensions accepts afterwards.
 */
public final class DownsampleListener implements ImageDecoder.OnHeaderDecodedListener {
    public final int kind;

    public DownsampleListener(int kind) {
        this.kind = kind;
    }

    @Override
    public void onHeaderDecoded(ImageDecoder decoder, ImageDecoder.ImageInfo info, ImageDecoder.Source source) {
        new ImageDownsampleListener(1200).onHeaderDecoded(decoder, info, source);
    }
}
