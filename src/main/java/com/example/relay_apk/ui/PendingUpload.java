package com.example.relay_apk.ui;

import app.route.Route;

public final class PendingUpload {
  public final byte[] data;
  public final String fileName;

  public final int partCount;
  public final String contentId;
  /** The upload's own id, sent as client_route_id so a retried upload is not imported twice. */
  public final String clientRouteId = java.util.UUID.randomUUID().toString();

  /**
   * Keeps only the route's name and point count, not the route itself, so route must be non-null.
   */
  public PendingUpload(byte[] data, String fileName, Route route) {
    this.data = data;
    this.fileName = fileName;
    this.contentId = route.name;
    partCount = route.points.size();
  }
}
