/*
 * Rebuilds an OutOfBandData from a parcel using a leading int tag: 1 reads a QuickAppInfo, 2 reads
 * an H5ProAppInfo, and 3 returns a new a_2 without reading anything more. Any other tag returns
 * null. The writer must put the tag first so the fields that follow line up.
 */
package com.huawei.hihealthkit.context;

import android.os.Parcel;
import android.os.Parcelable;

public class c_2 implements Parcelable.Creator {
    public c_2() {

    }

    @Override
    public final Object createFromParcel(Parcel source) {
        OutOfBandData parcelable;
        switch (source.readInt()) {
            case 1:
                parcelable = QuickAppInfo.CREATOR.createFromParcel(source);
                break;
            case 2:
                parcelable = H5ProAppInfo.CREATOR.createFromParcel(source);
                break;
            case 3:
                parcelable = new a_2();
                break;
            default:
                parcelable = null;
                break;
        }
        return parcelable;
    }

    @Override
    public final Object[] newArray(int i) {
        return new OutOfBandData[i];
    }

    public c_2(int i) {

    }
}
