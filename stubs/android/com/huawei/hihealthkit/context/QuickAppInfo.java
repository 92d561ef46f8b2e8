// Stand-in for Huawei Health Kit's QuickAppInfo: the identity of the calling app (package and name) as out-of-band data.
package com.huawei.hihealthkit.context;

import android.os.Parcel;

/**
 * Parcels the package name and then the app name, and CREATOR reads them back in that order.
 */
public class QuickAppInfo implements OutOfBandData {
    public static final Creator<QuickAppInfo> CREATOR = new Creator<QuickAppInfo>() {
        @Override
        public QuickAppInfo createFromParcel(Parcel source) {
            return new QuickAppInfo(source.readString(), source.readString());
        }

        @Override
        public QuickAppInfo[] newArray(int size) {
            return new QuickAppInfo[size];
        }
    };

    public final String packageName;
    public final String appName;

    public QuickAppInfo(String packageName, String appName) {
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
