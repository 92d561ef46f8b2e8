package app.workout;

import android.location.Location;
import android.speech.tts.Voice;

import java.util.Comparator;

import app.di.StorageLocationUtils;

public final class SortComparator implements Comparator {
  public final int compare(Object left, Object right) {
    switch (mode) {
      case 0:
        return StorageLocationUtils.compareNullable(
            ((Location) left).getElapsedRealtimeNanos(),
            ((Location) right).getElapsedRealtimeNanos());
      default:
        // Other modes map each voice to 0 or 1 by a case-insensitive test of its locale country against "CN",
        // and compare those keys.
        return StorageLocationUtils.compareNullable(
            "CN".equalsIgnoreCase(((Voice) left).getLocale().getCountry()) ? 0 : 1,
            "CN".equalsIgnoreCase(((Voice) right).getLocale().getCountry()) ? 0 : 1);
    }
  }
  public final int mode;

  public SortComparator(int mode) { this.mode = mode; }
}
