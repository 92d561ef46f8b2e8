// Stand-in for Huawei Health Kit's OutOfBandData: caller identity sent along with a request.
package com.huawei.hihealthkit.context;

import android.os.Parcelable;

public interface OutOfBandData extends Parcelable {
}
