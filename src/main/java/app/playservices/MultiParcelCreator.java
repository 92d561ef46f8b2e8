/*
 * A single Parcelable.Creator that rebuilds one of four Play services types, chosen by kind: 0
 * ApiMetadata, 1 ComplianceOptions, 2 Scope, and any other value Status. Each reader gets the
 * object's end position from readObjectHeader. It then reads field headers until that end, sends
 * each known field id to a BindingSupport read call and skips unknown ids. Finally it passes end
 * to checkAllDataRead before building the object. Fields that are absent keep the default set
 * before the loop.
 */
package app.playservices;

import aiui.util.BindingSupport;

import android.app.PendingIntent;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.ApiMetadata;
import com.google.android.gms.common.api.ComplianceOptions;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;

public final class MultiParcelCreator implements Parcelable.Creator {
    public static final MultiParcelCreator INSTANCE;
    /**
     * Selects both the type that createFromParcel builds and the element type of newArray, so the
     * two always agree.
     */
    public final int kind;

    static {
        MultiParcelCreator multiParcelCreator;
        // INSTANCE uses kind 0 and so creates ApiMetadata.
        INSTANCE = multiParcelCreator = new MultiParcelCreator(0);
    }

    public MultiParcelCreator(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object createFromParcel(Parcel parcel) {
        // Case 0 falls out of this switch to the ApiMetadata reader below; default covers every
        // kind other than 0, 1 and 2.
        switch (this.kind) {
            default: {
                int end = BindingSupport.readObjectHeader(parcel);
                String statusMessage = null;
                int statusCode = 0;
                PendingIntent pendingIntent = null;
                ConnectionResult connectionResult = null;
                // Status fields: 1 is the status code, 2 the message, 3 a PendingIntent and 4 a
                // ConnectionResult; all default to 0 or null.
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    // The field id is the low 16 bits of the header
                    switch (header & 65535) {
                        default: {
                            // Unknown field ids are skipped with their header, so newer senders
                            // with extra fields can still be read.
                            BindingSupport.skipUnknownField(parcel, header);
                            continue;
                        }
                        case 4: {
                            connectionResult = (ConnectionResult) BindingSupport.readParcelableField(parcel, header, ConnectionResult.CREATOR);
                            continue;
                        }
                        case 3: {
                            pendingIntent = (PendingIntent) BindingSupport.readParcelableField(parcel, header, PendingIntent.CREATOR);
                            continue;
                        }
                        case 2: {
                            statusMessage = BindingSupport.readStringField(parcel, header);
                            continue;
                        }
                        // Case 1 leaves the inner switch and reaches the status-code read just
                        // below.
                        case 1: 
                    }
                    statusCode = BindingSupport.readIntField(parcel, header);
                }
                BindingSupport.checkAllDataRead(parcel, end);
                return new Status(statusCode, statusMessage, pendingIntent, connectionResult);
            }
            case 2: {
                int end = BindingSupport.readObjectHeader(parcel);
                int versionCode = 0;
                String scopeUri = null;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    // For example, a header of 0x00100002 masked with 65535 gives field id 2, the
                    // scope URI string.
                    int fieldId = header & 65535;
                    if (fieldId != 1) {
                        if (fieldId != 2) {
                            BindingSupport.skipUnknownField(parcel, header);
                            continue;
                        }
                        scopeUri = BindingSupport.readStringField(parcel, header);
                        continue;
                    }
                    versionCode = BindingSupport.readIntField(parcel, header);
                }
                BindingSupport.checkAllDataRead(parcel, end);
                return new Scope(versionCode, scopeUri);
            }
            case 1: {
                int end = BindingSupport.readObjectHeader(parcel);
                // Field 4, the boolean, defaults to true when it is absent, unlike the ints, which
                // default to 0.
                boolean flag = true;
                int firstInt = 0;
                int secondInt = 0;
                int thirdInt = 0;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    int fieldId = header & 65535;
                    if (fieldId != 1) {
                        if (fieldId != 2) {
                            if (fieldId != 3) {
                                if (fieldId != 4) {
                                    BindingSupport.skipUnknownField(parcel, header);
                                    continue;
                                }
                                flag = BindingSupport.readBooleanField(parcel, header);
                                continue;
                            }
                            thirdInt = BindingSupport.readIntField(parcel, header);
                            continue;
                        }
                        secondInt = BindingSupport.readIntField(parcel, header);
                        continue;
                    }
                    firstInt = BindingSupport.readIntField(parcel, header);
                }
                BindingSupport.checkAllDataRead(parcel, end);
                // Fields 1 to 3 are passed in id order, followed by field 4.
                return new ComplianceOptions(firstInt, secondInt, thirdInt, flag);
            }
            case 0: 
        }
        int start = parcel.dataPosition();
        // Without the marker the parcel holds no metadata; rewind past the read int
        if (parcel.readInt() != -204102970) {
            parcel.setDataPosition(start -= 4);
            return ApiMetadata.d;
        }
        // ApiMetadata fields: 1 is a nested ComplianceOptions read through its own CREATOR, and 2
        // is a boolean that defaults to false.
        int end = BindingSupport.readObjectHeader(parcel);
        ComplianceOptions complianceOptions = null;
        boolean flag = false;
        while (parcel.dataPosition() < end) {
            int header = parcel.readInt();
            int fieldId = header & 65535;
            if (fieldId != 1) {
                if (fieldId != 2) {
                    BindingSupport.skipUnknownField(parcel, header);
                    continue;
                }
                flag = BindingSupport.readBooleanField(parcel, header);
                continue;
            }
            complianceOptions = (ComplianceOptions) BindingSupport.readParcelableField(parcel, header, ComplianceOptions.CREATOR);
        }
        BindingSupport.checkAllDataRead(parcel, end);
        return new ApiMetadata(complianceOptions, flag);
    }

    @Override
    public final Object[] newArray(int size) {
        switch (this.kind) {
            default: {
                return new Status[size];
            }
            case 2: {
                return new Scope[size];
            }
            case 1: {
                return new ComplianceOptions[size];
            }
            case 0: 
        }
        // Kind 0 falls through to ApiMetadata arrays, in line with createFromParcel.
        return new ApiMetadata[size];
    }
}
