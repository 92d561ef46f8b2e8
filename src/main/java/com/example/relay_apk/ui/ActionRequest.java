package com.example.relay_apk.ui;

import app.plan.JourneyStep;

public final class ActionRequest {
  public final String title;

  public final JourneyStep extra;

  public final String subtitle;

  /** A state with only its title. */
  public ActionRequest(String title) {
    this(title, null, null, 6);
  }

  /**
   * Defaults 0 keeps both values; 6 clears both sub and subtitle, whatever the caller passed.
   */
  public ActionRequest(String title, JourneyStep sub, String subtitle, int defaults) {
    // Bits 2 and 4 of defaults mark the step and the subtitle as omitted.
    if ((defaults & 2) != 0) {
      sub = null;
    }

    if ((defaults & 4) != 0) {
      subtitle = null;
    }

    this.title = title;
    this.extra = sub;
    this.subtitle = subtitle;
  }
}
