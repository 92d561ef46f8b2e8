/*
 * Reads a long for seconds, then an int for nanoseconds, so whatever writes the parcel must use
 * that order.
 */
package app.di

import android.os.Parcel
import android.os.Parcelable
import com.google.firebase.Timestamp

class TimestampCreator : Parcelable.Creator<Timestamp> {
    override fun createFromParcel(source: Parcel): Timestamp = Timestamp(source.readLong(), source.readInt())
    override fun newArray(size: Int): Array<Timestamp?> = arrayOfNulls(size)
}
