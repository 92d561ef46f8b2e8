/*
 * Rebuilds a FastJsonResponse$Field from a Parcel laid out as a run of tagged fields. readHeader
 * gives the end position of the object. The loop then reads each field header and sends the value
 * to the local chosen by the field id, skipping ids it does not know. Fields absent from the
 * parcel keep their defaults of 0, false or null.
 */
package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import app.parcelutil.ParcelReader;
import com.google.android.gms.common.server.converter.zaa;
import com.google.android.gms.common.server.response.FastJsonResponse$Field;

public final class FastJsonFieldCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel in) {
        int end = ParcelReader.readHeader(in);
        String outputFieldName = null;
        String concreteTypeName = null;
        zaa converter = null;
        int versionCode = 0;
        int typeIn = 0;
        boolean typeInArray = false;
        int typeOut = 0;
        boolean typeOutArray = false;
        int safeParcelFieldId = 0;
        // Reading stops at end, so trailing data from an enclosing object is left unread;
        // ensureAtEnd then checks the final position against end.
        while (in.dataPosition() < end) {
            int header = in.readInt();
            // The field id is held in the low 16 bits of the header.
            switch ((char) header) {
                case 1:
                    versionCode = ParcelReader.readInt(in, header);
                    break;
                case 2:
                    typeIn = ParcelReader.readInt(in, header);
                    break;
                case 3:
                    typeInArray = ParcelReader.readBoolean(in, header);
                    break;
                case 4:
                    typeOut = ParcelReader.readInt(in, header);
                    break;
                case 5:
                    typeOutArray = ParcelReader.readBoolean(in, header);
                    break;
                case 6:
                    outputFieldName = ParcelReader.readString(in, header);
                    break;
                case 7:
                    safeParcelFieldId = ParcelReader.readInt(in, header);
                    break;
                case 8:
                    concreteTypeName = ParcelReader.readString(in, header);
                    break;
                case 9:
                    // The converter is read as a nested parcelable through its own creator and may
                    // stay null if field 9 is absent.
                    converter = (zaa) ParcelReader.readParcelable(in, header, zaa.CREATOR);
                    break;
                default:
                    ParcelReader.skipField(in, header);
                    break;
            }
        }
        ParcelReader.ensureAtEnd(in, end);
        // Argument order follows the Field constructor, not field-id order: safeParcelFieldId (id
        // 7) comes after outputFieldName (id 6) but before concreteTypeName (id 8).
        return new FastJsonResponse$Field(versionCode, typeIn, typeInArray, typeOut, typeOutArray, outputFieldName, safeParcelFieldId, concreteTypeName, converter);
    }

    @Override
    public final Object[] newArray(int i) {
        return new FastJsonResponse$Field[i];
    }
}
