// Stand-in for Huawei Health Kit's empty out-of-band data (a caller without app identity).
package com.huawei.hihealthkit.context;

import android.os.Parcel;

public class a_2 implements OutOfBandData {
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }
}
