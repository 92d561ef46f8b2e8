/*
 * Immutable-by-constructor record of a source device: the unique code, name and model are fixed
 * when it is built, while the device type starts as null and is the only field that can be set
 * later.
 */
package com.huawei.hihealth.device;

public class HiHealthDeviceInfo {
    private String deviceModel;
    private String deviceName;
    private String deviceType;
    private String deviceUniqueCode;

    public HiHealthDeviceInfo(String uniqueCode, String name, String model) {
        deviceUniqueCode = uniqueCode;
        deviceName = name;
        deviceModel = model;
    }

    public final String getDeviceModel() {
        return deviceModel;
    }

    public final String getDeviceName() {
        return deviceName;
    }

    public final String getDeviceType() {
        return deviceType;
    }

    public final String getDeviceUniqueCode() {
        return deviceUniqueCode;
    }

    /**
     * The constructor never sets the type, so getDeviceType returns null until this is called.
     */
    public final void setDeviceType(String type) {
        deviceType = type;
    }
}
