// Stand-in for the glasses SDK's GlassInfo: the device report the companion app sends as JSON.
package com.qualerix.cxr.link.utils;

public class GlassInfo {
    public String systemVersion;
    public int batteryLevel = -1;
    public boolean ischarging;
    public boolean screenOn;

    @Override
    public String toString() {
        return "GlassInfo(systemVersion=" + systemVersion + ", batteryLevel=" + batteryLevel
                + ", ischarging=" + ischarging + ", screenOn=" + screenOn + ")";
    }
}
