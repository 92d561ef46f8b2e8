/*
 * Mutable holder for map style, centre, zoom, bounds and display toggles. Boxed fields start as
 * null, so an unset value is distinct from zero.
 */
package app.geo;

public final class MapSettings {
  public String styleName;
  public String styleUrl;
  public Double centerLatitude;
  public Double centerLongitude;
  public Integer zoomLevel;
  public Double minLatitude;
  public Double maxLatitude;
  public Double minLongitude;
  public Double maxLongitude;
  public boolean followUser;
  public boolean tileCacheEnabled;
  public boolean offlineEnabled;
}
