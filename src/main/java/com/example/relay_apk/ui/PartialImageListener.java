package com.example.relay_apk.ui;

import android.graphics.ImageDecoder;

/**
 * Every instance rejects partial images the same way, whatever its kind.
 */
public final class PartialImageListener implements ImageDecoder.OnPartialImageListener {
    public final int kind;

    public PartialImageListener(int kind) {
      this.kind = kind;
    }

    @Override
    public boolean onPartialImage(ImageDecoder.DecodeException exception) {
      // A partially decoded image is never accepted; decoding fails instead.
      return false;
    }
}
