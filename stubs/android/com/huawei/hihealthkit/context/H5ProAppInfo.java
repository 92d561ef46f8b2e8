// Stand-in for Huawei Health Kit's H5ProAppInfo: the identity of the calling app (package and name) as out-of-band data.
package com.huawei.hihealthkit.context;

import android.os.Parcel;

/**
 * Parcels the package name and then the app name, and CREATOR reads them back in that order.
 */
public class H5ProAppInfo implements OutOfBandData {
    public static final Creator<H5ProAppInfo> CREATOR = new Creator<H5ProAppInfo>() {
        @Override
        public H5ProAppInfo createFromParcel(Parcel source) {
            return new H5ProAppInfo(source.readString(), source.readString());
        }

        @Override
        public H5ProAppInfo[] newArray(int size) {
            return new H5ProAppInfo[size];
        }
    };

    public final String packageName;
    public final String appName;

    public H5ProAppInfo(String packageName, String appName) {
        this.packageName = packageName;
        this.appName = appName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(packageName);
        dest.writeString(appName);
    }
}
