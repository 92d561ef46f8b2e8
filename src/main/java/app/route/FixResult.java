/*
 * Holds a fix's status code and its distance to the route, and turns them into a user message.
 */
package app.route;

import static java.lang.Math.round;

public final class FixResult {
    public final boolean usable;
    public final int status;
    public final double distanceMeters;

    public FixResult(int status, double distanceMeters) {
        // Only status 1 counts as usable.
        this.usable = status == 1;
        this.status = status;
        this.distanceMeters = distanceMeters;
    }

    public String getStatusMessage() {
        if (status == 2) {
            // The distance is rounded to whole meters, so 612.6 becomes 613.
            return "距路线约" + round(distanceMeters) + "米，请到路线500米内再开始";
        } else if (status == 3) {
            return "请先下载完整路线后再开始";
        }
        return usable ? "已在路线500米内，可以开始" : "尚未获得可靠手机定位，请到开阔处重试";
    }
}
