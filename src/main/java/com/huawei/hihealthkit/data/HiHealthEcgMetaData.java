/*
 * Plain holder of ECG record metadata: average heart rate, data length, arrhythmia type and user
 * symptom codes, device identity, source package, product id and ECG app version. It has no
 * constructor logic, so numeric fields start at zero and strings at null until set. Every setter
 * stores its argument unchanged, with no range, null or consistency check, so callers must keep
 * related values such as device id and device name in step.
 */
package com.huawei.hihealthkit.data;

public class HiHealthEcgMetaData {
    private int averageHeartRate;
    private String dataSources;
    private String deviceId;
    private String deviceName;
    private String deviceType;
    private String ecgAppVersion;
    /**
     * Kept as long; the setter does not limit the value.
     */
    private long ecgArrhyType;
    /**
     * Kept as int; nothing checks it against the actual size of any ECG data.
     */
    private int ecgDataLength;
    private String packageName;
    private String productId;
    /**
     * Kept as long like the arrhythmia type, and also stored without checks.
     */
    private long userSymptom;

    public final int getAverageHeartRate() {
        return averageHeartRate;
    }

    public final String getDataSources() {
        return dataSources;
    }

    public final String getDeviceId() {
        return deviceId;
    }

    public final String getDeviceName() {
        return deviceName;
    }

    public final String getDeviceType() {
        return deviceType;
    }

    public final String getEcgAppVersion() {
        return ecgAppVersion;
    }

    public final long getEcgArrhyType() {
        return ecgArrhyType;
    }

    public final int getEcgDataLength() {
        return ecgDataLength;
    }

    public final String getPackageName() {
        return packageName;
    }

    public final String getProductId() {
        return productId;
    }

    public final long getUserSymptom() {
        return userSymptom;
    }

    public final void setAverageHeartRate(int heartRate) {
        averageHeartRate = heartRate;
    }

    public final void setDataSources(String sources) {
        dataSources = sources;
    }

    public final void setDeviceId(String id) {
        deviceId = id;
    }

    public final void setDeviceName(String name) {
        deviceName = name;
    }

    public final void setDeviceType(String type) {
        deviceType = type;
    }

    public final void setEcgAppVersion(String version) {
        ecgAppVersion = version;
    }

    public final void setEcgArrhyType(long arrhyType) {
        ecgArrhyType = arrhyType;
    }

    public final void setEcgDataLength(int length) {
        ecgDataLength = length;
    }

    public final void setPackageName(String name) {
        packageName = name;
    }

    public final void setProductId(String id) {
        productId = id;
    }

    public final void setUserSymptom(long symptom) {
        userSymptom = symptom;
    }
}
