/*
 * Mutable location result that starts invalid, with zero coordinates, an empty label, index -1 and
 * NaN accuracy.
 */
package app.route;

public final class LocationFix {
    public double accuracy;
    public double latitude = 0.0d;
    public double longitude = 0.0d;
    public String label = "";
    public int index = -1;
    public boolean valid = false;

    public LocationFix() {
        this.accuracy = Double.NaN;
    }
}
